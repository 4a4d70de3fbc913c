package lu.zentabex.printresizer.events;

import lu.zentabex.printresizer.element.ResizableElement;

/**
 * Posted after a resizable element committed a new state.
 */
public final class ResizableChangedEvent {
    private final ResizableElement resizable;

    public ResizableChangedEvent(ResizableElement resizable) {
        this.resizable = resizable;
    }
}
