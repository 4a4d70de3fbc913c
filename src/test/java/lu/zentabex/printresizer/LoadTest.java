/*
 * Robolectric tests that feed files to ResizeActivity, through shared intents or through the
 * results of its "open images" and "open files" pickers, and then check the elements that end up
 * on the project's pages. Each test writes PNG, JPEG or PDF files into the app's files directory
 * and hands them over as content URIs under the "host.share" authority, which the provider
 * registered before each test answers. Dialogs are checked through their text views or their
 * page-range field. EditTest.await polls for work that finishes in the background.
 */
package lu.zentabex.printresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.exifinterface.media.ExifInterface;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.element.ElementPDF;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.host.HostSurfaceView;
import lu.zentabex.printresizer.launch.StartScreen;
import lu.zentabex.printresizer.project.PageModel;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {

	/**
	 * Registers the provider before each test so that URIs built by serve() can be opened while
	 * the activity loads them.
	 */
	@Before
	public void serveFiles() {
		Robolectric.setupContentProvider(StartScreen.SharedFiles.class, "host.share");
	}

	@Test
	public void sharedImagesBecomeElementsWithExifOrientation() throws Exception {
		// The JPEG is 40 x 20 pixels, so it is landscape until the rotate-90 EXIF tag written
		// below is applied.
		Uri turned = image("b.jpg", 40, 20, Bitmap.CompressFormat.JPEG);
		// serve() put the file's absolute path into the URI path, so getPath() gives the file back
		// and the tag can be written in place.
		ExifInterface exif = new ExifInterface(new File(turned.getPath()));
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		ResizeActivity activity = start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(
				Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(image("a.png", 40, 20, Bitmap.CompressFormat.PNG), turned))));
		// Loading runs in the background, so the test polls until both shared images are elements.
		EditTest.await(() -> elements(activity).size() == 2);
		// a.png stays landscape, the 40x20 JPEG is turned upright by its EXIF tag
		assertEquals(1, elements(activity).stream().filter(e -> e.getSize().getHeight() > e.getSize().getWidth()).count());
	}

	@Test
	public void sharedTextShowsWrongMediaType() throws Exception {
		File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
		Files.write(text.toPath(), "hello".getBytes());
		// The controller is kept so that the test can pause and resume the activity later.
		ActivityController<ResizeActivity> controller = Robolectric.buildActivity(ResizeActivity.class,
				new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, serve(text))).setup();
		ResizeActivity activity = controller.get();
		// Runs posted work so that the error dialog has been shown before the test looks for it.
		ShadowLooper.idleMainLooper();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(texts(shown.getWindow().getDecorView()).contains(activity.getString(R.string.wrong_media_type)));
		assertTrue(elements(activity).isEmpty());
		// shown once, not again on the next resume
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void openImagesLoadsPickedImage() throws Exception {
		// Starts without a launch intent, so nothing is loaded until the picker result arrives.
		ResizeActivity activity = start(null);
		Intent picker = clickMenu(activity, R.id.item_open_images);
		Intent result = new Intent().setData(image("a.png", 40, 20, Bitmap.CompressFormat.PNG));
		// The picker answers with a single URI in the intent data rather than with clip data.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
		EditTest.await(() -> elements(activity).size() == 1);
	}

	@Test
	public void openFilesAsksForPdfPagesAndDrawsEveryElement() throws Exception {
		ResizeActivity activity = start(null);
		Intent picker = clickMenu(activity, R.id.item_open_files);
		// Pages of 1:2, 1:1 and 2:1
		deliver(activity, picker, image("a.png", 40, 20, Bitmap.CompressFormat.PNG), image("b.png", 20, 40, Bitmap.CompressFormat.PNG),
				pdf("three.pdf", 100, 200, 100, 100, 200, 100));
		AlertDialog dialog = awaitPageDialog();
		EditText range = dialog.findViewById(R.id.pageRangeEditText);
		// The document has three pages, so "4" yields the page_out_of_bounds text formatted with 4
		// and 3, and OK is disabled.
		range.setText("4");
		assertEquals(activity.getString(R.string.page_out_of_bounds, 4, 3), ((TextView) dialog.findViewById(R.id.pageCountTextView)).getText().toString());
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		range.setText("1,3");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Two images plus PDF pages 1 and 3 give four elements.
		EditTest.await(() -> elements(activity).size() == 4);
		// Pages 1 and 3 are loaded, the square page 2 is not
		assertEquals(2, elements(activity).stream().filter(e -> e.getContent() instanceof ElementPDF).count());
		// a.png is 40 x 20, b.png is 20 x 40, and the loaded pages are 100 x 200 and 200 x 100, so
		// only the skipped 100 x 100 page would be square.
		assertTrue(elements(activity).stream().noneMatch(e -> e.getSize().getWidth() == e.getSize().getHeight()));
		// The page surface draws one bitmap per element
		SurfaceView surface = surface(activity.getWindow().getDecorView());
		// Robolectric describes each bitmap drawn on a bitmap with " with height=", so the number
		// of split parts minus one counts the drawn bitmaps, which must be four.
		EditTest.await(() -> HostSurfaceView.getFrame(surface) != null && shadowOf(HostSurfaceView.getFrame(surface)).getDescription().split(" with height=").length - 1 == 4);
	}

	@Test
	public void skippedPdfIsLeftOutAndUntouchedRangeLoadsFirstPage() throws Exception {
		ResizeActivity activity = start(null);
		// Both PDFs have two pages, so each one asks for a page range: one.pdf is 100 x 200 then
		// 200 x 100, and two.pdf is 200 x 100 then 100 x 200.
		deliver(activity, clickMenu(activity, R.id.item_open_files), pdf("one.pdf", 100, 200, 200, 100), pdf("two.pdf", 200, 100, 100, 200));
		// The neutral button answers the dialog for one.pdf, and awaitPageDialog then finds the
		// dialog for two.pdf.
		awaitPageDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		awaitPageDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditTest.await(() -> elements(activity).size() == 1);
		// Idling, sleeping and idling again gives any late load time to arrive, so the count below
		// also shows that no extra element came afterwards.
		ShadowLooper.idleMainLooper();
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		// Only two.pdf's first (landscape) page
		assertEquals(1, elements(activity).size());
		// two.pdf's first page is 200 x 100 points, hence wider than tall.
		assertTrue(elements(activity).get(0).getSize().getWidth() > elements(activity).get(0).getSize().getHeight());
	}

	@Test
	public void onePagePdfLoadsDirectlyAndBrokenFileReportsError() throws Exception {
		ResizeActivity activity = start(null);
		File broken = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.pdf");
		Files.write(broken.toPath(), "not a pdf".getBytes());
		// The one-page PDF loads without asking, while the text file saved as broken.pdf cannot be
		// parsed.
		deliver(activity, clickMenu(activity, R.id.item_open_files), pdf("single.pdf", 100, 200), serve(broken));
		File snapshot = new File(activity.getCacheDir(), "proj.state");
		// Waits for the load error text in the window and for proj.state to be absent from the
		// cache directory.
		EditTest.await(() -> texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.img_load_error)) && !snapshot.exists());
		assertEquals(1, elements(activity).size());
		// No page-range dialog was shown for the one-page PDF.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pageRangeEditText) != null);
	}

	/**
	 * setup() runs the activity through create, start, resume and visible before returning it.
	 */
	private static ResizeActivity start(Intent intent) {
		return Robolectric.buildActivity(ResizeActivity.class, intent).setup().get();
	}

	/**
	 * Builds the options menu into a fresh MenuBuilder, dispatches the item as the options panel
	 * would, and returns the picker intent the activity then started for a result.
	 */
	private static Intent clickMenu(ResizeActivity activity, int id) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/**
	 * The first URI creates the ClipData with an empty label and the rest are appended, so at
	 * least one URI must be given.
	 */
	private static void deliver(ResizeActivity activity, Intent picker, Uri... uris) {
		ClipData clip = ClipData.newRawUri("", uris[0]);
		for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
		Intent result = new Intent();
		result.setClipData(clip);
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
	}

	/**
	 * The one-element array lets the lambda keep the dialog it found; a dialog that lacks the
	 * range field, such as an error message, is not taken for the page dialog.
	 */
	private static AlertDialog awaitPageDialog() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		Dialog[] shown = new Dialog[1];
		EditTest.await(() -> (shown[0] = ShadowDialog.getLatestDialog()) != null && shown[0].isShowing() && shown[0].findViewById(R.id.pageRangeEditText) != null);
		return (AlertDialog) shown[0];
	}

	/**
	 * Collects the elements of every page, in page order.
	 */
	private static List<ResizableElement> elements(ResizeActivity activity) {
		List<ResizableElement> out = new ArrayList<>();
		for (PageModel p : activity.getProject().getPages()) p.elementIterator().forEachRemaining(out::add);
		return out;
	}

	/**
	 * Gathers the text of every TextView in pre-order, buttons and edit fields included, since
	 * they are TextViews too.
	 */
	private static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		if (view instanceof TextView) out.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	/**
	 * Depth-first search that returns the first SurfaceView found, or null when the tree holds
	 * none.
	 */
	private static SurfaceView surface(View view) {
		if (view instanceof SurfaceView) return (SurfaceView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			SurfaceView found = surface(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** Idles the main looper until the condition holds, at most 10 s. */
	/** A content:// uri of the file, served with the type its name gives. */
	private static Uri serve(File file) {
		// The URI path is the file's absolute path, so the file can be recovered from the URI.
		return new Uri.Builder().scheme("content").authority("host.share").path(file.getPath()).build();
	}

	/**
	 * Writes a red w x h bitmap at quality 100 in the given format; the name's extension should
	 * agree with the format.
	 */
	private static Uri image(String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 100, out);
		}
		return serve(file);
	}

	/** A PDF with one page per (width, height) pair, in points. */
	private static Uri pdf(String name, float... sizes) throws Exception {
		// Sizes are read in pairs, so (100, 200, 100, 100) gives two pages, and an odd count would
		// fail on the missing height.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < sizes.length; i += 2) doc.addPage(new PDPage(new PDRectangle(sizes[i], sizes[i + 1])));
			doc.save(file);
		}
		return serve(file);
	}
}
