/*
 * Stand-in for Twitter Kit (retired, not served by a registry reachable here): the tweet search
 * the app makes, done over HTTP by Retrofit on the base URL of the system property
 * "twitter.api.url" (by default the real service).
 */
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore instance = new TwitterCore();
    private final TwitterApiClient apiClient = new TwitterApiClient();

    public static TwitterCore getInstance() {
        return instance;
    }

    public TwitterApiClient getApiClient() {
        return apiClient;
    }
}
