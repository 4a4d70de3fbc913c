package lu.zentabex.printresizer.context;

import android.graphics.PointF;

import lu.zentabex.printresizer.element.Element;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.model.FloatSize;
import lu.zentabex.printresizer.model.TypedUuid;

/**
 * Page scope that gives elements the app services, the image store and the owning document id.
 */
public interface PageContext {
    AppContext getAppContext();
    ImageStore getImageStore();

    TypedUuid getDocument();

    ResizableElement createElement(Element e, PointF P, FloatSize FloatSize);
}
