package lu.zentabex.printresizer.listeners;

import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.context.PageElement;

public interface ElementDropListener {
	/**
	 * Called when the option with the given item id is chosen for a resizable element on a host.
	 */
	void onElementAction(ResizableElement resizable, PageElement.ResizableHost host, int action);
}
