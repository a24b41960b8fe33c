/*
 * Stand-in for the AWS SDK, whose service (Amazon SNS with Cognito credentials) can't be had
 * here. Only the members the app calls exist.
 */
package com.amazonaws.services.sns.model;

public class CreateTopicRequest {
    private final String mName;

    public CreateTopicRequest(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
