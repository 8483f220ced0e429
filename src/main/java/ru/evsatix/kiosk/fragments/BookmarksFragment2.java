/*
 * Shows the open PDF document's bookmarks in a vertical list inside the reader. It takes the core,
 * the first page size and the bookmark list from the host activity, which must be a MuPDFActivity,
 * and hands them to BookmarkAdapter2. When the list is empty, the empty text is shown in place of
 * the list.
 */
package ru.evsatix.kiosk.fragments;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.adapters.BookmarkAdapter2;
import ru.evsatix.kiosk.apv.AbstractCore;
import ru.evsatix.kiosk.apv.Bookmark;
import ru.evsatix.kiosk.apv.MuPDFActivity;

public class BookmarksFragment2 extends Fragment {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;
    private TextView mEmptyView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mEmptyView = view.findViewById(R.id.empty_view);

        // All three values are read once, when the view is created. Whether the list or the empty
        // text is visible is decided only from the bookmark count at this moment.
        AbstractCore core = ((MuPDFActivity) getActivity()).getCore();
        PointF firstPageSize = ((MuPDFActivity) getActivity()).firstPageSize;
        ArrayList<Bookmark> docBookmarks =
                ((MuPDFActivity) getActivity()).getDocBookmarks();

        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (docBookmarks.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
        // The adapter is attached even when the list is empty and hidden. It receives the page
        // size together with the core, to place each bookmark.
        mAdapter = new BookmarkAdapter2(getContext(), core, firstPageSize, docBookmarks);
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }
}
