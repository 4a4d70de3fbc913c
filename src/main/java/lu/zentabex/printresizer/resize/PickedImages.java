/*
 * Pairs a list of image requests with the page context they belong to. EditorFragment uses it to
 * hold requests that need interaction until an activity attaches.
 */
package lu.zentabex.printresizer.resize;

import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.loading.ImageRequest;

public final class PickedImages {
    private final java.util.List<ImageRequest> uris;
    private final PageContext pageContext;

    /**
     * Keeps the given list itself, and EditorFragment passes fresh copies. Both arguments must be
     * non-null.
     */
    public PickedImages(java.util.List<ImageRequest> uris, PageContext pageContext) {
        super();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(uris, "uris");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pageContext, "pageContext");
        this.uris = uris;
        this.pageContext = pageContext;
    }

    public final PageContext getPageContext() {
        return pageContext;
    }

    public final java.util.List<ImageRequest> getUris() {
        return this.uris;
    }
}
