package com.melnerel.authlib.oper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melnerel.authlib.log.Log;

/**
 * Small helpers shared by the auth library: posting results to the host's Handler and checking
 * the network before a request.
 */
public class Utils {

    private static final String TAG = "Utils";

    public Utils() {
    }

    /**
     * Posts a message with no data. The host receives it on the handler's own thread.
     */
    public void sendMsg(Handler h, int what) {
        sendMsg(h, what, null);
    }

    /**
     * Posts a message whose data is the given bundle (none when null). It is queued with
     * sendMessage, never delivered by calling handleMessage directly, so the host sees it on the
     * handler's thread. With no handler there is nobody to tell, and the message is dropped.
     */
    public void sendMsg(Handler h, int what, Bundle data) {
        if (h == null) {
            Log.e(TAG, "sendMsg: no handler, message " + what + " dropped");
            return;
        }
        Message msg = Message.obtain(h, what);
        if (data != null) {
            msg.setData(data);
        }
        boolean queued = h.sendMessage(msg);
        if (!queued) {
            // sendMessage returns false when the handler's looper is quitting.
            Log.e(TAG, "sendMsg: message " + what + " not queued, the looper is exiting");
        }
    }

    /**
     * True when there is an active network and it is connected. No active network counts as
     * offline.
     */
    public boolean checkInternetConnection(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo netInfo = manager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}
