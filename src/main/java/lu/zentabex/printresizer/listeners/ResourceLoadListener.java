package lu.zentabex.printresizer.listeners;

import java.io.FileNotFoundException;

import lu.zentabex.printresizer.context.PageElement;
import lu.zentabex.printresizer.layout.Orientation;

/**
 * Loads a resource into a page element, either by request code or by orientation.
 */
public interface ResourceLoadListener {
	boolean loadByIndex(int requestCode, PageElement targetElement) throws FileNotFoundException;
	boolean loadByRef(Orientation orientation, PageElement targetElement) throws FileNotFoundException;
}
