/*
 * Filter that turns on anti-aliasing and replaces the paint's color filter with a zero-saturation
 * matrix.
 */
package lu.zentabex.printresizer.filter;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import kotlin.jvm.internal.Intrinsics;

public final class GrayscaleFilter implements ImageFilter {
    @Override // lu.zentabex.printresizer.filter.ImageFilter
    public void apply(Paint paint) {
        Intrinsics.checkNotNullParameter(paint, "paint");
        paint.setAntiAlias(true);
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 sets red, green and blue to one weighted luminance value, so images draw in
        // gray.
        colorMatrix.setSaturation(0.0f);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }
}
