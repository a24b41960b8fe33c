/*
 * Stand-in for the AWS SDK, whose service (Amazon SNS with Cognito credentials) can't be had
 * here. Only the members the app calls exist.
 */
package com.amazonaws.services.sns.model;

import java.util.Map;

public class GetEndpointAttributesResult {
    private final Map<String, String> mAttributes;

    public GetEndpointAttributesResult(Map<String, String> attributes) {
        mAttributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return mAttributes;
    }
}
