package ru.evsatix.kiosk;

import java.lang.reflect.Field;

import ru.evsatix.kiosk.utils.DBHelper;

/** Test helper: drops DBHelper's process-wide instance, so each test gets its own database. */
public final class TestDb {
    private TestDb() {
    }

    public static void reset() throws Exception {
        Field f = DBHelper.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
