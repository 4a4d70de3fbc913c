/*
 * Checked exception that records a numbering start value; for example, start 0 gives the message
 * "Numbering starts at 0", and getStart returns 0.
 */
package lu.zentabex.printresizer.exceptions;

import kotlin.jvm.internal.Intrinsics;

public final class InvalidNumberingException extends Exception {
    private final int start;

    public InvalidNumberingException(int start) {
        super(Intrinsics.stringPlus("Numbering starts at ", Integer.valueOf(start)));
        this.start = start;
    }

    public final int getStart() {
        return this.start;
    }
}
