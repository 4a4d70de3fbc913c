/*
 * Runs a drawing loop on its own thread that repaints a page preview onto a SurfaceHolder whenever
 * a shared dirty flag is set. Each frame clears to the background colour, draws the project's
 * paper fitted into the shared surface rectangle, lets the inner overlay draw the page's elements
 * with a context button on highlighted ones, then adds sheet lines or dims the area outside the
 * paper. The dirty flag, the paused flag and the surface rectangle come from the creator; the
 * rectangle is read only under its own lock. The loop ends when running is cleared or the page
 * entry is gone.
 */
package lu.zentabex.printresizer.render;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.view.SurfaceHolder;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicBoolean;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.context.AppContext;
import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.context.PageElement;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.extensions.EntryKt;
import lu.zentabex.printresizer.layout.RenderTarget;
import androidx.core.graphics.ColorUtils;
import lu.zentabex.printresizer.model.LayoutUtils;
import lu.zentabex.printresizer.model.PageDrawer;
import lu.zentabex.printresizer.model.Paper;
import lu.zentabex.printresizer.project.PageModel;
import lu.zentabex.printresizer.project.Project;

public final class PageSurfaceThread extends Thread {
    private final SurfaceHolder surfaceHolder;
    private final PageContext pageContext;
    private final int backgroundColor;
    /**
     * Can be swapped through its setter; run reads it on each pass, and a set value makes the next
     * pass redraw.
     */
    private volatile AtomicBoolean atomicDirty;
    /**
     * While this holds true the loop draws nothing; setPaused replaces it, and run picks up the
     * new one at its next check.
     */
    private volatile AtomicBoolean paused;
    private volatile boolean running;
    private final ContextButtonOverlay overlay;

    private final Paint paint;
    private final RectF drawArea;
    private final RectF surfaceArea;

    public final AtomicBoolean getAtomicDirty() {
        return atomicDirty;
    }

    public final void setAtomicDirty(AtomicBoolean value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        atomicDirty = value;
    }

    public final void setPaused(AtomicBoolean value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        paused = value;
    }

    /**
     * Draws over the finished frame: lines at each sheet edge when the paper spans more than one
     * sheet across or down, and, as a separate step, dimming outside the paper when factors aren't
     * applied.
     */
    private final void drawGrid(Canvas canvas, final Paper paper) {
        RectF area = new RectF();
        synchronized (surfaceArea) {
            paper.fitInto(surfaceArea, area, true);
        }

        // Lines fall at multiples of one sheet size scaled to the screen; e.g. an X factor of 2, a
        // sheet width of 8500 mils and a scale of 0.05 give vertical lines at x = 425 and x = 850
        // from the paper's left edge.
        if (paper.getXFactor() > 1 || paper.getYFactor() > 1) {
            canvas.save();
            canvas.translate(area.left, area.top);
            // Taking the smaller ratio keeps the lines inside the fitted area in both directions.
            float scale = Math.min(area.width() / paper.getScaledWidth(), area.height() / paper.getScaledHeight());

            for (int i = 1; i <= paper.getXFactor(); i++) {
                float x = paper.getMediaSize().getWidthMils() * i * scale;
                canvas.drawLine(x, 0, x, paper.getScaledHeight() * scale, paint);
            }

            for (int i = 1; i <= paper.getYFactor(); i++) {
                float y = paper.getMediaSize().getHeightMils() * i * scale;
                canvas.drawLine(0, y, paper.getScaledWidth() * scale, y, paint);
            }

            canvas.restore();
        }
        if (!paper.getApplyFactors()) { // Clip the out-of-bounds area
            canvas.save();
            // DIFFERENCE limits the fill to outside the fitted paper, so the paper stays as drawn
            // and the rest gets the background colour at alpha 220 of 255.
            canvas.clipRect(area, Region.Op.DIFFERENCE);
            canvas.drawColor(ColorUtils.setAlphaComponent(backgroundColor, 220));
            canvas.restore();
        }
    }

    /**
     * Also writes the fitted paper rectangle into drawArea, which run then passes to the overlay,
     * so this must run before the overlay draws in each frame.
     */
    private final void drawBackground(Canvas canvas, final Paper paper) {
        synchronized (surfaceArea) {
            paper.fitInto(surfaceArea, drawArea, true);
        }

        // Clears the whole surface to the background colour before the paper is drawn.
        canvas.drawColor(backgroundColor);
        synchronized (surfaceArea) {
            paper.draw(surfaceArea, canvas);
        }
    }

    public final void setRunning(boolean run) {
        running = run;
    }

    public PageSurfaceThread(SurfaceHolder surfaceHolder, PageContext pageContext, AtomicBoolean atomicDirty, AtomicBoolean paused, int backgroundColor, RectF surfaceArea) {
        super();
        Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
        Intrinsics.checkNotNullParameter(pageContext, "pageContext");
        Intrinsics.checkNotNullParameter(atomicDirty, "atomicDirty");
        Intrinsics.checkNotNullParameter(paused, "paused");
        Intrinsics.checkNotNullParameter(surfaceArea, "surfaceArea");
        this.surfaceHolder = surfaceHolder;
        this.pageContext = pageContext;
        this.atomicDirty = atomicDirty;
        this.paused = paused;
        this.backgroundColor = backgroundColor;
        this.surfaceArea = surfaceArea;
        overlay = new ContextButtonOverlay(pageContext, RenderTarget.FACTORY.preview(false));
        running = true;
        drawArea = new RectF();
        paint = new Paint();
        // Paint for the sheet lines: background colour at alpha 220 with a 3 px stroke.
        paint.setColor(ColorUtils.setAlphaComponent(backgroundColor, 220));
        paint.setStrokeWidth(3.0f);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void run() {
        while (running) {
            // Spins without sleeping while paused and checks running on each turn, so a stop
            // during a pause ends the thread at once.
            while (paused.get()) {
                if (!running) {
                    return;
                }
            }
            Project project = EntryKt.getProject(pageContext);
            PageModel page = EntryKt.findEntry(pageContext);
            // A missing page entry ends the loop and with it the thread.
            if (page == null) {
                break;
            }
            if (atomicDirty.get()) {
                Canvas canvas = null;
                try {
                    canvas = surfaceHolder.lockCanvas(null);
                    // No canvas means there is nothing to unlock; the dirty flag stays set, so the
                    // next pass tries again.
                    if (canvas == null) {
                        continue;
                    }
                    // The whole frame is drawn while holding the holder's lock, so other code that
                    // locks the holder waits until the frame is done.
                    synchronized (surfaceHolder) {
                        drawBackground(canvas, project.getPaper());
                        int status;
                        synchronized (surfaceArea) {
                            status = overlay.draw(canvas, page, pageContext.getImageStore(), surfaceArea, drawArea, null);
                        }
                        // Bit 0 of the overlay's result asks for another frame, and the flag is
                        // cleared only when that bit is 0; e.g. a status of 1 keeps the loop
                        // redrawing on the next pass.
                        if ((status & 1) == 0) {
                            getAtomicDirty().set(false);
                        }
                        // Drawn after the elements, so the lines and the dimming sit on top of
                        // them.
                        drawGrid(canvas, project.getPaper());
                    }
                } finally {
                    // Posts the frame whenever a canvas was locked, even if drawing threw.
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

    /**
     * Page drawer that, on top of what PageDrawer draws, outlines each highlighted resizable and
     * places a dots button in its top-right corner.
     */
    private final class ContextButtonOverlay extends PageDrawer {
        private final Rect bounds = new Rect();
        private Drawable buttonIcon;
        private Paint strokePaint = new Paint();
        private final Paint fillPaint;
        private final float buttonWidth;
        private final float buttonHeight;

        public ContextButtonOverlay(PageContext pageContext, RenderTarget drawContext) {
            super(drawContext);
            Intrinsics.checkNotNullParameter(pageContext, "pageContext");
            Intrinsics.checkNotNullParameter(drawContext, "drawContext");
            AppContext context = pageContext.getAppContext();
            strokePaint.setColor(context.getColor(R.color.colorAccent));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(4);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            // Rounds the outline's corners with a radius of 10.
            strokePaint.setPathEffect(new CornerPathEffect(10));
            strokePaint.setAntiAlias(true);
            fillPaint = new Paint(strokePaint);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // The fill copies the accent colour and stroke settings but is filled and partly
            // see-through at alpha 200.
            fillPaint.setAlpha(200);
            buttonWidth = context.getDimension(R.dimen.resizable_context_btn_width);
            buttonHeight = context.getDimension(R.dimen.resizable_context_btn_height);
        }

        /**
         * Loads the icon on first use and keeps it for later frames.
         */
        private final Drawable loadIcon(AppContext context) {
            Drawable icon = buttonIcon;
            if (icon != null) {
                return icon;
            }
            return buttonIcon = context.getDrawable(R.drawable.ic_dots_horizontal);
        }

        @Override
        protected void onDrawResizable(Canvas canvas, ResizableElement resizable, RectF rect, PageElement context) {
            Intrinsics.checkNotNullParameter(canvas, "canvas");
            Intrinsics.checkNotNullParameter(resizable, "resizable");
            Intrinsics.checkNotNullParameter(rect, "rect");
            Intrinsics.checkNotNullParameter(context, "context");
            // Resizables that aren't highlighted get nothing extra.
            if (!resizable.isHighlighted()) {
                return;
            }

            canvas.drawRect(rect, strokePaint);
            // Reuses rect for the button: its right and top edges stay, and its width and height
            // become buttonWidth and buttonHeight. This changes the caller's rect, and the
            // resizable's bounds are set to this button box.
            rect.left = rect.right - buttonWidth;
            rect.bottom = rect.top + buttonHeight;
            resizable.setBounds(rect.left, rect.top, rect.right, rect.bottom);
            canvas.drawRect(rect, fillPaint);

            // Drawable bounds are ints, so the edges are truncated; makeSquare then adjusts them
            // to a square before the icon is placed.
            bounds.left = (int) rect.left;
            bounds.top = (int) rect.top;
            bounds.right = (int) rect.right;
            bounds.bottom = (int) rect.bottom;
            LayoutUtils.INSTANCE.makeSquare(bounds);
            Drawable marker = loadIcon(context.getAppContext());
            marker.setBounds(bounds);
            marker.draw(canvas);
        }
    }

}
