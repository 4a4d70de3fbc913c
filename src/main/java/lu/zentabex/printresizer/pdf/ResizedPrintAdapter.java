/*
 * Print adapter that spreads the project's entry over a grid of xFactor by yFactor sheets.
 * onLayout makes a fresh PrintedPdfDocument for the chosen attributes and reports the page count.
 * onWrite takes that document, clears the field and passes it to a WriteTask on the print
 * executor. The task draws each page with its crop cell, writes the PDF to the destination,
 * reports through the callback and closes the document. pdfDocument, pageCount and multiPage carry
 * state from the latest layout to the next write, so a write relies on a layout before it.
 */
package lu.zentabex.printresizer.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.FileOutputStream;

import lu.zentabex.printresizer.render.ExecutorHolder;
import lu.zentabex.printresizer.extensions.EntryKt;
import lu.zentabex.printresizer.layout.RenderTarget;
import lu.zentabex.printresizer.model.IntRegion;
import lu.zentabex.printresizer.model.Paper;
import lu.zentabex.printresizer.model.PageDrawer;
import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.project.Project;

public final class ResizedPrintAdapter extends PrintDocumentAdapter {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ResizedPrintAdapter.class);

    private final Context context;

    private final PageContext pageContext;

    /**
     * Grid size from the latest onLayout, as columns times rows; it is 1 before any layout.
     */
    private int pageCount;
    /**
     * True when the grid has more than one column or row; only then does each page get a crop
     * region.
     */
    private boolean multiPage;

    /**
     * Shared by every WriteTask, which reaches it through the enclosing instance on the executor
     * thread.
     */
    private final PageDrawer renderer;

    /**
     * Created in onLayout and handed by onWrite to one WriteTask, which closes it. Null means no
     * layout is pending, and onWrite then reports cancellation.
     */
    private PrintedPdfDocument pdfDocument;

    /**
     * Carries the values read in onWrite, so the write does not read the adapter's page count,
     * multi-page flag or pending document while a new layout may change them.
     */
    private final class WriteTask implements Runnable {

        private final PageContext pageContext;

        private final PageRange[] pageRanges;

        private final ParcelFileDescriptor destination;

        private final CancellationSignal cancellationSignal;

        private final WriteResultCallback callback;

        private final int pageCount;
        /**
         * Clamped grid size, each at least 1, used to map a page index to its cell.
         */
        private final int cropColumns;
        private final int cropRows;

        private final boolean multiPage;

        private final PrintedPdfDocument doc;

        public WriteTask(PageContext context, PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback, int pageCount, boolean multiPage, int cropColumns, int cropRows, PrintedPdfDocument doc) {
            this.pageContext = context;
            this.pageRanges = pageRanges;
            this.destination = destination;
            this.cancellationSignal = cancellationSignal;
            this.callback = callback;

            this.pageCount = pageCount;
            this.multiPage = multiPage;
            this.cropColumns = cropColumns;
            this.cropRows = cropRows;
            this.doc = doc;
        }

        /**
         * Returns true when printing was cancelled, either before drawing or right after it. The
         * started page is finished on every path, including early return and a throwing draw,
         * because the finally block finishes any page still open.
         */
        private boolean renderPage(int pageNo, PrintedPdfDocument doc, Project project, IntRegion cropRegion){
            PdfDocument.Page currPage = null;
            try{
                currPage = doc.startPage(pageNo);

                // Checked after startPage, so a cancelled page is still finished by the finally
                // block.
                if(cancellationSignal.isCanceled()){
                    return true;
                }else{
                    renderer.draw(
                            currPage.getCanvas(),
                            EntryKt.requireEntry(pageContext),
                            pageContext.getImageStore(),
                            new RectF(0, 0, currPage.getCanvas().getWidth(), currPage.getCanvas().getHeight()),
                            null,
                            cropRegion
                    );
                    doc.finishPage(currPage);
                    // Already finished, must not be finished again below
                    currPage = null;

                    // A second check catches a cancellation that arrived while drawing.
                    return cancellationSignal.isCanceled();
                }
            }finally {
                if(currPage != null) {
                    doc.finishPage(currPage);
                }
            }
        }

        @Override
        @SuppressLint("CheckResult")
        public void run() {
            Project project = EntryKt.getProject(pageContext);
            if(doc != null) {
                if(cancellationSignal.isCanceled()){
                    callback.onWriteCancelled();
                    // The task owns the document, so it closes it even when no page is drawn.
                    doc.close();
                }else{
                    try{
                        for(int pageNo = 0; pageNo < pageCount; pageNo++) {
                            IntRegion cropRegion = null;
                            if(multiPage) {
                                // Example: with 3 columns and 2 rows, pageNo 4 gives 4 % 3 = 1 and
                                // 4 / 3 = 1, so pages fill each row left to right before moving
                                // down.
                                cropRegion = new IntRegion(
                                        pageNo % cropColumns,
                                        pageNo / cropColumns,
                                        cropColumns,
                                        cropRows
                                );
                            }
                            // Returning here still runs the finally block, which closes the
                            // document.
                            if(renderPage(pageNo, doc, project, cropRegion)) {
                                callback.onWriteCancelled();
                                return;
                            }
                        }

                        // The whole document is written, and ALL_PAGES is reported, whatever page
                        // ranges were requested.
                        doc.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    }catch (Throwable t){
                        LOGGER.error("Printing failed", t);
                        callback.onWriteFailed(t.toString());
                    }finally {
                        doc.close();
                    }
                }
            }else{
                callback.onWriteCancelled();
            }
        }
    }

    public ResizedPrintAdapter(Context context, PageContext pageContext) {
        super();

        this.context = context;
        this.pageContext = pageContext;
        this.renderer = new PageDrawer(RenderTarget.FACTORY.print(1f));
        // One page until onLayout computes the grid.
        this.pageCount = 1;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle bundle) {
        // A fresh document is made for each layout, so the page size follows the currently
        // selected media. One that no write took is closed.
        if (pdfDocument != null) pdfDocument.close();
        // Made even when the layout is cancelled. It stays pending until the next layout or write
        // closes it or takes it.
        pdfDocument = new PrintedPdfDocument(context, newAttributes);
        if (cancellationSignal.isCanceled()) callback.onLayoutCancelled();
        else {
            Paper paper = EntryKt.getProject(pageContext).getPaper();
            // Factors below 1 count as 1. Example: xFactor 0 and yFactor 3 give 1 × 3 = 3 pages,
            // and multiPage is true.
            int xPages = paper.getXFactor() >= 1 ? paper.getXFactor() : 1;
            int yPages = paper.getYFactor() >= 1 ? paper.getYFactor() : 1;
            multiPage = xPages > 1 || yPages > 1;
            pageCount = xPages * yPages;
            // Both factors are at least 1 here, so this branch is reached only if their product
            // overflows int.
            if (pageCount <= 0) callback.onLayoutFailed("Page count calculation failed.");
            else {
                PrintDocumentInfo info =
                        new PrintDocumentInfo.Builder("resized.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pageCount).build();
                // Passing true tells the framework the content changed and must be written again.
                callback.onLayoutFinished(info, true);
            }
        }
    }

    @Override
    @SuppressLint("CheckResult")
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        PrintedPdfDocument doc = pdfDocument;
        // No pending document means no layout is waiting for this write, so the write reports
        // cancellation.
        if(doc == null || cancellationSignal.isCanceled()){
            callback.onWriteCancelled();
            if(doc != null) {
                doc.close();
                pdfDocument = null;
            }
        }else{
            // Handed to the WriteTask, so a later layout neither closes nor loses it.
            pdfDocument = null;
            Paper paper = EntryKt.getProject(pageContext).getPaper();
            // Read again with the same clamping as onLayout to give the task the grid's columns
            // and rows.
            int xPages = paper.getXFactor() >= 1 ? paper.getXFactor() : 1;
            int yPages = paper.getYFactor() >= 1 ? paper.getYFactor() : 1;

            // The task runs on the print executor, so the write callbacks are called from that
            // thread.
            ExecutorHolder.INSTANCE.getPrintExecutor().execute(new WriteTask(pageContext, pageRanges, destination,
                    cancellationSignal, callback, pageCount, multiPage, xPages, yPages, doc));
        }
    }
}
