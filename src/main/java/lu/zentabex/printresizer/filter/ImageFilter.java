/*
 * Contract for objects that adjust a supplied Paint in place.
 */
package lu.zentabex.printresizer.filter;

import android.graphics.Paint;

public interface ImageFilter {
    void apply(Paint paint);
}
