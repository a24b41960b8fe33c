/*
 * Stand-in for the AWS SDK, whose service (Amazon SNS with Cognito credentials) can't be had
 * here. Only the members the app calls exist.
 */
package com.amazonaws.services.sns.model;

public class SubscribeResult {
    private final String mSubscriptionArn;

    public SubscribeResult(String subscriptionArn) {
        mSubscriptionArn = subscriptionArn;
    }

    public String getSubscriptionArn() {
        return mSubscriptionArn;
    }
}
