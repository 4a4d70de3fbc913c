/*
 * Shared behaviour for page elements that wrap a ResizableElement. Subclasses supply the element
 * through getResizable, which is read afresh on every call. App services and the image store are
 * reached through getPageContext, which subclasses may override. Edits record undo history in the
 * image store: update captures the element state before changing it, and removeSelf records its
 * history entry before deleting the element from its page.
 */
package lu.zentabex.printresizer.context;

import android.graphics.Paint;
import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.functions.Function0;
import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.arguments.FormatArguments;
import lu.zentabex.printresizer.element.Element;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.element.ResizableState;
import lu.zentabex.printresizer.extensions.EntryKt;
import lu.zentabex.printresizer.model.FloatSize;
import lu.zentabex.printresizer.project.PageModel;
import lu.zentabex.printresizer.undo.UndoableAction;

public abstract class BaseElement implements PageElement{

    protected abstract ResizableElement getResizable();

    private final PageContext context;

    public BaseElement(@NonNull PageContext pageContext){
        this.context = pageContext;
    }

    @Override
    public AppContext getAppContext() {
        return getPageContext().getAppContext();
    }

    @Override
    public ImageStore getImageStore() {
        return getPageContext().getImageStore();
    }

    @Override
    public void removeSelf(@Nullable Function0<UndoableAction> onDeleted){
        // requireEntry resolves the PageModel for this page context.
        PageModel page = EntryKt.requireEntry(getPageContext());
        final ResizableElement resizableElement = getResizable();
        // Without a callback, the entry uses action code 1, the element-removed message and the
        // state read before deletion; a callback's action replaces it.
        if(onDeleted == null){
            getPageContext().getImageStore().addHistory(new UndoableAction((byte) 1, FormatArguments.Companion.of(R.string.element_removed), page.getId(), resizableElement.getElementId(), resizableElement.getState()));
        }else{
            getPageContext().getImageStore().addHistory(onDeleted.invoke());
        }
        // Deletion comes after the history entry, so the recorded state is the one the element had
        // while still on the page.
        page.deleteElement(resizableElement, getImageStore());
    }

    @Override
    public PageContext getPageContext() {
        return context;
    }

    @Override
    public FloatSize getSize() {
        return getResizable().getSize();
    }

    @Override
    public void setBackgroundColor(final Integer color) {
        getResizable().setBackgroundColor(color, getPageContext());
    }

    @Override
    public void update(Element targetElement, FloatSize targetSize, PointF targetLocation, @NonNull FormatArguments description) {
        // Read before update so the history entry holds the prior state for undo.
        final ResizableState oldState = getResizable().getState();
        getResizable().update(targetElement, targetSize, targetLocation, getPageContext());
        // Action code 2 with the caller's description, keyed by page id and element id.
        getImageStore().addHistory(new UndoableAction((byte) 2, description, getPageContext().getPageId(), getResizable().getElementId(), oldState));
    }

    @Override
    public void applyPaint(Paint p) {
        // No-op
    }
}
