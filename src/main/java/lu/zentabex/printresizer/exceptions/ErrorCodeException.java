/*
 * Checked exception wrapping a required cause together with an integer code that getCode returns.
 */
package lu.zentabex.printresizer.exceptions;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorCodeException extends Exception {
    private final int code;

    public ErrorCodeException(Throwable cause, int code) {
        // The null check runs inside the super argument because no statement may come before the
        // super call.
        super(checkCause(cause));
        this.code = code;
    }

    private static Throwable checkCause(Throwable cause) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        return cause;
    }

    public final int getCode() {
        return this.code;
    }
}
