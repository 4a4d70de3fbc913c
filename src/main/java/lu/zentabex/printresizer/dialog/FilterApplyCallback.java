/*
 * Result callback for a filter task: it records the filtered element on the host as an update
 * labelled apply_filter, clears the host's image store cache, tells the listener about the
 * apply-filter action, and then closes the wait dialog.
 */
package lu.zentabex.printresizer.dialog;

import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.arguments.FormatArguments;
import lu.zentabex.printresizer.element.Element;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.extensions.DialogKt;
import lu.zentabex.printresizer.listeners.ElementDropListener;
import lu.zentabex.printresizer.context.PageElement;

final class FilterApplyCallback extends Lambda<Unit> implements Function1<Element, Unit> {

	final PageElement.ResizableHost resizableContext;
	final ElementDropListener listener;
	final ResizableElement resizable;
	final AlertDialog waitDialog;

	FilterApplyCallback(PageElement.ResizableHost resizableContext, ElementDropListener listener, ResizableElement resizable, AlertDialog waitDialog) {
		// Arity 1, matching the single Element argument of invoke.
		super(1);
		this.resizableContext = resizableContext;
		this.listener = listener;
		this.resizable = resizable;
		this.waitDialog = waitDialog;
	}

	public final void applyResult(Element result) {
		resizableContext.update(result, null, null, FormatArguments.Companion.of(R.string.apply_filter));
		// Cleared after the update, so later reads from the image store do not serve images cached
		// before the filter ran.
		resizableContext.getImageStore().clearCache();
		listener.onElementAction(resizable, resizableContext, R.id.item_apply_filter);

		// Done last, so the wait dialog stays up until the update and the notification have run.
		DialogKt.dismissIfShowing(waitDialog);
	}

	@Override
	public Unit invoke(Element result) {
		applyResult(result);
		return Unit.INSTANCE;
	}
}
