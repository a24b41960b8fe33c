/*
 * Stand-in for the AWS SDK, whose service (Amazon SNS with Cognito credentials) can't be had
 * here. Only the members the app calls exist.
 */
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointRequest {
    private String mPlatformApplicationArn;
    private String mToken;

    public CreatePlatformEndpointRequest withPlatformApplicationArn(String platformApplicationArn) {
        mPlatformApplicationArn = platformApplicationArn;
        return this;
    }

    public CreatePlatformEndpointRequest withToken(String token) {
        mToken = token;
        return this;
    }

    public String getPlatformApplicationArn() {
        return mPlatformApplicationArn;
    }

    public String getToken() {
        return mToken;
    }
}
