/*
 * Stand-in for the AWS SDK, whose service (Amazon SNS with Cognito credentials) can't be had
 * here. Only the members the app calls exist.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

/** Holds the identity pool the app signs in with; the in-process service needs no real keys. */
public class CognitoCachingCredentialsProvider {
    private final Context mContext;
    private final String mIdentityPoolId;
    private final Regions mRegion;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        mContext = context;
        mIdentityPoolId = identityPoolId;
        mRegion = region;
    }
}
