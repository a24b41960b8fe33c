/*
 * Stand-in for the AWS SDK, whose service (Amazon SNS with Cognito credentials) can't be had
 * here. Only the members the app calls exist.
 */
package com.amazonaws.services.sns.model;

public class GetEndpointAttributesRequest {
    private String mEndpointArn;

    public GetEndpointAttributesRequest withEndpointArn(String endpointArn) {
        mEndpointArn = endpointArn;
        return this;
    }

    public String getEndpointArn() {
        return mEndpointArn;
    }
}
