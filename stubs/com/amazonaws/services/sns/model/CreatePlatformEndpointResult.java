/*
 * Stand-in for the AWS SDK, whose service (Amazon SNS with Cognito credentials) can't be had
 * here. Only the members the app calls exist.
 */
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointResult {
    private final String mEndpointArn;

    public CreatePlatformEndpointResult(String endpointArn) {
        mEndpointArn = endpointArn;
    }

    public String getEndpointArn() {
        return mEndpointArn;
    }
}
