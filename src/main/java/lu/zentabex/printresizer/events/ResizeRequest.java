/*
 * Immutable request carrying four edge coordinates and a keepAspect switch, each read back through
 * its own getter.
 */
package lu.zentabex.printresizer.events;

import kotlin.jvm.internal.Intrinsics;

import lu.zentabex.printresizer.element.ResizableElement;

public final class ResizeRequest {
    private final float bottom;
    private final boolean keepAspect;
    private final float left;
    private final float right;
    private final float top;

    /**
     * Edges arrive in left, top, right, bottom order, and that order must be kept at call sites
     * because all four are plain floats. The ResizableElement argument is only null-checked here.
     */
    public ResizeRequest(ResizableElement resizableElement, float left, float top, float right, float bottom, boolean keepAspect) {
        Intrinsics.checkNotNullParameter(resizableElement, "resizable");
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.keepAspect = keepAspect;
    }

    public final boolean getKeepAspect() {
        return this.keepAspect;
    }

    public final float getBottom() {
        return this.bottom;
    }

    public final float getRight() {
        return this.right;
    }

    public final float getLeft() {
        return this.left;
    }

    public final float getTop() {
        return this.top;
    }
}
