// Stand-in for Fabric, which no registry here serves: Fabric came only from Fabric's own
// repository, now closed. This one starts nothing: it records the context and the kits it was
// given and writes them to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric singleton;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = kits;
    }

    /**
     * Records the kits. Each call replaces what an earlier call recorded.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        Context appContext = context == null ? null : context.getApplicationContext();
        List<Kit> list = new ArrayList<>();
        if (kits != null) {
            for (Kit kit : kits) {
                if (kit != null) {
                    list.add(kit);
                }
            }
        }
        singleton = new Fabric(appContext != null ? appContext : context,
                Collections.unmodifiableList(list));
        Log.i(TAG, "with: " + list.size() + " kit(s) " + Arrays.toString(list.toArray()));
        return singleton;
    }

    /**
     * The kits recorded by the last {@link #with} call, or an empty list before any call.
     */
    public static synchronized List<Kit> getKits() {
        return singleton == null ? Collections.<Kit>emptyList() : singleton.kits;
    }

    /**
     * The (application) context recorded by the last {@link #with} call, or null before any call.
     */
    public static synchronized Context getContext() {
        return singleton == null ? null : singleton.context;
    }
}
