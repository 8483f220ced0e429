package ru.evsatix.kiosk.utils;

import android.os.Environment;

/**
 * Storage locations. Both are absolute directory paths ending in "/", so callers append file
 * names directly.
 */
public class Consts {

    /**
     * Collection folder on primary external storage. Callers create it with a single-level
     * mkdir(), so its parent (the storage root) must already exist.
     */
    public static final String COLLECTION_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/Kiosk/";

    /**
     * CBZ copies of CBR documents. The whole folder is emptied once it grows past the size limit,
     * so it is a dedicated sub-folder and never the collection folder itself. Its name must not
     * hold ".cbr": FileHelper names a cached copy by replacing ".cbr" in the whole path.
     */
    public static final String CBR_CACHE_PATH = COLLECTION_PATH + ".comics_cache/";

    private Consts() {
    }
}
