package com.selrivio.myapp;

/**
 * Stand-in for the ad network, which is not part of this build: it loads and resumes no ads.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAds() {
    }

    public static void resumeAds() {
    }
}
