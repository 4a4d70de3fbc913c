/*
 * Rotates one resizable element for a given page index through its host, then clears the host
 * image store's cache, both while holding the element's monitor; the task's result is always null.
 */
package lu.zentabex.printresizer.tasks;

import java.io.FileNotFoundException;

import lu.zentabex.printresizer.context.PageElement.ResizableHost;
import lu.zentabex.printresizer.element.ResizableElement;

public final class ApplyResizeTask extends AsyncTask<Void> {

    private final ResizableElement resizable;

    private final int pageIndex;

    private final ResizableHost context;

    public ApplyResizeTask(ResizableElement resizable, int pageIndex, ResizableHost context) {
        this.resizable = resizable;
        this.pageIndex = pageIndex;
        this.context = context;
    }

    @Override
    protected Void compute() throws FileNotFoundException {
        // Holding the element's lock keeps the rotation and the cache clear together relative to
        // any other code that synchronizes on the same element.
        synchronized (resizable) {
            resizable.rotate(pageIndex, context);
            context.getImageStore().clearCache();
        }
        return null;
    }

}
