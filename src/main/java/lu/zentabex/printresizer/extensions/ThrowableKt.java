/*
 * Renders a throwable's stack trace, including the cause lines that printStackTrace emits, into a
 * String by printing into an in-memory writer.
 */
package lu.zentabex.printresizer.extensions;

import kotlin.jvm.internal.Intrinsics;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableKt {
    public static final String stackTraceToString(Throwable throwable) {
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        // No close is needed because StringWriter holds only memory.
        String stackTrace = stringWriter.toString();
        Intrinsics.checkNotNullExpressionValue(stackTrace, "sw.toString()");
        return stackTrace;
    }
}
