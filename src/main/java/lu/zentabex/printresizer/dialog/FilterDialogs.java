/*
 * Lets the user pick a filter and applies it to a resizable element as a background task.
 * showFilterPicker lists the titles of registered filters that are previewable. Choosing one opens
 * that filter's own dialog, and the ImageFilter it returns starts a FilterTask through executeIo
 * while a wait dialog is shown. The task's result goes to FilterApplyCallback and its error to
 * FilterErrorCallback; both close the wait dialog. The logger is exposed for the error path.
 */
package lu.zentabex.printresizer.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.filter.ImageFilter;
import lu.zentabex.printresizer.l.filters.Filter;
import lu.zentabex.printresizer.l.filters.FilterRegistry;
import lu.zentabex.printresizer.listeners.ElementDropListener;
import lu.zentabex.printresizer.context.PageElement;
import lu.zentabex.printresizer.tasks.AsyncTask;
import lu.zentabex.printresizer.tasks.FilterTask;

public final class FilterDialogs {

	public static final FilterDialogs INSTANCE = new FilterDialogs();

	private static final Logger logger = LoggerFactory.getLogger(FilterDialogs.class);

	private FilterDialogs() {
	}

	public final void showFilterPicker(final Context context, final PageElement.ResizableHost resizableContext, final ResizableElement resizable, final ElementDropListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.apply_filter);
		Filter[] filters = FilterRegistry.INSTANCE.getFilters();
		// Keeps registry order, so a row index in filterNames is also an index into this list. For
		// example, registry [A not previewable, B, C] gives [B, C], and tapping row 1 picks C.
		ArrayList showableProviders = new ArrayList();
		for(Filter filter : filters) {
			if(filter.isPreviewable()){
				showableProviders.add(filter);
			}
		}
		CharSequence[] filterNames = new CharSequence[showableProviders.size()];
		// With no previewable filters the name array is empty and the loop is skipped.
		int lastIndex = showableProviders.size() - 1;
		if (lastIndex >= 0) {
			int i = 0;
			while (true) {
				int next = i + 1;
				filterNames[i] = context.getString(((Filter) showableProviders.get(i)).getTitleRes());
				if (next > lastIndex) {
					break;
				}
				i = next;
			}
		}
		builder.setItems(filterNames, (dialogInterface, which) -> onFilterChosen(showableProviders, context, resizableContext, resizable, listener, dialogInterface, which));
		builder.setNegativeButton(android.R.string.cancel, FilterDialogs::onPickerCancel);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * index is the tapped row. It selects the filter from the same list the names were built from.
	 */
	private static final void onFilterChosen(final ArrayList showableProviders, final Context context, final PageElement.ResizableHost resizableContext, final ResizableElement resizable, final ElementDropListener listener, final DialogInterface dialogInterface, final int index) {
		final class FilterResultHandler extends Lambda<Unit> implements Function1<ImageFilter, Unit> {

			FilterResultHandler() {
				super(1);
			}

			public final void handleResult(ImageFilter result) {
				// Closes the picker only once the filter's dialog has returned a result.
				dialogInterface.dismiss();
				AlertDialog waitDialog = DialogHelper.INSTANCE.createWaitDialog(context, true);
				waitDialog.show();
				AsyncTask task = new FilterTask(resizable, result, resizableContext.getImageStore());
				// Both listeners are attached before executeIo, so they are in place before the
				// task can finish.
				task.setResultListener(new FilterApplyCallback(resizableContext, listener, resizable, waitDialog));
				task.setErrorListener(new FilterErrorCallback(context, waitDialog));
				task.executeIo();
			}

			@Override
			public Unit invoke(ImageFilter result) {
				handleResult(result);
				return Unit.INSTANCE;
			}
		}
		((Filter) showableProviders.get(index)).showDialog(context, resizableContext.getPageContext(), () -> resizable, new FilterResultHandler());
	}

	private static final void onPickerCancel(DialogInterface dialogInterface, int i) {
		dialogInterface.cancel();
	}

	public static final Logger getLogger() {
		return logger;
	}
}
