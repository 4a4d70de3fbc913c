/*
 * Immutable outcome of loading one image request: the request itself, which may carry added
 * extras, the loaded elements, and whether user input is still required before loading can finish.
 */
package lu.zentabex.printresizer.tasks;

import java.util.List;

import lu.zentabex.printresizer.element.Element;
import lu.zentabex.printresizer.element.ElementLoadResult;
import lu.zentabex.printresizer.loading.ImageRequest;

public final class UriLoadResult {

    private final ImageRequest loadable;

    /**
     * Null when needsInteraction is true; the page loader then skips the result without counting
     * it as an error.
     */
    private final List<ElementLoadResult<? extends Element>> resizables;

    private final boolean needsInteraction;

    @SuppressWarnings("unchecked")
    public UriLoadResult(ImageRequest loadableUri, List<? extends ElementLoadResult<? extends Element>> resizableList, boolean needsInteraction) {
        this.loadable = loadableUri;
        // The unchecked cast only widens the list's static type; the list itself is kept.
        this.resizables = (List<ElementLoadResult<? extends Element>>) resizableList;
        this.needsInteraction = needsInteraction;
    }

    public final ImageRequest getLoadable() {
        return loadable;
    }

    public final boolean getNeedsInteraction() {
        return needsInteraction;
    }

    public final List<ElementLoadResult<? extends Element>> getResizables() {
        return resizables;
    }
}
