/*
 * Tests AuthActivity's sign-in dialogs against AuthServer. Each test launches the activity with
 * the same auth-only intent, waits for dialogs by fragment tag, types into and clicks their views,
 * then reads the finished activity's result intent, all through AuthStandIn. Tests share the
 * "kiosk_auth" preferences through PrefsHelper, where consent and the token are kept, and take the
 * issued code from AuthServer.lastCode. The SMS tests feed raw PDU broadcasts to the SmsReceiver
 * the activity registers.
 */
package ru.evsatix.kiosk;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.melnerel.authintlib.AuthActivity;
import com.melnerel.authintlib.R;
import com.melnerel.authlib.SmsReceiver;
import com.melnerel.authlib.oper.PrefsHelper;
import com.melnerel.statisticslib.Statistics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

import standin.AuthServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.evsatix.kiosk.AuthStandIn.dialog;
import static ru.evsatix.kiosk.AuthStandIn.enter;
import static ru.evsatix.kiosk.AuthStandIn.launch;
import static ru.evsatix.kiosk.AuthStandIn.result;
import static ru.evsatix.kiosk.AuthStandIn.view;

/** Sign-in through AuthActivity against the stand-in server (stubs/java/standin/AuthServer). */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        AuthStandIn.start();
        app = RuntimeEnvironment.getApplication();
        // Phone-state permission is granted by default so reading the SIM raises no prompt; one
        // test denies it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private Intent signInIntent() {
        return SubscriptionHelper.authIntent(app, AuthActivity.TASK_TYPE_AUTH_ONLY, "KIOSK");
    }

    private void consentGiven() {
        // With consent already stored, the permission dialog is skipped, as the tests that call
        // this go straight to number entry.
        new PrefsHelper(app, "kiosk_auth").saveUserAgreedAgreement(true);
    }

    @Test
    public void signInAsksTheNumberAndTakesOnlyTheIssuedCode() throws Exception {
        AuthActivity a = launch(signInIntent());
        // The tick comes first, then button2 accepts; without the tick, button2 only shows a
        // toast.
        DialogFragment consent = dialog(a, "permission", null);
        ((CheckBox) view(consent, R.id.checkbox)).setChecked(true);
        view(consent, R.id.button2).performClick();
        // the device gives no number: it is asked for, formatted as typed
        DialogFragment msisdn = dialog(a, "enter_msisdn", null);
        ((TextView) view(msisdn, R.id.input_field)).setText("9161234567");
        // The ten digits are read back grouped, formatted as they were typed into the field.
        assertEquals("916 123-45-67", ((TextView) view(msisdn, R.id.input_field)).getText().toString());
        view(msisdn, R.id.enter_btn).performClick();

        DialogFragment code = dialog(a, "enter_code", null);
        String issued = AuthServer.lastCode();
        // Picks a code that cannot be the issued one: 1111, or 2222 when 1111 was issued.
        enter(code, issued.equals("1111") ? "2222" : "1111");
        // a wrong code brings the code entry back
        enter(dialog(a, "enter_code", code), issued);

        Intent result = result(a);
        assertTrue(result.getBooleanExtra("auth_result", false));
        assertNotNull(result.getStringExtra("token"));
        assertEquals(result.getStringExtra("token"), new PrefsHelper(app, "kiosk_auth").getToken());
    }

    @Test
    public void signInEventsReachFlurryAndGoogleAnalytics() throws Exception {
        // Cleared first so that only events from this sign-in are checked.
        FlurryAgent.clearLoggedEvents();
        AuthStandIn.signIn();
        List<FlurryAgent.Event> events = FlurryAgent.getLoggedEvents();
        boolean consent = false;
        for (FlurryAgent.Event event : events) {
            // |= keeps consent true once any event carries the consent name.
            consent |= event.name.equals("Auth. Разрешение на отправку персональных данных");
        }
        assertTrue(consent);
        // The last event's session key and the tracker's "&tid" must match the kiosk's own auth
        // ids from resources.
        assertEquals(app.getString(ru.evsatix.kiosk.R.string.auth_flurry_id), events.get(events.size() - 1).sessionApiKey);
        assertEquals(app.getString(ru.evsatix.kiosk.R.string.auth_google_analytics_id),
                Statistics.getInstance().getGATracker().get("&tid"));
    }

    @Test
    public void consentNeedsTheTickAndDeclineEndsWith99999() throws Exception {
        AuthActivity a = launch(signInIntent());
        DialogFragment consent = dialog(a, "permission", null);
        assertEquals("Версия библиотеки авторизации: 1.7.5",
                ((TextView) view(consent, R.id.tvLibVersion)).getText().toString());
        // button2 without the tick leaves the activity open and shows a warning toast.
        view(consent, R.id.button2).performClick();
        assertEquals(app.getString(R.string.attention_toast_text), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // button1 declines: the result carries 99999 and consent is not stored.
        view(consent, R.id.button1).performClick();
        assertEquals(99999, result(a).getIntExtra("ERROR_CODE", 0));
        assertFalse(new PrefsHelper(app, "kiosk_auth").getUserAgreedAgreement());
    }

    @Test
    public void agreementShowsTextAsHtmlAndLoadsAUrl() throws Exception {
        AuthActivity a = launch(signInIntent());
        // Clicking the checkbox's label opens the agreement dialog.
        view(dialog(a, "permission", null), R.id.checkbox_txt).performClick();
        DialogFragment agreement = dialog(a, "user_agreement", null);
        // Without an agreement extra, the built-in text is loaded as data, so the last
        // loadDataWithBaseURL call is read.
        String html = shadowOf((WebView) view(agreement, R.id.wvAgreementText)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.startsWith("<html><body><p>Пользовательское соглашение."));
        view(agreement, R.id.close_btn).performClick();
        // Idling lets the dismissal commit before the fragment lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("user_agreement"));

        // A URL in the extra goes to loadUrl instead.
        a = launch(signInIntent().putExtra("agreement", "https://example.com/agreement"));
        // The agreement dialog is opened directly instead of through the consent dialog's label.
        a.showUserAgreementDialog();
        agreement = dialog(a, "user_agreement", null);
        assertEquals("https://example.com/agreement",
                shadowOf((WebView) view(agreement, R.id.wvAgreementText)).getLastLoadedUrl());

        // inline text is given as it is: "%" and "#" are no URL escapes
        a = launch(signInIntent().putExtra("agreement", "Скидка 100% #1"));
        a.showUserAgreementDialog();
        agreement = dialog(a, "user_agreement", null);
        assertEquals("<html><body>Скидка 100% #1</body></html>",
                shadowOf((WebView) view(agreement, R.id.wvAgreementText)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void dialogsAskedForAfterTheStateWasSavedShowOnResume() throws Exception {
        // The activity is set up, then paused and its instance state saved, so the two dialogs
        // below are asked for while fragment transactions can no longer commit. On resume both
        // must show.
        ActivityController<AuthActivity> c = Robolectric.buildActivity(AuthActivity.class, signInIntent()).setup();
        c.pause().saveInstanceState(new Bundle());
        c.get().onRegistrationCannotFindMsisdn();
        // Error 200 from the token check yields an info dialog.
        c.get().onCheckTokenError(200);
        c.resume();
        dialog(c.get(), "enter_msisdn", null);
        dialog(c.get(), "info", null);
    }

    @Test
    public void aNumberTypedWhenTheSimHasNoneIsSavedAsTheNumber() throws Exception {
        consentGiven();
        // The SIM reports a subscriber id but no number, so the number must be typed. Afterwards
        // the stored data matches this SIM.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("250990000000018");
        AuthActivity a = launch(signInIntent());
        enter(dialog(a, "enter_msisdn", null), "9160000018");
        enter(dialog(a, "enter_code", null), AuthServer.lastCode());
        assertTrue(result(a).getBooleanExtra("auth_result", false));
        assertTrue(new PrefsHelper(app, "kiosk_auth").isSameAuthorizedSIMCard(app));
    }

    @Test
    public void errorDialogShowsTheTextForTheCodeAndReturnsIt() throws Exception {
        // Codes and expected texts pair by index, and 1900 gets the unknown-error text. Each case
        // uses a fresh activity, and pressing OK returns the code as ERROR_CODE.
        int[] codes = {200, 600, 1900};
        int[] texts = {R.string.error_user_not_found, R.string.error_not_beeline_user, R.string.error_unknown};
        for (int i = 0; i < codes.length; i++) {
            AuthActivity a = launch(signInIntent());
            a.onRegistrationError(codes[i]);
            DialogFragment info = dialog(a, "info", null);
            assertEquals(app.getString(texts[i]), ((TextView) view(info, R.id.txt)).getText().toString());
            view(info, R.id.ok_btn).performClick();
            assertEquals(codes[i], result(a).getIntExtra("ERROR_CODE", 0));
        }
        // 500 asks for the number instead
        AuthActivity a = launch(signInIntent());
        a.onRegistrationError(500);
        dialog(a, "enter_msisdn", null);
    }

    @Test
    public void withoutPhonePermissionItIsAskedForAndRefusalStillLetsTheNumberBeTyped() throws Exception {
        consentGiven();
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        AuthActivity a = launch(signInIntent());
        // Idling lets the activity reach its permission request.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        // The refusal is fed back with the same request code the activity used.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        dialog(a, "enter_msisdn", null);
    }

    @Test
    public void aTokenTheServerDoesNotKnowIsDropped() throws Exception {
        consentGiven();
        // AuthServer never issued this token, so its check fails with the unknown-error text, the
        // token is removed, and OK returns 1700.
        new PrefsHelper(app, "kiosk_auth").saveToken("stale");
        AuthActivity a = launch(signInIntent());
        DialogFragment info = dialog(a, "info", null);
        assertEquals(app.getString(R.string.error_unknown), ((TextView) view(info, R.id.txt)).getText().toString());
        assertNull(new PrefsHelper(app, "kiosk_auth").getToken());
        view(info, R.id.ok_btn).performClick();
        assertEquals(1700, result(a).getIntExtra("ERROR_CODE", 0));
    }

    @Test
    public void noAnswerFromTheServerEndsWithAuthResultFalse() throws Exception {
        consentGiven();
        String url = System.getProperty(AuthServer.PROPERTY_AUTH_URL);
        // Port 1 on loopback is used so that the connection fails. The old URL is put back in
        // finally so later tests reach AuthServer again.
        System.setProperty(AuthServer.PROPERTY_AUTH_URL, "https://127.0.0.1:1/");
        try {
            AuthActivity a = launch(signInIntent());
            enter(dialog(a, "enter_msisdn", null), "9161234567");
            Intent result = result(a);
            assertFalse(result.getBooleanExtra("auth_result", true));
            assertEquals(1, result.getIntExtra("ERROR_CODE", 0));
        } finally {
            System.setProperty(AuthServer.PROPERTY_AUTH_URL, url);
        }
    }

    @Test
    public void theCodeFromAnSmsBy5055FinishesSignIn() throws Exception {
        consentGiven();
        // SMS permissions let the activity register its SmsReceiver once the code is sent.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        AuthActivity a = launch(signInIntent());
        enter(dialog(a, "enter_msisdn", null), "9161234567");
        waitForSmsReceiver();
        String code = AuthServer.lastCode();
        // An SMS from 1234 carrying the right code is ignored, and the receiver stays registered.
        app.sendBroadcast(sms("1234", "Code " + code));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(smsReceiverRegistered());
        // The same text from sender 5055 finishes sign-in.
        app.sendBroadcast(sms("5055", "Code " + code));
        Intent result = result(a);
        assertTrue(result.getBooleanExtra("auth_result", false));
        assertNotNull(result.getStringExtra("token"));
    }

    @Test
    public void aSecondWaitForTheSmsStartsItsOwnTimer() throws Exception {
        consentGiven();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        // The default handler records an uncaught exception from any thread, such as a timer's,
        // and is restored in finally.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            AuthActivity a = launch(signInIntent());
            enter(dialog(a, "enter_msisdn", null), "9161234567");
            waitForSmsReceiver();
            // A wrong code by SMS brings back code entry.
            app.sendBroadcast(sms("5055", "Code " + (AuthServer.lastCode().equals("1111") ? "2222" : "1111")));
            dialog(a, "enter_code", null);
            // the number again: the user exists, so it is signed in and the code is awaited again
            a.setMsisdn(AuthStandIn.MSISDN);
            waitForSmsReceiver();
            app.sendBroadcast(sms("5055", "Code " + AuthServer.lastCode()));
            assertTrue(result(a).getBooleanExtra("auth_result", false));
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    private void waitForSmsReceiver() throws InterruptedException {
        // Runs up to 500 rounds of idling and a 20 ms sleep, giving other threads time to finish
        // before the receiver is registered.
        for (int i = 0; i < 500 && !smsReceiverRegistered(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(smsReceiverRegistered());
    }

    private boolean smsReceiverRegistered() {
        // Returns true on the first registered receiver that is an SmsReceiver.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof SmsReceiver) {
                return true;
            }
        }
        return false;
    }

    /** An SMS_RECEIVED intent with one GSM SMS-DELIVER PDU (7-bit text). */
    private static Intent sms(String sender, String text) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x00);
        o.write(0x04);
        // The sender length counts digits before padding, so 12345 gives 5 although it fills three
        // bytes.
        o.write(sender.length());
        o.write(0x81);
        // An odd digit count is padded with F so the last byte is full.
        String digits = sender.length() % 2 == 1 ? sender + "F" : sender;
        for (int i = 0; i < digits.length(); i += 2) {
            // Two digits go in each byte, the second in the high nibble: 5055 gives 0x05 0x55, and
            // 1234 gives 0x21 0x43.
            o.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        o.write(0x00);
        o.write(0x00);
        for (int i = 0; i < 7; i++) {
            o.write(0x11);
        }
        // The length counts characters, not bytes, since the 7-bit text below takes fewer bytes.
        o.write(text.length());
        int acc = 0;
        int bits = 0;
        for (char c : text.toCharArray()) {
            // Each character's low 7 bits are added above the bits still pending, and whole bytes
            // are written low byte first. Code 1234 has 9 characters, or 63 bits, giving 7 full
            // bytes with 7 bits left over.
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                o.write(acc & 0xff);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // The leftover bits fill one last byte, so Code 1234 takes 8 bytes.
        if (bits > 0) {
            o.write(acc & 0xff);
        }
        // pdus holds one byte array per PDU, and here there is one.
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{o.toByteArray()});
    }
}
