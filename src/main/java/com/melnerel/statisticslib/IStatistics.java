package com.melnerel.statisticslib;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.Tracker;

/**
 * IStatistics interface defines the actual API of the statistics library which uses Flurry and Google Analytics
 * together in one library.
 */
public interface IStatistics extends IStatisticsCollector {

    /**
     * Pass in API keys for the used statistics helper!
     *
     * @param flurryId FLURRY API key.
     * @param gaId     Google Analytics ID.
     */
    void init(@Nullable String flurryId, @Nullable String gaId, @NonNull Context context);

    /**
     * Calls the open method of the used statistics classes!
     */
    void open(@NonNull Context context);

    /**
     * Calls the close method of the used statistics classes!
     */
    void close(@NonNull Context context);

    /**
     * Enable logging to LogCat. This is off by default.
     *
     * @param enable TRUE if logging shall be enabled. FALSE otherwise.
     */
    void setLogToLogcatEnabled(boolean enable);

    /**
     * Updates the online state of the App.
     * <p>
     * log() calls are ignored while there is no Internet connection. For devices running Nougat (API 24) or above,
     * this update is also triggered by a BroadcastReceiver registered on open().
     *
     * @param context The applications context.
     */
    void updateEnabledState(@NonNull Context context);

    /**
     * @return A {@link Tracker} for use with Google Analytics.
     */
    @Nullable
    Tracker getGATracker();

}
