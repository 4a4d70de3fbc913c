/*
 * Checked exception built from a width and a height, which are recorded only in its message.
 */
package lu.zentabex.printresizer.exceptions;

import kotlin.jvm.internal.Intrinsics;

public final class InvalidSizeException extends Exception {
    public InvalidSizeException(int width, int height) {
        super(formatMessage(width, height));
    }

    private static String formatMessage(int width, int height) {
        // Formats with the default locale; for example, width 0 and height 480 give "Invalid size:
        // w=0, h=480".
        String format = String.format("Invalid size: w=%d, h=%d", width, height);
        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
        return format;
    }
}
