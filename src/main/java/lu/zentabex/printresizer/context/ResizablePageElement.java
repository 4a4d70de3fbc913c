/*
 * PageElement whose ResizableElement is fixed at construction and checked for null.
 * ElementFactory.createElement builds these, unlike ReplaceableElement, whose element can be
 * swapped.
 */
package lu.zentabex.printresizer.context;

import androidx.annotation.NonNull;

import java.util.Objects;

public final class ResizablePageElement extends BaseElement implements PageElement.ResizableHost {

    @NonNull
    private final lu.zentabex.printresizer.element.ResizableElement resizable;

    public ResizablePageElement(@NonNull PageContext pageContext, @NonNull lu.zentabex.printresizer.element.ResizableElement resizable){
        super(pageContext);
        this.resizable = Objects.requireNonNull(resizable);
    }

    @NonNull
    @Override
    protected lu.zentabex.printresizer.element.ResizableElement getResizable() {
        return resizable;
    }
}
