/*
 * Builds the phone-number entry dialog. As the user types, the digits are reformatted in place
 * into the pattern "XXX XXX-XX-XX". The enter button accepts only a complete 13-character
 * formatted value, prefixes it with "7" and passes it to the hosting AuthActivity through
 * setMsisdn. The scroll and agreement-link handling match the code entry dialog.
 */
package com.melnerel.authintlib;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * This dialog is usually shown when msisdn cannot be defined automatically.
 */
public class EnterMsisdnFragment extends EnterValueDialogFragment {

    private static final String TAG = "EnterMsisdnFragment";
    private static final int PHONE_NUMBER_LENGTH = 13;

    @Override
    protected void initDialog(@NonNull final Dialog dialog) {

        dialog.setContentView(R.layout.fragment_enter_msisdn);

        final Button enterBtn = dialog.findViewById(R.id.enter_btn);
        final ScrollView activityRootView = dialog.findViewById(R.id.scroll);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        if (heightDiff > 100) { // the height diff is most likely due to a keyboard.
                            activityRootView.fullScroll(View.FOCUS_DOWN);
                        }
                    }
                });

        final EditText phone = dialog.findViewById(R.id.input_field);
        phone.addTextChangedListener(new TextWatcher() {

            // This holds the last text this watcher wrote. setText below fires onTextChanged
            // again, and the equality check stops that second pass from reformatting forever.
            private String prevText = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s != null && !s.toString().trim().equals("")) {

                    if (prevText.equals(s.toString().trim())) {
                        return;
                    }


                    // Existing spaces and dashes are removed so the grouping is always rebuilt
                    // from the bare digits.
                    String text = s.toString().trim().replace(" ", "").replace("-", "");
                    StringBuilder newText = new StringBuilder();

                    // Worked example: "9991234" becomes "999 123-4", and "9991234567" becomes "999
                    // 123-45-67". Digits past the tenth stay in the last group, which makes the
                    // text longer than 13 characters.
                    if (text.length() > 3) { // length of something like "000" only

                        newText.append(text.substring(0, 3));
                        newText.append(" ");

                        if (text.length() > 6) {// length of something like "000-000" only

                            newText.append(text.substring(3, 6));
                            newText.append("-");

                            if (text.length() > 8) {// length of something like "000-000-00" only

                                newText.append(text.substring(6, 8));
                                newText.append("-");
                                newText.append(text.substring(8, text.length()));
                            } else { //если от 7 до 8
                                newText.append(text.substring(6, text.length()));
                            }
                        } else { //если от 4 до 6
                            newText.append(text.substring(3, text.length()));
                        }
                    } else { //если от 1 до 3
                        newText.append(text);
                    }

                    prevText = newText.toString();
                    phone.setText(newText.toString());
                    // setText moves the cursor, so it is put back at the end of the formatted
                    // text.
                    phone.setSelection(prevText.length());

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exactly 13 characters means ten digits in the full pattern, for example "999
                // 123-45-67". Anything shorter or longer is ignored.
                if (phone.getText() != null && !phone.getText().toString().equals("") && phone.getText().toString().length() == PHONE_NUMBER_LENGTH) {

                    //close keyboard
                    hideKeyboard();

                    // With the separators stripped and "7" added, "999 123-45-67" becomes
                    // "79991234567".
                    final String msisdn = "7" + phone.getText().toString().replace(" ", "").replace("-", "");
                    // The button is disabled before the hand-off so repeated taps cannot submit
                    // twice.
                    enterBtn.setEnabled(false);
                    ((AuthActivity) getActivity()).setMsisdn(msisdn);
                    dismissAllowingStateLoss();
                }
            }
        });
        TextView agreement = dialog.findViewById(R.id.agreement);
        agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AuthActivity)getActivity()).showUserAgreementDialog();
            }
        });
    }
}
