/*
 * Maps the style attribute in a view's XML attributes to one of four bundled font asset paths.
 * Each font is loaded once and kept in a static cache that all callers share for the life of the
 * process.
 */
package com.melnerel.beelineui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.melnerel.authlib.log.Log;

import java.util.Hashtable;

public class Typefaces {

    private static final String TAG = "Typefaces";
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static final String PATH_NORMAL = "fonts/OfficinaSerifCTT.ttf";
    public static final String PATH_BOLD = "fonts/OfficinaSerifCTT Bold.ttf";
    public static final String PATH_ITALIC = "fonts/OfficinaSerifCTT Italic.ttf";
    public static final String PATH_BOLD_ITALIC = "fonts/OfficinaSerifCTT BoldItalic.ttf";

    public static final String STYLE_NORMAL = "normal";
    public static final String STYLE_BOLD = "bold";
    public static final String STYLE_ITALIC = "italic";
    public static final String STYLE_BOLD_ITALIC = "bold_italic";

    /**
     * Null attrs, a missing attribute or any unrecognised value all fall back to the normal font;
     * for example, style="bold_italic" selects PATH_BOLD_ITALIC.
     */
    public static Typeface get(Context context, AttributeSet attrs) {
        String style = STYLE_NORMAL;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BeeAttrs);
            style = a.getString(R.styleable.BeeAttrs_style);
            if (style == null) {
                style = STYLE_NORMAL;
            }
            a.recycle();
        }

        String path = PATH_NORMAL;
        if (style.equals(STYLE_BOLD)) {
            path = PATH_BOLD;
        } else if (style.equals(STYLE_ITALIC)) {
            path = PATH_ITALIC;
        } else if (style.equals(STYLE_BOLD_ITALIC)) {
            path = PATH_BOLD_ITALIC;
        }

        // Locking the cache makes the check-then-put step atomic, so two threads cannot both load
        // the same asset.
        synchronized (cache) {
            if (!cache.containsKey(path)) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), path);
                    cache.put(path, t);
                } catch (Exception e) {
                    Log.w(TAG, "Could not get typeface '" + path
                            + "' because " + e.getMessage());
                    // A failed load returns null and caches nothing, so the next call for that
                    // path tries again.
                    return null;
                }
            }
            return cache.get(path);
        }
    }

}
