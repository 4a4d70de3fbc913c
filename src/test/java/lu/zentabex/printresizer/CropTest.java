/*
 * Robolectric tests that crop an element on the crop screen and hand the result back to
 * ResizeActivity. Each test first calls start(), which registers StartScreen.SharedFiles and
 * launches the activity. Files written to the activity's files dir are passed on as content uris
 * for that provider. open() answers the fragment's picker with such a uri, startCropper() drives
 * the element's options dialog to its crop entry and keeps the started intent in cropIntent, and
 * cropAndReturn() presses crop and delivers the result. Work off the main thread is awaited with
 * waitFor, which polls while idling the main looper.
 */
package lu.zentabex.printresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.theartofdev.edmodo.cropper.CropImageView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import lu.zentabex.printresizer.activities.CoolerCropImageActivity;
import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.adapter.IconWithTextAdapter;
import lu.zentabex.printresizer.context.PageElement;
import lu.zentabex.printresizer.dialog.OptionsMenu;
import lu.zentabex.printresizer.element.Element;
import lu.zentabex.printresizer.element.ElementPDF;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.launch.StartScreen;
import lu.zentabex.printresizer.model.FloatSize;
import lu.zentabex.printresizer.model.TypedUuid;
import lu.zentabex.printresizer.project.PageModel;
import lu.zentabex.printresizer.resize.ResizeFragment;

@RunWith(RobolectricTestRunner.class)
public class CropTest {

	/**
	 * Set by start(), so each test must call it first.
	 */
	private ResizeActivity activity;
	private ResizeFragment fragment;
	/**
	 * Written by startCropper() and read by cropAndReturn(), which therefore only works after a
	 * cropper was started.
	 */
	private Intent cropIntent;

	@Test
	public void cropImageElementAndUndo() throws Exception {
		start();
		// 400 x 400 blue with a red 200 x 100 block at (100, 200)
		Bitmap image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		for (int y = 200; y < 300; y++) for (int x = 100; x < 300; x++) image.setPixel(x, y, Color.RED);
		ResizableElement element = open(R.id.item_open_images, write("pic.png", image));
		// Content and size are kept so undo can be checked against them.
		Element original = element.getContent();
		FloatSize size = element.getSize();

		CoolerCropImageActivity crop = openCropper(element);
		Toolbar bar = crop.findViewById(androidx.appcompat.R.id.action_bar);
		Menu menu = bar.getMenu();
		assertFalse(menu.findItem(R.id.item_menu_unlock_aspect_ratio).isVisible());
		select(crop, menu, R.id.item_menu_lock_4_3_aspect_ratio);
		// A 4:3 box inside the 400 x 400 image is 400 wide, so its height is 400 * 3 / 4 = 300.
		assertEquals(300, ((CropImageView) crop.findViewById(R.id.cropImageView)).getCropRect().height());
		// Locking shows the unlock item and hides the lock item, and unlocking reverses this.
		assertTrue(menu.findItem(R.id.item_menu_unlock_aspect_ratio).isVisible());
		assertFalse(menu.findItem(R.id.item_menu_lock_aspect_ratio).isVisible());
		select(crop, menu, R.id.item_menu_unlock_aspect_ratio);
		assertFalse(menu.findItem(R.id.item_menu_unlock_aspect_ratio).isVisible());
		assertTrue(menu.findItem(R.id.item_menu_lock_aspect_ratio).isVisible());

		// Selects exactly the red block, (100, 200) to (300, 300), so the result is 200 x 100 and
		// red at both corners.
		Bitmap cropped = cropAndReturn(crop, new Rect(100, 200, 300, 300), element);
		assertEquals(200, cropped.getWidth());
		assertEquals(100, cropped.getHeight());
		assertEquals(Color.RED, cropped.getPixel(0, 0));
		assertEquals(Color.RED, cropped.getPixel(199, 99));
		// The crop is fitted into the old 400 x 400 box: full width, half height.
		assertEquals(size.getWidth(), element.getSize().getWidth(), 0.01f);
		assertEquals(size.getWidth() / 2, element.getSize().getHeight(), 0.01f);

		// Undo goes through the fragment menu and is applied asynchronously, hence the wait before
		// the size and the image are checked again.
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.item_undo));
		waitFor(() -> element.getContent().equals(original));
		assertEquals(size.getHeight(), element.getSize().getHeight(), 0.01f);
		assertEquals(400, image(element).getHeight());
	}

	@Test
	public void cropPdfElementFromItsRendering() throws Exception {
		start();
		// A blank single-page PDF with a 400 x 400 point page, written with PDFBox.
		File pdf = new File(activity.getFilesDir(), "doc.pdf");
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(new PDRectangle(400, 400)));
			doc.save(pdf);
		}
		ResizableElement element = open(R.id.item_open_files, uriOf(pdf));
		assertTrue(element.getContent() instanceof ElementPDF);
		FloatSize size = element.getSize();

		CoolerCropImageActivity crop = openCropper(element);
		CropImageView view = crop.findViewById(R.id.cropImageView);
		// The crop view's starting selection is used as the reference size for the rendered page.
		Rect whole = view.getCropRect();
		// Takes the top-left region, half the width by a quarter of the height, using integer
		// division.
		Bitmap cropped = cropAndReturn(crop, new Rect(0, 0, whole.width() / 2, whole.height() / 4), element);
		assertEquals(whole.width() / 2, cropped.getWidth());
		assertEquals(whole.height() / 4, cropped.getHeight());
		assertEquals(size.getWidth(), element.getSize().getWidth(), 0.01f);
		// Width stays the same and height follows the crop's aspect. For example, a 400 x 400
		// reference gives a 200 x 100 crop, so the height is half the width.
		assertEquals(size.getWidth() * cropped.getHeight() / cropped.getWidth(), element.getSize().getHeight(), 0.01f);
	}

	@Test
	public void unreadableImageShowsCropError() throws Exception {
		start();
		ResizableElement element = open(R.id.item_open_images, write("pic.png", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
		Intent intent = startCropper(element);
		// The source uri sits in the extras bundle of the crop intent. Deleting its file leaves
		// the crop screen nothing to load.
		Uri source = intent.getBundleExtra("CROP_IMAGE_EXTRA_BUNDLE").getParcelable("CROP_IMAGE_EXTRA_SOURCE");
		assertTrue(new File(source.getPath()).delete());
		CoolerCropImageActivity crop = Robolectric.buildActivity(CoolerCropImageActivity.class, intent).setup().get();
		// The crop screen finishes as soon as it is set up, with result code 204. That code is
		// then handed back to ResizeActivity with the intent that started it.
		assertEquals(204, shadowOf(crop).getResultCode());
		shadowOf(activity).receiveResult(intent, 204, shadowOf(crop).getResultIntent());
		// Running the main looper lets the activity show its error dialog.
		ShadowLooper.idleMainLooper();
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(activity.getString(R.string.crop_error), message.getText().toString());
	}

	private void start() {
		// The provider must exist before any "host.share" uri is opened.
		Robolectric.setupContentProvider(StartScreen.SharedFiles.class, "host.share");
		activity = Robolectric.buildActivity(ResizeActivity.class).setup().get();
		// Runs work posted during startup before the fragment in rootContainer is looked up.
		ShadowLooper.idleMainLooper();
		fragment = (ResizeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rootContainer);
	}

	private Uri write(String name, Bitmap bitmap) throws Exception {
		File file = new File(activity.getFilesDir(), name);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return uriOf(file);
	}

	private Uri uriOf(File file) {
		// The uri path is the file's path, which SharedFiles opens unchanged.
		return new Uri.Builder().scheme("content").authority("host.share").path(file.getPath()).build();
	}

	/** Picks the file through the fragment's picker and returns the element it makes. */
	private ResizableElement open(int item, Uri uri) throws Exception {
		// The menu item makes the fragment start a picker for result. The test takes that intent
		// and answers it with RESULT_OK and the uri as data.
		fragment.onOptionsItemSelected(new RoboMenuItem(item));
		ShadowActivity shadow = shadowOf(activity);
		Intent picker = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		PageModel page = activity.getProject().getPages().get(0);
		// Expects the first page to be empty beforehand, and waits until the loaded file has been
		// added as its only element.
		waitFor(() -> page.getElementList().size() == 1);
		return page.getElementList().iterator().next();
	}

	private CoolerCropImageActivity openCropper(ResizableElement element) throws Exception {
		return Robolectric.buildActivity(CoolerCropImageActivity.class, startCropper(element)).setup().get();
	}

	/** Options list of the element, its crop entry; returns the intent of the started crop screen. */
	private Intent startCropper(ResizableElement element) throws Exception {
		// Shows the element's options dialog the way the fragment would.
		OptionsMenu.INSTANCE.showOptions(activity, PageElement.FACTORY.createElement(fragment.getPageContext(), element), element, fragment);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		IconWithTextAdapter adapter = (IconWithTextAdapter) list.getAdapter();
		int position = 0;
		while (adapter.getEntry(position).getId() != R.id.item_crop) position++;
		// Clicks with the adapter's view, position and id, as a tap on the list would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		ShadowActivity shadow = shadowOf(activity);
		// The crop screen is started asynchronously, so the test waits for the recorded start.
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(203, started.requestCode);
		return cropIntent = started.intent;
	}

	private void select(Activity crop, Menu menu, int id) {
		// The item must be handled, and idling lets the menu visibility changes take effect before
		// they are asserted.
		assertTrue(crop.onOptionsItemSelected(menu.findItem(id)));
		ShadowLooper.idleMainLooper();
	}

	/** Sets the selection, presses crop, hands the result back; returns the new content's image. */
	private Bitmap cropAndReturn(CoolerCropImageActivity crop, Rect rect, ResizableElement element) throws Exception {
		// The old content is kept so the test can tell when the crop result has replaced it.
		Element before = element.getContent();
		CropImageView view = crop.findViewById(R.id.cropImageView);
		view.setCropRect(rect);
		Toolbar bar = crop.findViewById(androidx.appcompat.R.id.action_bar);
		assertTrue(crop.onOptionsItemSelected(bar.getMenu().findItem(R.id.crop_image_menu_crop)));
		assertTrue(crop.isFinishing());
		ShadowActivity shadowCrop = shadowOf(crop);
		assertEquals(Activity.RESULT_OK, shadowCrop.getResultCode());
		// Delivers the result with cropIntent, the intent captured by startCropper.
		shadowOf(activity).receiveResult(cropIntent, shadowCrop.getResultCode(), shadowCrop.getResultIntent());
		waitFor(() -> !element.getContent().equals(before));
		return image(element);
	}

	/** The image file behind the element's content. */
	private Bitmap image(ResizableElement element) throws Exception {
		// Decodes the first project resource that the element's current content refers to. If none
		// does, the test fails.
		for (TypedUuid id : activity.getProject().getResources()) {
			if (element.getContent().hasResource(id)) {
				try (InputStream in = activity.getImageStore().openStream(id)) {
					return BitmapFactory.decodeStream(in);
				}
			}
		}
		throw new AssertionError("No resource for the cropped content");
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives a 20 s deadline. A condition that throws ends the wait with that exception.
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round idles the main looper and then sleeps 20 ms, so both posted callbacks and
			// background threads can move on before the next check.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
