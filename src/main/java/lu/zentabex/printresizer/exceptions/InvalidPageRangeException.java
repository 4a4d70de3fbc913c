/*
 * Checked exception that carries a page range string both in its message and through getRangeStr.
 */
package lu.zentabex.printresizer.exceptions;

import kotlin.jvm.internal.Intrinsics;

public final class InvalidPageRangeException extends Exception {
    private final String rangeStr;

    public InvalidPageRangeException(String rangeStr) {
        // formatMessage runs as the super argument so the null check happens first; for example,
        // "3-1" yields the message "Invalid page range: 3-1".
        super(formatMessage(rangeStr));
        this.rangeStr = rangeStr;
    }

    private static String formatMessage(String rangeStr) {
        Intrinsics.checkNotNullParameter(rangeStr, "rangeStr");
        return Intrinsics.stringPlus("Invalid page range: ", rangeStr);
    }

    public final String getRangeStr() {
        return this.rangeStr;
    }
}
