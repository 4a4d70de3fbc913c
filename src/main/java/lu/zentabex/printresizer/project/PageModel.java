/*
 * Models one page: a fixed page id plus an ordered collection of resizable elements. Every method
 * that touches the collection is synchronized on the page. Edits change the collection and then
 * clear the image store cache, so stale renders are dropped. Arranging and duplicating also queue
 * an undo action on the project. The Parcelable form writes the id fields and then the collection,
 * and the parcel constructor reads them back in that same order.
 */
package lu.zentabex.printresizer.project;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.arguments.FormatArguments;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.element.Element;
import lu.zentabex.printresizer.extensions.EntryKt;
import lu.zentabex.printresizer.context.ImageStore;
import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.context.ReplaceableElement;
import lu.zentabex.printresizer.model.FloatSize;
import lu.zentabex.printresizer.model.GridCalculator;
import lu.zentabex.printresizer.model.Paper;
import lu.zentabex.printresizer.model.ParcelableList;
import lu.zentabex.printresizer.model.TypedUuid;
import lu.zentabex.printresizer.undo.UndoableAction;

public final class PageModel implements ParcelableList.Identifiable<TypedUuid>, Parcelable {

	private final TypedUuid pageId;

	/**
	 * The collection's order is the stacking order; elementIterator walks it in reverse.
	 */
	private ResizableCollection elements;

	public PageModel() {
		pageId = TypedUuid.FACTORY.create(TypedUuid.ObjectType.PAGE);
		elements = new ResizableCollection();
	}

	public synchronized void arrangeElements(PageContext context) {
		Project project = EntryKt.getProject(context);
		Paper paper = project.getPaper();
		// Grid cells are computed from the paper's scaled size and the element count; a grid with
		// no columns or rows, as with zero elements, leaves the page untouched.
		Point grid = GridCalculator.INSTANCE.computeGrid(paper.getScaledWidth(), paper.getScaledHeight(), elements.size());
		if (grid.x <= 0 || grid.y <= 0) return;
		float gridWidth = (float) paper.getScaledWidth() / (float) grid.x;
		float gridHeight = (float) paper.getScaledHeight() / (float) grid.y;

		int i = 0;
		int j = 0;

		// Each element's state is recorded before anything moves, so the undo action restores the
		// previous layout.
		List<UndoableAction.Entry> entries = new ArrayList<>(elements.size());
		for(ResizableElement resizable : elements){
			entries.add(new UndoableAction.Entry((byte) 2, getId(), resizable.getElementId(), resizable.getState()));
		}
		UndoableAction action = new UndoableAction(FormatArguments.Companion.of(R.string.arranged), entries);

		for(ResizableElement resizable : elements){
			FloatSize size = resizable.getSize();
			// Each element is scaled uniformly to fit its cell and then centred in it. For
			// example, with 500×700 cells a 400×400 element gets ratio min(1.25, 1.75) = 1.25,
			// becomes 500×500, and the first cell places it at (0, 100).
			float ratio = Math.min(gridWidth / size.getWidth(), gridHeight / size.getHeight());
			size = new FloatSize(size.getWidth() * ratio, size.getHeight() * ratio);
			resizable.update(null,
					size,
					new PointF(
							(float) i * gridWidth + (gridWidth - size.getWidth()) / 2f,
							(float) j * gridHeight + (gridHeight - size.getHeight()) / 2f
					),
					context);
			// Cells are filled row by row: i is the column, and it wraps to the next row after
			// grid.x columns.
			i++;
			if(i >= grid.x) {
				j++;
				i = 0;
			}
		}
		// Queued only after every element is updated, as one undo step for the whole arrangement.
		project.queueAction(action);
	}

	public synchronized ResizableElement duplicateElement(ResizableElement resizable, ImageStore context){
		Project project = context.getProject();
		// The duplicate gets a fresh id from the project, and the returned element carries that
		// id.
		TypedUuid resizableId = project.newResizableId();
		resizable = resizable.withId(resizableId);
		elements.add(resizable);
		// The undo entry records the page and the new element id with no prior state, since the
		// element did not exist before.
		project.queueAction(new UndoableAction((byte) 0,
				FormatArguments.Companion.of(R.string.duplicated_element),
				this.getId(),
				resizableId,
				null
		));
		context.clearCache();
		return resizable;
	}

	public synchronized boolean containsElement(TypedUuid resizableId){
		return elements.contains(resizableId);
	}

	public synchronized ResizableElement addElement(Element element, FloatSize size, PointF position, ImageStore context){
		Project project = context.getProject();
		Paper paper = project.getPaper();
		// A missing size defaults to the full scaled paper, and a missing position defaults to the
		// top-left origin.
		if(size == null) {
			size = new FloatSize(paper.getScaledWidth(), paper.getScaledHeight());
		}
		if(position == null) {
			position = new PointF(0, 0);
		}
		// No undo action is queued here, unlike duplicateElement and arrangeElements.
		ResizableElement resizable = new ResizableElement(project.newResizableId(), element, position, new FloatSize(size.getWidth(), size.getHeight()));
		elements.add(resizable);
		context.clearCache();
		return resizable;
	}

	public synchronized ResizableElement addElementFitted(Element element, FloatSize size, ImageStore context, boolean scaleToFit){
		Paper paper = context.getProject().getPaper();
		int paperWidth = paper.getScaledWidth();
		int paperHeight = paper.getScaledHeight();
		if(size == null) {
			size = new FloatSize(paperWidth, paperHeight);
		}
		float drawWidth = size.getWidth();
		float drawHeight = size.getHeight();

		if (scaleToFit) {
			// Scales uniformly to fit the paper. For example, paper 1000×1400 and size 2000×1000
			// give scale min(0.5, 1.4) = 0.5, so the element is 1000×500 at position (0, 450).
			// Without scaleToFit the size is kept and only centred.
			float scale = Math.min(paperWidth / size.getWidth(), paperHeight / size.getHeight());
			drawWidth *= scale;
			drawHeight *= scale;
		}

		PointF position = new PointF((paperWidth - drawWidth) / 2f, (paperHeight - drawHeight) / 2f);
		return addElement(element, new FloatSize(drawWidth, drawHeight), position, context);
	}

	/**
	 * Does nothing unless the paper applies factors; each element is then asked to keep itself on
	 * the paper.
	 */
	public synchronized void layoutOnPaper(Paper paper, PageContext context) {
		if (!paper.getApplyFactors()) {
			return;
		}
		// One host instance is reused for all elements of the page
		ReplaceableElement replaceableElement = null;
		for (ResizableElement r : elements) {
			// The host is created only when the first element arrives, so an empty page creates
			// none; it is then retargeted for each later element.
			if (replaceableElement == null) {
				replaceableElement = new ReplaceableElement(context, r);
			} else {
				replaceableElement.setResizable(r);
			}
			r.keepOnPaper(paper, replaceableElement);
		}
	}

	@Override
	public TypedUuid getId() {
		return pageId;
	}

	/**
	 * Returns the live collection, so the lock covers only this fetch and not later use by the
	 * caller.
	 */
	public synchronized ResizableCollection getElementList(){
		return elements;
	}

	public synchronized Iterator<ResizableElement> elementIterator(){
		return elements.reverseIterator();
	}

	public synchronized boolean hasResource(TypedUuid resourceId){
		return elements.hasResource(resourceId);
	}

	/**
	 * Both reorder methods delegate the move to the collection and then clear the cache so the new
	 * stacking order is redrawn.
	 */
	public synchronized void sendBackward(ResizableElement resizable, ImageStore context){
		elements.moveUp(resizable);
		context.clearCache();
	}

	public synchronized void bringForward(ResizableElement resizable, ImageStore context){
		elements.moveDown(resizable);
		context.clearCache();
	}

	public synchronized boolean deleteElement(ResizableElement resizable, ImageStore context){
		// The cache is trimmed and cleared only when the element was actually present; otherwise
		// the method returns false and the cache is left alone.
		if(elements.remove(resizable)){
			context.trimCache();
			context.clearCache();
			return true;
		}else{
			return false;
		}
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		getId().writeFields(dest);
		dest.writeParcelable(elements, flags);
	}

	public PageModel(Parcel parcel) {
		pageId = TypedUuid.FACTORY.fromParcel(parcel);
		Object collection = parcel.readParcelable(ResizableCollection.class.getClassLoader());
		// A missing collection fails at once instead of leaving the page without elements.
		if (collection == null) {
			throw new NullPointerException();
		}
		elements = (ResizableCollection) collection;
	}

	public static final class ParcelCreator implements Parcelable.Creator<PageModel>{
		@Override
		public PageModel createFromParcel(Parcel parcel){
			return new PageModel(parcel);
		}

		@Override
		public PageModel[] newArray(int size) {
			return new PageModel[size];
		}

		private ParcelCreator() {
		}
	}

	public static final ParcelCreator CREATOR = new ParcelCreator();
}
