/*
 * An EditText whose constructors set its typeface through Typefaces.get. The XML style attribute
 * picks normal, bold, italic or bold-italic, and the one-argument constructor passes null
 * attributes, so it gets the normal face.
 */
package com.melnerel.beelineui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class BeeEditText extends EditText {

    public BeeEditText(Context context) {
        super(context);
        init(context, null);
    }
    public BeeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BeeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setTypeface(Typefaces.get(getContext(), attrs));
    }

}
