/*
 * Filter that only switches on anti-aliasing for the given Paint and leaves its color filter
 * untouched.
 */
package lu.zentabex.printresizer.filter;

import android.graphics.Paint;

import kotlin.jvm.internal.Intrinsics;

public final class AntiAliasFilter implements ImageFilter {
    @Override // lu.zentabex.printresizer.filter.ImageFilter
    public void apply(Paint paint) {
        Intrinsics.checkNotNullParameter(paint, "paint");
        paint.setAntiAlias(true);
    }
}
