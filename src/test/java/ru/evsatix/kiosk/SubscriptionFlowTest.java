/*
 * Robolectric tests that run AuthActivity tasks built by SubscriptionHelper, mostly after
 * AuthStandIn signs in. They check the extras each task answers with and their effect on shared
 * preferences, on ServiceCodesHelper's checked codes and on an IAmSubscribed callback.
 * AuthStandIn's launch turns an intent into a running AuthActivity, and result turns that activity
 * into its result intent, so the two are chained. Where a result changes preferences, the tests
 * idle the main looper before reading them.
 */
package ru.evsatix.kiosk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.melnerel.authintlib.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import ru.evsatix.kiosk.adapters.AdapterUserSubs;
import ru.evsatix.kiosk.apv.CollectionScreens;
import ru.evsatix.kiosk.fragments.UserProfileDialog;
import standin.AuthServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.evsatix.kiosk.AuthStandIn.launch;
import static ru.evsatix.kiosk.AuthStandIn.result;

/** Status, subscribe, unsubscribe and number tasks against the stand-in, after a sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionFlowTest {

    private Application app;
    /**
     * The service code that every task and subscription here is made for.
     */
    private final String code = "KIOSK";

    @Before
    public void setUp() throws Exception {
        AuthStandIn.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // ServiceCodesHelper is reached through a shared instance, so code is marked unchecked
        // before each test; getCodeStatus therefore starts false.
        ServiceCodesHelper.getInstance().setCodeChecked(code, false);
    }

    @After
    public void unpaid() {
        // Runs after each test, so a setPaid(true) made inside one test does not carry into the
        // next.
        AuthServer.setPaid(false);
    }

    /**
     * Builds the intent the same way the app does, through SubscriptionHelper.authIntent, with
     * this test's code.
     */
    private Intent task(int taskType) {
        return SubscriptionHelper.authIntent(app, taskType, code);
    }

    @Test
    public void statusIsNoneAndTheSilentCheckClearsSubActive() throws Exception {
        AuthStandIn.signIn();
        // Signed in but unpaid, the status task answers 6501, the status that KioskAppTest shows
        // clearing sub_active.
        assertEquals(6501, result(launch(task(AuthActivity.TASK_TYPE_AUTH_AND_CHECK_SUBSCRIPTION_STATUS)))
                .getIntExtra("subscription_status", 0));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // sub_active is set true first so the silent check is seen to change it. commit writes
        // synchronously, before the task starts.
        prefs.edit().putBoolean("sub_active", true).commit();
        result(launch(task(AuthActivity.TASK_TYPE_AUTH_AND_CHECK_SUBSCRIPTION_STATUS).putExtra("silent_mode", true)));
        // Idling lets the silent result's effect on the preferences run before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("sub_active", true));
        // A nonzero time shows the check counted as successful even though it found no
        // subscription.
        assertNotEquals(0L, prefs.getLong("last_success_sub_check", 0L));
    }

    @Test
    public void theAppsStartChecksTheSubscriptionSilently() throws Exception {
        AuthStandIn.signIn();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("sub_active", true).commit();
        // The same launcher start is checked twice: unpaid it clears sub_active, and after
        // setPaid(true) it sets it.
        silentCheckAtStart();
        assertFalse(prefs.getBoolean("sub_active", true));

        AuthServer.setPaid(true);
        silentCheckAtStart();
        assertTrue(prefs.getBoolean("sub_active", false));
    }

    /** Starts the launcher and runs the AuthActivity it started. */
    private void silentCheckAtStart() throws Exception {
        // Drops DBHelper's instance, so each call starts the launcher over a newly opened
        // database.
        CollectionScreens.freshDb();
        // start(true) marks the first-run scan offer as answered. The activity the launcher
        // started must then be a silent status check.
        Intent started = shadowOf(CollectionScreens.start(true)).getNextStartedActivity();
        assertEquals(AuthActivity.TASK_TYPE_AUTH_AND_CHECK_SUBSCRIPTION_STATUS, started.getIntExtra("task_type", 0));
        assertTrue(started.getBooleanExtra("silent_mode", false));
        result(launch(started));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void silentCheckWithoutConsentAsksNothingAndChangesNothing() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("sub_active", true).commit();
        // No signIn here: the silent check runs without the user having signed in.
        AuthActivity a = launch(task(AuthActivity.TASK_TYPE_AUTH_AND_CHECK_SUBSCRIPTION_STATUS)
                .putExtra("silent_mode", true));
        result(a);
        shadowOf(Looper.getMainLooper()).idle();
        // The silent check must not show the "permission" fragment, and sub_active keeps the true
        // written above.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("permission"));
        assertTrue(prefs.getBoolean("sub_active", false));
    }

    @Test
    public void subscribeIsRefusedUnpaidAndCallsBackWhenPaid() throws Exception {
        AuthStandIn.signIn();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous callback count its calls, since it can only
        // capture effectively final locals.
        final int[] called = {0};
        IAmSubscribed callback = new IAmSubscribed() {
            @Override
            public void onSubscribed() {
                called[0]++;
            }
        };
        subscribeThrough(host, callback);
        assertEquals(0, called[0]);
        // Unpaid, the refusal is shown as a toast, the callback is not called and code stays
        // unchecked.
        assertEquals("Subscriptions cannot be bought here", ShadowToast.getTextOfLatestToast());
        assertFalse(ServiceCodesHelper.getInstance().getCodeStatus(code));

        AuthServer.setPaid(true);
        subscribeThrough(host, callback);
        assertEquals(1, called[0]);
        assertTrue(ServiceCodesHelper.getInstance().getCodeStatus(code));
    }

    /** SubscriptionHelper.subscribe, AuthActivity as started, its result back to the helper. */
    private void subscribeThrough(Activity host, IAmSubscribed callback) throws Exception {
        // The helper starts AuthActivity for result from host. The recorded start is launched, and
        // its result code and data are fed back to onActivityResult as the system would deliver
        // them.
        new SubscriptionHelper().subscribe(host, callback);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The request code must be one that isOwnRequestCode accepts; the same code is passed back
        // to onActivityResult below.
        assertTrue(SubscriptionHelper.isOwnRequestCode(started.requestCode));
        AuthActivity auth = launch(started.intent);
        Intent data = result(auth);
        new SubscriptionHelper().onActivityResult(host, started.requestCode, shadowOf(auth).getResultCode(), data);
    }

    @Test
    public void unsubscribeAndNumberReturnWhatTheServerAnswers() throws Exception {
        // with a SIM the server has no number for, the number is typed in and later looked up
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("250990000000001");
        String msisdn = "79035550101";
        // Sign-in here runs an AUTH_ONLY task and enters msisdn, the number that GET_MSISDN must
        // give back at the end.
        AuthStandIn.signIn(task(AuthActivity.TASK_TYPE_AUTH_ONLY), msisdn);
        Intent result = result(launch(task(AuthActivity.TASK_TYPE_AUTH_AND_UNSUBSCRIBE)));
        // Unpaid, unsubscribing answers RESULT_ERROR in the "unsubscription" extra, with the
        // server's text in "message".
        assertEquals(AuthActivity.RESULT_ERROR, result.getIntExtra("unsubscription", 0));
        assertEquals("No active subscription", result.getStringExtra("message"));

        AuthServer.setPaid(true);
        // Once paid, the same unsubscribe task answers RESULT_OK.
        assertEquals(AuthActivity.RESULT_OK, result(launch(task(AuthActivity.TASK_TYPE_AUTH_AND_UNSUBSCRIBE)))
                .getIntExtra("unsubscription", 0));

        result = result(launch(task(AuthActivity.TASK_TYPE_GET_MSISDN)));
        assertEquals(AuthActivity.RESULT_OK, result.getIntExtra("auth_request_msisdn", 0));
        assertEquals(msisdn, result.getStringExtra("authorized_msisdn"));
    }

    @Test
    public void userProfileListsSubscriptionsAndStartsSubscribing() throws Exception {
        // The dialog is shown on a plain FragmentActivity with no sign-in, and the looper is idled
        // so the dialog's view exists before it is searched.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UserProfileDialog dialog = new UserProfileDialog();
        dialog.show(host.getSupportFragmentManager(), "user profile");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView mine = (RecyclerView) dialog.getView().findViewById(R.id.rv_user_subs);
        RecyclerView available = (RecyclerView) dialog.getView().findViewById(R.id.rv_available_subs);
        // RecyclerViews create child views only when laid out, so child counts are read after
        // layout.
        layout(mine, available);
        assertEquals(0, mine.getChildCount());
        assertEquals(1, available.getChildCount());
        TextView title = (TextView) available.getChildAt(0).findViewById(R.id.title);
        assertEquals(app.getString(R.string.subscription_title), title.getText().toString());
        // Masking with BOLD accepts a typeface whose style also carries other bits, such as
        // italic.
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle() & Typeface.BOLD);

        // Tapping the available row starts AuthActivity for result with
        // TASK_TYPE_AUTH_AND_SUBSCRIBE and code as beenumber_to_subscribe.
        available.getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(AuthActivity.TASK_TYPE_AUTH_AND_SUBSCRIBE, started.intent.getIntExtra("task_type", 0));
        assertEquals(code, started.intent.getStringExtra("beenumber_to_subscribe"));

        // what AuthActivity answers once the server has taken the subscription
        new SubscriptionHelper().onActivityResult(host, started.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("task_type", AuthActivity.TASK_TYPE_AUTH_AND_SUBSCRIBE)
                .putExtra("subscription", AuthActivity.RESULT_OK));
        // After the result is fed back and the looper idled, the subscription has moved from the
        // available list to the user's list.
        shadowOf(Looper.getMainLooper()).idle();
        layout(mine, available);
        assertEquals(1, mine.getChildCount());
        assertEquals(0, available.getChildCount());

        // the last subscription ends: the list given no names shows none
        ((AdapterUserSubs) mine.getAdapter()).checkDatas(new ArrayList<String>());
        // The item count is read from the adapter, so no new layout is needed to see the list
        // empty.
        assertEquals(0, mine.getAdapter().getItemCount());
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, whose mode bits are zero. layout then fixes a 1000
     * by 1000 box so each list binds its rows.
     */
    private static void layout(RecyclerView... views) {
        for (RecyclerView v : views) {
            v.measure(0, 0);
            v.layout(0, 0, 1000, 1000);
        }
    }
}
