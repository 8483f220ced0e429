/*
 * Base application class that installs multidex, clears the debug-log flag, starts Crashlytics
 * with Answers through Fabric, initialises FileDownloader, and creates a single Google Analytics
 * tracker on first request.
 */
package ru.evsatix.kiosk;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.liulishuo.filedownloader.FileDownloader;

import io.fabric.sdk.android.Fabric;

public class KioskAppCommon extends MultiDexApplication {
	private static final String TAG = "KioskApp";

	private Tracker mTracker;

	/**
	 * Static flag, set back to false in onCreate on every start.
	 */
	public static boolean DEBUG_LOG = false;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext, which comes before onCreate, so classes from secondary dex
		// files are available to all later startup code.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DEBUG_LOG = false;

		CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder().disabled(false).build();
		Answers answers = new Answers();
		Fabric.with(this, new Crashlytics.Builder().core(crashlyticsCore).answers(answers).build());

		FileDownloader.init(getApplicationContext());
	}

	/**
	 * Synchronized, so concurrent first calls create only one tracker; later calls return that
	 * same instance.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker("UA-XXXXXXXX-X");
		}
		return mTracker;
	}
}
