/*
 * Sends events and screen views to a Google Analytics tracker built from the stored GA ID. init
 * must run before any log or logScreenName call, because those use mTracker, which stays null
 * until then. Statistics calls init right after constructing the helper when a GA ID is given.
 * Unlike the Flurry helper, the map overload sends one separate hit per entry instead of one event
 * with parameters.
 */
package com.melnerel.statisticslib;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * A helper class that allows usage of Google Analytics in IStatistics.
 */
class GAHelper implements IStatisticsCollector {

    private static final String TAG = "GAHelper";

    private final String GA_ID;
    private Tracker mTracker;

    GAHelper(String gaId) {
        this.GA_ID = gaId;
    }

    /**
     * Each call builds a new tracker from GA_ID and replaces the previous one.
     */
    void init(Context context) {
        mTracker = getDefaultTracker(context);

        // Enable uncaught_exceptions report
        mTracker.enableExceptionReporting(true);
    }

    @Override
    public void log(@NonNull String eventName) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction(eventName)
                .build());
    }

    /**
     * The three strings map to category, action and label. Statistics passes (eventName, key,
     * value), so log("share", "channel", "mail") sends category "share", action "channel" and
     * label "mail".
     */
    @Override
    public void log(@NonNull String category, @NonNull String eventName, @NonNull String label) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(eventName)
                .setLabel(label)
                .build());
    }

    @Override
    public void log(@NonNull String category, @NonNull HashMap<String, String> params) {
        // Each entry becomes its own hit with the event name as category, the key as action and
        // the value as label. For example, "purchase" with {item=book, qty=2} sends two hits in
        // HashMap iteration order, and an empty map sends none.
        for (String name : params.keySet()) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(name)
                    .setLabel(params.get(name))
                    .build());
        }
    }

    @Override
    public void logScreenName(@NonNull String screenName) {
        // The screen name stays set on the tracker, so later hits from this tracker are also
        // attributed to it.
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Returns the mTracker instance for the app.
     *
     * @return the mTracker instance.
     */
    @Nullable
    public Tracker getTracker() {
        // Null until init has run.
        return mTracker;
    }

    /**
     * Obtain the default mTracker.
     *
     * @return the default mTracker.
     */
    private Tracker getDefaultTracker(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

        return analytics.newTracker(GA_ID);
    }

}
