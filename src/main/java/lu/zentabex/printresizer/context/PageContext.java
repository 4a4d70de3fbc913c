package lu.zentabex.printresizer.context;

import android.graphics.PointF;

import lu.zentabex.printresizer.element.Element;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.model.FloatSize;
import lu.zentabex.printresizer.model.TypedUuid;

/**
 * Page scope that gives elements the app services, the image store and the owning page id.
 */
public interface PageContext {
    AppContext getAppContext();
    ImageStore getImageStore();

    TypedUuid getPageId();

    ResizableElement createElement(Element element, PointF position, FloatSize size);
}
