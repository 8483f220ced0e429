/*
 * Builds the verification-code entry dialog. On every text change the field is validated, and the
 * enter button is enabled only while the input is valid. Pressing the button hides the keyboard,
 * passes the code to the hosting AuthActivity through setCode and dismisses the dialog. The
 * agreement link opens the agreement dialog. Both actions cast the activity, so the host must be
 * an AuthActivity.
 */
package com.melnerel.authintlib;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melnerel.authlib.log.Log;

/**
 * Dialog for entering the code. The code must be entered for verification.
 */
public class EnterCodeFragment extends EnterValueDialogFragment {

    private static final String TAG = "EnterCodeFragment";
    private static final int CODE_LENGTH_MAX = 6;
    private static final int CODE_LENGTH_MIN = 4;

    @Override
    protected void initDialog(@NonNull final Dialog dialog) {

        dialog.setContentView(R.layout.fragment_enter_code);
        // Resize mode shrinks the layout when the keyboard appears, which is what makes the height
        // check below detect it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final ScrollView activityRootView = dialog.findViewById(R.id.scroll);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // This is the root height minus the scroll view height. A gap over 100
                        // pixels is treated as the keyboard being open, and the view scrolls to
                        // its bottom.
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        if (heightDiff > 100) { // the height diff is most likely due to a keyboard.
                            activityRootView.fullScroll(View.FOCUS_DOWN);
                        }
                    }
                });

        final Button enterBtn = dialog.findViewById(R.id.enter_btn);

        final EditText code = dialog.findViewById(R.id.input_field);
        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only changes update the button, so its state before the first keystroke comes
                // from the layout.
                enterBtn.setEnabled(checkCode(code.getText()) != null);
            }
        });

        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String c = checkCode(code.getText());
                if(c != null) {

                    // close keyboard
                    hideKeyboard();
                    ((AuthActivity) getActivity()).setCode(c);
                    // The button is disabled before dismiss so a second tap cannot submit the code
                    // again.
                    enterBtn.setEnabled(false);
                    dismiss();
                }
            }
        });

        TextView agreement = dialog.findViewById(R.id.agreement);
        agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AuthActivity) getActivity()).showUserAgreementDialog();
            }
        });
    }

    /**
     * Returns the trimmed code, or null when the input is empty, outside the length range, or not
     * parseable as an int. For example, "1234" is returned, "123" gives null, and "12a4" gives
     * null through NumberFormatException.
     */
    private String checkCode(Editable editable) {
        if(editable == null || editable.toString().equals("")) {
            return null;
        }
        else {
            String code = editable.toString().trim();
            // Lengths strictly between 3 and 7 pass, so the range is 4 to 6 characters inclusive.
            if(code.length() > CODE_LENGTH_MIN - 1 && code.length() < CODE_LENGTH_MAX + 1) {
                try {
                    Integer.parseInt(code);
                }
                catch (NumberFormatException ex) {
                    Log.e(TAG, ex);
                    return null;
                }
                return code;
            }
            else {
                return null;
            }
        }
    }
}
