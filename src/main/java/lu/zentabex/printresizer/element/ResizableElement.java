/*
 * Keeps one page element's committed geometry and content in an immutable ResizableState, plus
 * transient preview values (dragPosition, pendingSize) that drag and resize gestures fill in
 * without touching that state. Preview methods post ResizeRequest events, and applyPendingChanges
 * later folds the previews into a new state. Committed changes pass through commitState, which
 * swaps the state, adds an undo entry holding the previous state when format arguments are given,
 * and posts a ResizableChangedEvent. constrainToPaper keeps geometry inside the paper's scaled
 * area. Drawing prefers preview values over committed ones and delegates content work to the
 * state's Element; parcelling writes only the id and the state.
 */
package lu.zentabex.printresizer.element;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.adapter.IconWithTextAdapter;
import lu.zentabex.printresizer.arguments.FormatArguments;
import lu.zentabex.printresizer.context.ImageStore;
import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.context.PageElement;
import lu.zentabex.printresizer.events.ResizableChangedEvent;
import lu.zentabex.printresizer.events.ResizeRequest;
import lu.zentabex.printresizer.extensions.EntryKt;
import lu.zentabex.printresizer.layout.Anchor;
import lu.zentabex.printresizer.layout.Orientation;
import lu.zentabex.printresizer.layout.RenderTarget;
import lu.zentabex.printresizer.model.ArgbColor;
import lu.zentabex.printresizer.model.FloatRect;
import lu.zentabex.printresizer.model.FloatSize;
import lu.zentabex.printresizer.model.IntRegion;
import lu.zentabex.printresizer.model.Paper;
import lu.zentabex.printresizer.model.TypedUuid;
import lu.zentabex.printresizer.listeners.ResourceLoadListener;
import lu.zentabex.printresizer.undo.UndoableAction;

public final class ResizableElement implements ResourceLoadListener, Parcelable {

    /**
     * Parcelable factory that Android looks up by this exact field name when unparcelling.
     */
    public static final ResizableElementCreator CREATOR = new ResizableElementCreator();

    /**
     * Checked in both constructors to be of type RESIZABLE, so a wrongly typed id fails at
     * construction.
     */
    private final TypedUuid elementId;

    /**
     * Not parcelled and rebuilt in each constructor; draw overwrites its color with the background
     * color before filling.
     */
    private final transient Paint paint;

    /**
     * Hit-test rectangle written only by setBounds and read by contains. It is separate from the
     * state and starts all zero, so contains is false until setBounds runs.
     */
    private transient final RectF bounds;

    /**
     * Replaced as a whole and never changed in place; commitState and setState are the only places
     * that assign it after construction.
     */
    @NonNull
    private ResizableState state;

    /**
     * Preview position during a drag, or null when none is pending; getPosition and draw prefer it
     * over the committed position.
     */
    private transient PointF dragPosition;

    /**
     * Preview size during a resize gesture, or null; read by getDisplaySize and draw, cleared by
     * applyPendingChanges.
     */
    private transient FloatSize pendingSize;

    /**
     * Display-only flag; it is not part of the state and is not parcelled.
     */
    private transient boolean highlighted;

    // Moves the given position and, if it still does not fit, scales the size down so the element stays on the paper.
    private synchronized FloatSize constrainToPaper(Paper paper, FloatSize size, PointF position) {
        // Without paper factors, the same size instance comes back and the position is left
        // untouched.
        if(!paper.getApplyFactors()) {
            return size;
        }

        // The same size instance is returned whenever fix stays false. Callers test the result
        // with reference inequality, so "constrained" means any clamp, including a position-only
        // one.
        boolean fix = false;

        float x = position.x;
        float y = position.y;
        float width = size.getWidth();
        float height = size.getHeight();

        float pw = paper.getScaledWidth();
        float ph = paper.getScaledHeight();

        // Left and top are clamped before right and bottom, so an element wider than the paper
        // gets a negative x again. Example: x=-5, width 120, pw 100 gives x=0, then x=-20, which
        // the next block catches.
        if(x < 0) {
            x = 0;
            fix = true;
        }
        if(x+width > pw) {
            x = pw-width;
            fix = true;
        }
        if(y < 0) {
            y = 0;
            fix = true;
        }
        if(y+height > ph) {
            y = ph-height;
            fix = true;
        }

        float scale = 1f;

        // Still outside means the size itself exceeds the paper, so the element is scaled
        // uniformly and pinned to the origin. Example: 120x60 on 100x150 paper gives scale =
        // min(0.833, 2.5), so the result is 100x50 at (0,0).
        if(x < 0 || x+width > pw || y < 0 || y+height > ph) {
            scale = Math.min(pw/width, ph/height);
            x = 0;
            y = 0;
            width*=scale;
            height*=scale;
            fix = true;
        }

        // The caller's PointF is changed in place, which is why callers pass a fresh copy rather
        // than a stored position.
        if(fix) {
            position.x = x;
            position.y = y;
            size = new FloatSize(width, height);
        }

        return size;
    }

    /**
     * With null args no undo entry is written, as in update, but the change event is always
     * posted. The undo action stores the state being replaced so it can be restored.
     */
    private void commitState(@NonNull ResizableState state, PageContext context, FormatArguments args) {
        ResizableState previous = this.state;
        this.state = state;
        if(args != null) {
            context.getImageStore().addHistory(new UndoableAction(
                    (byte) 2,
                    args,
                    context.getPageId(),
                    this.elementId,
                    previous
            ));
        }
        EventBus.getDefault().post(
                new ResizableChangedEvent(this)
        );
    }

    /**
     * Builds the candidate state from whichever previews exist. When both exist, the size label
     * wins because it is assigned last.
     */
    public synchronized void applyPendingChanges(PageContext context) {
        PointF position = this.dragPosition;
        FloatSize size = this.pendingSize;
        ResizableState compareState = this.state;
        FormatArguments args = null;
        if(position != null) {
            compareState = compareState.withPosition(position);
            args = FormatArguments.Companion.of(R.string.position_changed);
        }
        if(size != null) {
            compareState = compareState.withSize(size);
            args = FormatArguments.Companion.of(R.string.size_changed);
        }
        // Compares by equals, so a drag that ends where it started commits nothing and posts no
        // ResizeRequest.
        if(!Objects.equals(compareState, this.state)) {
            commitState(compareState, context, args);
            EventBus.getDefault().post(
                    new ResizeRequest(this, compareState.getPosition().x, compareState.getPosition().y, compareState.getSize().getWidth(), compareState.getSize().getHeight(), false)
            );
        }
        // Previews are cleared whether or not anything was committed, so the next draw falls back
        // to the committed state.
        this.dragPosition = null;
        this.pendingSize = null;
    }

    /**
     * Commits and records undo even when the color is unchanged; null removes the fill, since draw
     * skips it then.
     */
    public synchronized void setBackgroundColor(Integer backgroundColor, PageContext context) {
        commitState(this.state.withBackgroundColor(backgroundColor), context, FormatArguments.Companion.of(R.string.bg_color_changed));
    }

    /**
     * Copies the values into the existing RectF rather than keeping the caller's object.
     */
    public synchronized void setBounds(float left, float top, float right, float bottom) {
        bounds.left = left;
        bounds.top = top;
        bounds.right = right;
        bounds.bottom = bottom;
    }

    public synchronized void setLocked(boolean locked, PageElement context) {
        // A no-op when the flag already matches, so no undo entry or event is produced for it.
        if(this.state.isLocked() != locked) {
            ResizableState newState = this.state.withLocked(locked);
            commitState(newState, context.getPageContext(), FormatArguments.Companion.of(locked ? R.string.locked : R.string.unlocked));
            EventBus.getDefault().post(new ResizeRequest(this, newState.getPosition().x, newState.getPosition().y, newState.getSize().getWidth(), newState.getSize().getHeight(), false));
            context.getImageStore().clearCache();
        }
    }

    /**
     * Unlike moveAndResize, no paper constraint is applied, so the ResizeRequest always reports
     * unconstrained.
     */
    public synchronized void moveTo(float x, float y, PageElement context, FormatArguments formatArguments) {
        PointF position = new PointF(x, y);
        ResizableState newState = this.state.withPosition(position);
        commitState(newState, context.getPageContext(), formatArguments);
        EventBus.getDefault().post(
                new ResizeRequest(this, newState.getPosition().x, newState.getPosition().y, newState.getSize().getWidth(), newState.getSize().getHeight(), false)
        );
        context.getImageStore().clearCache();
    }

    /**
     * The last ResizeRequest argument is true when constrainToPaper produced a new size, meaning
     * position or size was adjusted.
     */
    public synchronized void moveAndResize(float x, float y, float width, float height, PageElement context, FormatArguments formatArguments) {
        PointF position = new PointF(x, y);

        FloatSize requestedSize = new FloatSize(width, height);
        FloatSize size = constrainToPaper(EntryKt.getProject(context).getPaper(), requestedSize, position);

        ResizableState newState = this.state.withPosition(position).withSize(size);
        commitState(newState, context.getPageContext(), formatArguments);
        EventBus.getDefault().post(
                new ResizeRequest(this, newState.getPosition().x, newState.getPosition().y, newState.getSize().getWidth(), newState.getSize().getHeight(), requestedSize != size)
        );
        context.getImageStore().clearCache();
    }

    /**
     * Starts from the committed position, not a drag preview; newPos is a copy because
     * constrainToPaper may move it.
     */
    public synchronized void resize(float width, float height, PageElement context) {
        PointF position = this.getRawPosition();
        PointF newPos = new PointF(position.x, position.y);

        FloatSize requestedSize = new FloatSize(width, height);
        FloatSize size = constrainToPaper(EntryKt.getProject(context).getPaper(), requestedSize, newPos);

        // An unconstrained resize keeps the committed position instance and only swaps the size.
        ResizableState newState = size != requestedSize
                ? this.state.withPosition(newPos).withSize(size)
                : this.state.withSize(new FloatSize(width, height));

        commitState(newState, context.getPageContext(), FormatArguments.Companion.of(R.string.size_changed));
        EventBus.getDefault().post(
                new ResizeRequest(this, newState.getPosition().x, newState.getPosition().y, newState.getSize().getWidth(), newState.getSize().getHeight(), requestedSize != size)
        );
        context.getImageStore().clearCache();
    }

    /**
     * New elements start with no background color and unlocked.
     */
    public ResizableElement(TypedUuid elementId, Element initialElement, PointF initialPosition, FloatSize initialSize) {
        this(elementId, new ResizableState(initialElement, initialPosition, initialSize, null, false));
    }

    /**
     * Not synchronized; the render cache is cleared only when the flag actually changes.
     */
    public void setHighlighted(boolean highlighted, PageElement context) {
        if(highlighted != isHighlighted()) {
            context.getImageStore().clearCache();
        }
        this.highlighted = highlighted;
    }

    /**
     * Assigns fields before requireType, so the type check runs on the stored id.
     */
    public ResizableElement(TypedUuid elementId, @NotNull ResizableState state) {
        this.elementId = elementId;
        this.state = state;

        this.paint = new Paint();
        this.bounds = new RectF();

        elementId.requireType(TypedUuid.ObjectType.RESIZABLE);

        paint.setAntiAlias(true);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Null arguments leave those parts unchanged. Each with* call returns a new instance, so any
     * non-null argument commits, without an undo entry, even when values are equal. The cache is
     * cleared in every case.
     */
    public synchronized void update(Element element, FloatSize size, PointF position, PageContext context)
    {
        ResizableState newState = this.state;
        if(element != null) {
            newState = newState.withContent(element);
        }
        if(size != null) {
            newState = newState.withSize(size);
        }
        if(position != null) {
            newState = newState.withPosition(position);
        }
        if(newState != this.state) {
            commitState(newState, context, null);
        }

        context.getImageStore().clearCache();
    }

    /**
     * Bypasses commitState, so no undo entry and no ResizableChangedEvent are produced; only the
     * cache is cleared.
     */
    public synchronized void setState(@NonNull ResizableState state, ImageStore context) {
        this.state = state;
        context.clearCache();
    }

    public synchronized void previewPosition(float x, float y, PageElement context) {
        // Reuses the existing preview PointF, which constrainToPaper clamps in place, so the
        // stored preview is already on the paper.
        PointF position = this.dragPosition;
        if(position == null) position = new PointF();

        position.x = x;
        position.y = y;

        FloatSize size = this.getDisplaySize();
        FloatSize realSize = constrainToPaper(EntryKt.getProject(context).getPaper(), size, position);

        this.dragPosition = position;

        // Posts the clamped position with the unscaled display size. pendingSize is not updated
        // here, so a size scaled by constrainToPaper only shows in the flag.
        EventBus.getDefault().post(
                new ResizeRequest(this, position.x, position.y, size.getWidth(), size.getHeight(), size != realSize)
        );
    }

    public synchronized void previewSize(float width, float height, PageElement context) {
        FloatSize requestedSize = new FloatSize(width, height);
        // Starts from the preview position if one exists; the copy lets constrainToPaper shift it
        // without touching stored points.
        PointF position = new PointF(getPosition().x, getPosition().y);
        FloatSize realSize = constrainToPaper(EntryKt.getProject(context).getPaper(), requestedSize, position);

        boolean constrained;

        // Only a constrained result also stores a preview position, since the clamp may have moved
        // the element. Otherwise any earlier dragPosition is kept.
        if(realSize != requestedSize) {
            this.pendingSize = realSize;
            this.dragPosition = position;
            constrained = true;
        }else {
            this.pendingSize = requestedSize;
            constrained = false;
        }

        EventBus.getDefault().post(
                new ResizeRequest(this, position.x, position.y, realSize.getWidth(), realSize.getHeight(), constrained)
        );
    }

    public boolean canHaveBackgroundColor() {
        return state.getContent().canHaveBackgroundColor();
    }

    public boolean canResizeManually() {
        return state.getContent().canResizeManually();
    }

    /**
     * With a null context the content is rotated without cache clearing. Otherwise the cache is
     * cleared only when the content reports a change.
     */
    @Override
    public boolean rotate(int degrees, PageElement context) throws FileNotFoundException {
        ResourceLoadListener listener = state.getContent();
        if(context == null) {
            return listener.rotate(degrees, null);
        }else {
            boolean result = listener.rotate(degrees, context);
            if(result) {
                context.getImageStore().clearCache();
            }
            return result;
        }
    }

    /**
     * Mirrors rotate: the cache is cleared only for a non-null context and a true result.
     */
    @Override
    public boolean flip(Orientation orientation, PageElement context) throws FileNotFoundException {
        ResourceLoadListener listener = state.getContent();
        if(context == null) {
            return listener.flip(orientation, null);
        }else {
            boolean result = listener.flip(orientation, context);
            if(result) {
                context.getImageStore().clearCache();
            }
            return result;
        }
    }

    /**
     * Fits the committed aspect ratio into the paper and centers it. Example: paper 200x100, ratio
     * 3 gives willH=100, willW=300; that is too wide, so willW=200, willH=66.7, and the position
     * is (0, 16.7).
     */
    public synchronized void centerOnPaper(Paper paper, PageElement resizableContext) {
        float w = paper.getScaledWidth();
        float h = paper.getScaledHeight();

        float willW;
        float willH;

        if(w > h) {
            willH = h;
            willW = willH*getAspectRatio();
        }else {
            willW = w;
            willH = willW/getAspectRatio();
        }
        if(willH > h) {
            willH = h;
            willW = willH*getAspectRatio();
        }else if(willW > w) {
            willW = w;
            willH = w/getAspectRatio();
        }

        float px = (w-willW)/2;
        float py = (h-willH)/2;

        moveAndResize(px, py, willW, willH, resizableContext, FormatArguments.Companion.of(R.string.centered_element));
    }

    /**
     * The copy shares the state instance but starts with no preview, bounds or highlight.
     */
    public final ResizableElement withId(@NotNull TypedUuid id) {
        return new ResizableElement(id, this.state);
    }

    /**
     * Commits only when constrainToPaper returned a new size (a position-only clamp counts), and
     * labels the undo entry as a position change even when the size was scaled.
     */
    public synchronized void keepOnPaper(Paper paper, PageElement context) {
        if(paper.getApplyFactors()) {
            FloatSize size = getSize();
            PointF pos = new PointF(getRawPosition().x, getRawPosition().y);
            FloatSize realSize = constrainToPaper(paper, size, pos);
            if(realSize != size) {
                this.commitState(
                    this.state.withSize(realSize).withPosition(pos),
                    context.getPageContext(),
                    FormatArguments.Companion.of(R.string.position_changed)
                );
                context.getImageStore().clearCache();
            }
        }
    }

    //region Getters

    public final ArgbColor getBackgroundColor() {
        Integer value = state.getBackgroundColor();
        return value == null ? null : new ArgbColor(value);
    }

    /**
     * Preview position if a drag is pending, otherwise the committed one; compare getRawPosition.
     */
    public final PointF getPosition() {
        PointF position = this.dragPosition;
        return position == null ? this.state.getPosition() : position;
    }

    /**
     * Preview size if a resize is pending, otherwise the committed size.
     */
    public final FloatSize getDisplaySize() {
        FloatSize size = this.pendingSize;
        return size == null ? this.state.getSize() : size;
    }

    @NotNull
    public final Element getContent() {
        return state.getContent();
    }

    /**
     * Lets the content add its own menu entries to the caller's list.
     */
    public synchronized void collectEntries(@NotNull List<IconWithTextAdapter.Entry> outList) {
        state.getContent().collectItems(outList);
    }

    public final TypedUuid getElementId() {
        return this.elementId;
    }

    /**
     * Always the committed position, ignoring any drag preview.
     */
    public final PointF getRawPosition() {
        return state.getPosition();
    }

    /**
     * Uses the committed size; a zero height gives Infinity, or NaN when the width is also zero,
     * under float division.
     */
    public final float getAspectRatio() {
        return state.getSize().getWidth()/state.getSize().getHeight();
    }

    public final boolean isHighlighted() {
        return this.highlighted;
    }

    public final FloatSize getSize() {
        return state.getSize();
    }

    @NotNull
    public final ResizableState getState() {
        return state;
    }

    /**
     * Half-open test: the right and bottom edges are excluded, so adjacent elements never both
     * claim a shared edge point.
     */
    public synchronized final boolean contains(float x, float y) {
        return x >= bounds.left && x < bounds.right && y >= bounds.top && y < bounds.bottom;
    }

    /**
     * Delegates to the content, which decides which resource ids it references.
     */
    public synchronized final boolean usesResource(@NotNull TypedUuid resourceId) {
        return state.getContent().hasResource(resourceId);
    }

    //endregion

    //region Alignment logic

    public synchronized void alignTo(Anchor position, FloatRect margins, boolean centerWhenCenter, Paper paper, PageElement resizableContext) {
        if(position == Anchor.CENTER && centerWhenCenter) {
            centerOnPaper(paper, resizableContext);
        }else {
            int w = paper.getScaledWidth();
            int h = paper.getScaledHeight();
            FloatSize size = this.state.getSize();

            float px = margins.getLeft();
            float py = margins.getTop();

            switch(position) {
                case BOTTOM:
                    px = (w-size.getWidth())/2f;
                case BOTTOM_LEFT: {
                    py = h-size.getHeight()-margins.getBottom();
                    break;
                }
                case TOP:
                    px = (w-size.getWidth())/2f;
                case TOP_LEFT: {
                    break;
                }
                case LEFT: {
                    py = (h-size.getHeight())/2f;
                    break;
                }
                case RIGHT: {
                    py = (h-size.getHeight())/2f;
                    px = w-size.getWidth()-margins.getRight();
                    break;
                }
                case BOTTOM_RIGHT: {
                    py = h-size.getHeight()-margins.getBottom();
                }
                case TOP_RIGHT: {
                    px = w-size.getWidth()-margins.getRight();
                    break;
                }
                case CENTER: {
                    px = (w-size.getWidth())/2f;
                    py = (h-size.getHeight())/2f;
                    break;
                }
            }

            // Moves without resizing or paper clamping, using the committed size.
            moveTo(px, py, resizableContext, FormatArguments.Companion.of(R.string.element_moved));
        }
    }

    //endregion

    //region Drawing logic

    public final void draw(@NotNull Canvas canvas, @NotNull PageElement context, RectF rect, @NotNull RenderTarget drawContext) throws IOException {
        // The state is read once so a concurrent commit cannot mix fields of two states within one
        // draw.
        final ResizableState state = this.state;
        // A scratch rectangle owned by the render target, reused on each call rather than
        // allocated.
        final RectF drawBounds = drawContext.getTempRect();
        // An explicit rect overrides the element's geometry; otherwise previews take precedence
        // over the committed position and size.
        if(rect == null) {
            PointF pos = this.dragPosition;
            if(pos == null) pos = state.getPosition();

            FloatSize size = this.pendingSize;
            if(size == null) size = state.getSize();

            drawBounds.left = pos.x;
            drawBounds.top = pos.y;
            drawBounds.right = pos.x + size.getWidth();
            drawBounds.bottom = pos.y + size.getHeight();
        }else {
            drawBounds.left = rect.left;
            drawBounds.top = rect.top;
            drawBounds.right = rect.right;
            drawBounds.bottom = rect.bottom;
        }

        // The background is filled before the content draws, so the content paints on top of it.
        if(state.getBackgroundColor() != null) {
            paint.setColor(state.getBackgroundColor());
            canvas.drawRect(drawBounds, paint);
        }
        state.getContent().draw(canvas, drawBounds, context, drawContext);
    }

    /**
     * Pure delegation to the content element with the same canvas and target.
     */
    public void endDraw(@NotNull Canvas canvas, @NotNull RenderTarget drawContext) {
        state.getContent().endDraw(canvas, drawContext);
    }

    /**
     * Passes the tiling parameters straight to the content.
     */
    public void beginDraw(@NotNull Canvas canvas, @NotNull IntRegion matrixSplit, @NotNull RectF paperDrawableArea, int tileWidth, int tileHeight, @NotNull RenderTarget drawContext) {
        state.getContent().beginDraw(canvas, matrixSplit, paperDrawableArea, tileWidth, tileHeight, drawContext);
    }

    //endregion

    public final synchronized boolean openEditor(@NotNull Activity context, @NotNull PageElement resizableContext, int itemId) {
        return this.state.getContent().prepareDialog(context, resizableContext, this, itemId);
    }

    // region Parcelling logic

    private ResizableElement(Parcel in) {
        TypedUuid elementId = TypedUuid.FACTORY.fromParcel(in);
        ResizableState state = in.readParcelable(ResizableState.class.getClassLoader());

        Objects.requireNonNull(state);

        this.elementId = elementId;
        this.state = state;

        // Transient drawing fields are rebuilt here because they are never written to the parcel.
        this.paint = new Paint();
        this.bounds = new RectF();

        elementId.requireType(TypedUuid.ObjectType.RESIZABLE);

        paint.setAntiAlias(true);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are zero.
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel parcel, int flags) {
        elementId.writeFields(parcel);
        parcel.writeParcelable(state, flags);
    }

    /**
     * The private constructor limits instances to the single CREATOR field.
     */
    public static final class ResizableElementCreator implements Parcelable.Creator<ResizableElement> {
        @Override
        public ResizableElement createFromParcel(@NotNull Parcel parcel) {
            return new ResizableElement(parcel);
        }

        @Override
        public ResizableElement[] newArray(int size) {
            return new ResizableElement[size];
        }

        private ResizableElementCreator() {
        }

    }

    //endregion

}
