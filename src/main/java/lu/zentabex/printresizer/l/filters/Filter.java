/*
 * Base type for filter options: each has a lookup key, a string resource for its title, and a
 * dialog that reports the chosen ImageFilter through the callback.
 */
package lu.zentabex.printresizer.l.filters;

import android.content.Context;

import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.filter.ImageFilter;
import lu.zentabex.printresizer.context.PageContext;

public abstract class Filter {
    public abstract String getKey();

    public abstract int getTitleRes();

    public abstract void showDialog(Context context, PageContext pageContext, kotlin.jvm.functions.Function0<ResizableElement> resizableSupplier, kotlin.jvm.functions.Function1<? super ImageFilter, kotlin.Unit> callback);

    /**
     * Defaults to true; subclasses may override it.
     */
    public boolean isPreviewable() {
        return true;
    }
}
