/*
 * Forwards events to the Flurry agent under the stored Flurry ID. open and close bracket a Flurry
 * session and are called by Statistics. Screen names are accepted but dropped.
 */
package com.melnerel.statisticslib;

import android.content.Context;
import android.support.annotation.NonNull;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * A helper class that allows usage of Flurry in IStatistics.
 */
class FlurryHelper implements IStatisticsCollector {

    private static final String TAG = "FlurryHelper";

    private final String FLURRY_ID;

    FlurryHelper(String flurryId) {
        this.FLURRY_ID = flurryId;
    }

    void open(Context context) {
        FlurryAgent.onStartSession(context, FLURRY_ID);
    }

    protected void close(Context context) {
        FlurryAgent.onEndSession(context);
    }

    @Override
    public void log(@NonNull String eventName) {
        FlurryAgent.logEvent(eventName);
    }

    @Override
    public void log(@NonNull String eventName, @NonNull String key, @NonNull String value) {
        // Flurry takes parameters only as a map, so the single pair is wrapped in a one-entry map:
        // log("login", "method", "email") sends event "login" with {method=email}.
        HashMap<String, String> params = new HashMap<>();
        params.put(key, value);

        FlurryAgent.logEvent(eventName, params);
    }

    @Override
    public void log(@NonNull String eventName, @NonNull HashMap<String, String> params) {
        FlurryAgent.logEvent(eventName, params);
    }

    @Override
    public void logScreenName(@NonNull String screenName) {
        // Screen names are not reported to Flurry.
    }

}
