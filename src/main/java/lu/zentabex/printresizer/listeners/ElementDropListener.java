package lu.zentabex.printresizer.listeners;

import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.context.PageElement;

public interface ElementDropListener {
	/**
	 * Called when a resizable element is dropped onto a host at the given order.
	 */
	void onElementDropped(ResizableElement resizable, PageElement.ResizableHost host, int order);
}
