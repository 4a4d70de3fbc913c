/*
 * Drives the editor's export wizard end to end under Robolectric. Each test opens two images
 * through the picker and walks the export dialog's format, quality and destination steps. It then
 * plays the other side of the resulting intent: it reads the shared file through the chooser's
 * stream URI, or it answers the create-document request with a target file. Output is checked by
 * decoding it with BitmapFactory or PDFBox, and by counting bitmap draws in the descriptions
 * captured at compression time. Drawn.written is static, so stop() clears it after each test and
 * export() clears it just before the final click.
 */
package lu.zentabex.printresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.print.PrintAttributes;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNativeBitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.events.Flag;
import lu.zentabex.printresizer.host.HostPdfDocument;
import lu.zentabex.printresizer.launch.StartScreen;
import lu.zentabex.printresizer.model.Paper;
import lu.zentabex.printresizer.project.PageModel;

/**
 * The config swaps Robolectric's bitmap shadow for Drawn in every test of this class, so bitmap
 * compression also records what was drawn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExportTest.Drawn.class)
public class ExportTest {

	/**
	 * Row positions in the wizard's format list; export() clicks the row with this value as both
	 * position and id, and only JPEG is expected to reach the quality step.
	 */
	private static final int PDF = 0, PNG = 1, JPEG = 2;
	/**
	 * A file URI inside a directory that this code never creates, so writing to it is expected to
	 * fail; the error test hands it back as the document target.
	 */
	private static final Uri UNWRITABLE = Uri.fromFile(new File("/nonexistent/export"));

	/** Legacy graphics draws no pixels; a bitmap's description lists what was drawn on it, kept here when it is compressed. */
	@Implements(value = Bitmap.class, shadowPicker = Drawn.Picker.class)
	public static class Drawn extends ShadowLegacyBitmap {
		/**
		 * Static so that every bitmap's shadow appends to one shared list; tests read get(0), the
		 * first bitmap compressed after export() cleared it.
		 */
		static final List<String> written = new ArrayList<>();

		/**
		 * Lets Robolectric use Drawn in legacy graphics mode and the native bitmap shadow
		 * otherwise, so the override applies only where descriptions record draws instead of
		 * pixels.
		 */
		public static final class Picker extends GraphicsShadowPicker<Object> {
			public Picker() {
				super(Drawn.class, ShadowNativeBitmap.class);
			}
		}

		@Implementation
		protected boolean compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
			// Compresses first and records afterwards, so the stored description already ends with
			// the compression note that the JPEG check reads, e.g. "compressed as JPEG with
			// quality 40".
			boolean done = super.compress(format, quality, stream);
			written.add(getDescription());
			return done;
		}
	}

	/** How many bitmaps were drawn on a page, from its description. */
	private static int images(String description) {
		// Each drawn bitmap adds one "Bitmap at" phrase, and splitting yields one more piece than
		// there are matches. For example, a description holding two such phrases with text after
		// each splits into 3 pieces, giving 2.
		return description.split("Bitmap at").length - 1;
	}

	/** Records each export Flag with the activity's exporting state when it arrives. */
	public static class Flags {
		final List<String> seen = new ArrayList<>();
		final ResizeActivity activity;

		Flags(ResizeActivity activity) {
			this.activity = activity;
		}

		@Subscribe
		public void on(Flag flag) {
			// Pairs the flag's enabled value with getExporting() at delivery time. For example,
			// "true/true" means the flag was raised while exporting was already set.
			seen.add(flag.getEnabled() + "/" + activity.getExporting().get());
		}
	}

	private ActivityController<ResizeActivity> controller;
	private ResizeActivity activity;

	@After
	public void stop() {
		// controller is set only by startWithTwoImages, so it may be null if a test failed before
		// that; the shared capture list is cleared either way so the next test's get(0) is not
		// stale.
		if (controller != null) controller.pause().stop().destroy();
		Drawn.written.clear();
	}

	private void menu(int id) {
		// Builds a throwaway menu, lets the fragment tagged resize_frag inflate its options into
		// it, then dispatches the chosen item as an options-panel pick; idling the main looper
		// runs whatever the selection posted.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.getSupportFragmentManager().findFragmentByTag("resize_frag").onCreateOptionsMenu(menu, activity.getMenuInflater());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		ShadowLooper.idleMainLooper();
	}

	/** Starts the editor and opens a red landscape and a blue portrait PNG through the "open images" picker. */
	private void startWithTwoImages() throws Exception {
		controller = Robolectric.buildActivity(ResizeActivity.class).setup();
		activity = controller.get();
		// Registers the provider under host.share, the authority of the content URIs built below,
		// so the editor can open those cache files.
		Robolectric.setupContentProvider(StartScreen.SharedFiles.class, "host.share");
		ClipData clip = null;
		for (int i = 0; i < 2; i++) {
			File png = new File(activity.getCacheDir(), i + ".png");
			// i = 0 gives a 40x20 landscape bitmap and i = 1 a 20x40 portrait one.
			Bitmap bitmap = Bitmap.createBitmap(40 - 20 * i, 20 + 20 * i, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(i == 0 ? Color.RED : Color.BLUE);
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			Uri uri = new Uri.Builder().scheme("content").authority("host.share").path(png.getPath()).build();
			// The first URI creates the ClipData and the second is added as an item, so the result
			// carries both images as one multi-select pick.
			if (clip == null) clip = ClipData.newRawUri("", uri); else clip.addItem(new ClipData.Item(uri));
		}
		menu(R.id.item_open_images);
		Intent result = new Intent();
		result.setClipData(clip);
		// Answers the request the menu item started with RESULT_OK and the clip.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, result);
		PageModel page = activity.getProject().getPages().iterator().next();
		EditTest.await(() -> page.getElementList().size() == 2);
		// Drops the picker request so that later peek and get calls see only intents started by
		// the export.
		shadowOf(activity).clearNextStartedActivities();
	}

	/** Walks the export wizard: format, quality (lossy formats only), then "save as file" or "share". */
	private void export(int format, int quality, boolean share) {
		menu(R.id.item_export);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		View root = dialog.getWindow().getDecorView();
		// The format list is found as the list whose adapter has four rows, and the destination
		// list later as the one with two.
		list(root, 4).performItemClick(null, format, format);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		SeekBar bar = find(root, SeekBar.class);
		// Only JPEG must show a quality bar; PNG and PDF go straight to the destination step.
		assertEquals(format == JPEG, bar != null);
		if (bar != null) {
			bar.setProgress(quality);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		// In the two-row destination list, row 0 saves as a file and row 1 shares.
		list(root, 2).performItemClick(null, share ? 1 : 0, share ? 1 : 0);
		// The positive button carries the export label only on the last step, which confirms the
		// wizard got there.
		assertEquals(activity.getString(R.string.export), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		Drawn.written.clear();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	private static ListView list(View view, int entries) {
		// Depth-first search from the given view for the first ListView whose adapter holds
		// exactly that many rows; returns null when none matches.
		if (view instanceof ListView && ((ListView) view).getAdapter().getCount() == entries) return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = list(((ViewGroup) view).getChildAt(i), entries);
			if (found != null) return found;
		}
		return null;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The file the share chooser hands on, read through its FileProvider URI. */
	private byte[] shared(String type) throws Exception {
		EditTest.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(type, send.getType());
		// The receiving app can read the stream only if the read-grant flag is set on the send
		// intent.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Strips everything after the last slash, so only the provider authority and the
		// generated/ folder are checked, not the file name.
		assertEquals("content://org.example.printresizer.provider/generated/", uri.toString().replaceAll("[^/]*$", ""));
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}

	/** Plays the document app: answers the CREATE_DOCUMENT request with the target, then waits for the export to end. */
	private void save(String type, String title, Uri target) throws Exception {
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
		assertEquals(type, request.getType());
		assertEquals(title, request.getStringExtra(Intent.EXTRA_TITLE));
		// Counts the dialogs shown so far, so the dialog that appears once the result is delivered
		// can be picked by index and awaited until it closes.
		int shown = ShadowDialog.getShownDialogs().size();
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(target));
		Dialog wait = ShadowDialog.getShownDialogs().get(shown);
		EditTest.await(() -> !wait.isShowing());
	}

	/** The messages of the dialogs showing now, which are then closed. */
	private static List<String> messages() {
		List<String> out = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing()) continue;
			// Only the first line of each message is kept. Each showing dialog is dismissed so
			// that a later call does not collect it again.
			out.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().split("\n")[0]);
			dialog.dismiss();
		}
		return out;
	}

	@Test
	public void imageExportsAreThePageAtPrintSizeSharedOrSaved() throws Exception {
		startWithTwoImages();
		Flags flags = new Flags(activity);
		EventBus.getDefault().register(flags);
		Paper paper = activity.getProject().getPaper();
		// Expected image size in pixels is the paper's scaled size times 0.096, rounded. For
		// example, a scaled width of 2100 gives 201.6, so 202.
		int width = Math.round(paper.getScaledWidth() * 0.096f), height = Math.round(paper.getScaledHeight() * 0.096f);

		export(PNG, 0, true);
		byte[] png = shared("image/png");
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
		// Two draws in the first compressed bitmap's description show that both opened images were
		// painted onto the exported page.
		assertEquals(2, images(Drawn.written.get(0)));
		// The surface was paused while the page was drawn, and runs again after
		assertEquals(Arrays.asList("true/true", "false/false"), flags.seen);
		EventBus.getDefault().unregister(flags);

		File jpeg = new File(activity.getCacheDir(), "saved.jpeg");
		export(JPEG, 40, false);
		save("image/jpeg", "export.jpeg", Uri.fromFile(jpeg));
		bitmap = BitmapFactory.decodeFile(jpeg.getPath());
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
		assertEquals(2, images(Drawn.written.get(0)));
		assertTrue(Drawn.written.get(0).endsWith("compressed as JPEG with quality 40"));
		// Saving to a file must not start any further activity, such as the share chooser.
		assertNull(shadowOf(activity).peekNextStartedActivity());
	}

	@Test
	public void pdfIsOneSheetOrInMultipageModeEveryPageSplitIntoXTimesYSheets() throws Exception {
		startWithTwoImages();
		PrintAttributes.MediaSize media = activity.getProject().getPaper().getMediaSize();
		// Sheet size in PDF points: mils are thousandths of an inch and a point is 1/72 inch, so
		// the mils are multiplied by 72/1000 and truncated. For example, 8268 mils gives 595.296,
		// so 595.
		String sheet = (int) (media.getWidthMils() * 72 / 1000f) + "x" + (int) (media.getHeightMils() * 72 / 1000f);

		export(PDF, 0, true);
		try (PDDocument doc = PDDocument.load(shared("application/pdf"))) {
			assertEquals(1, doc.getNumberOfPages());
			assertEquals(sheet, (int) doc.getPage(0).getMediaBox().getWidth() + "x" + (int) doc.getPage(0).getMediaBox().getHeight());
		}
		assertEquals(2, images(shadowOf(HostPdfDocument.getLastWrittenPages().get(0)).getDescription()));

		activity.getSettings().setMultipageEnabled(true);
		// Factors 2 by 1 split each page into two sheets. After adding a second page the PDF
		// should hold 2 pages * 2 * 1 = 4 sheets, each with the same media box as before.
		activity.setPaper(activity.getProject().getPaper().withFactors(2, 1));
		activity.getProject().addPage();
		File pdf = new File(activity.getCacheDir(), "saved.pdf");
		export(PDF, 0, false);
		save("application/pdf", "export.pdf", Uri.fromFile(pdf));
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(2 * 2 * 1, doc.getNumberOfPages());
			for (PDPage page : doc.getPages()) assertEquals(sheet, (int) page.getMediaBox().getWidth() + "x" + (int) page.getMediaBox().getHeight());
		}
		assertEquals(2, images(shadowOf(HostPdfDocument.getLastWrittenPages().get(0)).getDescription()));
		assertNull(shadowOf(activity).peekNextStartedActivity());
	}

	@Test
	public void unwritableTargetShowsOneTargetErrorAndMissingDocumentAppIsReported() throws Exception {
		startWithTwoImages();
		String targetError = activity.getString(R.string.export_target_error);
		export(PNG, 0, false);
		// A failed write must surface as exactly one dialog carrying the target error; messages()
		// also closes it before the next attempt.
		save("image/png", "export.png", UNWRITABLE);
		assertEquals(Arrays.asList(targetError), messages());

		export(PDF, 0, false);
		save("application/pdf", "export.pdf", UNWRITABLE);
		assertEquals(Arrays.asList(targetError), messages());

		// Multipage: PrintJob reports the failure once and nothing is shared
		activity.getSettings().setMultipageEnabled(true);
		export(PDF, 0, false);
		save("application/pdf", "export.pdf", UNWRITABLE);
		assertEquals(Arrays.asList(targetError), messages());
		assertNull(shadowOf(activity).peekNextStartedActivity());

		// With activity checking on, starting an intent that no installed activity resolves fails.
		// The export therefore reports the no-chooser error instead of issuing a create-document
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		export(PNG, 0, false);
		assertEquals(Arrays.asList(activity.getString(R.string.export_error_no_chooser_app)), messages());
	}
}
