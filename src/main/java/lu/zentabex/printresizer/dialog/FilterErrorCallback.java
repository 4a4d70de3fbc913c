/*
 * Error callback for a filter task: it logs the throwable through FilterDialogs' logger, shows the
 * apply_filter_error message and closes the wait dialog.
 */
package lu.zentabex.printresizer.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.extensions.DialogKt;

final class FilterErrorCallback extends Lambda<Unit> implements Function1<Throwable, Unit> {

	final Context context;
	final AlertDialog waitDialog;

	FilterErrorCallback(Context context, AlertDialog waitDialog) {
		super(1);
		this.context = context;
		this.waitDialog = waitDialog;
	}

	public final void onError(Throwable error) {
		FilterDialogs.getLogger().error("Filter could not be applied", error);
		// No format arguments are passed, so the message resource is shown unchanged.
		DialogHelper.INSTANCE.showFormatted(context, R.string.apply_filter_error);

		// Done after the error dialog is shown, so the wait dialog does not stay open after a
		// failure.
		DialogKt.dismissIfShowing(waitDialog);
	}

	@Override
	public Unit invoke(Throwable error) {
		onError(error);
		return Unit.INSTANCE;
	}
}
