/*
 * Keeps a replaceable page id for a page context; getPageId returns this field, which starts as
 * the constructor's id and changes through setPageId.
 */
package lu.zentabex.printresizer.project;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import lu.zentabex.printresizer.context.ImageStore;
import lu.zentabex.printresizer.model.TypedUuid;

/**
 * Holds the page id returned by getPageId and replaced through setPageId.
 */
public final class PageResizable extends ProjectPageContext {
    private TypedUuid currentPageId;

    public PageResizable(@NotNull ImageStore projectContext, @NotNull TypedUuid pageId) {
        super(projectContext, pageId);
        Intrinsics.checkNotNullParameter(projectContext, "projectContext");
        Intrinsics.checkNotNullParameter(pageId, "pageId");
        this.currentPageId = pageId;
    }

    @NotNull
    @Override
    public TypedUuid getPageId() {
        return this.currentPageId;
    }

    public void setPageId(@NotNull TypedUuid value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Only an id typed as a page is stored; the constructor's id is not checked this way.
        value.requireType(TypedUuid.ObjectType.PAGE);
        this.currentPageId = value;
    }
}
