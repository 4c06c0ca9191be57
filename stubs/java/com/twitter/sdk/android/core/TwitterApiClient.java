/*
 * Stand-in for Twitter Kit (retired, not served by a registry reachable here): the tweet search
 * the app makes, done over HTTP by Retrofit on the base URL of the system property
 * "twitter.api.url" (by default the real service).
 */
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.services.SearchService;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TwitterApiClient {

    public SearchService getSearchService() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Sends no auth, while the real client signs each request.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("twitter.api.url", "https://api.twitter.com") + "/")
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks on the main thread, as on a phone.
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build()
                .create(SearchService.class);
    }
}
