/*
 * Clips the view's drawing to the largest circle centred in it, rebuilding the path on each draw
 * so it follows size changes.
 */
package ru.evsatix.kiosk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Shows its image clipped to the largest circle that fits the view (a magazine's round logo).
 */
public class MLRoundedImageView extends AppCompatImageView {

    private final Path mClip = new Path();

    public MLRoundedImageView(Context context) {
        this(context, null);
    }

    public MLRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mClip.reset();
        // The radius is half the shorter side, so a 200x120 view gets a circle of radius 60
        // centred at (100, 60).
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Saving and restoring limits the clip to the image drawn by super.onDraw.
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
