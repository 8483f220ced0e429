/*
 * Asks the user to accept a data agreement before authorization proceeds, reporting the choice to
 * the host AuthActivity through setPermissionGranted. Tapping the underlined agreement line opens
 * the full agreement through the host. Decline reports false and dismisses the dialog. Accept
 * reports true and dismisses only when the checkbox is ticked; otherwise it shows a toast and the
 * dialog stays open. The host must be an AuthActivity, or the casts in the listeners fail.
 */
package com.melnerel.authintlib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class PermissionDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        // The view is inflated without a parent because the AlertDialog supplies its own container
        // once setView is called.
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_permission, null);

        TextView checkBoxText = v.findViewById(R.id.checkbox_txt);
        final CheckBox checkBox = v.findViewById(R.id.checkbox);
        Button declineBtn = v.findViewById(R.id.button1);
        Button acceptBtn = v.findViewById(R.id.button2);

        TextView tvLibVersion = v.findViewById(R.id.tvLibVersion);
        tvLibVersion.setText(getString(R.string.tvLibVersion, "1.7.5"));

        String str = getResources().getString(R.string.i_do_accept_agreement);
        SpannableString str2 = new SpannableString(str);
        // The underline spans the whole string, from index 0 to its length, so the line looks like
        // a link to the agreement.
        str2.setSpan(new UnderlineSpan(), 0, str.length(), 0);
        checkBoxText.setText(str2);

        checkBoxText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AuthActivity)getActivity()).showUserAgreementDialog();
            }
        });

        declineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((AuthActivity)getActivity()).setPermissionGranted(false);
                dismiss();
            }
        });

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The ticked checkbox is the only path to consent; an unticked accept leaves the
                // dialog up with no callback.
                if(checkBox.isChecked()){
                    ((AuthActivity)getActivity()).setPermissionGranted(true);
                    dismiss();
                } else {
                    Toast.makeText(getActivity(), R.string.attention_toast_text, Toast.LENGTH_LONG).show();
                }
            }
        });

        b.setView(v);

        AlertDialog d = b.create();
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A tap outside cancels the dialog without calling setPermissionGranted, because no cancel
        // listener is attached, so the host gets neither result.
        d.setCanceledOnTouchOutside(true);
        return d;
    }
}
