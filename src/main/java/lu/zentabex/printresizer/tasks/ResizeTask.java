/*
 * Flips a resizable element along an axis in the background, then clears the page's image cache,
 * and returns Unit to the result listener.
 */
package lu.zentabex.printresizer.tasks;

import org.jetbrains.annotations.NotNull;

import java.io.FileNotFoundException;

import kotlin.Unit;
import lu.zentabex.printresizer.context.PageElement;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.layout.Orientation;

public final class ResizeTask extends AsyncTask {
    private final ResizableElement resizable;
    private final Orientation axis;
    private final PageElement.ResizableHost context;

    public ResizeTask(@NotNull ResizableElement resizable, @NotNull Orientation axis, @NotNull PageElement.ResizableHost context) {
        super();
        this.resizable = resizable;
        this.axis = axis;
        this.context = context;
    }

    @Override
    public Object compute() throws FileNotFoundException {
        resizeElement();
        return Unit.INSTANCE;
    }

    protected void resizeElement() throws FileNotFoundException {
        // Locking on the element serialises ResizeTasks on the same element, and the cache is
        // cleared inside the same lock, so for them the flip and the clear complete as one step.
        synchronized (this.resizable) {
            this.resizable.flip(this.axis, this.context);
            this.context.getImageStore().clearCache();
        }
    }
}
