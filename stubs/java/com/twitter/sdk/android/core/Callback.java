/*
 * Stand-in for Twitter Kit (retired, not served by a registry reachable here): the tweet search
 * the app makes, done over HTTP by Retrofit on the base URL of the system property
 * "twitter.api.url" (by default the real service).
 */
package com.twitter.sdk.android.core;

import retrofit2.Call;
import retrofit2.Response;

public abstract class Callback<T> implements retrofit2.Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);

    @Override
    public final void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            success(new Result<>(response.body(), response));
        } else {
            // A plain TwitterException, not the real kit's TwitterApiException.
            failure(new TwitterException("HTTP " + response.code(), null));
        }
    }

    @Override
    public final void onFailure(Call<T> call, Throwable t) {
        failure(new TwitterException("Request failure", t));
    }
}
