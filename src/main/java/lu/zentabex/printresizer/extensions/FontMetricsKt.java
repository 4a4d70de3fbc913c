/*
 * Text height is bottom minus top; top is negative above the baseline, so -20 and 5 give 25.
 */
package lu.zentabex.printresizer.extensions;

import android.graphics.Paint;

import kotlin.jvm.internal.Intrinsics;

public final class FontMetricsKt {
    public static final float getTextHeight(Paint.FontMetrics fontMetrics) {
        Intrinsics.checkNotNullParameter(fontMetrics, "<this>");
        return fontMetrics.bottom - fontMetrics.top;
    }
}
