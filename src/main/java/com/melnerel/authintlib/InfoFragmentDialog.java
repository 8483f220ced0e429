/*
 * Shows a titleless message dialog with the text from the "text" argument; its OK button dismisses
 * the dialog and then closes the host AuthActivity, reporting either an error code or a false auth
 * result. The host activity must be an AuthActivity, and arguments must be set before the dialog
 * is created.
 */
package com.melnerel.authintlib;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class InfoFragmentDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_info_dialog);

        Button okBtn = dialog.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The state-loss variant lets dismissal go ahead even if the activity has already
                // saved its state, instead of throwing.
                dismissAllowingStateLoss();
                // A missing "error_code" reads as -1, so any value of 0 or above counts as an
                // error: 3 gives close(ERROR_CODE, 3), while no value gives close(AUTH_RESULT_KEY,
                // false).
                int errorCode = getArguments().getInt("error_code", -1);
                if (errorCode > -1){
                    ((AuthActivity)getActivity()).close(AuthActivity.ERROR_CODE, errorCode);
                } else {
                    ((AuthActivity)getActivity()).close(AuthActivity.AUTH_RESULT_KEY, false);
                }
            }
        });

        TextView text = dialog.findViewById(R.id.txt);
        text.setText(getArguments().getString("text"));

        return dialog;
    }
}
