/*
 * Connects the Android print framework to the project's print job. onLayout stores the print
 * attributes and reports the page count as pages per sheet times project pages. onWrite needs
 * those stored attributes, so a write without a prior layout is reported as cancelled. Otherwise
 * it queues a PrintWriteTask on the print executor. That task renders through PrintJob, picks the
 * resolution in createDrawer, and forwards cancellation, failure and completion to the framework's
 * write callback.
 */
package lu.zentabex.printresizer.print;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;

import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.extensions.NumberKt;
import lu.zentabex.printresizer.context.ImageStore;
import lu.zentabex.printresizer.layout.RenderTarget;
import lu.zentabex.printresizer.model.PageDrawer;
import lu.zentabex.printresizer.project.PageModel;
import lu.zentabex.printresizer.project.Project;
import lu.zentabex.printresizer.render.ExecutorHolder;
import lu.zentabex.printresizer.settings.PrintSettings;
import lu.zentabex.printresizer.tasks.PrintJob;

public final class PrintAdapter extends PrintDocumentAdapter {

	private final ImageStore projectContext;
	private final Context context;

	private static final Logger LOG = LoggerFactory.getLogger(PrintAdapter.class);

	private PrintAttributes attributes;
	private int pageCount;

	public PrintAdapter(Context context, ImageStore projectContext) {
		// Starting value only; onLayout overwrites it with the computed pages per sheet.
		this.pageCount = 1;
		this.context = context;
		this.projectContext = projectContext;
	}

	@Override
	public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
		this.attributes = newAttributes;
		// Cancellation is checked before the project is read, so a cancelled layout does no work.
		if(cancellationSignal.isCanceled()) {
			callback.onLayoutCancelled();
		}else {
			Project project = this.projectContext.getProject();
			int pageCount = PrintJob.companion.pagesPerSheet(project);
			this.pageCount = pageCount;
			// For example, 2 pages per sheet and 3 project pages give 6 printed pages.
			int totalCount = pageCount * project.getPages().size();
			// An empty project, or a non-positive per-sheet value, gives zero or less and fails
			// the layout instead of producing an empty document.
			if(totalCount > 0) {
				PrintDocumentInfo info = new PrintDocumentInfo.Builder("resized.pdf")
						.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
						.setPageCount(totalCount)
						.build();
				// Passing true tells the framework the layout changed, so it will ask for the
				// content to be written again.
				callback.onLayoutFinished(info, true);
			}else {
				callback.onLayoutFailed("Page count calculation failed.");
			}
		}
	}

	@Override
	@SuppressLint("CheckResult")
	public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
		// Read into a local so the null check and the task use the same attributes; null means
		// onLayout has not run yet.
		PrintAttributes attributes = this.attributes;
		if(attributes != null && !cancellationSignal.isCanceled()){
			// Rendering runs on the shared print executor, not on the calling thread; the task
			// reports back only through the callback.
			ExecutorHolder.INSTANCE.getPrintExecutor().execute(new PrintWriteTask(context, projectContext, pages, cancellationSignal, callback, destination.getFileDescriptor(), attributes));
		}else{
			callback.onWriteCancelled();
		}
	}

	final class PrintWriteTask extends PrintJob {

		private final ImageStore projectContext;
		private final PrintDocumentAdapter.WriteResultCallback callback;
		private final PrintSettings printSettings;

		public PrintWriteTask(Context context, ImageStore projectContext, PageRange[] pageRanges, CancellationSignal cancellationSignal, WriteResultCallback callback, FileDescriptor target, PrintAttributes printAttributes) {
			super(context, projectContext, cancellationSignal, pageRanges, new OutputStreamSupplier(target), printAttributes);
			this.projectContext = projectContext;
			this.callback = callback;
			// Settings are captured when the task is built, so a resolution change made later does
			// not affect this write.
			this.printSettings = projectContext.getAppContext().getSettings();
		}

		@Override
		public PageDrawer createDrawer() throws FileNotFoundException {
			// A resolution of zero or less means automatic: start at 300 ppi and lower it based on
			// an estimate of the content size.
			int ppi = printSettings.getPixelsPerInch();
			if(ppi <= 0) {
				// No fixed resolution set: lower it as the estimated content size grows
				ppi = 300;
				float factor = NumberKt.milliToFloat(300);
				long totalSize = 0;
				for(PageModel model : projectContext.getProject().getPages()){
					for(ResizableElement resizable : model.getElementList()){
						// Each element's content is measured at its own size scaled by the factor,
						// and the results are summed over every page.
						totalSize += resizable.getContent().measure(projectContext, resizable.getSize().getWidth() * factor, resizable.getSize().getHeight() * factor);
					}
				}
				// Thresholds are tested from largest to smallest, so the first match wins; for
				// example an estimate of 450 MiB gives 200 ppi, and anything under 200 MiB keeps
				// 300 ppi.
				if(totalSize >= 800 * 1024 * 1024){
					//800 MBi
					ppi = 100;
				} else if(totalSize >= 600 * 1024 * 1024){
					//600 MBi
					ppi = 150;
				} else if(totalSize >= 400 * 1024 * 1024){
					//400 MBi
					ppi = 200;
				} else if(totalSize >= 200 * 1024 * 1024){
					//200 MBi
					ppi = 250;
				}
				LOG.debug("Apply automatic {} ppi (estimated content size is {})", ppi, totalSize);
			}
			// The chosen ppi is converted with pointsToInches and passed to the print render
			// target that the drawer renders into.
			return new PageDrawer(RenderTarget.FACTORY.print(NumberKt.pointsToInches(ppi)));
		}

		@Override
		public void onCancelled() {
			callback.onWriteCancelled();
		}

		@Override
		public void onFailure(Throwable e) {
			// The framework receives only the exception's string form as the failure message.
			callback.onWriteFailed(e.toString());
		}

		@Override
		public void onPrinted(PageRange[] pages) {
			// The ranges reported by the print job are passed straight through as the written
			// pages.
			callback.onWriteFinished(pages);
		}
	}
}
