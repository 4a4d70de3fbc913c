/*
 * Base type for the items placed on a page, with concrete subclasses ElementBitmap, ElementPDF,
 * ElementText, ElementGroup2 and ElementTextGroup. An Element is parceled as a one-byte type tag
 * followed by subclass data from writeExtra. ElementCreator reads the tag back and picks the
 * subclass whose Parcel constructor reads the rest. beginDraw and endDraw pair a canvas save with
 * its restore around a tile translation. The remaining non-abstract methods are defaults that
 * refuse or report nothing: no filter, zero measure, no dialog and no crop.
 */
package lu.zentabex.printresizer.element;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import lu.zentabex.printresizer.adapter.IconWithTextAdapter;
import lu.zentabex.printresizer.context.ImageStore;
import lu.zentabex.printresizer.context.PageElement;
import lu.zentabex.printresizer.filter.ImageFilter;
import lu.zentabex.printresizer.layout.RenderTarget;
import lu.zentabex.printresizer.listeners.ResourceLoadListener;
import lu.zentabex.printresizer.model.IntRegion;
import lu.zentabex.printresizer.model.TypedUuid;

import org.jetbrains.annotations.NotNull;

public abstract class Element implements ResourceLoadListener, Parcelable {

	/**
	 * Single creator that Android uses to rebuild any Element from a Parcel, whatever its
	 * subclass.
	 */
	public static final ElementCreator CREATOR = new ElementCreator();

	static final public class ElementCreator implements Parcelable.Creator<Element> {
		
		private ElementCreator() {}
		
		@Override
		public Element createFromParcel(Parcel source) {
			Intrinsics.checkNotNullParameter(source, "parcel");
			// The tag is the byte writeToParcel writes first, and the source is then positioned at
			// the subclass data, so each subclass's Parcel constructor must read fields in the
			// order its writeExtra wrote them.
			final byte type = source.readByte();
			Element elem;
			switch(type) {
			case 1: elem = new ElementBitmap(source); break;
			case 2: elem = new ElementPDF(source); break;
			case 3: elem = new ElementText(source); break;
			case 4: elem = new ElementGroup2(source); break;
			case 5: elem = new ElementTextGroup(source); break;
			// Any tag outside 1 to 5 throws IllegalStateException rather than returning null.
			default: throw new IllegalStateException(Intrinsics.stringPlus("Unknown type identifier ", Byte.valueOf(type)));
			}
			return elem;
		}

		@Override
		public Element[] newArray(int size) {
			return new Element[size];
		}
		
	}
	
	/**
	 * Default does nothing and returns null. Subclasses that can be filtered override it.
	 */
	public Element applyFilter(final ImageFilter filter, final ImageStore context) throws FileNotFoundException {
		Intrinsics.checkNotNullParameter(context, "context");
		return null;
	}
	
	/**
	 * Default for elements with nothing to measure: returns 0 without reading the context, and
	 * only a null context throws.
	 */
	public long measure(final ImageStore context, float width, float height) throws FileNotFoundException {
		Intrinsics.checkNotNullParameter(context, "projectContext");
		return 0;
	}
	
	/**
	 * Default adds nothing to outList.
	 */
	public void collectItems(List<IconWithTextAdapter.Entry> outList) {
		Intrinsics.checkNotNullParameter(outList, "outList");
	}

	public abstract boolean hasResource(@NotNull TypedUuid resourceId);
	
	/**
	 * Whether the size may be set by hand; groups say no.
	 */
	public boolean canResizeManually() {
		return true;
	}

	public abstract void draw(Canvas canvas, RectF drawingBox, PageElement projectPage, RenderTarget drawContext) throws IOException;
	
	/**
	 * Must be paired with endDraw, because the canvas.save() here is undone only by the
	 * canvas.restore() there; an unpaired call leaves the translation on the canvas.
	 */
	public void beginDraw(Canvas canvas, IntRegion matrixSplit, RectF drawingBox, int tileWidth, int tileHeight, RenderTarget drawContext) {
		Intrinsics.checkNotNullParameter(canvas, "canvas");
		Intrinsics.checkNotNullParameter(matrixSplit, "matrixSplit");
		Intrinsics.checkNotNullParameter(drawingBox, "paperDrawableArea");
		Intrinsics.checkNotNullParameter(drawContext, "drawContext");
		canvas.save();
		// globalX and globalY are the negated offsets from matrixSplit, so the canvas moves left
		// and up; for example, if scaleX returns 1 and scale is 50, the canvas shifts by -50 on x.
		final int globalX = -matrixSplit.scaleX(tileWidth);
		final int globalY = -matrixSplit.scaleY(tileHeight);
		// Fits the tile grid into the box. Example: a 200x100 box with tileWidth 4 and tileHeight 2 gives
		// min(50, 50) = 50. A tileWidth or tileHeight of zero gives an infinite or NaN scale.
		final float scale = Math.min(drawingBox.height() / tileHeight, drawingBox.width() / tileWidth);
		
		// The offset is multiplied by scale so the translation is in canvas units rather than tile
		// units.
		canvas.translate(globalX * scale, globalY * scale);
	}
	
	public void endDraw(Canvas canvas, RenderTarget drawContext) {
		Intrinsics.checkNotNullParameter(canvas, "canvas");
		Intrinsics.checkNotNullParameter(drawContext, "drawContext");
		canvas.restore();
	}
	
	/**
	 * Default returns false after the null checks and opens nothing.
	 */
	public boolean prepareDialog(Activity context, PageElement projectPage, ResizableElement owner, int itemId) {
		Intrinsics.checkNotNullParameter(context, "activity");
		Intrinsics.checkNotNullParameter(projectPage, "resizableContext");
		Intrinsics.checkNotNullParameter(owner, "resizable");
		return false;
	}
	
	/**
	 * Default refuses any crop rectangle.
	 */
	public boolean canCrop(@NotNull RectF cropRect, @NotNull PageElement projectPage) {
		Intrinsics.checkNotNullParameter(cropRect, "cropRect");
		Intrinsics.checkNotNullParameter(projectPage, "context");
		return false;
	}
	
	public boolean canHaveBackgroundColor() {
		return true;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Intrinsics.checkNotNullParameter(dest, "dest");
		// Type tag read back by ElementCreator
		final Class<?> klass = getClass();
		// The class is compared exactly, so a subclass of a listed class falls to the else branch
		// and throws; each tag here must match its case in ElementCreator.
		if(Intrinsics.areEqual(klass, ElementBitmap.class)) {
			dest.writeByte((byte) 1);
		}else if(Intrinsics.areEqual(klass, ElementPDF.class)) {
			dest.writeByte((byte) 2);
		}else if(Intrinsics.areEqual(klass, ElementText.class)) {
			dest.writeByte((byte) 3);
		}else if(Intrinsics.areEqual(klass, ElementGroup2.class)) {
			dest.writeByte((byte) 4);
		}else if (Intrinsics.areEqual(klass, ElementTextGroup.class)) {
			dest.writeByte((byte) 5);
		}else {
			throw new IllegalStateException(Intrinsics.stringPlus("Unknown element type: ", this.getClass()));
		}
		// Subclass fields follow the tag, so writeExtra must write them in the order the
		// subclass's Parcel constructor reads them.
		writeExtra(dest, flags);
	}
	
	protected abstract void writeExtra(Parcel dest, int flags);
	
}
