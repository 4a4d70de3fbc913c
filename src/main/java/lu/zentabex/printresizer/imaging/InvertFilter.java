/*
 * Image filter that sets a Paint up to draw colours inverted, by turning on anti-aliasing and
 * installing a colour-matrix filter.
 */
package lu.zentabex.printresizer.imaging;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import kotlin.jvm.internal.Intrinsics;
import lu.zentabex.printresizer.filter.ImageFilter;

public final class InvertFilter implements ImageFilter {
    @Override // lu.zentabex.printresizer.filter.ImageFilter
    public void apply(Paint paint) {
        // A null paint fails here with Kotlin's NullPointerException before the paint is touched.
        Intrinsics.checkNotNullParameter(paint, "paint");
        paint.setAntiAlias(true);
        // Each of R, G and B becomes 255 - x, with alpha unchanged.
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{-1.0f, 0.0f, 0.0f, 0.0f, 255.0f, 0.0f, -1.0f, 0.0f, 0.0f, 255.0f, 0.0f, 0.0f, -1.0f, 0.0f, 255.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
        // Replaces any colour filter already on the paint, so an earlier filter set on the same
        // paint is not combined with this one.
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }
}
