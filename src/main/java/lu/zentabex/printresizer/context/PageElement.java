/*
 * Interface for an element placed on a page. It exposes the page's services, its size and a paint
 * hook, and edits the element through update, removeSelf and setBackgroundColor. The nested
 * ElementFactory singleton, reached through FACTORY, wraps a ResizableElement in a
 * ResizablePageElement. DefaultImpls supplies the static default-argument entry for removeSelf.
 */
package lu.zentabex.printresizer.context;

import android.graphics.Paint;
import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.functions.Function0;
import lu.zentabex.printresizer.arguments.FormatArguments;
import lu.zentabex.printresizer.element.Element;
import lu.zentabex.printresizer.model.FloatSize;
import lu.zentabex.printresizer.undo.UndoableAction;

public interface PageElement {

    /**
     * Marker subtype with no extra members; the factory returns this type.
     */
    interface ResizableHost extends PageElement{

    }

    ElementFactory FACTORY = ElementFactory.INSTANCE;

    AppContext getAppContext();
    ImageStore getImageStore();
    PageContext getPageContext();

    void removeSelf(@Nullable Function0<UndoableAction> onDeleted);

    FloatSize getSize();
    void applyPaint(Paint p);

    void setBackgroundColor(Integer color);

    void update(Element targetElement, FloatSize targetSize, PointF targetLocation, @NonNull FormatArguments description);

    final class ElementFactory{
        static final ElementFactory INSTANCE = new ElementFactory();

        private ElementFactory(){

        }

        public ResizableHost createElement(@NonNull PageContext context, @NonNull lu.zentabex.printresizer.element.ResizableElement resizableElement){
            return new ResizablePageElement(context, resizableElement);
        }
    }

    final class DefaultImpls{
        // Calls removeSelf with the callback left out when bit 0 of the mask is set
        public static void removeSelf$default(PageElement element, Function0 onDeleted, int mask, Object marker){
            // A non-null marker signals a super call, which this form rejects.
            if(marker != null){
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: removeSelf");
            }
            element.removeSelf((mask & 1) != 0 ? null : onDeleted);
        }
    }
}
