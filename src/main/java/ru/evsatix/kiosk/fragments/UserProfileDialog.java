/*
 * Shows, in a dialog, whether the user has the one subscription built from string resources or can
 * still take it. onCreateView inflates the layout, loads a font from the assets and sets a layout
 * manager on both lists, then showSubscriptions fills them. showSubscriptions puts the item in
 * exactly one of the two lists by its status and sets fresh adapters on both. A tap on an
 * available row hands the row's tag to SubscriptionHelper with this dialog as the IAmSubscribed
 * callback, and onSubscribed redraws the lists.
 */
package ru.evsatix.kiosk.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.evsatix.kiosk.IAmSubscribed;
import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.ServiceCodesHelper;
import ru.evsatix.kiosk.SubscriptionHelper;
import ru.evsatix.kiosk.adapters.AdapterAvailableSubs;
import ru.evsatix.kiosk.adapters.AdapterUserSubs;
import ru.evsatix.kiosk.models.SubscriptionItem;

/**
 * The user's subscriptions and the ones still available. Tapping an available one starts the
 * subscribe flow; once it has gone through, the lists are drawn again.
 */
public class UserProfileDialog extends DialogFragment implements IAmSubscribed {

    private RecyclerView mRvUserSubs;
    private RecyclerView mRvAvailableSubs;
    /**
     * Loaded in onCreateView and handed to every adapter that showSubscriptions builds.
     */
    private Typeface mFont;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_user_profile, container, false);
        // Loaded before showSubscriptions runs, because both adapters are built with it.
        mFont = Typeface.createFromAsset(inflater.getContext().getAssets(), "fonts/OfficinaSerifC-Book.otf");
        mRvUserSubs = v.findViewById(R.id.rv_user_subs);
        mRvUserSubs.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        mRvAvailableSubs = v.findViewById(R.id.rv_available_subs);
        mRvAvailableSubs.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        showSubscriptions();
        return v;
    }

    @Override
    public void onSubscribed() {
        // The callback can come after the dialog has been detached, when getString and getContext
        // no longer work, so the redraw is skipped then.
        if (isAdded()) {
            showSubscriptions();
        }
    }

    /**
     * A code's state comes from ServiceCodesHelper; while it knows nothing of the code, the last
     * silent status check (sub_active) stands for it.
     */
    private void showSubscriptions() {
        SubscriptionItem item = new SubscriptionItem(getString(R.string.subscription_service_code),
                getString(R.string.subscription_title), getString(R.string.subscription_price), true);
        // A Boolean, not a boolean: null means the helper has no status for this code, and only
        // then is the stored preference read.
        Boolean subscribed = ServiceCodesHelper.getInstance().getCodeStatus(item.getCode());
        if (subscribed == null) {
            subscribed = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("sub_active", false);
        }
        List<String> mine = new ArrayList<>();
        List<SubscriptionItem> available = new ArrayList<>();
        // Example: the helper returns null and sub_active is true, so the title goes to the user's
        // list and the available list stays empty.
        if (subscribed) {
            mine.add(item.getTitle());
        } else {
            available.add(item);
        }
        // new adapters each time
        AdapterUserSubs userSubs = new AdapterUserSubs(mFont);
        userSubs.checkDatas(mine);
        mRvUserSubs.setAdapter(userSubs);
        AdapterAvailableSubs availableSubs = new AdapterAvailableSubs(mFont, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's tag is cast to String, so every available row must carry a String tag.
                // This dialog is passed as the callback so its lists are drawn again.
                new SubscriptionHelper().subscribe(getActivity(), (String) v.getTag(), UserProfileDialog.this);
            }
        });
        availableSubs.checkDatas(available);
        mRvAvailableSubs.setAdapter(availableSubs);
    }
}
