/*
 * Filter that installs a color matrix which scales red, green and blue by the contrast value and
 * adds the brightness value to each, leaving alpha unchanged.
 */
package lu.zentabex.printresizer.filter;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import kotlin.jvm.internal.Intrinsics;

public final class ContrastFilter implements ImageFilter {
    private final float brightness;
    private final float contrast;

    public ContrastFilter(float contrast, float brightness) {
        this.contrast = contrast;
        this.brightness = brightness;
    }

    @Override // lu.zentabex.printresizer.filter.ImageFilter
    public void apply(Paint paint) {
        Intrinsics.checkNotNullParameter(paint, "paint");
        float contrast = this.contrast;
        float brightness = this.brightness;
        // This is a 4x5 row-major matrix in which each channel becomes channel times contrast plus
        // brightness, then clamped to 0-255. For example, contrast 1.2 and brightness -10 turn 100
        // into 110.
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{contrast, 0.0f, 0.0f, 0.0f, brightness, 0.0f, contrast, 0.0f, 0.0f, brightness, 0.0f, 0.0f, contrast, 0.0f, brightness, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
        // Replaces any color filter already set on this paint.
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }
}
