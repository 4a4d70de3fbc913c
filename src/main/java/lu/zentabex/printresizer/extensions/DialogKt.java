/*
 * Helpers that cancel or dismiss a dialog and swallow any IllegalArgumentException raised, so
 * closing a dialog never passes that error to the caller.
 */
package lu.zentabex.printresizer.extensions;

import android.app.Dialog;
import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

public final class DialogKt {
    public static final void cancelQuietly(DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(dialogInterface, "<this>");
        try {
            // cancel also fires the dialog's cancel listener, unlike a plain dismiss.
            dialogInterface.cancel();
        } catch (IllegalArgumentException ignored) {
        }
    }

    public static final void dismissIfShowing(Dialog dialog) {
        Intrinsics.checkNotNullParameter(dialog, "<this>");
        try {
            // Checks isShowing first so a hidden dialog is left alone; the check sits inside the
            // try as well.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    public static final void dismissQuietly(DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(dialogInterface, "<this>");
        try {
            dialogInterface.dismiss();
        } catch (IllegalArgumentException ignored) {
        }
    }
}
