/*
 * Stand-in for Twitter Kit (retired, not served by a registry reachable here): the tweet search
 * the app makes, done over HTTP by Retrofit on the base URL of the system property
 * "twitter.api.url" (by default the real service).
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {

    /** Nothing to set up: the search needs no session. */
    public static void initialize(Context context) {
    }
}
