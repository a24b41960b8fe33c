/*
 * Stand-in for the AWS SDK, whose service (Amazon SNS with Cognito credentials) can't be had
 * here. Only the members the app calls exist.
 */
package com.amazonaws.services.sns.model;

/** The service rejected a request parameter; getErrorMessage carries the service's message. */
public class InvalidParameterException extends RuntimeException {
    private final String mErrorMessage;

    public InvalidParameterException(String errorMessage) {
        super(errorMessage);
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
