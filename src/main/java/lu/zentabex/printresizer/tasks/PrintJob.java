/*
 * Renders a project's pages into a PrintedPdfDocument for the requested page ranges and writes the
 * finished PDF to a stream opened only at the end. Each project page is split into a grid of
 * printed pages, x factor columns by y factor rows, so a printed page number maps to a project
 * page plus one cell of its grid. compute brackets the run in Flag events, while printPages checks
 * the cancellation signal before each page and after drawing it and reports through onCancelled,
 * onPrinted or onFailure. The document is closed and cleared in every case, so an instance prints
 * once.
 */
package lu.zentabex.printresizer.tasks;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.CancellationSignal;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;

import org.slf4j.Logger;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import lu.zentabex.printresizer.context.ImageStore;
import lu.zentabex.printresizer.events.Flag;
import lu.zentabex.printresizer.layout.RenderTarget;
import lu.zentabex.printresizer.model.IntRegion;
import lu.zentabex.printresizer.model.PageDrawer;
import lu.zentabex.printresizer.model.Paper;
import lu.zentabex.printresizer.project.PageModel;
import lu.zentabex.printresizer.project.Project;

public class PrintJob extends AsyncTask<Void> {
    /**
     * Holds the helpers the constructors use; its constructor is private, so this is the only
     * instance.
     */
    public static final PrintJobCompanion companion = new PrintJobCompanion();
    private static final Logger LOG = org.slf4j.LoggerFactory.getLogger(PrintJob.class);
    private final ImageStore projectContext;
    private final CancellationSignal cancellationSignal;
    private final PageRange[] pageRanges;
    private final Function0<OutputStream> openStream;
    /**
     * Computed once in the constructor; changing the paper afterwards does not change how page
     * numbers are split.
     */
    private final int pagesPerSheet;
    private PageDrawer drawer;
    /**
     * Set to null once printPages ends, so a second run takes the cancelled path instead of
     * writing again.
     */
    private PrintedPdfDocument document;

    // Default-argument constructor: set bits in mask select the parameters that fall back to null
    public PrintJob(Context context, ImageStore projectContext, CancellationSignal cancellationSignal, PageRange[] pageRanges, Function0 openStream, PrintAttributes printAttributes, int mask, DefaultConstructorMarker marker) {
        // Bit 4 nulls cancellationSignal and bit 0x20 nulls printAttributes; other bits leave the
        // arguments as passed.
        this(context, projectContext, (mask & 4) != 0 ? null : cancellationSignal, pageRanges, openStream, (mask & 0x20) != 0 ? null : printAttributes);
    }

    public PrintJob(@NotNull Context context, @NotNull ImageStore projectContext, @Nullable CancellationSignal cancellationSignal, @NotNull PageRange[] pageRanges, @NotNull Function0<? extends OutputStream> openStream, @Nullable PrintAttributes printAttributes) {
        super();
        this.projectContext = projectContext;
        this.cancellationSignal = cancellationSignal;
        this.pageRanges = pageRanges;
        this.openStream = (Function0<OutputStream>) openStream;
        this.pagesPerSheet = companion.pagesPerSheet(projectContext.getProject());
        // Without explicit attributes the media size comes from the paper and the margins are
        // zero.
        this.document = new PrintedPdfDocument(context, printAttributes == null ? companion.buildPrintAttributes(projectContext.getProject()) : printAttributes);
    }

    public void onCancelled() {
    }

    public void onFailure(@NotNull Throwable e) throws Throwable {
    }

    public void onPrinted(@NotNull PageRange[] pageRanges) {
    }

    private void printPages() throws Throwable {
        Project project = this.projectContext.getProject();
        Paper paper = project.getPaper();
        PrintedPdfDocument document = this.document;
        CancellationSignal signal = this.cancellationSignal;
        // A job started after cancellation, or run a second time, ends here without opening the
        // output stream.
        if (document == null || (signal != null && signal.isCanceled())) {
            onCancelled();
            return;
        }

        int pagesPerSheet = this.pagesPerSheet;
        int projectPageCount = project.getPages().size();

        try {
            drawer = createDrawer();
            // Total number of printed pages; each range end is clamped to the last of them.
            int pageCount = pagesPerSheet * projectPageCount;
            LOG.debug("Start printing of {} page ranges", this.pageRanges.length);
            for (PageRange pageRange : this.pageRanges) {
                // Example: 2 project pages on 2 by 2 paper give 8 printed pages, so a range ending
                // at 20 stops at 7.
                int end = Math.min(pageCount - 1, pageRange.getEnd());
                LOG.debug("Start printing of page range {}-{}", pageRange.getStart(), end);
                int indexPage = pageRange.getStart();
                if (indexPage <= end) {
                    while (true) {
                        int pageNo = indexPage;
                        CancellationSignal currentSignal = this.cancellationSignal;
                        if (currentSignal != null && currentSignal.isCanceled()) {
                            onCancelled();
                            return;
                        }

                        // Example: 2 by 3 paper gives 6 printed pages per project page; page 8
                        // belongs to project page 1, cell 2, which is column 0, row 1 of a
                        // 2-column, 3-row grid.
                        int pageIndex = pageNo / this.pagesPerSheet;
                        IntRegion region;
                        if (this.pagesPerSheet > 1) {
                            int indexOnSheet = pageNo % this.pagesPerSheet;
                            int columns = Math.max(1, paper.getXFactor());
                            region = new IntRegion(indexOnSheet % columns, indexOnSheet / columns, columns, Math.max(1, paper.getYFactor()));
                        } else {
                            // With one printed page per project page, a null region draws the
                            // whole project page.
                            region = null;
                        }

                        LOG.debug("Start printing page {}", pageNo);
                        // writePage returns true once cancellation is seen; nothing is written to
                        // the output stream after that.
                        if (this.writePage(pageNo, document, project.getPages().get(pageIndex), region)) {
                            onCancelled();
                            return;
                        }
                        LOG.debug("Finished printing page {}", pageNo);
                        LOG.debug("Manually starting garbage collector");
                        System.gc();
                        LOG.debug("Manual gc finished");
                        // The loop leaves at the clamped end, so each range prints start through
                        // end inclusive.
                        if (pageNo == end) {
                            break;
                        }

                        ++indexPage;
                    }
                }

                LOG.debug("Finished printing of page range {}-{}", pageRange.getStart(), end);
            }

            LOG.debug("Finished printing of {} page ranges", this.pageRanges.length);
            LOG.debug("Writing printed PDF document");
            // Opened only after all pages are drawn, so a cancelled or failing draw never opens
            // the output.
            OutputStream stream = this.openStream.invoke();
            Throwable writeError = null;

            try {
                document.writeTo(stream);
            } catch (Throwable t) {
                writeError = t;
                throw t;
            } finally {
                // Closes the stream and, if writing threw, attaches any close failure to that
                // error instead of replacing it.
                CloseableKt.closeFinally(stream, writeError);
            }

            LOG.debug("Finished writing printed PDF document");
            this.onPrinted(this.pageRanges);
        } catch (Throwable t) {
            LOG.error("Printing failed", t);
            // If onFailure throws, its exception replaces t; the document is still closed in
            // finally.
            this.onFailure(t);
            throw t;
        } finally {
            document.close();
            this.document = null;
        }
    }

    private boolean writePage(int index, PrintedPdfDocument document, PageModel page, IntRegion region) {
        PdfDocument.Page pdfPage = null;
        try {
            LOG.debug("Write page {} started", index);
            pdfPage = document.startPage(index);
            // A started page must be finished, so this early return leaves pdfPage set for the
            // finally block to finish.
            if (this.cancellationSignal != null && this.cancellationSignal.isCanceled()) {
                return true;
            }

            LOG.debug("Draw page {} started", index);
            // The rectangle spans the PDF page's whole canvas, so the selected region fills the
            // printed page.
            this.drawer.draw(pdfPage.getCanvas(), page, this.projectContext, new RectF(0, 0, pdfPage.getCanvas().getWidth(), pdfPage.getCanvas().getHeight()), null, region);
            LOG.debug("Draw page {} finished", index);
            document.finishPage(pdfPage);
            // Cleared so the finally block does not finish the same page twice.
            pdfPage = null;

            // Cancellation seen while drawing keeps this finished page, but the caller stops
            // before the next one.
            return this.cancellationSignal != null && this.cancellationSignal.isCanceled();
        } finally {
            LOG.debug("Write page {} finished", index);
            if (pdfPage != null) {
                document.finishPage(pdfPage);
            }
        }
    }

    /**
     * Public and overridable; printPages calls it once per run to create the drawer that writePage
     * uses.
     */
    public PageDrawer createDrawer() throws FileNotFoundException {
        return new PageDrawer(RenderTarget.FACTORY.print(1.0f));
    }

    protected Void compute() throws Throwable {
        EventBus.getDefault().post(new Flag(true));
        try {
            this.printPages();
        } catch (Throwable t) {
            LOG.error("Printing failed", t);
            // Rethrown so AsyncTask.run stores it and posts it to the error listener; finally
            // still sends the false Flag.
            throw t;
        } finally {
            EventBus.getDefault().post(new Flag(false));
        }
        return null;
    }

    public static final class PrintJobCompanion {
        private PrintJobCompanion() {
        }

        private PrintAttributes buildPrintAttributes(Project project) {
            return (new PrintAttributes.Builder()).setMediaSize(project.getPaper().getMediaSize()).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        }

        public final int pagesPerSheet(@NotNull Project project) {
            Paper paper = project.getPaper();
            // Each factor below 1 counts as 1, so the result is at least 1; factors 0 and 3 give
            // 3.
            return Math.max(1, paper.getXFactor()) * Math.max(1, paper.getYFactor());
        }
    }
}
