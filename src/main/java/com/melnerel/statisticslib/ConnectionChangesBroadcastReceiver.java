package com.melnerel.statisticslib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver that listens for changes in the Internet connection in order to notify IStatistics about the new state.
 */
public class ConnectionChangesBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectionChangesBR";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast re-reads connectivity from the system, since the intent's extras are
        // never inspected.
        Statistics.getInstance().updateEnabledState(context);
    }

}
