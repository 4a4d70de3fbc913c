package lu.zentabex.printresizer.extensions;

import kotlin.jvm.internal.Intrinsics;

import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.context.PageElement;
import lu.zentabex.printresizer.project.PageModel;
import lu.zentabex.printresizer.project.Project;

public final class EntryKt {
    /**
     * Looks up the page model keyed by this context's page id; throws IllegalStateException
     * without a message when it is absent.
     */
    public static final PageModel requireEntry(PageContext pageContext) {
        Intrinsics.checkNotNullParameter(pageContext, "<this>");
        PageModel pageModel = pageContext.getImageStore().getProject().getPages().get(pageContext.getPageId());
        if (pageModel != null) {
            return pageModel;
        }
        throw new IllegalStateException();
    }

    /**
     * Same lookup as requireEntry, but returns null when no page has that id.
     */
    public static final PageModel findEntry(PageContext pageContext) {
        Intrinsics.checkNotNullParameter(pageContext, "<this>");
        return pageContext.getImageStore().getProject().getPages().get(pageContext.getPageId());
    }

    /**
     * Both overloads reach the project through the image store.
     */
    public static final Project getProject(PageContext pageContext) {
        Intrinsics.checkNotNullParameter(pageContext, "<this>");
        return pageContext.getImageStore().getProject();
    }

    public static final Project getProject(PageElement pageElement) {
        Intrinsics.checkNotNullParameter(pageElement, "<this>");
        return pageElement.getImageStore().getProject();
    }
}
