package lu.zentabex.printresizer.exceptions;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.Arrays;

/**
 * Has no fields, so the dimensions survive only in the message text.
 */
public final class InvalidSizeException extends Exception {
    public InvalidSizeException(int width, int height) {
        super(formatMessage(width, height));
    }

    private static String formatMessage(int width, int height) {
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        // E.g. (0, -5) gives "Invalid size: w=0, h=-5"; %d follows the default locale.
        String format = String.format("Invalid size: w=%d, h=%d", Arrays.copyOf(new Object[]{Integer.valueOf(width), Integer.valueOf(height)}, 2));
        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
        return format;
    }
}
