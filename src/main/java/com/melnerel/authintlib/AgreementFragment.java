/*
 * Shows the user agreement in a full-content dialog with no title. The dialog has a web view and a
 * close button. The "agreement" argument is loaded as a page when it is a valid URL; otherwise it
 * is wrapped in an HTML body and rendered as markup.
 */
package com.melnerel.authintlib;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.TextView;

public class AgreementFragment extends DialogFragment {

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.customDialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_agreement);

        TextView closeBtn = dialog.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        WebView wvAgreementText = dialog.findViewById(R.id.wvAgreementText);

        // getArguments() must be set before showing, as AuthActivity.showUserAgreementDialog does.
        // A null agreement leaves the web view empty.
        String data = getArguments().getString("agreement");
        if (data != null) {
            if (URLUtil.isValidUrl(data)) {
                wvAgreementText.loadUrl(data);
            } else {
                // A null base URL means the wrapped text is rendered as plain HTML with no origin
                // to resolve relative links against.
                wvAgreementText.loadDataWithBaseURL(null, "<html><body>" + data + "</body></html>", "text/html", "UTF-8", null);
            }
        }

        return dialog;
    }

}
