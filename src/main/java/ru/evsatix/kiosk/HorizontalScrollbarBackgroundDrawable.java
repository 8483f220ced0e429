/*
 * Draws the background of a horizontal page scrollbar: a solid fill over the bounds and one accent
 * circle at the track position of each marked page. Callers set colours, radius, paddings, thumb
 * offset and page count through setters and add page indexes with addBookmarkOrNote. draw() reads
 * all of these and nothing here invalidates, so changes show on the next redraw.
 */
package ru.evsatix.kiosk;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.HashSet;
import java.util.Set;

public class HorizontalScrollbarBackgroundDrawable extends Drawable {
	private static final String TAG = "HorizontalScrollbarBackgroundDrawable";
	private Paint paint;
	private int backgroundColor;
	private int accentColor;
	private float circlesRadius;
	private float leftPadding;
	private float topPadding;
	private float rightPadding;
	private float bottomPadding;
	private float thumbOffset;
	private float numPages;
	/**
	 * Zero-based page indexes. Being a set, adding the same page twice still draws one circle, and
	 * nothing removes entries.
	 */
	private Set<Integer> bookmarksAndNotes;

	public HorizontalScrollbarBackgroundDrawable() {
		paint = new Paint();
		paint.setAntiAlias(true);
		bookmarksAndNotes = new HashSet<>();
	}

	@Override
	public void draw(Canvas canvas) {
		int height = getBounds().height();
		int width = getBounds().width();

		paint.setColor(backgroundColor);
		// Zero corner radii make this a plain rectangle over the whole bounds.
		canvas.drawRoundRect(new RectF(0, 0, width, height), 0, 0, paint);

		paint.setColor(accentColor);

		// Distance between neighbouring pages along the track (the whole track for a single page);
		// a circle is drawn at each marked page
		float pagePadding = (width - (leftPadding - thumbOffset + circlesRadius) - (rightPadding - thumbOffset + circlesRadius)) / Math.max(numPages - 1, 1);
		// Example: width 1000, side paddings 20, thumbOffset 10, radius 5 give 15 per side and a
		// 970 track; with 98 pages the step is 10, so page 0 sits at x=15 and page 97 at x=985.
		for (Integer pageNum : bookmarksAndNotes)
			canvas.drawCircle(leftPadding - thumbOffset + circlesRadius + (pageNum * pagePadding), height / 2, circlesRadius, paint);
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setAccentColor(int accentColor) {
		this.accentColor = accentColor;
	}

	public void setCirclesRadius(float circlesRadius) {
		this.circlesRadius = circlesRadius;
	}

	public void setLeftPadding(float leftPadding) {
		this.leftPadding = leftPadding;
	}

	public void setTopPadding(float topPadding) {
		this.topPadding = topPadding;
	}

	public void setRightPadding(float rightPadding) {
		this.rightPadding = rightPadding;
	}

	public void setBottomPadding(float bottomPadding) {
		this.bottomPadding = bottomPadding;
	}

	public void setThumbOffset(float thumbOffset) {
		this.thumbOffset = thumbOffset;
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha and colour filter go on the single paint, so they affect both the fill and the
		// circles.
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public void setNumPages(float numPages) {
		this.numPages = numPages;
	}

	public void addBookmarkOrNote(int position) {
		bookmarksAndNotes.add(position);
	}

	@Override
	public String toString() {
		return "HorizontalScrollbarBackgroundDrawable{" +
				"circlesRadius=" + circlesRadius +
				", leftPadding=" + leftPadding +
				", topPadding=" + topPadding +
				", rightPadding=" + rightPadding +
				", bottomPadding=" + bottomPadding +
				", thumbOffset=" + thumbOffset +
				", numPages=" + numPages +
				'}';
	}
}
