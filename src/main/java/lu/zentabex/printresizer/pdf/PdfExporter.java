/*
 * Renders the project's current entry onto a single PDF page and writes the PDF to an output
 * stream. The page size comes from the project's paper media size with zero margins, fixed when
 * the exporter is built. compute draws the page and finishes it before it opens the stream through
 * the supplied function. It then writes, flushes and closes that stream. The document is closed in
 * an outer finally, even if drawing, opening or writing throws.
 */
package lu.zentabex.printresizer.pdf;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;

import java.io.IOException;
import java.io.OutputStream;

import lu.zentabex.printresizer.tasks.AsyncTask;
import lu.zentabex.printresizer.extensions.EntryKt;
import lu.zentabex.printresizer.layout.RenderTarget;
import lu.zentabex.printresizer.model.PageDrawer;
import lu.zentabex.printresizer.context.PageContext;

public final class PdfExporter extends AsyncTask<Void> {
    private final Context context;

    private final PageContext pageContext;

    /**
     * Invoked only after the page has been drawn and finished, so nothing is opened if drawing
     * throws.
     */
    private final kotlin.jvm.functions.Function0<? extends OutputStream> openStream;

    private final PrintAttributes printAttributes;

    private final PageDrawer renderer;

    public PdfExporter(Context context, PageContext pageContext, kotlin.jvm.functions.Function0<? extends OutputStream> openStream) {
        super();

        this.context = context;
        this.pageContext = pageContext;
        this.openStream = openStream;

        // Built once here, so later changes to the project's paper do not change the size of pages
        // this exporter produces.
        this.printAttributes = new PrintAttributes.Builder()
                .setMediaSize(EntryKt.getProject(pageContext).getPaper().getMediaSize())
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        this.renderer = new PageDrawer(RenderTarget.FACTORY.print(1f));
    }

    @Override
    protected Void compute() throws IOException {
        PrintedPdfDocument doc = new PrintedPdfDocument(context, printAttributes);
        try {
            PdfDocument.Page thePage = doc.startPage(0);

            try {
                // The destination rectangle spans the whole page canvas, so the entry fills the
                // full sheet.
                renderer.draw(
                        thePage.getCanvas(),
                        EntryKt.requireEntry(pageContext),
                        pageContext.getImageStore(),
                        new RectF(0, 0, thePage.getCanvas().getWidth(), thePage.getCanvas().getHeight()),
                        null,
                        null
                );
            } finally {
                // The page has to be finished before writeTo and close, because the document cannot
                // be written or closed while a page is open.
                doc.finishPage(thePage);
            }

            // Opened only after the page is finished, because writeTo needs every page closed.
            OutputStream outputStream = this.openStream.invoke();
            try {
                doc.writeTo(outputStream);
                outputStream.flush();
            } finally {
                // Runs even when writeTo or flush throws, and the outer finally then still closes
                // the document.
                outputStream.close();
            }
        } finally {
            doc.close();
        }
        
        return null;
    }
}
