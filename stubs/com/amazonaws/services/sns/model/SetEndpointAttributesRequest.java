/*
 * Stand-in for the AWS SDK, whose service (Amazon SNS with Cognito credentials) can't be had
 * here. Only the members the app calls exist.
 */
package com.amazonaws.services.sns.model;

import java.util.Map;

public class SetEndpointAttributesRequest {
    private String mEndpointArn;
    private Map<String, String> mAttributes;

    public SetEndpointAttributesRequest withEndpointArn(String endpointArn) {
        mEndpointArn = endpointArn;
        return this;
    }

    public SetEndpointAttributesRequest withAttributes(Map<String, String> attributes) {
        mAttributes = attributes;
        return this;
    }

    public String getEndpointArn() {
        return mEndpointArn;
    }

    public Map<String, String> getAttributes() {
        return mAttributes;
    }
}
