/*
 * Stand-in for Twitter Kit (retired, not served by a registry reachable here): the tweet search
 * the app makes, done over HTTP by Retrofit on the base URL of the system property
 * "twitter.api.url" (by default the real service).
 */
package com.twitter.sdk.android.core;

import retrofit2.Response;

public class Result<T> {
    public final T data;
    public final Response response;

    public Result(T data, Response response) {
        this.data = data;
        this.response = response;
    }
}
