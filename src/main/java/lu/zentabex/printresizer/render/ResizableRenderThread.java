/*
 * Runs a loop on its own thread that draws one resizable element onto a SurfaceHolder, laid out by
 * a RenderState that other code fills in. The state holds the element, the surface size and a fit
 * mode, and derives from them the rectangle and offsets that each pass reads. Its optional image
 * filter reaches the paint through the inner PaintingResizable. There is no dirty flag: every pass
 * locks, draws and posts a frame until running is cleared.
 */
package lu.zentabex.printresizer.render;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.context.ReplaceableElement;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.filter.ImageFilter;
import lu.zentabex.printresizer.layout.RenderTarget;
import lu.zentabex.printresizer.model.IntSize;

public final class ResizableRenderThread extends Thread {
    private static final Logger log = LoggerFactory.getLogger(ResizableRenderThread.class);
    /**
     * Static, so all instances share the once-per-second limit on logging.
     */
    private static long lastErrorTime;
    private final RenderState state;
    private final SurfaceHolder surfaceHolder;
    private final PageContext pageContext;
    private volatile boolean running;
    /**
     * Created for the first element seen, then pointed at later elements with setResizable instead
     * of being rebuilt.
     */
    private PaintingResizable drawer;
    private final RenderTarget drawContext;

    public final void setRunning(boolean run) {
        running = run;
    }

    public ResizableRenderThread(SurfaceHolder surfaceHolder, PageContext pageContext, RenderState state) {
        super();
        Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
        Intrinsics.checkNotNullParameter(pageContext, "pageContext");
        Intrinsics.checkNotNullParameter(state, "state");
        this.surfaceHolder = surfaceHolder;
        this.pageContext = pageContext;
        this.state = state;
        running = true;
        drawContext = RenderTarget.FACTORY.preview(false);
    }


    @Override
    @SuppressLint("CheckResult")
    public void run() {
        while (running) {
            // No canvas means the surface isn't ready; the loop tries again right away.
            Canvas canvas = surfaceHolder.lockCanvas(null);
            if (canvas == null) {
                continue;
            }
            try {
                final ResizableElement instance = state.getResizable();
                // With no element set, the locked frame is posted without anything drawn on it.
                if (instance != null) {
                    if (drawer == null) {
                        drawer = new PaintingResizable(pageContext, instance);
                    } else {
                        drawer.setResizable(instance);
                    }
                    synchronized (surfaceHolder) {
                        try {
                            canvas.save();
                            // The offsets centre the fitted rect on the surface, as worked out in
                            // updateLayout.
                            canvas.translate(state.getOffsetX(), state.getOffsetY());
                            PaintingResizable paintingResizable = drawer;
                            Intrinsics.checkNotNull(paintingResizable);
                            instance.draw(canvas, paintingResizable, state.getRect(), drawContext);
                            canvas.restore();
                        } catch (Throwable tr) {
                            // Log drawing errors at most once per second
                            if (System.currentTimeMillis() - lastErrorTime > 1000) {
                                log.warn("An error occurred while drawing", tr);
                                lastErrorTime = System.currentTimeMillis();
                            }
                        }
                    }
                }
            } finally {
                // Only reached with a non-null canvas, so every locked canvas is posted.
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private final RenderState getRenderState() {
        return state;
    }

    /**
     * Element wrapper whose paint hook applies the render state's current decorator. The decorator
     * is read at draw time, so a new filter shows on the next frame.
     */
    private final class PaintingResizable extends ReplaceableElement {
        public PaintingResizable(PageContext pageContext, ResizableElement resizable) {
            super(pageContext, resizable);
        }

        @Override
        public void applyPaint(Paint paint) {
            Intrinsics.checkNotNullParameter(paint, "paint");
            ImageFilter decorator = getRenderState().getDecorator();
            if(decorator != null) {
                decorator.apply(paint);
            }
        }
    }

    /**
     * Layout input for the render thread: setResizable, setSize and setMode each recompute rect
     * and offsets through updateLayout, while values from setOffsetX and setOffsetY last only
     * until the next recompute. Size starts at 0 by 0 and mode at 0.
     */
    public static final class RenderState {
        private ResizableElement resizable;
        private IntSize size = new IntSize(0, 0);
        private final RectF rect = new RectF();
        private int mode;
        private ImageFilter decorator;
        private float offsetX;
        private float offsetY;

        // Mode 1 fits the resizable to the surface width, mode 2 to the surface height,
        // any other mode fills the whole surface.
        private void updateLayout() {
            ResizableElement res = resizable;
            // Without an element nothing is recomputed; the previous rect and offsets stay until
            // an element is set.
            if (res == null) {
                return;
            }
            IntSize size = this.size;
            switch (mode) {
                case 1:
                    // Fits to the width; e.g. a 1000 by 800 surface and a height-to-width ratio of
                    // 0.5 give a 1000 by 500 rect and offsetY (800 - 500) / 2 = 150, centring it
                    // vertically.
                    float ratio = res.getSize().getHeight() / res.getSize().getWidth();
                    float renderHeight = size.getWidth() * ratio;
                    offsetX = 0f;
                    offsetY = (size.getHeight() - renderHeight) / 2;
                    rect.left = 0;
                    rect.top = 0;
                    rect.right = size.getWidth();
                    rect.bottom = renderHeight;
                    break;
                case 2:
                    // Here ratio is width over height, so renderHeight holds the rendered width;
                    // e.g. an 800 by 1000 surface and a ratio of 0.5 give a 500 by 1000 rect and
                    // offsetX 150.
                    ratio = res.getSize().getWidth() / res.getSize().getHeight();
                    renderHeight = size.getHeight() * ratio;
                    offsetX = (size.getWidth() - renderHeight) / 2;
                    offsetY = 0;
                    rect.left = 0;
                    rect.top = 0;
                    rect.right = renderHeight;
                    rect.bottom = size.getHeight();
                    break;
                default:
                    // Offsets go back to zero, and the element's own aspect ratio plays no part.
                    offsetX = 0f;
                    offsetY = 0f;
                    rect.left = 0;
                    rect.top = 0;
                    rect.right = size.getWidth();
                    rect.bottom = size.getHeight();
                    break;
            }
        }

        public void setOffsetX(float offsetX) {
            this.offsetX = offsetX;
        }

        public void setOffsetY(float offsetY) {
            this.offsetY = offsetY;
        }

        public void setMode(int mode) {
            this.mode = mode;
            updateLayout();
        }

        public final ResizableElement getResizable() {
            return resizable;
        }

        public final void setSize(int width, int height) {
            setSize(new IntSize(width, height));
        }

        public final void setResizable(ResizableElement value) {
            resizable = value;
            updateLayout();
        }

        public final float getOffsetX() {
            return offsetX;
        }

        public final float getOffsetY() {
            return offsetY;
        }

        public final ImageFilter getDecorator() {
            return decorator;
        }

        public final void setDecorator(ImageFilter decorator) {
            this.decorator = decorator;
        }

        public final void setSize(IntSize value) {
            Intrinsics.checkNotNullParameter(value, "value");
            size = value;
            updateLayout();
        }

        public final IntSize getSize() {
            return size;
        }

        /**
         * Size of the computed render rect, not of the surface.
         */
        public final float getWidth() {
            return rect.width();
        }

        public final float getHeight() {
            return rect.height();
        }

        /**
         * Returns the live rect, which later updateLayout calls change in place.
         */
        public final RectF getRect() {
            return rect;
        }
    }
    public static final Companion Companion = new Companion(null);
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
