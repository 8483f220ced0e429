package ru.evsatix.kiosk.comics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.ByteArrayOutputStream;

import ru.evsatix.kiosk.models.DrawingUnit;

/**
 * Shows one comic page fitted into the view with its ink layer on top. In drawing mode each finger
 * stroke becomes a DrawingUnit painted onto the ink layer, in page pixels; otherwise a tap reports
 * where across the view it fell.
 */
public class PageView extends View {

    interface OnTapListener {
        /**
         * @param x where the tap fell, from 0 (left edge) to 1 (right edge)
         */
        void onTap(float x);
    }

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private final Matrix mInverse = new Matrix();
    private Bitmap mPage;
    /** Transparent, mutable, the page bitmap's size. */
    private Bitmap mInk;
    private boolean mInkChanged;
    private DrawingUnit mStroke;
    private boolean mDrawing;
    private int mColor;
    private float mThickness;
    private boolean mErase;
    private float mDownX, mDownY;
    private OnTapListener mTapListener;

    public PageView(Context context) {
        super(context);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setOnTapListener(OnTapListener listener) {
        mTapListener = listener;
    }

    /**
     * Shows a page; the ink layer bytes (any encoded image, stretched over the page) may be null.
     */
    void setPage(Bitmap page, byte[] ink) {
        mPage = page;
        mInk = null;
        mStroke = null;
        mInkChanged = false;
        if (page != null) {
            mInk = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            Bitmap layer = ink == null ? null : BitmapFactory.decodeByteArray(ink, 0, ink.length);
            if (layer != null) {
                new Canvas(mInk).drawBitmap(layer, null, new Rect(0, 0, mInk.getWidth(), mInk.getHeight()), mBitmapPaint);
            }
        }
        invalidate();
    }

    Bitmap getPage() {
        return mPage;
    }

    /**
     * @param thickness stroke width in view pixels
     */
    void setDrawing(boolean drawing, int color, float thickness, boolean erase) {
        mDrawing = drawing;
        mColor = color;
        mThickness = thickness;
        mErase = erase;
    }

    boolean isInkChanged() {
        return mInkChanged;
    }

    boolean isInkEmpty() {
        return mInk == null || mInk.sameAs(Bitmap.createBitmap(mInk.getWidth(), mInk.getHeight(), Bitmap.Config.ARGB_8888));
    }

    /**
     * The ink layer as PNG bytes, and marks it saved.
     */
    byte[] takeInkPng() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mInk.compress(Bitmap.CompressFormat.PNG, 100, out);
        mInkChanged = false;
        return out.toByteArray();
    }

    void clearInk() {
        if (mInk != null) {
            mInk.eraseColor(0);
        }
        mInkChanged = false;
        invalidate();
    }

    private void updateMatrix() {
        mMatrix.reset();
        if (mPage != null) {
            mMatrix.setRectToRect(new RectF(0, 0, mPage.getWidth(), mPage.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        mMatrix.invert(mInverse);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPage == null) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(mPage, mMatrix, mBitmapPaint);
        canvas.drawBitmap(mInk, mMatrix, mBitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPage == null) {
            return false;
        }
        if (mDrawing) {
            updateMatrix();
            float[] p = {event.getX(), event.getY()};
            mInverse.mapPoints(p);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // At least one page pixel wide, or a stroke on a small page would not show; the
                    // eraser is three times as wide as the pen of its size.
                    float width = Math.max(1f, mThickness / mMatrix.mapRadius(1f)) * (mErase ? 3 : 1);
                    mStroke = new DrawingUnit(mColor, width, mErase);
                    mStroke.addPoint(new PointF(p[0], p[1]));
                    drawLastSegment();
                    return true;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    if (mStroke != null) {
                        mStroke.addPoint(new PointF(p[0], p[1]));
                        drawLastSegment();
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mStroke = null;
                    }
                    return true;
            }
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - mDownX) < slop && Math.abs(event.getY() - mDownY) < slop
                        && mTapListener != null && getWidth() > 0) {
                    mTapListener.onTap(event.getX() / getWidth());
                }
                return true;
        }
        return true;
    }

    /**
     * Paints the stroke's newest segment (a dot for its first point) onto the ink layer.
     */
    private void drawLastSegment() {
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        mStrokePaint.setStrokeWidth(mStroke.thickness);
        mStrokePaint.setColor(mStroke.color);
        mStrokePaint.setXfermode(mStroke.erase ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
        // A smoothed eraser edge would only thin the ink out, never clear it.
        mStrokePaint.setAntiAlias(!mStroke.erase);
        int n = mStroke.points.size();
        PointF to = mStroke.points.get(n - 1);
        if (n == 1) {
            mStrokePaint.setStyle(Paint.Style.FILL);
            new Canvas(mInk).drawCircle(to.x, to.y, mStroke.thickness / 2, mStrokePaint);
        } else {
            PointF from = mStroke.points.get(n - 2);
            new Canvas(mInk).drawLine(from.x, from.y, to.x, to.y, mStrokePaint);
        }
        mInkChanged = true;
        invalidate();
    }
}
