package lu.zentabex.printresizer.listeners;

import lu.zentabex.printresizer.model.RecyclableBitmap;
import lu.zentabex.printresizer.model.TypedUuid;

/**
 * Bitmap cache for pages and resources; get returns the stored bitmap for an id.
 */
public interface PageEventListener {
	void put(TypedUuid pageId, RecyclableBitmap bitmap);
	void remove(TypedUuid pageId);
	RecyclableBitmap get(TypedUuid pageId);
	void pause();
	void resume();
}
