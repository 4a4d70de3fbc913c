package lu.zentabex.printresizer.listeners;

import java.io.FileNotFoundException;

import lu.zentabex.printresizer.context.PageElement;
import lu.zentabex.printresizer.layout.Orientation;

/**
 * Loads a resource into a page element, either by rotation angle or by orientation.
 */
public interface ResourceLoadListener {
	boolean rotate(int degrees, PageElement targetElement) throws FileNotFoundException;
	boolean flip(Orientation orientation, PageElement targetElement) throws FileNotFoundException;
}
