/*
 * Filter that enables anti-aliasing and sets a saturation color matrix: 0 gives gray, 1 leaves
 * colors as they are, and values above 1 intensify them.
 */
package lu.zentabex.printresizer.filter;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import kotlin.jvm.internal.Intrinsics;

public final class SaturationFilter implements ImageFilter {
    private final float saturation;

    public SaturationFilter(float saturation) {
        this.saturation = saturation;
    }

    @Override // lu.zentabex.printresizer.filter.ImageFilter
    public void apply(Paint paint) {
        Intrinsics.checkNotNullParameter(paint, "paint");
        paint.setAntiAlias(true);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(this.saturation);
        // Replaces any color filter already on the paint, so this cannot be combined with
        // ContrastFilter on one Paint.
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }
}
