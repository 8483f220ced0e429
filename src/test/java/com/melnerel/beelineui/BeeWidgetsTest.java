/*
 * Robolectric tests checking that the Bee widgets take their typeface from the style attribute
 * through Typefaces.get and hold the very instance it returns. A lowercase name such as "bold",
 * "italic" or "bold_italic" picks a font. No attribute, an empty attribute set or a differently
 * cased name like "Bold" gives the normal font.
 */
package com.melnerel.beelineui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class BeeWidgetsTest {

    /**
     * Builds an attribute set holding only the style attribute with the given text, as a layout
     * would pass it to a widget.
     */
    private static AttributeSet style(String value) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.style, value).build();
    }

    @Test
    public void widgetsTakeTheFontTheirStyleNames() {
        Context ctx = RuntimeEnvironment.getApplication();
        Typeface normal = Typefaces.get(ctx, null);
        Typeface bold = Typefaces.get(ctx, style("bold"));
        assertNotNull(normal);
        assertNotNull(bold);
        // The normal and bold fonts must differ, or the checks below could pass even with the
        // style ignored.
        assertNotEquals(normal, bold);

        assertSame(bold, new BeeTextView(ctx, style("bold")).getTypeface());
        assertSame(Typefaces.get(ctx, style("italic")), new BeeEditText(ctx, style("italic")).getTypeface());
        BeeButton button = new BeeButton(ctx, style("bold_italic"));
        assertSame(Typefaces.get(ctx, style("bold_italic")), button.getTypeface());
        assertFalse(button.isAllCaps());
    }

    @Test
    public void noStyleOrAnUnknownOneGivesTheNormalFont() {
        Context ctx = RuntimeEnvironment.getApplication();
        Typeface normal = Typefaces.get(ctx, null);
        assertSame(normal, new BeeTextView(ctx).getTypeface());
        assertSame(normal, new BeeTextView(ctx, style("Bold")).getTypeface());
        assertEquals(normal, Typefaces.get(ctx, Robolectric.buildAttributeSet().build()));
    }
}
