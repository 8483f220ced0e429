/*
 * Drives the interactive side of authorization by reacting to the callbacks it overrides from
 * AAuthActivity: registration, verification, token check, subscription and msisdn lookup. Each
 * callback either reports a keyed result through close or opens a dialog fragment. In silentMode
 * the entry dialogs are never shown, and error callbacks close with the error code instead of
 * showing a message. Fragments added through show() are committed only while wasDestroyed is
 * false. The agreement text from the launching intent is kept for the agreement dialog that both
 * entry dialogs can open.
 */
package com.melnerel.authintlib;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnerel.authlib.AAuthActivity;
import com.melnerel.authlib.AuthHelper;
import com.melnerel.authlib.log.Log;

/**
 * Auth Activity. It is intended for interaction with user.
 */
public class AuthActivity extends AAuthActivity {

    private static final String TAG = "AuthActivity";

    public static final int AUTH_ACTIVITY_CODE = 10000;
    /**
     * These are result values rather than Android result codes: the subscription, unsubscription
     * and msisdn results carry them as their value.
     */
    public static final int RESULT_OK = 100;
    public static final int RESULT_ERROR = 101;

    /**
     * Read once in onCreate from the "agreement" extra and handed to AgreementFragment. It is null
     * when the extra is absent.
     */
    private String agreement;

    /**
     * Передаем сообщение в виде фрагмента
     */
    private void showError(int errCode) {

        String errName = null;

        // Each known code gets its own message and anything else gets the generic one. The
        // bad-format code instead reopens msisdn entry and returns without a dialog.
        switch (errCode) {

            case AuthHelper.ERROR_CODE_USER_NOT_FOUND:
                errName = getResources().getString(R.string.error_user_not_found);
                break;
            case AuthHelper.ERROR_CODE_INAPPROPRIATE_MSISDN_FORMAT:
                showEnterMsisdn();
                return;
            case AuthHelper.ERROR_CODE_NOT_BEELINE_USER:
                errName = getResources().getString(R.string.error_not_beeline_user);
                break;
            default:
                errName = getResources().getString(R.string.error_unknown);
        }

        Log.v(TAG, "showInfoDialog errCode = " + errCode);
        showInfoDialog(errName, errCode);
    }

    @Override
    public void onRegistrationError(int errorCode) {
        Log.i(TAG, "ON_REGISTRATION_ERROR errCode=" + errorCode);

        // Silent mode must not show UI, so a failure is reported straight back with its code.
        if(silentMode) {
            close("auth_result", false, "ERROR_CODE", errorCode);
        }
        else {
            showError(errorCode);
        }
    }

    @Override
    public void onVerificationSuccess() {
        Log.i(TAG, "ON_VERIFICATION_SUCCESS");
        // Verification success ends the flow with a positive auth result.
        close("auth_result", true);
    }

    @Override
    public void onVerificationError() {
        Log.i(TAG, "ON_VERIFICATION_ERROR");
        // A failed verification asks for the code again, or closes with the no-permission code in
        // silent mode.
        showEnterCode();
    }

    @Override
    public void onRegistrationCannotFindMsisdn() {
        showEnterMsisdn();
    }

    @Override
    public void onAuthSuccess() {
        Log.i(TAG, "ON_AUTH_SUCCESS");
    }

    @Override
    public void onAuthError(int errCode) {
        if(silentMode) {
            close("auth_result", false, "ERROR_CODE", errCode);
        }
        else {
            showError(errCode);
        }
    }

    @Override
    public void onCheckTokenSuccess() {
        Log.i(TAG, "onCheckTokenSuccess AUTH_RESULT_KEY=true");
        close("auth_result", true);
    }

    @Override
    public void onCheckTokenError(int errorCode) {
        if(silentMode) {
            close("auth_result", false, "ERROR_CODE", errorCode);
        }
        else {
            showError(errorCode);
        }
    }

    @Override
    public void onError(int error) {
        // This closes in every mode, silent or not.
        close("auth_result", false, "ERROR_CODE", error);
    }

    @Override
    public void onNoCode() {
        Log.i(TAG, "ON_NO_CODE");
        showEnterCode();
    }

    @Override
    public void onCheckSubscriptionStatusSuccess(int status) {
        Log.w(TAG, "onCheckSubscriptionStatusSuccess status=" + status);

        // Only these two status values set IS_SUBSCRIBED. The status itself is always passed back,
        // whatever its value.
        if(status == 6507 || status == 6503) {
            IS_SUBSCRIBED = true;
        }

        close("subscription_status", status);
    }

    @Override
    public void onCheckSubscriptionStatusError(String error) {
        Log.w(TAG, "onCheckSubscriptionStatusError error=" + error);
        // On error the status slot carries the fixed value 6505, with the error text under
        // "message".
        close("subscription_status", 6505, "message", error);
    }

    @Override
    public void onSubscriptionSuccess() {
        Log.i(TAG, "onSubscriptionSuccess");
        IS_SUBSCRIBED = true;
        close("subscription", RESULT_OK);
    }

    @Override
    public void onSubscriptionError(String error) {
        Log.i(TAG, "onSubscriptionError");
        close("subscription", RESULT_ERROR, "message", error);
    }

    @Override
    public void onUnsubscriptionSuccess() {
        IS_SUBSCRIBED = false;
        Log.i(TAG, "onUnsubscriptionSuccess");
        close("unsubscription", RESULT_OK);
    }

    @Override
    public void onUnsubscriptionError(String error) {
        Log.i(TAG, "onUnsubscriptionError");
        close("unsubscription", RESULT_ERROR, "message", error);
    }

    @Override
    public void onGotMsisdn(@Nullable String msisdn) {
        Log.i(TAG, "onGotMsisdn: " + msisdn);
        // msisdn may be null and is forwarded unchanged under "authorized_msisdn".
        close("auth_request_msisdn", RESULT_OK, "authorized_msisdn", msisdn);
    }

    public String getAgreement() {
        return agreement;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        // fix of bug with black bg
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // the window takes neither focus nor touches
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        agreement = getIntent().getStringExtra("agreement");

        ProgressBar pb = findViewById(R.id.progress);
        TextView tv = findViewById(R.id.progress_text);
        // In silent mode the progress indicator and its text are hidden for the whole activity
        // lifetime.
        if(silentMode) {
            pb.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        }

        Log.v(TAG, "init");
    }

    public void showUserAgreementDialog(){
        AgreementFragment fragment = new AgreementFragment();
        Bundle args = new Bundle();
        args.putString("agreement", agreement);
        fragment.setArguments(args);
        // This goes to the fragment manager directly rather than through show(), so wasDestroyed
        // is not checked here.
        fragment.show(getSupportFragmentManager(), "user_agreement");
    }

    private void showInfoDialog(String text, int errCode) {
        Log.i(TAG, ">>>>text = " + text);

        InfoFragmentDialog fragment = new InfoFragmentDialog();
        Bundle args = new Bundle();
        args.putString("text", text);
        // The error code travels with the text so InfoFragmentDialog receives both.
        args.putInt("error_code", errCode);
        fragment.setArguments(args);
        show(fragment, "info");
    }

    private void showEnterMsisdn() {
        // Silent mode cannot prompt for a number, so it closes with the no-user-permission code.
        if(silentMode) {
            close("ERROR_CODE", AuthHelper.ERROR_CODE_NO_USER_PERMISSION);
        }
        else {
            EnterMsisdnFragment fragment = new EnterMsisdnFragment();
            show(fragment, "enter_msisdn");
        }
    }

    private void showEnterCode() {
        Log.i(TAG, "showEnterCode silentMode=" + silentMode);
        if(silentMode) {
            close("ERROR_CODE", AuthHelper.ERROR_CODE_NO_USER_PERMISSION);
        }
        else {
            show(new EnterCodeFragment(), "enter_code");
        }
    }

    private void show(Fragment fragment, String tag) {
        // Once wasDestroyed is set, no fragment is added and the flow ends as a user cancellation.
        // commitAllowingStateLoss avoids the IllegalStateException that commit() throws after the
        // state has been saved.
        if(!wasDestroyed) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(fragment, tag);
            ft.commitAllowingStateLoss();
        }
        else {
            close("ERROR_CODE", AuthHelper.ERROR_USER_CANCELLED_AUTH);
        }
    }

    @Override
    public void showPermissionDialog() {
        PermissionDialog dialog = new PermissionDialog();
        // Not cancelable, so back and outside touches cannot dismiss the permission dialog.
        dialog.setCancelable(false);
        show(dialog, "permission");
    }
}
