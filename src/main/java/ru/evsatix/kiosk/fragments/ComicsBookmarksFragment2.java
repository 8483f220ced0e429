/*
 * Shows the bookmarks of the open comic in a vertical list inside the comics reader. It takes the
 * parser, the first page size and the bookmark list from the host activity, which must be a
 * ReaderActivity, and hands them to ComicsBookmarkAdapter2. When the list is empty, the empty text
 * is shown in place of the list.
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
import ru.evsatix.kiosk.adapters.ComicsBookmarkAdapter2;
import ru.evsatix.kiosk.apv.Bookmark;
import ru.evsatix.kiosk.comics.ReaderActivity;
import ru.evsatix.kiosk.parsers.Parser;

public class ComicsBookmarksFragment2 extends Fragment {
    private Parser mParser;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;
    private TextView mEmptyView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comics_bookmarks, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mEmptyView = view.findViewById(R.id.empty_view);

        // All three values are read once, when the view is created. Whether the list or the empty
        // text is visible is decided only from the bookmark count at this moment.
        mParser = ((ReaderActivity) getActivity()).getParser();
        PointF p = ((ReaderActivity) getActivity()).getFirstPageSize();
        ArrayList<Bookmark> docBookmarks =
                ((ReaderActivity) getActivity()).getDocBookmarks();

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
        // size together with the parser, to place each bookmark.
        mAdapter = new ComicsBookmarkAdapter2(getContext(), mParser, p, docBookmarks);
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }
}
