/*
 * Shows the notes list for the document open in the hosting MuPDFActivity, passing its notes,
 * core, first page size and file name to NotesAdapter2, or the empty-state text when there are
 * none.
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

import java.util.List;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.adapters.NotesAdapter2;
import ru.evsatix.kiosk.apv.MuPDFActivity;
import ru.evsatix.kiosk.apv.models.Note;

/**
 * Shows the text notes, page notes and ink layers of the document open in MuPDFActivity, which
 * must host it.
 */
public class NotesFragment2 extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notes, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        TextView emptyView = view.findViewById(R.id.empty_view);

        // Throws ClassCastException if the fragment is hosted by any other activity.
        MuPDFActivity activity = (MuPDFActivity) getActivity();
        // Used as returned, with no merging or sorting here, so rows follow the activity's order.
        List<Note> notes = activity.getDocNotes();

        // Tells RecyclerView that adapter changes do not change its own size, so they need no new
        // layout pass.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext()));
        recyclerView.setVisibility(notes.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(notes.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setAdapter(new NotesAdapter2(getContext(), activity.getCore(), activity.firstPageSize,
                notes, activity.getFilename()));
        return view;
    }
}
