/*
 * Draws the project's current entry onto a new ARGB bitmap sized from the paper and hands the
 * bitmap to a subclass through onBitmapCreated, whose return value becomes the task result. The
 * PageDrawer is built once from the render target given to the constructor and reused by compute.
 */
package lu.zentabex.printresizer.tasks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import org.jetbrains.annotations.NotNull;

import kotlin.math.MathKt;
import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.extensions.EntryKt;
import lu.zentabex.printresizer.layout.RenderTarget;
import lu.zentabex.printresizer.model.IntSize;
import lu.zentabex.printresizer.model.Paper;
import lu.zentabex.printresizer.model.PageDrawer;
import lu.zentabex.printresizer.project.Project;

public abstract class PageBitmapTask<Result> extends AsyncTask<Result> {

    private final PageContext pageContext;
    private final PageDrawer paperDrawer;

    public PageBitmapTask(@NotNull PageContext pageContext, @NotNull RenderTarget drawContext) {
        super();
        this.pageContext = pageContext;
        this.paperDrawer = new PageDrawer(drawContext);
    }

    @NotNull
    protected abstract Result onBitmapCreated(Bitmap pageAsBitmap);

    @Override
    protected Result compute() {
        final Project project = EntryKt.getProject(pageContext);
        final IntSize size = toPixelSize(project.getPaper());
        // ARGB_8888 takes four bytes per pixel, so a 1000 by 1400 bitmap needs about 5.6 MB before
        // drawing starts.
        final Bitmap pageAsBitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas pageCanvas = new Canvas(pageAsBitmap);

        // The page is drawn into a rectangle covering the whole bitmap, with both trailing
        // arguments null.
        this.paperDrawer.draw(pageCanvas, EntryKt.requireEntry(this.pageContext), this.pageContext.getImageStore(), new RectF(0, 0, size.getWidth(), size.getHeight()), null, null);

        return this.onBitmapCreated(pageAsBitmap);
    }

    protected IntSize toPixelSize(@NotNull Paper paper)
    {
        // Scale factor from paper units to bitmap pixels
        final double factor = 0.0960000120945;
        // Example: a scaled width of 2100 gives 201.6000254, which rounds to 202 pixels.
        int paperWidth = MathKt.roundToInt(paper.getScaledWidth() * factor);
        int paperHeight = MathKt.roundToInt(paper.getScaledHeight() * factor);
        return new IntSize(paperWidth, paperHeight);
    }
}
