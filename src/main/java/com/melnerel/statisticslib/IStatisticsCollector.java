package com.melnerel.statisticslib;

import android.support.annotation.NonNull;

import java.util.HashMap;

/**
 * An interface for classes that represent certain kinds of statistics services, such as Flurry or Google Analytics.
 */
interface IStatisticsCollector {

    /**
     * Reports that a screen was shown. Implementations may treat it as a no-op, as the Flurry
     * collector does, while the Google Analytics collector sets the screen name and sends a screen
     * view.
     */
    void logScreenName(@NonNull String screenName);

    /**
     * A log call without any additional parameters.
     *
     * @param eventName A name for the event.
     */
    void log(@NonNull String eventName);

    /**
     * A log call with a single parameter to pass a key and value pair.
     *
     * @param eventName A name for the event.
     * @param key       the type of the event.
     * @param value     different value for the event.
     */
    void log(@NonNull String eventName, @NonNull String key, @NonNull String value);

    /**
     * A much more complex log call with different parameters.
     *
     * @param eventName A name for the event.
     * @param params    A {@link HashMap} with all the parameters for the event.
     */
    void log(@NonNull String eventName, @NonNull HashMap<String, String> params);
}
