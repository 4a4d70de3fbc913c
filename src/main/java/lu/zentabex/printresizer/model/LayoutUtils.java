/*
 * Stateless sizing helpers: rounding a float up to an int, cropping an android Rect in place to a
 * centered square, and parsing a float leniently.
 */
package lu.zentabex.printresizer.model;

import android.graphics.Rect;

public final class LayoutUtils {
    public static final LayoutUtils INSTANCE = new LayoutUtils();

    private LayoutUtils() {
    }

    public final int roundUpToInt(float value) {
        // Ceil first, then round: 2.1 gives 3.0 and then 3, while an exact 2.0 stays 2.
        return (int) Math.round(Math.ceil(value));
    }

    // Shrinks the longer side so that the rect becomes a centered square
    public final void makeSquare(Rect rect) {
        if (rect.width() > rect.height()) {
            // Integer division drops an odd remainder; width 101 and height 50 give padding 25, so
            // left moves in by 25 and right becomes left+50, leaving one extra pixel cut from the
            // right.
            final int paddingSize = (rect.width() - rect.height()) / 2;
            rect.left += paddingSize;
            rect.right = rect.left + rect.height();
        } else if (rect.width() < rect.height()) {
            //Vertical image
            final int paddingSize = (rect.height() - rect.width()) / 2;
            rect.top += paddingSize;
            rect.bottom = rect.top + rect.width();
        }
    }

    public final Float parseFloatOrNull(String value) {
        try {
            // Only NumberFormatException maps to null; a null argument makes Float.parseFloat
            // throw NullPointerException, which propagates.
            return Float.parseFloat(value);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }
}
