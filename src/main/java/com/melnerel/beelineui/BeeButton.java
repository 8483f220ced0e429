/*
 * A Button whose constructors all apply the shared typeface chosen from the layout's style
 * attribute, as the other Bee views do.
 */
package com.melnerel.beelineui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

public class BeeButton extends Button {

    public BeeButton(Context context) {
        super(context);
        init(context, null);
    }
    public BeeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BeeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setTypeface(Typefaces.get(getContext(), attrs));
        // setAllCaps exists from API 14, so older devices skip it; on newer ones the label keeps
        // the case it was given.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            setAllCaps(false);
        }
    }

}
