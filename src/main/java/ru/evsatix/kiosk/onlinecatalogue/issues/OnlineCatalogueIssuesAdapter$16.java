package ru.evsatix.kiosk.onlinecatalogue.issues;

import android.content.DialogInterface;

/**
 * Dialog button that does nothing beyond the dialog's own dismissal.
 */
class EmptyDialogClickListener2 implements DialogInterface.OnClickListener {
      final OnlineCatalogueIssuesAdapter adapter;

      EmptyDialogClickListener2(OnlineCatalogueIssuesAdapter adapter) {
        this.adapter = adapter;
      }

      @Override
      public void onClick(DialogInterface dialogInterface, int i) {}
    }
