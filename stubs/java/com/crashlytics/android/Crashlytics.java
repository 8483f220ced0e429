// Stand-in for Crashlytics, which no registry here serves: it came only from Fabric's own
// repository, now closed. No crash reports are collected or sent; log lines go to
// android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private final CrashlyticsCore core;
    private final Answers answers;

    private Crashlytics(CrashlyticsCore core, Answers answers) {
        this.core = core;
        this.answers = answers;
    }

    /**
     * Writes the line to android.util.Log under the tag "Crashlytics".
     */
    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    @Override
    public String toString() {
        return "Crashlytics{core=" + core + ", answers=" + answers + "}";
    }

    public static class Builder {

        private CrashlyticsCore core;
        private Answers answers;

        public Builder() {
        }

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Builder answers(Answers answers) {
            this.answers = answers;
            return this;
        }

        /**
         * Unset parts get their defaults: an enabled core and a plain Answers.
         */
        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build(),
                    answers != null ? answers : new Answers());
        }
    }
}
