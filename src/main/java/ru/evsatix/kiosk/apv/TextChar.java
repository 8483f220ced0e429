/*
 * A rectangle with bounds x0,y0 to x1,y1 that carries one character in the public field c.
 */
package ru.evsatix.kiosk.apv;

import android.graphics.RectF;

public class TextChar extends RectF {

    public char c;

    public TextChar(float x0, float y0, float x1, float y1, char _c) {
        super(x0, y0, x1, y1);
        c = _c;
    }

}
