/*
 * Shows a resizable element on a SurfaceView drawn by a background ResizableRenderThread, which
 * reads a RenderState shared with this view. The UI thread writes that state: setters store the
 * element and filter, surfaceChanged stores the surface size and touch drags shift the scroll
 * offsets. The render thread is created and started in surfaceCreated and stopped and joined in
 * surfaceDestroyed, so setPageContext must be called before the surface appears. A styled
 * previewMode attribute sets the resize mode, which shapes onMeasure and picks the axis that drags
 * scroll.
 */
package lu.zentabex.printresizer.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.filter.ImageFilter;
import lu.zentabex.printresizer.model.FloatSize;
import lu.zentabex.printresizer.model.IntSize;
import lu.zentabex.printresizer.render.ResizableRenderThread;

public final class ResizablePreviewView extends SurfaceView implements SurfaceHolder.Callback {
    private final SurfaceHolder surfaceHolder;
    /**
     * Created once and handed to every render thread this view starts, so settings made before the
     * surface exists carry over.
     */
    private final ResizableRenderThread.RenderState previewState;
    /**
     * Read from the previewMode attribute with a default of 0; only 1 and 2 change measuring, and
     * 1 makes drags vertical while any other value makes them horizontal.
     */
    private final int resizeMode;
    /**
     * Last pointer position of the current gesture, null between gestures, used to turn each move
     * into a delta.
     */
    private Float lastTouchX;
    private Float lastTouchY;
    @Nullable
    private PageContext pageContext;
    /**
     * Null until the first surfaceCreated; a fresh thread replaces it each time the surface is
     * recreated.
     */
    private ResizableRenderThread drawingThread;

    /**
     * Only clears the running flag and does not wait for the thread; before any surface exists it
     * does nothing.
     */
    public final void stopDrawing() {
        ResizableRenderThread resizableRenderThread = this.drawingThread;
        if (resizableRenderThread == null) {
            return;
        }
        if (resizableRenderThread != null) {
            resizableRenderThread.setRunning(false);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("drawingThread");
            throw null;
        }
    }

    @Nullable
    public final PageContext getPageContext() {
        return this.pageContext;
    }

    // Resize mode 1 derives the height from the width, mode 2 the width from the height
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ResizableElement resizable = this.previewState.getResizable();
        // Falls back to normal measuring when no element is set or the mode is neither 1 nor 2.
        if (!(resizable == null || (this.resizeMode != 1 && this.resizeMode != 2))) {
            FloatSize imageSize = resizable.getSize();
            int usable = 1;
            // A zero width or height skips aspect sizing, which also avoids dividing by zero
            // below.
            if (!(imageSize.getWidth() == 0.0f)) {
                if (imageSize.getHeight() == 0.0f) {
                    usable = 0;
                }
                if (usable == 1) {
                    int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
                    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                    int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
                    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                    float ratio;
                    // Mode 1 keeps the given width and derives the height: for a 300x200 element
                    // and a width of 900, the ratio is 0.667 and the height is 600, capped by an
                    // AT_MOST limit and replaced under EXACTLY.
                    if (this.resizeMode == 1) {
                        ratio = imageSize.getHeight() / imageSize.getWidth();
                        if (heightMode == MeasureSpec.AT_MOST) {
                            parentHeight = Math.min(parentHeight, (int) (parentWidth * ratio));
                        } else if (heightMode != MeasureSpec.EXACTLY) {
                            parentHeight = (int) (parentWidth * ratio);
                        }
                    } else {
                        // Mode 2 mirrors this, keeping the given height and deriving the width
                        // from the width-to-height ratio.
                        ratio = imageSize.getWidth() / imageSize.getHeight();
                        if (widthMode == MeasureSpec.AT_MOST) {
                            parentWidth = Math.min(parentWidth, (int) (parentHeight * ratio));
                        } else if (widthMode != MeasureSpec.EXACTLY) {
                            parentWidth = (int) (parentHeight * ratio);
                        }
                    }
                    // Both sizes are passed as EXACTLY so the superclass takes the computed size
                    // as final.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouchEvent(@Nullable MotionEvent event) {
        boolean handled = true;
        if (event == null) {
            return super.onTouchEvent(event);
        }
        // Down and up start and end a gesture; every other action goes to the default handler.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.lastTouchX = Float.valueOf(event.getX());
                this.lastTouchY = Float.valueOf(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                this.lastTouchY = null;
                this.lastTouchX = null;
                break;
            case MotionEvent.ACTION_MOVE:
                Float lX = this.lastTouchX;
                Float lY = this.lastTouchY;
                // With a position on record, mode 1 scrolls vertically and any other mode scrolls
                // horizontally; a move with no recorded position changes nothing.
                if (lX == null || this.resizeMode == 1) {
                    if (lY != null && this.resizeMode != 2) {
                        IntSize surfaceSize = this.previewState.getSize();
                        // Clamps the offset between surface height minus state height and 0; with
                        // a surface of 600 and a height of 1000 it stays in [-400, 0], so a 50
                        // pixel drag down from -100 gives -50.
                        this.previewState.setOffsetY(Math.min(0f, Math.max((float) (surfaceSize.getHeight() - this.previewState.getHeight()), this.previewState.getOffsetY() + (event.getY() - lY.floatValue()))));
                    }
                } else {
                    IntSize surfaceSize = this.previewState.getSize();
                    // Same clamping on the horizontal axis, limited by the surface width and the
                    // state width.
                    this.previewState.setOffsetX(Math.min(0f, Math.max((float) (surfaceSize.getWidth() - this.previewState.getWidth()), this.previewState.getOffsetX() + (event.getX() - lX.floatValue()))));
                }
                // Stored after every move so the next delta is measured from this event, not from
                // the first touch.
                this.lastTouchX = event.getX();
                this.lastTouchY = event.getY();
                break;
            default:
                handled = super.onTouchEvent(event);
                break;
        }
        return handled;
    }

    public final void setImageFilter(@NotNull ImageFilter imageFilter) {
        Intrinsics.checkNotNullParameter(imageFilter, "imageFilter");
        this.previewState.setDecorator(imageFilter);
    }

    public final void setPageContext(@Nullable PageContext pageContext) {
        this.pageContext = pageContext;
    }

    public final void setResizable(@NotNull ResizableElement resizable) {
        Intrinsics.checkNotNullParameter(resizable, "resizable");
        this.previewState.setResizable(resizable);
    }

    @Override
    public void surfaceChanged(@NotNull SurfaceHolder surfaceHolder, int format, int width, int height) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
        // Keeps the current surface size in the shared state, where the drag clamping reads it.
        this.previewState.setSize(width, height);
    }

    @Override
    public void surfaceCreated(@NotNull SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
        PageContext pageContext = this.pageContext;
        if (pageContext == null) {
            // The render thread needs a page context, so the surface cannot start drawing without
            // one.
            throw new RuntimeException("Project context is still null. Did you forget to call setProjectContext?");
        }
        SurfaceHolder holder = getHolder();
        Intrinsics.checkNotNullExpressionValue(holder, "holder");
        // A new thread is built each time because a Java Thread cannot be started twice.
        this.drawingThread = new ResizableRenderThread(holder, pageContext, this.previewState);
        ResizableRenderThread resizableRenderThread = this.drawingThread;
        if (resizableRenderThread != null) {
            resizableRenderThread.setRunning(true);
            Thread thread = this.drawingThread;
            if (thread != null) {
                thread.start();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("drawingThread");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("drawingThread");
            throw null;
        }
    }

    @Override
    public void surfaceDestroyed(@NotNull SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
        ResizableRenderThread resizableRenderThread = this.drawingThread;
        if (resizableRenderThread != null) {
            // The flag is cleared before joining so the render loop can exit; an interrupt during
            // the join is ignored and the method returns without further waiting.
            resizableRenderThread.setRunning(false);
            try {
                Thread thread = this.drawingThread;
                if (thread != null) {
                    thread.join();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("drawingThread");
                    throw null;
                }
            } catch (InterruptedException interruptedException) {
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("drawingThread");
            throw null;
        }
    }

    public ResizablePreviewView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of mask replaces attrs with null and bit 4 replaces defStyleAttr with 0.
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public ResizablePreviewView(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        SurfaceHolder holder = getHolder();
        Intrinsics.checkNotNullExpressionValue(holder, "holder");
        this.surfaceHolder = holder;
        this.previewState = new ResizableRenderThread.RenderState();
        this.surfaceHolder.addCallback(this);
        // Attributes are read once here, so resizeMode is fixed for the life of the view.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ResizablePreviewView, defStyleAttr, 0);
        Intrinsics.checkNotNullExpressionValue(a, "context.obtainStyledAttr…iewView, defStyleAttr, 0)");
        this.resizeMode = a.getInt(R.styleable.ResizablePreviewView_previewMode, 0);
        a.recycle();
        this.previewState.setMode(this.resizeMode);
    }

    public ResizablePreviewView(@NotNull Context context, @Nullable AttributeSet attrs) {
        // Mask 4 makes the defStyleAttr default to 0, so the 0 passed here is ignored.
        this(context, attrs, 0, 4, null);
    }
}
