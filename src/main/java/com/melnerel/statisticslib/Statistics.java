/*
 * Fans each log and screen call out to whichever Flurry and Google Analytics helpers init created,
 * but only while the cached connectivity flag says the device is online; otherwise the call is
 * dropped and, if enabled, noted in Logcat. The flag is refreshed by init, by open and, on API 24
 * and above, by the receiver that open registers and close removes, which calls updateEnabledState
 * on getInstance(). The helpers are static, so every Statistics object shares them. The expected
 * order is getInstance, init, open, the log calls, then close.
 */
package com.melnerel.statisticslib;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The implementation of {@link IStatistics}.
 * <p>
 * Statistics allows usage of Flurry and Google Analytics,
 * two popular software statistics libraries, together in one implementation. It uses the
 * {@link FlurryHelper} and {@link GAHelper} classes, both {@link IStatisticsCollector}s, in order to achieve that.
 * Both classes can be initialized via {@link Statistics#init(String, String, Context)} for further tracking.
 * The classes can be omitted by passing a null value instead of an ID.
 */
public class Statistics implements IStatistics {

    private static final String TAG = "statisticsLib";
    private static final int ANDROID_NOUGAT_SDK_INT = 24;
    /**
     * Created on first use by getInstance. setInstance can replace it with any IStatistics, which
     * then also receives the receiver's updates.
     */
    private static IStatistics instance = null;
    private static FlurryHelper mFlurry;
    private static GAHelper mGA;
    /**
     * Null means connectivity has not been checked yet. Every log path treats null like false and
     * drops the call.
     */
    private @Nullable
    Boolean isEnabled = null;
    private boolean isLogCatLoggingEnabled = false;

    /**
     * Obtained on the first isOnline call from the context passed then, and reused afterwards.
     */
    private ConnectivityManager manager = null;
    /**
     * Created once per instance, so open and close register and unregister the same receiver
     * object.
     */
    private final ConnectionChangesBroadcastReceiver connectionChangesListener;
    private final IntentFilter filter;

    private Statistics() {
        connectionChangesListener = new ConnectionChangesBroadcastReceiver();
        filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * Get an instance of {@link IStatistics}.
     *
     * @return An instance of {@link Statistics}.
     */
    public static IStatistics getInstance() {
        if (instance == null) {
            instance = new Statistics();
        }

        return instance;
    }

    /**
     * Replaces the instance returned by {@link #getInstance()}.
     *
     * @param instance The instance of {@link IStatistics} to set.
     */
    static void setInstance(@NonNull IStatistics instance) {
        Statistics.instance = instance;
    }

    @Override
    public void init(@Nullable String flurryId, @Nullable String gaId, @NonNull Context context) {
        // A null ID does not clear a helper created by an earlier init, because the fields are
        // only ever assigned, never reset.
        updateEnabledState(context);

        if (flurryId != null) {
            mFlurry = new FlurryHelper(flurryId);
        }
        if (gaId != null) {
            mGA = new GAHelper(gaId);
            mGA.init(context);
        }
    }

    @Override
    public void open(@NonNull Context context) {
        if (mFlurry != null) {
            mFlurry.open(context);
        }

        updateEnabledState(context);

        // Register broadcast receiver.
        if (Build.VERSION.SDK_INT >= ANDROID_NOUGAT_SDK_INT) {
            context.registerReceiver(connectionChangesListener, filter);
        }
    }

    @Override
    public void close(@NonNull Context context) {
        // The Flurry session is ended only if the last connectivity check found the device online.
        if (isEnabled != null && isEnabled) {
            if (mFlurry != null) {
                mFlurry.close(context);
            }
        }

        // Unregister broadcast receiver.
        if (Build.VERSION.SDK_INT >= ANDROID_NOUGAT_SDK_INT) {
            context.unregisterReceiver(connectionChangesListener);
        }

    }

    @Override
    public synchronized void log(@NonNull String eventName) {
        if (isEnabled != null && isEnabled) {

            if (mFlurry != null) {
                mFlurry.log(eventName);
            }

            if (mGA != null) {
                mGA.log(eventName);
            }

            // logToCatLog checks the Logcat flag itself, so no guard is needed here.
            logToCatLog(eventName, null);
        } else if (isLogCatLoggingEnabled) {
            Log.v(TAG, "log: (no connection) ignoring:\t\t " + eventName);
        }
    }

    @Override
    public synchronized void log(@NonNull String eventName, @NonNull String key, @NonNull String value) {
        if (isEnabled != null && isEnabled) {

            if (mFlurry != null) {
                // Flurry gets a one-entry map, while GA gets the three strings as category, action
                // and label.
                HashMap<String, String> params = new HashMap<>();
                params.put(key, value);
                mFlurry.log(eventName, params);
            }

            if (mGA != null) {
                mGA.log(eventName, key, value);
            }

            // Guarded so the extra map is only built when Logcat output is wanted.
            if (isLogCatLoggingEnabled) {
                HashMap<String, String> params = new HashMap<>();
                params.put(key, value);
                logToCatLog(eventName, params);
            }
        } else if (isLogCatLoggingEnabled) {
            Log.v(TAG, "log: (no connection) ignoring:\t\t " + eventName + "\t:\t " + key + " = " + value + ".");
        }
    }

    @Override
    public synchronized void log(@NonNull String eventName, @NonNull HashMap<String, String> params) {
        if (isEnabled != null && isEnabled) {

            if (mFlurry != null) {
                mFlurry.log(eventName, params);
            }

            if (mGA != null) {
                mGA.log(eventName, params);
            }

            logToCatLog(eventName, params);
        } else if (isLogCatLoggingEnabled && !params.isEmpty() && params.entrySet().iterator().hasNext()) {
            // Log verbose message when Lib logging is enabled as LogCat log message.
            Map.Entry<String, String> firstEntry = params.entrySet().iterator().next();
            // Only the first entry in the map's iteration order plus the count is shown. For
            // example, {a=1, b=2} gives "a = 1... (total param count = 2)". An empty map fails the
            // branch condition, so nothing is logged.
            Log.v(TAG, "log: (no connection) ignoring " + eventName + "\t:\t " + firstEntry.getKey() + " = " + firstEntry.getValue() + "... (total param count = " + params.size() + ")");
        }
    }

    @Override
    public void logScreenName(@NonNull String screenName) {
        if (isEnabled != null && isEnabled) {
            if (mFlurry != null) {
                mFlurry.logScreenName(screenName);
            }

            if (mGA != null) {
                mGA.logScreenName(screenName);
            }

            logToCatLog("Screen: " + screenName, null);
        } else if (isLogCatLoggingEnabled) {
            Log.v(TAG, "log: (no connection) ignoring Screen:\t\t " + screenName + ".");
        }
    }

    @Override
    public void setLogToLogcatEnabled(boolean enable) {
        this.isLogCatLoggingEnabled = enable;
    }

    @Override
    public void updateEnabledState(@NonNull Context context) {
        // The previous value is kept so the warning fires only on a change to offline. Null→false
        // and true→false warn; false→false stays silent.
        Boolean wasEnabled = isEnabled;
        isEnabled = isOnline(context);

        if (isLogCatLoggingEnabled) {
            Log.v(TAG, "updateEnabledState: isConnected = " + isEnabled);
            if (!isEnabled && (wasEnabled == null || wasEnabled)) {
                Log.w(TAG, "No Internet connection! log(...) calls will be ignored");
            }
        }
    }

    @Override
    @Nullable
    public Tracker getGATracker() {
        return mGA != null ? mGA.getTracker() : null;
    }

    public boolean isOnline(@NonNull Context context) {
        if (manager == null) {
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo netInfo = manager.getActiveNetworkInfo();

        // With no active network getActiveNetworkInfo returns null, which counts as offline.
        return (netInfo != null && netInfo.isConnected());
    }

    private void logToCatLog(String eventName, HashMap<String, String> params) {
        if (isLogCatLoggingEnabled) {
            String log = eventName;
            // Each entry is appended as "key = value; ", so "buy" with {item=book} logs "buy\t:\t
            // item = book; ".
            if (params != null && params.size() > 0) {
                log += "\t:\t ";

                for (String key : params.keySet()) {
                    log += key + " = " + params.get(key) + "; ";
                }
            }

            Log.v(TAG, log);
        }
    }
}
