/*
 * Stand-in for the AWS SDK, whose service (Amazon SNS with Cognito credentials) can't be had
 * here. Only the members the app calls exist.
 */
package com.amazonaws.services.sns.model;

public class SubscribeRequest {
    private final String mTopicArn;
    private final String mProtocol;
    private final String mEndpoint;

    public SubscribeRequest(String topicArn, String protocol, String endpoint) {
        mTopicArn = topicArn;
        mProtocol = protocol;
        mEndpoint = endpoint;
    }

    public String getTopicArn() {
        return mTopicArn;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public String getEndpoint() {
        return mEndpoint;
    }
}
