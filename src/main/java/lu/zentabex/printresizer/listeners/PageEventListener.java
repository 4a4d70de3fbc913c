package lu.zentabex.printresizer.listeners;

import lu.zentabex.printresizer.model.RecyclableBitmap;
import lu.zentabex.printresizer.model.TypedUuid;

/**
 * Follows the page list; getPageState returns the stored bitmap for a page id.
 */
public interface PageEventListener {
	void onPageAdded(TypedUuid pageId, RecyclableBitmap pageState);
	void onPagesCleared();
	void onPageRemoved(TypedUuid page);
	void onPageListChanged();
	RecyclableBitmap getPageState(TypedUuid pageId);
}
