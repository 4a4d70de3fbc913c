/*
 * Renders one element on a white background into a bitmap of the given size and writes it to a
 * destination file, returning that file to the result listener. The element is wrapped in a new
 * ResizableElement at the origin with the same size, and a host is created for it in the page
 * context, because Element.draw takes that host. A compression failure or a stream error fails the
 * task with an IOException.
 */
package lu.zentabex.printresizer.tasks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kotlin.math.MathKt;
import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.context.PageElement;
import lu.zentabex.printresizer.element.Element;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.layout.RenderTarget;
import lu.zentabex.printresizer.model.FloatSize;
import lu.zentabex.printresizer.model.TypedUuid;

public final class PageExportTask extends AsyncTask<File> {
    private final RenderTarget drawContext;
    private final Element element;
    private final FloatSize size;
    private final PageContext pageContext;
    private final File dest;
    private final Bitmap.CompressFormat format;
    private final int quality;

    public PageExportTask(@NotNull Element element, @NotNull FloatSize size, @NotNull PageContext pageContext, @NotNull File dest, @NotNull Bitmap.CompressFormat format, int quality) {
        super();
        this.element = element;
        this.size = size;
        this.pageContext = pageContext;
        this.dest = dest;
        this.format = format;
        this.quality = quality;
        this.drawContext = RenderTarget.FACTORY.print(1.0f);
    }

    @Override
    protected File compute() throws IOException {
        // Width and height are rounded separately; for example 100.5 by 200.4 gives a 101 by 200
        // bitmap, while the drawing rectangle keeps the unrounded values.
        final Bitmap pageAsBitmap = Bitmap.createBitmap(MathKt.roundToInt(size.getWidth()), MathKt.roundToInt(size.getHeight()), Bitmap.Config.ARGB_8888);
        final Canvas pageCanvas = new Canvas(pageAsBitmap);
        RectF dest = new RectF(0f, 0f, size.getWidth(), size.getHeight());
        // A fresh id is generated on each export; the wrapper is used only to create the host
        // below.
        ResizableElement resizable = new ResizableElement(TypedUuid.FACTORY.create(TypedUuid.ObjectType.RESIZABLE), element, new PointF(0f, 0f), this.size);

        PageElement.ResizableHost resizableHost = PageElement.FACTORY
                .createElement(pageContext, resizable);

        // Filled first so areas the element does not cover come out white rather than transparent.
        pageCanvas.drawColor(Color.WHITE);
        this.element.draw(pageCanvas, dest, resizableHost, this.drawContext);

        // try-with-resources closes the file stream whether compress succeeds or throws.
        try (OutputStream stream = new FileOutputStream(this.dest)) {
            if (!pageAsBitmap.compress(this.format, this.quality, stream)) throw new IOException("Bitmap could not be written");
            stream.flush();
        }

        return this.dest;
    }
}
