package ru.evsatix.kiosk.filemanager;

import android.app.Activity;
import android.app.Fragment;

/**
 * Opens the in-app file picker (BookFilePickerFragment) for a fragment. The picks come back to
 * the fragment's onActivityResult under the given request code.
 */
public class FileChooser {

    public void selectFiles(Activity activity, Fragment fragment, int requestCode, boolean allowMultiple) {
        BookFilePickerFragment picker = BookFilePickerFragment.newInstance(allowMultiple);
        picker.setTargetFragment(fragment, requestCode);
        picker.show(activity.getFragmentManager(), BookFilePickerFragment.class.getSimpleName());
    }
}
