package ru.evsatix.kiosk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Returns a new ARGB_8888 bitmap of base's size holding base with over drawn on top, stretched
     * to fill it. Neither argument is changed or recycled, so an immutable base is fine.
     */
    public static Bitmap overlay(Bitmap base, Bitmap over) {
        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(base, 0, 0, null);
        if (over != null) {
            Rect dst = new Rect(0, 0, base.getWidth(), base.getHeight());
            canvas.drawBitmap(over, null, dst, paint);
        }
        return result;
    }
}
