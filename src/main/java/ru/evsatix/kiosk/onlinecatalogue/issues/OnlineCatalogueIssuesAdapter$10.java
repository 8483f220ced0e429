package ru.evsatix.kiosk.onlinecatalogue.issues;

import android.content.DialogInterface;

/**
 * Dialog button that does nothing beyond the dialog's own dismissal.
 */
class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    final OnlineCatalogueIssuesAdapter adapter;

    EmptyDialogClickListener(OnlineCatalogueIssuesAdapter adapter) {
      this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {}
  }
