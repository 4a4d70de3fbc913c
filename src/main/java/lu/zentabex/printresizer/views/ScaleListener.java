/*
 * Resizes the element under a pinch gesture's focus point for ResizeView, keeping the element's
 * center fixed. On each scale step it recomputes the page rectangle from the view's surface
 * rectangle, hit-tests the focus point through the view, and previews the new position and size
 * into the view's selection. Committing the change is left to the view's touch handling.
 */
package lu.zentabex.printresizer.views;

import android.graphics.PointF;
import android.view.ScaleGestureDetector;

import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.extensions.EntryKt;
import lu.zentabex.printresizer.context.BaseElement;
import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.model.FloatSize;
import lu.zentabex.printresizer.model.Paper;
import lu.zentabex.printresizer.project.Project;

public final class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
    final ResizeView view;

    ScaleListener(ResizeView view) {
        this.view = view;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        PageContext pageContext = ResizeView.getPageContext(view);
        if(pageContext == null) {
            return false;
        }
        Project catalog = EntryKt.getProject(pageContext);

        Paper paper = catalog.getPaper();

        paper.fitInto(ResizeView.getSurfaceRect(view), ResizeView.getPageRect(view), true);
        final float ratio = Math.min(paper.getScaledHeight() / ResizeView.getPageRect(view).height(), paper.getScaledWidth() / ResizeView.getPageRect(view).width());

        final float currentX = detector.getFocusX(), currentY = detector.getFocusY();
        // The hit test also updates highlighting, so the element under the focus point becomes
        // highlighted.
        ResizableElement hitElement = ResizeView.hitTestElement(
            view,
            currentX,
            currentY,
            ratio,
            ResizeView.getPageRect(view)
        );

        if(hitElement == null) {
            return false;
        }

        if(hitElement.getState().isLocked()) {
            return true;
        }

        PointF position = hitElement.getPosition();
        FloatSize size = hitElement.getDisplaySize();
        // Example: an element at (10, 20) sized 100 x 50 with factor 1.1 has center (60, 45),
        // becomes 110 x 55 and moves to (5, 17.5). The factor is held at 0.05 or more, so one step
        // cannot shrink an element below 5 percent of its size.
        final float centerX = position.x + size.getWidth() / 2.f;
        final float centerY = position.y + size.getHeight() / 2.f;
        final float newWidth = size.getWidth() * Math.max(0.05f, detector.getScaleFactor());
        final float newHeight = size.getHeight() * Math.max(0.05f, detector.getScaleFactor());
        final float newX = centerX - newWidth / 2.f;
        final float newY = centerY - newHeight / 2.f;

        BaseElement selection = ResizeView.getSelection(view);
        // Nothing is previewed until a touch down in ResizeView has created the selection.
        if(selection != null) {
            hitElement.previewPosition(newX, newY, selection);
            hitElement.previewSize(newWidth, newHeight, selection);

            selection.getImageStore().clearCache();
        }

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        //Ignore
    }
}
