/*
 * Lets the user browse external storage and pick book files or folders, then hands the picks to
 * the target fragment. onCreateDialog reads the multiple-pick flag, restores the last folder from
 * saved state or starts at the storage root, builds the row adapter and calls open to fill it.
 * Check boxes and taps on file rows go through toggle, which edits mPicked and redraws the rows.
 * The OK button runs deliver, which turns mPicked into an Intent and calls the target's
 * onActivityResult directly. mDir and mPicked are shared by all these steps, but only mDir is
 * written to saved state.
 */
package ru.evsatix.kiosk.filemanager;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ru.evsatix.kiosk.R;

/**
 * The in-app file picker: browses folders from the external storage root and lists folders and
 * the files whose names end with an EXTENSION_ARR suffix. Tapping a folder opens it, ".." goes
 * up; files and folders are picked with their check boxes. The picks go to the target fragment's
 * onActivityResult: one file as the intent's data, several picks (or a folder, which stands for
 * the files in it) as ClipData with "android.intent.extra.ALLOW_MULTIPLE" set.
 */
public class BookFilePickerFragment extends DialogFragment {

    /**
     * Lower-case suffixes of the files the collection can open.
     */
    public static final List<String> EXTENSION_ARR = Collections.unmodifiableList(
            Arrays.asList(".pdf", ".djvu", ".djv", ".cbz", ".cbr"));

    /**
     * Serves both as the argument key for the multiple-pick flag and as the result extra that
     * marks a ClipData answer.
     */
    static final String EXTRA_ALLOW_MULTIPLE = "android.intent.extra.ALLOW_MULTIPLE";
    private static final String ARG_DIR = "dir";

    /**
     * Folder being shown; the row whose file equals its parent is drawn as the ".." row.
     */
    private File mDir;
    /**
     * Picks in tap order, files and folders alike; when multiple picks are off it holds at most
     * one entry.
     */
    private final ArrayList<File> mPicked = new ArrayList<>();
    private boolean mAllowMultiple;
    private TextView mPath;
    private ArrayAdapter<File> mAdapter;

    public static BookFilePickerFragment newInstance(boolean allowMultiple) {
        BookFilePickerFragment fragment = new BookFilePickerFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_ALLOW_MULTIPLE, allowMultiple);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mAllowMultiple = getArguments().getBoolean(EXTRA_ALLOW_MULTIPLE, false);
        // Falls back to the external storage root when there is no saved state or no saved path.
        mDir = savedInstanceState != null && savedInstanceState.getString(ARG_DIR) != null
                ? new File(savedInstanceState.getString(ARG_DIR)) : Environment.getExternalStorageDirectory();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_file_picker, null);
        mPath = view.findViewById(R.id.tv_path);
        ListView list = view.findViewById(R.id.lv_files);
        mAdapter = new ArrayAdapter<File>(getActivity(), R.layout.file_picker_item, R.id.tv_name) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                final File file = getItem(position);
                // The ".." row is recognised by being at position 0 and equal to mDir's parent,
                // which is where open puts it; its check box is hidden so it cannot be picked.
                boolean up = position == 0 && file.equals(mDir.getParentFile());
                ((TextView) row.findViewById(R.id.tv_name)).setText(up ? getString(R.string.file_picker_up) : file.getName());
                ((ImageView) row.findViewById(R.id.iv_icon)).setImageResource(
                        file.isDirectory() ? R.drawable.ic_folder : R.drawable.cover_preview_android);
                CheckBox check = row.findViewById(R.id.cb_selected);
                // Clears any checked-change listener left on a recycled row, so setChecked below
                // cannot fire it.
                check.setOnCheckedChangeListener(null);
                check.setVisibility(up ? View.INVISIBLE : View.VISIBLE);
                check.setChecked(mPicked.contains(file));
                // A click listener rather than a checked-change listener, so the state set from
                // mPicked above never calls toggle; toggle then redraws and every row re-reads
                // mPicked.
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggle(file);
                    }
                });
                return row;
            }
        };
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                File file = mAdapter.getItem(position);
                // A folder row, ".." included, opens that folder; a file row toggles like its
                // check box.
                if (file.isDirectory()) {
                    open(file);
                } else {
                    toggle(file);
                }
            }
        });
        // Must run after mPath and mAdapter are set, since open writes to both.
        open(mDir);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.file_picker_title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deliver();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the folder is kept across recreation; picks are lost.
        outState.putString(ARG_DIR, mDir.getAbsolutePath());
    }

    private void toggle(File file) {
        // remove returns false when the file was not picked. Example with single pick: A picked,
        // tapping B clears A and adds B; tapping B again just removes it, leaving nothing picked.
        if (!mPicked.remove(file)) {
            if (!mAllowMultiple) {
                mPicked.clear();
            }
            mPicked.add(file);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void open(File dir) {
        mDir = dir;
        mPath.setText(dir.getAbsolutePath());
        List<File> entries = new ArrayList<>();
        // listFiles gives null when the folder cannot be read; the folder then shows only its ".."
        // row.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Hidden entries are skipped; folders are kept even when they hold no books.
                if (!file.isHidden() && (file.isDirectory() || hasBookExtension(file))) {
                    entries.add(file);
                }
            }
        }
        // Folders first, then names in case-insensitive order, so "b.pdf" comes before "C.djvu".
        Collections.sort(entries, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        // The root has no parent, so it gets no ".." row.
        if (dir.getParentFile() != null) {
            entries.add(0, dir.getParentFile());
        }
        mAdapter.clear();
        mAdapter.addAll(entries);
    }

    static boolean hasBookExtension(File file) {
        // Lower-casing with Locale.US makes "Book.PDF" match ".pdf" whatever the device language.
        String name = file.getName().toLowerCase(Locale.US);
        for (String ext : EXTENSION_ARR) {
            if (name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private void deliver() {
        // With nothing picked or no target the dialog just closes without sending anything.
        if (mPicked.isEmpty() || getTargetFragment() == null) {
            return;
        }
        Intent data = new Intent();
        // Only a single plain file goes as the data URI; a single folder takes the ClipData path
        // like several picks do.
        if (mPicked.size() == 1 && mPicked.get(0).isFile()) {
            data.setData(Uri.fromFile(mPicked.get(0)));
        } else {
            data.putExtra(EXTRA_ALLOW_MULTIPLE, true);
            // The first pick seeds the ClipData and the loop appends the rest in pick order.
            ClipData clip = ClipData.newRawUri(null, Uri.fromFile(mPicked.get(0)));
            for (int i = 1; i < mPicked.size(); i++) {
                clip.addItem(new ClipData.Item(Uri.fromFile(mPicked.get(i))));
            }
            data.setClipData(clip);
        }
        // The target is called directly with RESULT_OK; no activity result is involved.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }
}
