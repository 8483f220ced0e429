package ru.evsatix.kiosk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import com.melnerel.authintlib.AuthActivity;
import com.melnerel.authlib.AAuthActivity;

/**
 * The app's bridge to the auth library: starts com.melnerel.authintlib.AuthActivity for a result
 * with the app's settings (res/values/strings_auth.xml) and reads the result it sends back.
 * The subscribe buttons and the fragment that receives the result each make their own instance,
 * so the request waiting for its result is kept in static fields.
 */
public class SubscriptionHelper {

    private static final int REQUEST_CODE = AuthActivity.AUTH_ACTIVITY_CODE;

    private static String pendingCode;
    private static IAmSubscribed pendingCallback;

    public static boolean isOwnRequestCode(int requestCode) {
        return requestCode == REQUEST_CODE;
    }

    /**
     * Signs the user in if needed and subscribes to the app's service. The callback runs once the
     * subscription server has accepted it.
     */
    public void subscribe(Context context, IAmSubscribed callback) {
        subscribe(context, context.getString(R.string.subscription_service_code), callback);
    }

    public void subscribe(Context context, String serviceCode, IAmSubscribed callback) {
        pendingCode = serviceCode;
        pendingCallback = callback;
        Intent intent = authIntent(context, AAuthActivity.TASK_TYPE_AUTH_AND_SUBSCRIBE, serviceCode);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        } else {
            // no activity to return the result to: the state is learnt at the next status check
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * AuthActivity always answers with Activity.RESULT_OK; the outcome is in the extras.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (!isOwnRequestCode(requestCode) || data == null) {
            return;
        }
        String code = pendingCode != null ? pendingCode : activity.getString(R.string.subscription_service_code);
        IAmSubscribed callback = pendingCallback;
        pendingCode = null;
        pendingCallback = null;
        if (data.getIntExtra("task_type", 0) != AAuthActivity.TASK_TYPE_AUTH_AND_SUBSCRIBE
                || !data.hasExtra(AAuthActivity.AUTH_SUBSCRIPTION_KEY)) {
            return; // sign-in cancelled or failed: AuthActivity has shown why
        }
        if (data.getIntExtra(AAuthActivity.AUTH_SUBSCRIPTION_KEY, 0) == AuthActivity.RESULT_OK) {
            ServiceCodesHelper.getInstance().setCodeChecked(code, true);
            if (callback != null) {
                callback.onSubscribed();
            }
        } else {
            String message = data.getStringExtra("message");
            Toast.makeText(activity, message != null ? message : activity.getString(R.string.subscription_failed),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The launch intent of AuthActivity for a task on one service code.
     */
    public static Intent authIntent(Context context, int taskType, String serviceCode) {
        Resources res = context.getResources();
        return new Intent(context, AuthActivity.class)
                .putExtra("task_type", taskType)
                .putExtra("preferences_storage_name", res.getString(R.string.auth_preferences_storage_name))
                .putExtra("client_id", res.getString(R.string.auth_client_id))
                .putExtra("client_secret", res.getString(R.string.auth_client_secret))
                .putExtra("flurry_id", res.getString(R.string.auth_flurry_id))
                .putExtra("google_analytics_id", res.getString(R.string.auth_google_analytics_id))
                .putExtra("beenumber_to_subscribe", serviceCode)
                .putExtra("beenumber_to_unsubscribe", serviceCode)
                .putExtra("ordering_channel", res.getString(R.string.auth_ordering_channel))
                .putExtra("app_name", res.getString(R.string.app_name))
                .putExtra("agreement", res.getString(R.string.auth_agreement));
    }
}
