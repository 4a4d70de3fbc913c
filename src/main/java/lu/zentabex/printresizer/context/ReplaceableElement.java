package lu.zentabex.printresizer.context;

import androidx.annotation.NonNull;

import java.util.Objects;

import lu.zentabex.printresizer.element.ResizableElement;

/**
 * A PageElement whose underlying resizable element can be replaced.
 */
public class ReplaceableElement extends BaseElement implements PageElement {

    /**
     * Held here as well as in BaseElement, and returned by the getPageContext override.
     */
    private PageContext pageContext;
    private ResizableElement resizable;

    public ReplaceableElement(@NonNull PageContext pageContext, @NonNull ResizableElement resizable){
        super(pageContext);
        this.pageContext = pageContext;
        this.resizable = resizable;
    }

    @Override
    public PageContext getPageContext() {
        return pageContext;
    }

    @NonNull
    @Override
    protected ResizableElement getResizable() {
        return resizable;
    }

    /**
     * BaseElement reads the resizable on every call, so later moves, removals and size reads act
     * on the new element.
     */
    public final void setResizable(@NonNull ResizableElement resizable){
        this.resizable = Objects.requireNonNull(resizable);
    }
}
