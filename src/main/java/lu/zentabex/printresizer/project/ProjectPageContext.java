/*
 * Gives page-scoped access to an ImageStore by pairing it with a page id, which must be of the
 * PAGE type when the context is built. The app context comes from the store. createElement looks
 * the page up in the project on every call and adds the element there through addElement, so a
 * null size or position gets the page's defaults. If the page is no longer in the project, it
 * throws IllegalStateException.
 */
package lu.zentabex.printresizer.project;

import android.graphics.PointF;

import lu.zentabex.printresizer.element.Element;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.context.AppContext;
import lu.zentabex.printresizer.context.ImageStore;
import lu.zentabex.printresizer.model.FloatSize;
import lu.zentabex.printresizer.model.TypedUuid;

public class ProjectPageContext implements lu.zentabex.printresizer.context.PageContext {

	private final ImageStore projectContext;
	private final TypedUuid pageId;

	public ProjectPageContext(ImageStore projectContext, TypedUuid pageId) {
		this.projectContext = projectContext;
		pageId.requireType(TypedUuid.ObjectType.PAGE);
		this.pageId = pageId;
	}

	@Override
	public AppContext getAppContext() {
		return getImageStore().getAppContext();
	}

	@Override
	public ImageStore getImageStore() {
		return projectContext;
	}

	@Override
	public TypedUuid getPageId() {
		return pageId;
	}

	@Override
	public ResizableElement createElement(Element element, PointF position, FloatSize size) {
		PageModel pageModel = getImageStore().getProject().getPages().get(getPageId());
		if(pageModel == null) {
			throw new IllegalStateException();
		}
		return pageModel.addElement(element, size, position, getImageStore());
	}
}
