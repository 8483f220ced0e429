package ru.evsatix.kiosk.utils;

/**
 * Process-wide holder of the digest's data; it holds nothing yet.
 */
public class DataManager {

    private static DataManager sInstance;

    public static DataManager getInstance() {
        if (sInstance == null) {
            sInstance = new DataManager();
        }
        return sInstance;
    }

    private DataManager() {
    }
}
