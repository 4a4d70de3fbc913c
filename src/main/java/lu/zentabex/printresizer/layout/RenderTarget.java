/*
 * Holds per-render settings: a mode and a scale that are fixed at creation, plus a paper region
 * and a bounds rectangle that are set afterwards through setters. Instances come only from the
 * shared FACTORY. Its preview method always uses scale 1, and its print method takes the scale
 * from the caller. Width and height are worked out from paper and bounds on each call, so they
 * read as 0 until both have been set.
 */
package lu.zentabex.printresizer.layout;

import android.graphics.RectF;

import lu.zentabex.printresizer.model.IntRegion;

public final class RenderTarget {

    public enum Mode {
        PREVIEW,
        PREVIEW_SYNC,
        PRINT
    }

    /**
     * Scratch rectangle returned by getTempRect and reused rather than allocated per call, so
     * every caller shares it and may overwrite it.
     */
    private final transient RectF tempRect;
    private final Mode mode;
    private final float scale;
    private IntRegion paper;
    private RectF bounds;

    private RenderTarget(final Mode mode, final float scale) {
        this.mode = mode;
        this.scale = scale;
        this.tempRect = new RectF();
    }

    public final boolean isPreview() {
        return this.mode == Mode.PREVIEW;
    }

    /**
     * Multiplies the paper's x by the bounds width. For example, x of 2 and bounds 100 wide give
     * 200, and a missing paper or bounds gives 0.
     */
    public final float getWidth() {
        return paper != null ? paper.getX() * (bounds != null ? bounds.width() : 0.0f) : 0.0f;
    }

    public final float getHeight() {
        return paper != null ? paper.getY() * (bounds != null ? bounds.height() : 0.0f) : 0.0f;
    }

    public final IntRegion getPaper() {
        return this.paper;
    }

    public final float getScale() {
        return this.scale;
    }

    public final RectF getTempRect() {
        return this.tempRect;
    }

    public final boolean isPrint() {
        return this.mode == Mode.PRINT;
    }

    public final RectF getBounds() {
        return this.bounds;
    }

    public final Mode getMode() {
        return this.mode;
    }

    public final void setPaper(IntRegion paper) {
        this.paper = paper;
    }

    public final void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    public static final class Factory {

        private Factory() {
            //  Nothing to do here
        }

        /**
         * A true flag selects PREVIEW_SYNC, which isPreview does not count as a preview, and false
         * selects PREVIEW.
         */
        public final RenderTarget preview(boolean calculated) {
            return calculated ? new RenderTarget(Mode.PREVIEW_SYNC, 1.0f) : new RenderTarget(Mode.PREVIEW, 1.0f);
        }

        public final RenderTarget print(float scale) {
            return new RenderTarget(Mode.PRINT, scale);
        }

    }

    public static final Factory FACTORY = new Factory();

}
