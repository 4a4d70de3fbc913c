/*
 * Rect helpers that scale all four edges by one factor about the origin, not the centre, or shift
 * them by an offset.
 */
package lu.zentabex.printresizer.extensions;

import android.graphics.RectF;

import kotlin.jvm.internal.Intrinsics;

public final class RectKt {
    public static final RectF scaled(RectF rectF, float factor) {
        Intrinsics.checkNotNullParameter(rectF, "<this>");
        // Returns a new RectF and leaves the receiver unchanged; for example, (10,20,30,40) scaled
        // by 2 gives (20,40,60,80).
        return new RectF(rectF.left * factor, rectF.top * factor, rectF.right * factor, rectF.bottom * factor);
    }

    /**
     * Mutates and returns the same instance, so every holder of that instance sees the change.
     */
    public static final RectF scaleInPlace(RectF rectF, float factor) {
        Intrinsics.checkNotNullParameter(rectF, "<this>");
        rectF.left *= factor;
        rectF.top *= factor;
        rectF.right *= factor;
        rectF.bottom *= factor;
        return rectF;
    }

    public static final RectF translated(RectF rectF, float dx, float dy) {
        Intrinsics.checkNotNullParameter(rectF, "<this>");
        return new RectF(rectF.left + dx, rectF.top + dy, rectF.right + dx, rectF.bottom + dy);
    }
}
