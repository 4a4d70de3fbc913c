/*
 * Robolectric tests for printing, either from the menu or by calling a print adapter's layout and
 * write callbacks directly, as the spooler would. HostPrintManager collects the PDF the spooler
 * receives, the last adapter and a status text, and HostPdfDocument keeps the bitmaps of the
 * sheets it last wrote. The tests check the sheet count and A4 size with PDFBox, and the width of
 * each image drawn, read from Robolectric's bitmap descriptions. Both the multipage PrintAdapter
 * and the ResizedPrintAdapter are covered for page requests, cancellation and failures.
 */
package lu.zentabex.printresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.adapter.SettingsAdapter;
import lu.zentabex.printresizer.host.HostPdfDocument;
import lu.zentabex.printresizer.host.HostPrintManager;
import lu.zentabex.printresizer.model.Paper;
import lu.zentabex.printresizer.pdf.ResizedPrintAdapter;
import lu.zentabex.printresizer.print.PrintAdapter;
import lu.zentabex.printresizer.project.PageModel;
import lu.zentabex.printresizer.project.PdfBitmapCache;
import lu.zentabex.printresizer.render.ExecutorHolder;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

	/**
	 * Matches Robolectric's description of one bitmap drawn on a bitmap: group 1 is its height and
	 * group 2 its width, which may be negative or in E notation.
	 */
	private static final Pattern DRAWN = Pattern.compile("Bitmap at \\([^)]*\\) with height=([-\\d.E]+) and width=([-\\d.E]+)");

	private ResizeActivity activity;

	/**
	 * The printing feature is set before the activity is built, since the print item and the
	 * unsupported notice depend on it.
	 */
	private void start(boolean printing) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, printing);
		activity = Robolectric.buildActivity(ResizeActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
	}

	private Fragment top() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.rootContainer);
	}

	/** The shown fragment's options menu as the action bar prepares it. */
	private Menu menu() {
		Menu menu = new PopupMenu(activity, null).getMenu();
		top().onCreateOptionsMenu(menu, activity.getMenuInflater());
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void select(int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(id));
		ShadowLooper.idleMainLooper();
	}

	private int elementCount() {
		int n = 0;
		for (PageModel page : activity.getProject().getPages()) n += page.getElementList().size();
		return n;
	}

	/** Opens PNGs of the given sizes (width, height pairs) in one "open images" picker result. */
	private void openImages(int... sizes) throws Exception {
		ClipData clip = null;
		for (int i = 0; i < sizes.length; i += 2) {
			// Each file is named after its size, for example "20x40.png", so equal sizes reuse one
			// file.
			File file = new File(activity.getCacheDir(), "generated/" + sizes[i] + "x" + sizes[i + 1] + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				Bitmap.createBitmap(sizes[i], sizes[i + 1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			Uri uri = FileProvider.getUriForFile(activity, "org.example.printresizer.provider", file);
			if (clip == null) clip = ClipData.newRawUri("", uri); else clip.addItem(new ClipData.Item(uri));
		}
		// The target total is taken before picking: one new element per width and height pair, so
		// (20, 40, 10, 40) adds two.
		int expected = elementCount() + sizes.length / 2;
		select(R.id.item_open_images);
		Intent result = new Intent();
		result.setClipData(clip);
		// Answers the picker intent that the activity started for a result.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		EditTest.await(() -> elementCount() == expected);
	}

	private void clickSetting(int optionId) {
		ListView list = top().getView().findViewById(R.id.listView);
		SettingsAdapter adapter = (SettingsAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Clicks the row whose entry value is the option id.
			if (adapter.getEntry(i).getValue() == optionId) list.performItemClick(adapter.getView(i, null, list), i, i);
		}
		ShadowLooper.idleMainLooper();
	}

	private void back() {
		// A key down and a key up are both sent, as from a real back key.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	/** Settings, paper format: X = 2 (Y stays 1); back to the page, where a tall image is arranged into each half. */
	private void halvesOnA4() throws Exception {
		select(R.id.item_settings);
		clickSetting(R.id.paper_option_format);
		// Spinner position 1 gives an X factor of 2, which the wait below confirms has reached the
		// project.
		top().getView().<Spinner>findViewById(R.id.multiplyPagesXSpinner).setSelection(1);
		EditTest.await(() -> activity.getProject().getPaper().getXFactor() == 2);
		// The first back leaves the paper format screen, the second leaves the settings.
		back();
		back();
		openImages(20, 40, 10, 40);
		select(R.id.item_arrange);
	}

	/** Two pages: the first holds a 20 x 40 image, the second a 10 x 40 one. */
	private void twoPages() throws Exception {
		openImages(20, 40);
		select(R.id.item_switch_page);
		select(R.id.item_add_page);
		openImages(10, 40);
	}

	/** Prints from the menu and returns the PDF the spooler received. */
	private File print() throws InterruptedException {
		select(R.id.item_print);
		// Waits up to 20 s; on failure no file arrives and the status holds the error instead.
		File pdf = HostPrintManager.awaitPrint(20000);
		assertEquals("finished", HostPrintManager.getStatus());
		return pdf;
	}

	private static void assertA4Sheets(File pdf, int count) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(count, doc.getNumberOfPages());
			for (PDPage page : doc.getPages()) {
				// A4 is 595 x 842 points, checked to within one point.
				assertEquals(595, page.getMediaBox().getWidth(), 1);
				assertEquals(842, page.getMediaBox().getHeight(), 1);
			}
		}
	}

	/** Per written sheet, the widths of the bitmaps drawn on it. */
	private static List<List<Float>> drawnWidths() {
		List<List<Float>> sheets = new ArrayList<>();
		for (Bitmap sheet : HostPdfDocument.getLastWrittenPages()) {
			List<Float> widths = new ArrayList<>();
			Matcher m = DRAWN.matcher(shadowOf(sheet).getDescription());
			while (m.find()) widths.add(Float.parseFloat(m.group(2)));
			sheets.add(widths);
		}
		return sheets;
	}

	/** Plays the spooler: lays the adapter out on A4 and asks for the ranges; the callbacks' reports collect in the list. */
	private static List<Object> write(PrintDocumentAdapter adapter, ParcelFileDescriptor fd, CancellationSignal signal, PageRange... ranges) {
		// A thread-safe list, since the callbacks may report from another thread while the test
		// reads the list.
		List<Object> reports = new CopyOnWriteArrayList<>();
		// A4 at 300 dpi with no margins.
		PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				.setResolution(new PrintAttributes.Resolution("pdf", "PDF", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
		// The layout report, the page count, comes first; the write then adds the written ranges,
		// "failed" or "cancelled".
		adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
			@Override
			public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
				reports.add(info.getPageCount());
			}
		}, null);
		adapter.onWrite(ranges, fd, signal, new PrintDocumentAdapter.WriteResultCallback() {
			@Override
			public void onWriteFinished(PageRange[] pages) {
				reports.add(pages);
			}

			@Override
			public void onWriteFailed(CharSequence error) {
				reports.add("failed");
			}

			@Override
			public void onWriteCancelled() {
				reports.add("cancelled");
			}
		});
		return reports;
	}

	private static ParcelFileDescriptor open(File file) throws Exception {
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
	}

	/** Waits for the write's report, and for the write task to end (a second report would come from it). */
	private static List<Object> finish(List<Object> reports) throws Exception {
		// Waits for both the layout and the write report, then for an empty task on the print
		// executor, so that a second write report could not go unseen.
		EditTest.await(() -> reports.size() > 1);
		ExecutorHolder.INSTANCE.getPrintExecutor().submit(() -> { }).get();
		return reports;
	}

	/** The position of the page in the written file, as the spooler reads the reported ranges. */
	private static int sheetOf(PageRange[] written, int page) {
		// ALL_PAGES keeps the page's own position; otherwise, for ranges [0-0, 2-3], page 3 lies
		// after one sheet at 1 + 3 - 2 = 2, and an unwritten page gives -1.
		int index = 0;
		for (PageRange range : written) {
			if (range.equals(PageRange.ALL_PAGES)) return page;
			if (page >= range.getStart() && page <= range.getEnd()) return index + page - range.getStart();
			index += range.getEnd() - range.getStart() + 1;
		}
		return -1;
	}

	/** Holds the page while the write task draws it, cancels, then lets the drawing finish. */
	private List<Object> cancelWhileDrawing(PrintDocumentAdapter adapter) throws Exception {
		// Finds the thread that runs print tasks by having it return itself.
		Thread printer = ExecutorHolder.INSTANCE.getPrintExecutor().submit(Thread::currentThread).get();
		CancellationSignal signal = new CancellationSignal();
		PageModel page = activity.getProject().getPages().get(0);
		try (ParcelFileDescriptor fd = open(File.createTempFile("cancelled", ".pdf"))) {
			List<Object> reports;
			// While the test holds the page's monitor, the write task blocks when it locks the
			// page to draw; the test polls for at most 200 x 50 ms = 10 s, then cancels before
			// letting go.
			synchronized (page) {
				reports = write(adapter, fd, signal, PageRange.ALL_PAGES);
				for (int i = 0; i < 200 && printer.getState() != Thread.State.BLOCKED; i++) Thread.sleep(50);
				assertEquals(Thread.State.BLOCKED, printer.getState());
				signal.cancel();
			}
			// The descriptor is closed only after both reports have arrived.
			return finish(reports);
		}
	}

	@Test
	public void splitPagePrintsItsTwoHalvesOnTwoA4Sheets() throws Exception {
		// Settings offer the multipage switch on Android 5.0 only; elsewhere the stored value decides
		PrintResizerApplication.Companion.getSettings().setMultipageEnabled(false);
		start(true);
		halvesOnA4();
		File pdf = print();
		// With multipage off the menu print uses ResizedPrintAdapter; with it on, PrintAdapter, as
		// the next test shows.
		assertTrue(HostPrintManager.getLastAdapter() instanceof ResizedPrintAdapter);
		assertA4Sheets(pdf, 2);
		// The 20 x 40 image on the left sheet, the 10 x 40 one on the right
		assertEquals(List.of(List.of(420.5f), List.of(210.25f)), drawnWidths());
	}

	@Test
	public void multipagePrintCoversEveryPage() throws Exception {
		start(true);
		twoPages();
		File pdf = print();
		assertTrue(HostPrintManager.getLastAdapter() instanceof PrintAdapter);
		assertA4Sheets(pdf, 2);
		assertEquals(List.of(List.of(420.5f), List.of(210.25f)), drawnWidths());
	}

	@Test
	public void aRequestForPageTwoYieldsTheRightHalf() throws Exception {
		start(true);
		halvesOnA4();
		// Each pass prints from the menu, then asks that adapter for page 2 alone.
		for (boolean multipage : new boolean[]{true, false}) {
			activity.getSettings().setMultipageEnabled(multipage);
			print();
			File file = File.createTempFile("page2", ".pdf");
			List<Object> reports;
			try (ParcelFileDescriptor fd = open(file)) {
				// PageRange(1, 1) is the second page, counted from zero.
				reports = finish(write(HostPrintManager.getLastAdapter(), fd, new CancellationSignal(), new PageRange(1, 1)));
			}
			// Layout still reports two pages for the two halves.
			assertEquals(2, reports.get(0));
			// The adapter may write more sheets than were asked for, so the reported ranges locate
			// the second page in the file.
			int sheet = sheetOf((PageRange[]) reports.get(1), 1);
			try (PDDocument doc = PDDocument.load(file)) {
				assertTrue(sheet >= 0 && sheet < doc.getNumberOfPages());
			}
			assertEquals(List.of(210.25f), drawnWidths().get(sheet));
		}
	}

	@Test
	public void anXFactorOfZeroCountsAsOneColumn() throws Exception {
		start(true);
		// X factor 0 and Y factor 2 must still give two sheets, as X = 1 would.
		activity.setPaper(new Paper(PrintAttributes.MediaSize.ISO_A4, 0, 2, true));
		for (boolean multipage : new boolean[]{true, false}) {
			activity.getSettings().setMultipageEnabled(multipage);
			assertA4Sheets(print(), 2);
		}
	}

	@Test
	public void withoutThePrintingFeatureTheItemIsHiddenAndANoticeShows() {
		start(false);
		assertFalse(menu().findItem(R.id.item_print).isVisible());
		assertNotNull(SettingsTest.findText(activity.getWindow().getDecorView(), activity.getString(R.string.feature_printing_unsupported)));
	}

	@Test
	public void aWriteCancelledWhileDrawingIsReportedOnlyAsCancelled() throws Exception {
		// A fixed print quality: the automatic one measures the pages before drawing
		PrintResizerApplication.Companion.getSettings().setPixelsPerInch(150);
		start(true);
		openImages(20, 40);
		for (boolean multipage : new boolean[]{true, false}) {
			activity.getSettings().setMultipageEnabled(multipage);
			print();
			// Layout reports the one page, and the write reports only its cancellation, with
			// neither a failure nor written ranges.
			assertEquals(List.of(1, "cancelled"), cancelWhileDrawing(HostPrintManager.getLastAdapter()));
		}
	}

	@Test
	public void failuresReachTheSpoolerAndTheUser() throws Exception {
		start(true);
		openImages(20, 40);
		// The stored image can no longer be read: the automatic print quality fails to measure it
		File[] stored = new File(((PdfBitmapCache) activity.getImageStore()).getProjectDir(), "bitmaps").listFiles();
		assertEquals(1, stored.length);
		assertTrue(stored[0].delete() && stored[0].mkdir());
		select(R.id.item_print);
		// No PDF reaches the spooler, and the status carries the exception.
		assertNull(HostPrintManager.awaitPrint(20000));
		assertTrue(HostPrintManager.getStatus(), HostPrintManager.getStatus().startsWith("failed: java.io.FileNotFoundException"));

		// No activity can show the print dialog
		HostPrintManager.setNoPrintActivity(true);
		select(R.id.item_print);
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(activity.getString(R.string.print_error_no_activity), message.getText().toString());
	}

}
