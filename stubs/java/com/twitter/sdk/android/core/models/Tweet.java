/*
 * Stand-in for Twitter Kit (retired, not served by a registry reachable here): the tweet search
 * the app makes, done over HTTP by Retrofit on the base URL of the system property
 * "twitter.api.url" (by default the real service).
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Tweet {
    @SerializedName("extended_entities")
    public Entities extendedEntities;

    public static class Entities {
        public List<Media> media;
    }

    public static class Media {
        @SerializedName("media_url")
        public String mediaUrl;
    }
}
