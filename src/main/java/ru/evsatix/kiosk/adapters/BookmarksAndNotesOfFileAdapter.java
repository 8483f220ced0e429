package ru.evsatix.kiosk.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import java.util.List;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.AbstractCore;
import ru.evsatix.kiosk.apv.models.Document;

/**
 * The bookmarks and notes list of a document for subscribers: sharing is open only while the
 * subscription is active (the "sub_active" preference the sign-in result sets); otherwise a dialog
 * tells so.
 */
public class BookmarksAndNotesOfFileAdapter extends BookmarksAndNotesOfFileAdapterCommon {

    /** The dialog's cancel button: it only closes the dialog. */
    final DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    };

    public BookmarksAndNotesOfFileAdapter(Context context, AbstractCore core, PointF pageSize, List<Object> notes, Document document) {
        super(context, core, pageSize, notes, document);
    }

    @Override
    void share(Object item) {
        if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("sub_active", false)) {
            super.share(item);
            return;
        }
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.subscription_needed_title)
                .setMessage(R.string.subscription_needed_message)
                .setNegativeButton(R.string.cancel, mCancelListener)
                .show();
    }
}
