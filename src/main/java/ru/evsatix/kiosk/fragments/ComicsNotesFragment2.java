/*
 * Builds the notes list for the comic reader from the hosting ReaderActivity: its page text notes
 * and ink layers are merged into one new list, sorted by page, and handed to ComicsNotesAdapter2
 * along with the reader's parser, first page size and file name. When the merged list is empty,
 * the empty-state text is shown instead of the list.
 */
package ru.evsatix.kiosk.fragments;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.adapters.ComicsNotesAdapter2;
import ru.evsatix.kiosk.apv.models.Note;
import ru.evsatix.kiosk.comics.ReaderActivity;

/**
 * Shows the page notes and ink layers of the comic open in ReaderActivity, by page. Like
 * ComicsBookmarksFragment2 it must be hosted by ReaderActivity.
 */
public class ComicsNotesFragment2 extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comics_notes, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        TextView emptyView = view.findViewById(R.id.empty_view);

        // Throws ClassCastException if the fragment is hosted by any other activity.
        ReaderActivity activity = (ReaderActivity) getActivity();
        // Sorting acts on this merged list, not on the activity's collections.
        List<Note> notes = new ArrayList<>();
        notes.addAll(activity.getDocPageTextNotes());
        notes.addAll(activity.getDocInkNotes().values());
        Collections.sort(notes, new Comparator<Note>() {
            @Override
            public int compare(Note a, Note b) {
                // Ascending page order; Collections.sort is stable, so on the same page text notes
                // stay ahead of ink layers, as they were added first.
                return a.getPage() - b.getPage();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        // Exactly one of the list and the empty text is visible.
        recyclerView.setVisibility(notes.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(notes.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setAdapter(new ComicsNotesAdapter2(getContext(), activity.getParser(), activity.getFirstPageSize(),
                notes, activity.getFilename()));
        return view;
    }
}
