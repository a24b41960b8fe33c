/*
 * Stand-in for the AWS SDK, whose service (Amazon SNS with Cognito credentials) can't be had
 * here. Only the members the app calls exist.
 */
package com.amazonaws.regions;

public class Region {
    private final Regions mRegions;

    private Region(Regions regions) {
        mRegions = regions;
    }

    public static Region getRegion(Regions regions) {
        return new Region(regions);
    }

    public String getName() {
        return mRegions.getName();
    }
}
