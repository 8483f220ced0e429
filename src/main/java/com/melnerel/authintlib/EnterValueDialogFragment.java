/*
 * Provides the shared base for value entry dialogs. onCreateDialog builds a titleless dialog and
 * calls the subclass's initDialog to fill in its content. It then installs a back-key handler that
 * ends authorization as user-cancelled. The dialog is kept in a field so hideKeyboard can find the
 * focused view.
 */
package com.melnerel.authintlib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.melnerel.authlib.AAuthActivity;
import com.melnerel.authlib.AuthHelper;

/**
 * Base class for value entry dialogs.
 */
public abstract class EnterValueDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog, so hideKeyboard works only after the dialog has been created.
     */
    private Dialog dialog;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.customDialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        initDialog(dialog);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key, so the dialog is not dismissed by default.
                // The cancellation result is reported instead.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelAuth();
                    return true;
                }
                return false;
            }
        });

        return dialog;
    }

    protected void cancelAuth() {
        // If the host is not an AAuthActivity, back does nothing beyond being consumed.
        if(getActivity() instanceof AAuthActivity) {
            ((AAuthActivity) getActivity()).close("auth_result", false, "ERROR_CODE", AuthHelper.ERROR_USER_CANCELLED_AUTH);
        }
    }

    protected abstract void initDialog(@NonNull Dialog dialog);

    protected void hideKeyboard() {
        // When no view has focus, there is no window token to use and the keyboard is left as is.
        View view = dialog.getCurrentFocus();
        // now assign the system service to InputMethodManager
        if (view != null) {
            InputMethodManager manager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager
                    .hideSoftInputFromWindow(
                            view.getWindowToken(), 0);
        }
    }
}
