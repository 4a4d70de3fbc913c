/*
 * Exercises the editor's image-filter flow under Robolectric. openImage loads one small PNG
 * through a test content provider that plays the picking app. openFilterPicker taps the element's
 * corner button and chooses the filter entry, and pickFilter opens one filter's dialog and waits
 * for its preview's first frame. The tests check that applying a filter replaces the element's
 * content and stores one more bitmap, that undo and cancel keep or restore the original content
 * object, and that sliders change the preview's paint. They also check that deleting the stored
 * images leads to the error message. colourMatrixRules checks each filter's colour matrix directly
 * on a single pixel.
 */
package lu.zentabex.printresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.adapter.IconWithTextAdapter;
import lu.zentabex.printresizer.element.Element;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.extensions.EntryKt;
import lu.zentabex.printresizer.filter.AntiAliasFilter;
import lu.zentabex.printresizer.filter.ContrastFilter;
import lu.zentabex.printresizer.filter.GrayscaleFilter;
import lu.zentabex.printresizer.filter.ImageFilter;
import lu.zentabex.printresizer.filter.SaturationFilter;
import lu.zentabex.printresizer.host.HostSurfaceView;
import lu.zentabex.printresizer.imaging.InvertFilter;
import lu.zentabex.printresizer.resize.ResizeFragment;
import lu.zentabex.printresizer.views.ResizablePreviewView;
import lu.zentabex.printresizer.views.ResizeView;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

	private ResizeActivity activity;
	private ResizeFragment fragment;

	private ResizableElement first() {
		// Reads the page's first element afresh on each call, so after undo the check sees what
		// the page holds now rather than a reference kept by the test.
		return EntryKt.requireEntry(fragment.getPageContext()).getElementList().iterator().next();
	}

	/** Starts the app and opens one PNG through the "open images" picker. */
	private ResizableElement openImage() throws Exception {
		Robolectric.setupContentProvider(PickerProvider.class, "picker");
		activity = Robolectric.buildActivity(ResizeActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// Keeps the last ResizeFragment found among the attached fragments.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof ResizeFragment) fragment = (ResizeFragment) f;
		}
		// A 4x3 image in the single colour 200, 40, 10, the same pixel that colourMatrixRules
		// feeds to the filters.
		Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 40, 10));
		File file = new File(activity.getCacheDir(), "red.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.item_open_images));
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://picker/red.png")));
		EditTest.await(() -> EntryKt.requireEntry(fragment.getPageContext()).getElementList().size() == 1);
		return first();
	}

	/** The picking app's side: serves a file of the app's cache dir as a content URI. */
	public static class PickerProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		/**
		 * The other provider operations do nothing and return null or zero.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static AlertDialog latestDialog() {
		ShadowLooper.idleMainLooper();
		Dialog d = ShadowDialog.getLatestDialog();
		// Idles the main looper first so that just-posted dialogs are shown. Returns null when the
		// latest dialog is missing or already closed, which lets callers poll for a dialog to open
		// or close.
		return d != null && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Taps the element, then its "more" button, picks "filter" in the options list; returns the filter picker. */
	private AlertDialog openFilterPicker() throws Exception {
		ResizeView view = activity.findViewById(R.id.resizeView);
		EditTest.await(() -> !view.getResizableRects().isEmpty());
		RectF rect = view.getResizableRects().get(0);
		// The first tap highlights the element, which then draws its button in the top-right corner
		float x = rect.right - 2, y = rect.top + 2;
		AlertDialog options = null;
		// Repeats tap pairs up to 100 times with 50 ms pauses, stopping as soon as a showing
		// dialog appears.
		for (int i = 0; i < 100 && options == null; i++) {
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
			options = latestDialog();
			if (options == null) Thread.sleep(50);
		}
		assertNotNull("options list", options);
		ListView list = options.getListView();
		IconWithTextAdapter adapter = (IconWithTextAdapter) list.getAdapter();
		int row = -1;
		// Finds the filter entry by its id rather than its position, so the row order of the
		// options list does not matter; if several rows matched, the last one wins.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getEntry(i).getId() == R.id.item_apply_filter) row = i;
		}
		assertTrue("filter entry offered", row >= 0);
		list.performItemClick(null, row, row);
		return latestDialog();
	}

	/** Picks a row of the filter picker and waits until the filter dialog's preview shows a frame. */
	private AlertDialog pickFilter(AlertDialog picker, int row) throws Exception {
		picker.getListView().performItemClick(null, row, row);
		AlertDialog dialog = latestDialog();
		// Picking a row must open a new dialog rather than leave the picker as the latest one.
		assertNotSame(picker, dialog);
		ResizablePreviewView preview = findPreview(dialog.getWindow().getDecorView());
		assertNotNull("preview", preview);
		// Waits for the preview's first frame, since lastFrame() reads that frame's description.
		EditTest.await(() -> HostSurfaceView.getFrame(preview) != null);
		return dialog;
	}

	private static ResizablePreviewView findPreview(View v) {
		if (v instanceof ResizablePreviewView) return (ResizablePreviewView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ResizablePreviewView p = findPreview(((ViewGroup) v).getChildAt(i));
				if (p != null) return p;
			}
		}
		return null;
	}

	/** What the preview last drew (default graphics mode keeps a record of the draws, not pixels). */
	private static String lastFrame(AlertDialog dialog) throws InterruptedException {
		ResizablePreviewView preview = findPreview(dialog.getWindow().getDecorView());
		// Gives the preview time to draw again after a slider change before its frame is read.
		Thread.sleep(100);
		return shadowOf(HostSurfaceView.getFrame(preview)).getDescription();
	}

	private File[] storedImages() {
		// Images the project keeps on disk, under cacheDir/projects/<id>/bitmaps; listFiles
		// returns null if that folder does not exist.
		return new File(activity.getCacheDir(), "projects/" + activity.getProject().getProjectId() + "/bitmaps").listFiles();
	}

	@Test
	public void grayscaleFromOptionsReplacesContentAndUndoRestores() throws Exception {
		ResizableElement element = openImage();
		Element original = element.getContent();
		// Counted before filtering, because applying a filter is expected to add exactly one
		// stored image.
		int images = storedImages().length;
		AlertDialog picker = openFilterPicker();
		ListView rows = picker.getListView();
		// The picker offers four filters: grayscale at row 0, saturation at 1, brightness and
		// contrast at 3, and row 2 is the one the error test applies.
		assertEquals(4, rows.getAdapter().getCount());
		assertEquals("Grayscale", rows.getAdapter().getItem(0).toString());
		assertEquals("Brightness and contrast", rows.getAdapter().getItem(3).toString());

		AlertDialog dialog = pickFilter(picker, 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The content must be replaced by a new object, which an identity check detects.
		EditTest.await(() -> element.getContent() != original);
		assertEquals(images + 1, storedImages().length);
		assertFalse(picker.isShowing());
		// No dialog may remain showing after applying, whether the picker or any dialog shown
		// while the filter was applied.
		assertNull("wait dialog closed", latestDialog());

		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.item_undo));
		// Compared by identity: undo must bring back the very same content object.
		EditTest.await(() -> first().getContent() == original);
	}

	// Default graphics mode: a frame records "with ColorMatrixColorFilter" once the preview paints through a filter;
	// each test starts clean because that record outlives Paint.reset() here
	@Test
	public void saturationBarDrivesThePreviewAndCancelKeepsTheImage() throws Exception {
		ResizableElement element = openImage();
		Element original = element.getContent();
		AlertDialog dialog = pickFilter(openFilterPicker(), 1);
		// Before any slider moves, the preview paints without a colour filter.
		assertFalse(lastFrame(dialog).contains("ColorFilter"));
		((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(734);
		// Progress 734 shows as 73.4%, so this bar counts tenths of a percent.
		assertEquals("73.4%", ((TextView) dialog.findViewById(R.id.percentageTextView)).getText().toString());
		assertTrue(lastFrame(dialog).contains("ColorMatrixColorFilter"));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertSame(original, element.getContent());
	}

	@Test
	public void brightnessAndContrastBarsDriveThePreview() throws Exception {
		ResizableElement element = openImage();
		Element original = element.getContent();
		AlertDialog dialog = pickFilter(openFilterPicker(), 3);
		assertFalse(lastFrame(dialog).contains("ColorFilter"));
		((SeekBar) dialog.findViewById(R.id.brightnessSeekBar)).setProgress(382);
		// The two bars use different scales: 382 on brightness shows 49.8%, while 25 on contrast
		// shows 25.0%.
		assertEquals("49.8%", ((TextView) dialog.findViewById(R.id.brightnessPercentageTextView)).getText().toString());
		assertTrue(lastFrame(dialog).contains("ColorMatrixColorFilter"));
		((SeekBar) dialog.findViewById(R.id.contrastSeekBar)).setProgress(25);
		assertEquals("25.0%", ((TextView) dialog.findViewById(R.id.contrastPercentageTextView)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditTest.await(() -> element.getContent() != original);
	}

	@Test
	public void missingImageShowsApplyFilterError() throws Exception {
		ResizableElement element = openImage();
		Element original = element.getContent();
		AlertDialog dialog = pickFilter(openFilterPicker(), 2);
		// Deleting every stored image after the dialog opened makes applying fail, so the error
		// message must show and the content object stay the same.
		for (File f : storedImages()) assertTrue(f.delete());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditTest.await(() -> {
			AlertDialog d = latestDialog();
			TextView message = d == null ? null : d.findViewById(android.R.id.message);
			return message != null && message.getText().toString().equals(activity.getString(R.string.apply_filter_error));
		});
		assertSame(original, element.getContent());
	}

	/** Each filter's colour matrix applied to one pixel (r, g, b, a), as Android applies it. */
	private static int[] filtered(ImageFilter filter, int r, int g, int b) {
		Paint paint = new Paint();
		filter.apply(paint);
		// Every filter must also turn on anti-aliasing.
		assertTrue(paint.isAntiAlias());
		ColorMatrix matrix = new ColorMatrix();
		((ColorMatrixColorFilter) paint.getColorFilter()).getColorMatrix(matrix);
		// The array is the 4x5 matrix in row order; column 4 of each row is that channel's offset.
		float[] m = matrix.getArray();
		// Alpha is fixed at 255 for the input pixel.
		int[] in = {r, g, b, 255}, out = new int[4];
		for (int row = 0; row < 4; row++) {
			float v = m[row * 5 + 4];
			for (int c = 0; c < 4; c++) v += m[row * 5 + c] * in[c];
			// Each output channel is the offset plus the row's weights times r, g, b and a,
			// rounded and clamped to 0..255, as the colour filter applies it.
			out[row] = Math.max(0, Math.min(255, Math.round(v)));
		}
		return out;
	}

	@Test
	public void colourMatrixRules() {
		int[] gray = filtered(new GrayscaleFilter(), 200, 40, 10);
		assertEquals(gray[0], gray[1]);
		assertEquals(gray[1], gray[2]);
		assertEquals(255, gray[3]);
		// Saturation 0 must match the grayscale result, and saturation 1 must leave red at 200.
		assertEquals(gray[0], filtered(new SaturationFilter(0f), 200, 40, 10)[0]);
		assertEquals(200, filtered(new SaturationFilter(1f), 200, 40, 10)[0]);
		int[] inverted = filtered(new InvertFilter(), 200, 40, 10);
		// Inversion maps each colour channel to 255 minus its value: 200, 40 and 10 become 55, 215
		// and 245, while alpha stays 255.
		assertEquals(55, inverted[0]);
		assertEquals(215, inverted[1]);
		assertEquals(245, inverted[2]);
		assertEquals(255, inverted[3]);
		// The expected values fit a scale of 1.5 followed by an offset of -20: red 100 gives 130,
		// blue 200 gives 280 and is clamped to 255, and green 0 gives -20 and is clamped to 0.
		int[] contrast = filtered(new ContrastFilter(1.5f, -20f), 100, 0, 200);
		assertEquals(130, contrast[0]);
		assertEquals(0, contrast[1]);
		assertEquals(255, contrast[2]);
		// "None" only smooths: it sets no colour filter
		Paint paint = new Paint();
		new AntiAliasFilter().apply(paint);
		assertTrue(paint.isAntiAlias());
		assertNull(paint.getColorFilter());
	}
}
