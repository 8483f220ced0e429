package ru.evsatix.kiosk.onlinecatalogue.issues;

import android.content.DialogInterface;

import ru.evsatix.kiosk.IAmSubscribed;
import ru.evsatix.kiosk.SubscriptionHelper;

/**
 * Dialog button that starts a subscription through SubscriptionHelper, using the adapter's
 * activity and the given IAmSubscribed.
 */
class SubscribeDialogClickListener2 implements DialogInterface.OnClickListener{
      final IAmSubscribed subscribed;
      final OnlineCatalogueIssuesAdapter adapter;
      SubscribeDialogClickListener2(OnlineCatalogueIssuesAdapter adapter, IAmSubscribed i) {
        this.adapter = adapter;
        subscribed = i;
      }

      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        new SubscriptionHelper().subscribe(adapter.mActivity, subscribed);
      }
    }
