/*
 * Shows a page on a surface drawn by a separate render thread, and lets the user select, drag and
 * pinch-resize the page's elements by touch. The render thread is created when the surface appears
 * and stopped when it goes away. It shares three objects with this view: the dirty flag, the
 * paused flag and surfaceRect, so setPageContext must be called before the surface is created.
 * Touch events are hit-tested in page units, move the hit element as a preview into the selection
 * wrapper, and commit on finger up or cancel. Pinch events go to ScaleListener, which reads this
 * view's private state through the static accessors.
 */
package lu.zentabex.printresizer.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import kotlin.collections.CollectionsKt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.extensions.EntryKt;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.context.ReplaceableElement;
import lu.zentabex.printresizer.model.FloatSize;
import lu.zentabex.printresizer.model.Paper;
import lu.zentabex.printresizer.project.PageModel;
import lu.zentabex.printresizer.project.Project;
import lu.zentabex.printresizer.render.PageSurfaceThread;

import static java.util.Objects.requireNonNull;

public final class ResizeView extends SurfaceView implements SurfaceHolder.Callback{

    private static final Logger log = LoggerFactory.getLogger(ResizeView.class);

    private SurfaceHolder holder;
    private PageSurfaceThread renderThread;
    private PageContext pageContext;

    /**
     * pageRect is where the paper is fitted inside surfaceRect and is recomputed on each touch and
     * scale event. surfaceRect holds the surface size and is handed to the render thread, which
     * reads it from its own thread.
     */
    private final RectF pageRect, surfaceRect;

    /**
     * These flag objects are handed to the render thread; replacing them through the setters also
     * passes the new object to a running thread.
     */
    private AtomicBoolean dirtyFlag;
    private AtomicBoolean drawingPaused;

    //If not null, the current element is being dragged
    private transient ResizableElement activeElement;
    //Shadow element for selection operations
    private transient ReplaceableElement selection;
    //Whether the element found by the last hit test was highlighted before it
    private transient boolean hitWasHighlighted;

    //Used for dragging purposes
    private float lastX, lastY;
    /**
     * Time of the last ACTION_DOWN in milliseconds, used for the drag delay.
     */
    private long lastTouchTime;

    /**
     * Id of the pointer that drives a drag, or INVALID_POINTER_ID when none is tracked. Ids stay
     * stable while pointer indexes shift as fingers go up and down.
     */
    private int activePointerId;

    /**
     * Raw measured size from onMeasure, used only by getResizableRects, which works from the
     * layout size rather than from surfaceRect.
     */
    private int viewWidth, viewHeight;

    private ShowResizableMenuListener showResizableMenuListener;

    private final ScaleListener scaleListener;

    private ScaleGestureDetector scaleDetector;

    /**
     * Registers for surface callbacks; the render thread is started only once the surface is
     * created.
     */
    public ResizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.holder = getHolder();

        pageRect = new RectF();
        surfaceRect = new RectF();

        dirtyFlag = new AtomicBoolean(true);
        drawingPaused = new AtomicBoolean(false);

        scaleListener = new ScaleListener(this);

        holder.addCallback(this);

        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        activePointerId = INVALID_POINTER_ID;
    }

    /**
     * Static accessors that let ScaleListener reach private state. The hit test also changes
     * highlight state as a side effect.
     */
    public static final ResizableElement hitTestElement(ResizeView view, float x, float y, float ratio, RectF pageRect) {
        return view.findElementAt(x, y, ratio, pageRect);
    }

    public static final ReplaceableElement getSelection(ResizeView view) {
        return view.selection;
    }

    public static final PageContext getPageContext(ResizeView view) {
        return view.pageContext;
    }

    public static final RectF getSurfaceRect(ResizeView view) {
        return view.surfaceRect;
    }

    public static final RectF getPageRect(ResizeView view) {
        return view.pageRect;
    }

    public AtomicBoolean getAtomicDirty() {
        return dirtyFlag;
    }

    public AtomicBoolean getDrawingThreadPaused() {
        return drawingPaused;
    }

    /**
     * Maps each element's raw position and size from page units into view pixels. Here ratio is
     * pixels per page unit, the inverse of the ratio used for touch. With the paper fitted 420 px
     * wide and a scaled width of 210, ratio is 2, so an element at raw x 10 gets left =
     * paperRect.left + 20.
     */
    public List<RectF> getResizableRects() {
        PageContext pageContext = requireNonNull(this.pageContext);
        Project project = EntryKt.getProject(pageContext);
        Paper paper = project.getPaper();

        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF paperRect = new RectF();

        paper.fitInto(viewRect, paperRect, true);
        final float ratio = Math.min(paperRect.height() / paper.getScaledHeight(), paperRect.width() / paper.getScaledWidth());

        Iterable<ResizableElement> iterable = EntryKt.requireEntry(pageContext).getElementList();
        List<RectF> rectList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        for (ResizableElement element : iterable) {
            float left = paperRect.left + element.getRawPosition().x * ratio;
            float top = paperRect.top + element.getRawPosition().y * ratio;
            rectList.add(new RectF(
                    left,
                    top,
                    left + element.getSize().getWidth() * ratio,
                    top + element.getSize().getHeight() * ratio
            ));
        }

        return rectList;
    }

    /**
     * Converts the touch point into page units and returns the first element, in iteration order,
     * whose raw bounds contain it; left and top edges are inclusive, right and bottom exclusive.
     * The hit element is highlighted and every other one unhighlighted, so each call changes
     * highlight state. hitWasHighlighted records whether the hit element was already highlighted,
     * which lets onTouchEvent tell a second tap from a first. Returns null with no page context or
     * no hit.
     */
    private ResizableElement findElementAt(float x, float y, float ratio, RectF pageRect) {
        if(this.pageContext == null) {
            return null;
        }
        PageContext pageContext = this.pageContext;
        PageModel pageModel = EntryKt.requireEntry(pageContext);
        ResizableElement result = null;
        // One wrapper is repointed at each element in turn instead of creating one per element.
        ReplaceableElement selectionCache = null;
        // Example: with pageRect.left 50 and ratio 0.5, a touch at x 250 gives scaledX 100.
        float scaledX = (x - pageRect.left) * ratio;
        float scaledY = (y - pageRect.top) * ratio;
        Iterator<ResizableElement> iterator = pageModel.elementIterator();
        while (iterator.hasNext()) {
            ResizableElement element = iterator.next();
            if (selectionCache == null) {
                selectionCache = new ReplaceableElement(pageContext, element);
            } else {
                selectionCache.setResizable(element);
            }

            PointF position = element.getRawPosition();
            FloatSize size = element.getSize();
            if (result == null && scaledX >= position.x && scaledX < (position.x + size.getWidth()) && scaledY >= position.y && scaledY < (position.y + size.getHeight())) {
                result = element;
                hitWasHighlighted = element.isHighlighted();
                element.setHighlighted(true, selectionCache);
            } else {
                element.setHighlighted(false, selectionCache);
            }
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a page context the view behaves as a plain view.
        if(this.pageContext == null) {
            return super.onTouchEvent(event);
        }
        PageContext pageContext = this.pageContext;
        Project catalog = EntryKt.getProject(pageContext);

        // The scale detector sees every event first, so pinches reach ScaleListener and
        // isInProgress below reflects the current gesture.
        scaleDetector.onTouchEvent(event);

        Paper paper = catalog.getPaper();
        // Here ratio is page units per pixel. A scaled paper 210 wide fitted 420 px wide gives
        // 0.5, so a 10 px finger move shifts an element by 5 page units.
        paper.fitInto(surfaceRect, pageRect, true);
        final float ratio = Math.min(paper.getScaledHeight() / pageRect.height(), paper.getScaledWidth() / pageRect.width());

        final int action = event.getActionMasked();

        ResizableElement hitElement;
        // While an element is being dragged, later events keep targeting it without a new hit
        // test, so the drag continues even if the finger leaves its bounds. A new ACTION_DOWN
        // hit-tests again.
        if(this.activeElement != null && action != MotionEvent.ACTION_DOWN){
            hitElement = this.activeElement;
        }else{
            hitElement = findElementAt(event.getX(), event.getY(), ratio, pageRect);
        }

        // Touches that hit no element fall through to the default handling.
        if(hitElement == null){
            return super.onTouchEvent(event);
        }

        // The selection wrapper is created once per page context and repointed at the hit element;
        // previews from both drag and pinch go into it.
        if(selection == null){
            selection = new ReplaceableElement(pageContext, hitElement);
        }else{
            selection.setResizable(hitElement);
        }

        final float currentX, currentY;

        switch(action){
            case MotionEvent.ACTION_DOWN:
                lastTouchTime = System.currentTimeMillis();
                activeElement = hitElement;
                final int pointerIndex = event.getActionIndex();
                currentX = event.getX(pointerIndex);
                currentY = event.getY(pointerIndex);
                // A tap on an element that was already highlighted before this tap opens the
                // element menu instead of starting a drag; activeElement stays set in that case.
                if(!scaleDetector.isInProgress() && hitWasHighlighted) {
                    if (hitElement.contains(currentX, currentY) && showResizableMenuListener != null) {
                        showResizableMenuListener.onShowResizableMenu(hitElement, currentX, currentY);
                        return true;
                    }
                }
                lastX = currentX;
                lastY = currentY;
                // The pointer at index 0 becomes the tracked drag pointer.
                activePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE:
                // Locked elements and untracked pointers do not move.
                if(activePointerId == INVALID_POINTER_ID || hitElement.getState().isLocked()) {
                    break;
                }

                // findPointerIndex yields -1 when the tracked pointer is missing from this event.
                // getX then throws IllegalArgumentException, which ends tracking until the next
                // ACTION_DOWN.
                final int activePointerIndex = event.findPointerIndex(activePointerId);

                try {
                    currentX = event.getX(activePointerIndex);
                    currentY = event.getY(activePointerIndex);
                }catch(IllegalArgumentException ex){
                    log.debug("Move failed", ex);
                    activePointerId = INVALID_POINTER_ID;
                    break;
                }

                // For the first TIME_DRAG_DELAY ms after touch down, moves only re-anchor the last
                // position, so small jitter while tapping does not shift the element.
                if((System.currentTimeMillis() - lastTouchTime) < TIME_DRAG_DELAY){
                    lastX = currentX;
                    lastY = currentY;
                    break;
                }

                // During a pinch the position is left to ScaleListener. The last position is still
                // updated below, so the drag resumes without a jump when the pinch ends.
                if(!scaleDetector.isInProgress()) {
                    final float dx = currentX - lastX;
                    final float dy = currentY - lastY;

                    PointF position = hitElement.getPosition();
                    final float newX = position.x + dx * ratio;
                    final float newY = position.y + dy * ratio;

                    // The move is only previewed into the selection; it becomes permanent through
                    // applyPendingChanges on up or cancel.
                    requireNonNull(activeElement).previewPosition(newX, newY, requireNonNull(selection));

                    requireNonNull(selection).getImageStore().clearCache();
                }

                lastX = currentX;
                lastY = currentY;
                break;
            // Up and cancel both commit the dragged element's previewed changes and end the drag.
            case MotionEvent.ACTION_UP:
                activePointerId = INVALID_POINTER_ID;
                if(activeElement != null) {
                    activeElement.applyPendingChanges(pageContext);
                    this.activeElement = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                activePointerId = INVALID_POINTER_ID;
                if(activeElement != null){
                    activeElement.applyPendingChanges(pageContext);
                    activeElement = null;
                }
                break;
            // When the tracked finger lifts during a multi-finger touch, tracking moves to the
            // other of the first two pointers and the last position is re-anchored to it, avoiding
            // a jump; lifting index 0 hands over to index 1. Lifting any other finger changes
            // nothing.
            case MotionEvent.ACTION_POINTER_UP: {
                final int actionIndex = event.getActionIndex();
                final int currentPointerId = event.getPointerId(actionIndex);
                if (currentPointerId == activePointerId) {
                    final int newPointerIndex = actionIndex == 0 ? 1 : 0;
                    lastX = event.getX(newPointerIndex);
                    lastY = event.getY(newPointerIndex);
                    activePointerId = event.getPointerId(newPointerIndex);
                }
                break;
            }
        }

        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The rectangle is shared with the render thread, so its four edges are written under a
        // lock on the object itself. Like surfaceCreated, this requires a page context.
        synchronized(surfaceRect) {
            surfaceRect.left = 0;
            surfaceRect.top = 0;
            surfaceRect.right = width;
            surfaceRect.bottom = height;
        }
        requireNonNull(pageContext).getImageStore().clearCache();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Requires setPageContext to have been called first. The thread gets the same flag objects
        // and surfaceRect that this view keeps updating.
        renderThread = new PageSurfaceThread(
                getHolder(),
                requireNonNull(pageContext),
                dirtyFlag,
                drawingPaused,
                getContext().getResources().getColor(R.color.colorBehindPaper),
                surfaceRect
        );
        renderThread.setRunning(true);
        renderThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops the render loop and waits for the thread to end before the surface is released.
        renderThread.setRunning(false);
        try {
            renderThread.join();
        } catch (InterruptedException e) {
            renderThread = null;
        }
    }

    /**
     * A thread started later picks up the current object in surfaceCreated; the same holds for
     * setDrawingThreadPaused.
     */
    public void setAtomicDirty(AtomicBoolean atomicDirty) {
        this.dirtyFlag = atomicDirty;
        if(renderThread != null){
            renderThread.setAtomicDirty(atomicDirty);
        }
    }

    public void setDrawingThreadPaused(AtomicBoolean value) {
        drawingPaused = value;
        if(renderThread != null){
            renderThread.setPaused(value);
        }
    }

    /**
     * Drops the selection wrapper, which was bound to the previous context; the next hit creates a
     * new one for this context.
     */
    public void setPageContext(PageContext pageContext){
        this.pageContext = pageContext;
        this.selection = null;
        pageContext.getImageStore().clearCache();
    }

    public void setShowResizableMenuListener(ShowResizableMenuListener showResizableMenuListener) {
        this.showResizableMenuListener = showResizableMenuListener;
    }

    /**
     * Matches the -1 that findPointerIndex returns for a missing pointer. TIME_DRAG_DELAY is in
     * milliseconds.
     */
    private static final int INVALID_POINTER_ID = -1;
    private static final long TIME_DRAG_DELAY = 100;

    /**
     * Called when an already highlighted element is tapped again, with the touch position in view
     * pixels.
     */
    public interface ShowResizableMenuListener{
        void onShowResizableMenu(ResizableElement resizable, float deviceX, float deviceY);
    }

}
