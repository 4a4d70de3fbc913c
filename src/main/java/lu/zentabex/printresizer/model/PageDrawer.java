/*
 * Renders a page's resizable elements onto a Canvas, either as the whole paper fitted into an area
 * or as one tile of a paper split into regions. draw resolves the target area, draws the paper,
 * sets the shared RenderTarget's bounds and region, then walks the elements, reusing one context
 * wrapper and one scratch rect across all of them. drawResizable scales each element's position
 * and size by a single aspect-preserving ratio into the area. Failures while drawing an element
 * are caught and merged into the returned flag. draw is synchronized because the scratch rect and
 * the RenderTarget state belong to the instance.
 */
package lu.zentabex.printresizer.model;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import lu.zentabex.printresizer.context.ImageStore;
import lu.zentabex.printresizer.context.PageElement;
import lu.zentabex.printresizer.context.ReplaceableElement;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.layout.RenderTarget;
import lu.zentabex.printresizer.project.PageModel;
import lu.zentabex.printresizer.project.PageResizable;
import lu.zentabex.printresizer.project.Project;

public class PageDrawer {

    /**
     * Receives setBounds and setPaper at the start of each draw call, and is passed to every
     * element, so concurrent draws would interfere without the lock on draw.
     */
    private final RenderTarget drawContext;
    /**
     * Scratch rect overwritten for every element; it is only valid during one drawResizable call,
     * so onDrawResizable overrides must not keep it.
     */
    private final RectF tmpRect = new RectF();

    public PageDrawer(RenderTarget drawContext) {
        if (drawContext == null)
            throw new NullPointerException("drawContext");
        this.drawContext = drawContext;
    }

    /**
     * Returns 0 after a successful draw and the onDrawResizable hook, or 1 if the element's draw
     * threw, in which case the hook is skipped.
     */
    private int drawResizable(Canvas c, RectF area, ResizableElement resizable, PageElement context, float paperWidth, float paperHeight) {
        // The smaller of the two axis ratios keeps the aspect ratio; area 400x300 with paper
        // 200x100 gives ratios 3 and 2, so 2 is used, and an element at (10,5) sized 50x20 lands
        // at left+20, top+10 as 100x40.
        final float ratio = Math.min(area.height() / paperHeight, area.width() / paperWidth);
        final PointF resizablePosition = resizable.getPosition();
        final FloatSize resizableSize = resizable.getDisplaySize();
        final float resizableScaledWidth = resizableSize.getWidth() * ratio;
        final float resizableScaledHeight = resizableSize.getHeight() * ratio;

        final float finalResizableX = resizablePosition.x * ratio;
        final float finalResizableY = resizablePosition.y * ratio;

        tmpRect.left = area.left + finalResizableX;
        tmpRect.top = area.top + finalResizableY;
        tmpRect.right = tmpRect.left + resizableScaledWidth;
        tmpRect.bottom = tmpRect.top + resizableScaledHeight;

        try {
            resizable.draw(c, context, tmpRect, drawContext);
        } catch (Throwable e) {
            // Any Throwable, Errors included, counts as one failed element without stopping the
            // remaining elements.
            return 1;
        }
        onDrawResizable(c, resizable, tmpRect, context);
        return 0;
    }

    /**
     * With no area given, a new RectF is fitted to parentArea, and rotation is allowed only when
     * drawing the whole page rather than a tile; the paper is drawn into parentArea in both cases.
     */
    private RectF resolveArea(Canvas c, Paper paper, RectF parentArea, RectF area, boolean allowFlip) {
        if (area == null) {
            area = new RectF();
            paper.fitInto(parentArea, area, allowFlip);
        }
        paper.draw(parentArea, c);
        return area;
    }

    public synchronized int draw(Canvas c, PageModel page, ImageStore context, RectF parentArea, RectF area, IntRegion paperRegion) {
        if (c == null)
            throw new NullPointerException("c");
        if (page == null)
            throw new NullPointerException("page");
        if (context == null)
            throw new NullPointerException("context");
        if (parentArea == null)
            throw new NullPointerException("parentArea");

        final Project project = context.getProject();
        final Paper paper = project.getPaper();
        area = resolveArea(c, paper, parentArea, area, paperRegion == null);

        // In tile mode each region covers the scaled size divided by the factor; a scaled width of
        // 3000 with xFactor 3 gives 1000, and Math.max turns a factor of 0 or less into 1 to avoid
        // dividing by zero.
        final int finalWidth = paperRegion == null ? paper.getScaledWidth() : paper.getScaledWidth() / Math.max(1, paper.getXFactor());
        final int finalHeight = paperRegion == null ? paper.getScaledHeight() : paper.getScaledHeight() / Math.max(1, paper.getYFactor());

        int result = 0;

        // Set before the loop so every element draws against this area and region; a null region
        // means the whole page.
        drawContext.setBounds(area);
        drawContext.setPaper(paperRegion);

        // Both wrappers are created on the first element and then mutated for each following one,
        // so a single pair serves the whole page; an empty page creates neither.
        PageResizable pageContext = null;
        ReplaceableElement pageElement = null;
        for (ResizableElement resizable : page.getElementList()) {
            if (pageElement == null) {
                pageContext = new PageResizable(context, page.getId());
                pageElement = new ReplaceableElement(pageContext, resizable);
            } else {
                pageContext.setPageId(page.getId());
                pageElement.setResizable(resizable);
            }
            int err;
            if(paperRegion == null){
                err = drawResizable(c, area, resizable, pageElement, finalWidth, finalHeight);
            }else{
                // tileOffsetX shifts x and tileOffsetY shifts y into tile coordinates,
                // e.g. region x 1 with tile width 200 gives -200.
                final int tileOffsetX = -paperRegion.scaleX(finalWidth);
                final int tileOffsetY = -paperRegion.scaleY(finalHeight);
                // The overlap test uses the raw position and getSize, in full-page units, rather
                // than the display values that drawResizable scales.
                final PointF resPos = resizable.getRawPosition();
                final float offsetXPos = resPos.x + tileOffsetX;
                final float offsetYPos = resPos.y + tileOffsetY;
                final FloatSize resSize = resizable.getSize();
                // Only draw elements that overlap the current paper region
                if(resSize.getWidth() + offsetXPos >= 0 && offsetXPos < finalWidth && resSize.getHeight() + offsetYPos >= 0 && offsetYPos < finalHeight){
                    // Order per element is beginDraw, then the element itself, then endDraw.
                    resizable.beginDraw(c, paperRegion, area, finalWidth, finalHeight, drawContext);
                    err = drawResizable(c, area, resizable, pageElement, finalWidth, finalHeight);
                    resizable.endDraw(c, drawContext);
                }else{
                    // Elements outside the tile are skipped entirely and add nothing to the
                    // result.
                    continue;
                }
            }

            // Result is an OR of 0 and 1 values, so it reports whether any element failed, not how
            // many did.
            result |= err;
        }

        onAfterDraw(c, project.getPaper());

        return result;
    }

    private void onAfterDraw(Canvas c, Paper paper) {

    }

    /**
     * Extension hook called after each successfully drawn element with its scaled on-canvas rect;
     * the base version only checks its arguments.
     */
    protected void onDrawResizable(Canvas c, ResizableElement resizable, RectF rect, PageElement context) {
        // Open for implementation
        if (c == null)
            throw new NullPointerException("c");
        if (resizable == null)
            throw new NullPointerException("resizable");
        if (rect == null)
            throw new NullPointerException("rect");
        if (context == null)
            throw new NullPointerException("context");
    }

}
