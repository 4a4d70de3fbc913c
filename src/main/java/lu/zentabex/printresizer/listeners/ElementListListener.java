package lu.zentabex.printresizer.listeners;

import java.util.List;

import lu.zentabex.printresizer.exceptions.ErrorCodeException;
import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.loading.ImageRequest;

/**
 * Receives element-list changes, busy-state switches and layout requests for list entries.
 */
public interface ElementListListener {

	void onElementsChanged(List<ImageRequest> elements, PageContext context);

	void setBusy(boolean busy);

	void applyLayout(int index, boolean applyToAll, boolean forceSquare, ErrorCodeException callback);
	
}
