package ru.evsatix.kiosk.adapters;

import android.content.DialogInterface;

import ru.evsatix.kiosk.IAmSubscribed;
import ru.evsatix.kiosk.SubscriptionHelper;

class BookmarksAndNotesOfFileAdapter$4 implements android.content.DialogInterface.OnClickListener {
    final BookmarksAndNotesOfFileAdapter adapter;
    final IAmSubscribed subscribed;

    BookmarksAndNotesOfFileAdapter$4(BookmarksAndNotesOfFileAdapter adapter, IAmSubscribed subscribed) {
        this.adapter = adapter;
        this.subscribed = subscribed;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        new SubscriptionHelper().subscribe(adapter.mContext, subscribed);
    }
}
