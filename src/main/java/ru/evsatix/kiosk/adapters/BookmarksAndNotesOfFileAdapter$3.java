package ru.evsatix.kiosk.adapters;

import android.content.DialogInterface;

class BookmarksAndNotesOfFileAdapter$3 implements android.content.DialogInterface.OnClickListener {
    final BookmarksAndNotesOfFileAdapter adapter;

    BookmarksAndNotesOfFileAdapter$3(BookmarksAndNotesOfFileAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(android.content.DialogInterface dialogInterface, int i) {
    }
}
