/*
 * Small numeric conversions: thousandths to units, points to inches at 72 per inch, and a check
 * that rejects null, zero, infinite or NaN floats.
 */
package lu.zentabex.printresizer.extensions;

import kotlin.jvm.internal.Intrinsics;

public final class NumberKt {
    public static final boolean isUnusable(Float value) {
        return value == null || Intrinsics.areEqual(value, 0.0f) || Float.isInfinite(value.floatValue()) || Float.isNaN(value.floatValue());
    }

    public static final float milliToFloat(int value) {
        return ((float) value) / 1000.0f;
    }

    public static final float pointsToInches(int value) {
        return ((float) value) / 72.0f;
    }
}
