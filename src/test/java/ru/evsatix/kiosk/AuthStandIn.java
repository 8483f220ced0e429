/*
 * Starts AuthServer and points every later default HttpsURLConnection in this JVM at its
 * certificate. It then offers blocking helpers that drive AuthActivity on Robolectric's main
 * looper. dialog and result poll the looper with short sleeps, giving work on other threads time
 * to post back, and fail after about ten seconds; enter and view act on a dialog that dialog
 * returned. signIn chains these through consent, number and code, and subscribe hands an
 * AuthActivity result back to a host.
 */
package ru.evsatix.kiosk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.melnerel.authintlib.AuthActivity;
import com.melnerel.authintlib.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.AuthServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the sign-in/subscription stand-in (stubs/java/standin/AuthServer) and makes this JVM
 * trust its certificate; drives AuthActivity's dialogs for the tests.
 */
public final class AuthStandIn {

    /**
     * Eleven digits; signIn drops the first one, so the number dialog gets 9161234567.
     */
    public static final String MSISDN = "79161234567";

    private AuthStandIn() {
    }

    public static void start() throws Exception {
        AuthServer.start();
        // Trust comes only from the PKCS12 store AuthServer provides, so the default trusted
        // certificates no longer apply to connections made through the default factory.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(AuthServer.trustStore())) {
            trust.load(in, AuthServer.trustStorePassword());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    public static AuthActivity launch(Intent intent) {
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the dialog with this tag (other than not) is showing. */
    public static DialogFragment dialog(AuthActivity activity, String tag, Fragment not) throws InterruptedException {
        // Runs up to 500 rounds with a 20 ms sleep each. A non-null getDialog means the fragment
        // has built its dialog, and not skips an instance already handled, so a re-shown dialog is
        // waited for.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (f != null && f != not && ((DialogFragment) f).getDialog() != null) {
                return (DialogFragment) f;
            }
            Thread.sleep(20);
        }
        // fail throws, so the return is only there for the compiler.
        fail("no dialog " + tag);
        return null;
    }

    public static Intent result(AuthActivity activity) throws InterruptedException {
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after finishing runs work posted on the way out. The result intent is null
        // if none was set.
        shadowOf(Looper.getMainLooper()).idle();
        if (!activity.isFinishing()) {
            fail("AuthActivity did not finish");
        }
        return shadowOf(activity).getResultIntent();
    }

    public static View view(DialogFragment dialog, int id) {
        // Returns null if the dialog's view tree has no view with this id.
        return dialog.getDialog().findViewById(id);
    }

    /** Types the value into the dialog's input field and presses its enter button. */
    public static void enter(DialogFragment dialog, String value) {
        ((TextView) view(dialog, R.id.input_field)).setText(value);
        view(dialog, R.id.enter_btn).performClick();
    }

    /** Consent, the number, then the code the stand-in "sent": the token is then stored. */
    public static Intent signIn(Intent intent, String msisdn) throws InterruptedException {
        AuthActivity a = launch(intent);
        DialogFragment consent = dialog(a, "permission", null);
        ((android.widget.CheckBox) view(consent, R.id.checkbox)).setChecked(true);
        view(consent, R.id.button2).performClick();
        enter(dialog(a, "enter_msisdn", null), msisdn.substring(1));
        enter(dialog(a, "enter_code", null), AuthServer.lastCode());
        return result(a);
    }

    /** Presses Subscribe in the latest dialog and hands the host the answer AuthActivity gets from the stand-in. */
    public static void subscribe(Activity host) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the host's startActivityForResult call, runs that intent in a new AuthActivity,
        // and delivers its result code and data back as that request's result. The final idle runs
        // the host's handling of it.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        AuthActivity auth = launch(started.intent);
        Intent data = result(auth);
        shadowOf(host).receiveResult(started.intent, shadowOf(auth).getResultCode(), data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent signIn() throws InterruptedException {
        return signIn(SubscriptionHelper.authIntent(RuntimeEnvironment.getApplication(),
                AuthActivity.TASK_TYPE_AUTH_ONLY, "KIOSK"), MSISDN);
    }
}
