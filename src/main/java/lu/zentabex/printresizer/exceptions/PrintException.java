/*
 * Checked exception whose message is required; a null message throws NullPointerException while
 * the super argument is evaluated.
 */
package lu.zentabex.printresizer.exceptions;

import kotlin.jvm.internal.Intrinsics;

public final class PrintException extends Exception {
    public PrintException(String message) {
        super(checkMessage(message));
    }

    private static String checkMessage(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        return message;
    }
}
