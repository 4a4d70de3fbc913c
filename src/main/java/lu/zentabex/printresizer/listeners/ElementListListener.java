package lu.zentabex.printresizer.listeners;

import java.util.List;

import lu.zentabex.printresizer.exceptions.ErrorCodeException;
import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.loading.ImageRequest;

/**
 * Receives images that need interaction, busy-state switches and the ends of editing operations.
 */
public interface ElementListListener {

	void onInteractionRequired(List<ImageRequest> requests, PageContext context);

	void setBusy(boolean withHint);

	void onOperationFinished(int remaining, boolean refreshMenu, boolean clearCache, ErrorCodeException error);
	
}
