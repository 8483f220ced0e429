// Stand-in for FlurryAgent of the Flurry Analytics SDK: the versions served here lack
// onStartSession(Context, String), which FlurryHelper calls, and Flurry's servers can't be reached. This one keeps the open session's
// key and context, records each logged event in memory and writes it to android.util.Log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static String sessionApiKey;
    private static Context sessionContext;
    private static final List<Event> loggedEvents = new ArrayList<>();

    private FlurryAgent() {
    }

    /**
     * Opens a session under the given API key. A new call replaces the open session.
     */
    public static synchronized void onStartSession(Context context, String apiKey) {
        sessionApiKey = apiKey;
        sessionContext = context;
        Log.i(TAG, "onStartSession: key=" + apiKey);
    }

    /**
     * Closes the open session, whatever context is passed.
     */
    public static synchronized void onEndSession(Context context) {
        Log.i(TAG, "onEndSession: key=" + sessionApiKey);
        sessionApiKey = null;
        sessionContext = null;
    }

    public static void logEvent(String eventName) {
        record(eventName, null);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        record(eventName, parameters);
    }

    private static synchronized void record(String eventName, Map<String, String> parameters) {
        Event event = new Event(eventName, parameters, sessionApiKey);
        loggedEvents.add(event);
        Log.i(TAG, "logEvent: " + event);
    }

    /**
     * The key of the open session, or null when no session is open.
     */
    public static synchronized String getSessionApiKey() {
        return sessionApiKey;
    }

    /**
     * The context the open session was started with, or null when no session is open.
     */
    public static synchronized Context getSessionContext() {
        return sessionContext;
    }

    /**
     * Every event logged since the start or since {@link #clearLoggedEvents}, oldest first.
     */
    public static synchronized List<Event> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(loggedEvents));
    }

    public static synchronized void clearLoggedEvents() {
        loggedEvents.clear();
    }

    /**
     * One logged event: its name, a copy of its parameters (empty when none were given) and the
     * key of the session open when it was logged (null when none was).
     */
    public static final class Event {

        public final String name;
        public final Map<String, String> parameters;
        public final String sessionApiKey;

        Event(String name, Map<String, String> parameters, String sessionApiKey) {
            this.name = name;
            this.parameters = parameters == null
                    ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<>(parameters));
            this.sessionApiKey = sessionApiKey;
        }

        @Override
        public String toString() {
            return name + (parameters.isEmpty() ? "" : " " + parameters)
                    + (sessionApiKey == null ? " (no session)" : "");
        }
    }
}
