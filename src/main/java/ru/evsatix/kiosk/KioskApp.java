/*
 * On start, sets the show_header preference to false and registers a receiver for an auth result
 * broadcast. The receiver stores the subscription state and the time of the check in the default
 * shared preferences.
 */
package ru.evsatix.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

public class KioskApp extends KioskAppCommon {
	private static final String TAG = "KioskAppBeeline";
	private BroadcastReceiver mReceiver;

	@Override
	public void onCreate() {
		super.onCreate();

		if ("beeline".equals("beeline")) {
			// commit() writes synchronously, so the value is on disk before startup continues.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("show_header", false).commit();
		}

		IntentFilter intentFilter = new IntentFilter("com.melnerel.authlib.AUTH_RESULT");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Code 6503 stores sub_active true, and 6501 or 6504 store false, each with the
				// current time. Any other code, including 0 for a missing extra, changes nothing.
				int statusCode = intent.getIntExtra("subscription_status", 0);
				switch (statusCode) {
					case 6503: {
						//Подписка активна.
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("last_success_sub_check", System.currentTimeMillis()).apply();
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("sub_active", true).apply();
						break;
					}
					case 6501:
					case 6504: {
						//Подписка не активна.
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("last_success_sub_check", System.currentTimeMillis()).apply();
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("sub_active", false).apply();
						break;
					}
				}
			}
		};
		// Registered on the application for the life of the process; nothing here unregisters it.
		registerReceiver(mReceiver, intentFilter);
	}
}
