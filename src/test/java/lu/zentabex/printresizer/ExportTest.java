package lu.zentabex.printresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.launch.StartScreen;
import lu.zentabex.printresizer.project.PageModel;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

	private ActivityController<ResizeActivity> controller;
	private ResizeActivity activity;

	@After
	public void stop() {
		if (controller != null) controller.pause().stop().destroy();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(condition.getAsBoolean());
	}

	private PageModel page() {
		return activity.getProject().getPages().iterator().next();
	}

	private void menu(int id) {
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.getSupportFragmentManager().findFragmentByTag("resize_frag").onCreateOptionsMenu(menu, activity.getMenuInflater());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		ShadowLooper.idleMainLooper();
	}

	/** Starts the editor and opens a red and a blue PNG through the "open images" picker. */
	private void startWithTwoImages() throws Exception {
		controller = Robolectric.buildActivity(ResizeActivity.class).setup();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
		Robolectric.setupContentProvider(StartScreen.SharedFiles.class, "host.share");
		ClipData clip = null;
		int[] colors = {Color.RED, Color.BLUE};
		for (int i = 0; i < 2; i++) {
			File png = new File(activity.getCacheDir(), i + ".png");
			Bitmap bitmap = Bitmap.createBitmap(40 - 20 * i, 20 + 20 * i, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(colors[i]);
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			Uri uri = new Uri.Builder().scheme("content").authority("host.share").path(png.getPath()).build();
			if (clip == null) clip = ClipData.newRawUri("", uri); else clip.addItem(new ClipData.Item(uri));
		}
		menu(R.id.item_open_images);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		Intent result = new Intent();
		result.setClipData(clip);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
		await(() -> page().getElementList().size() == 2);
	}

	/** Walks the export wizard: format, quality (lossy formats only), then "save as file" or "share". */
	private void export(int format, int quality, boolean share) {
		shadowOf(activity).clearNextStartedActivities();
		menu(R.id.item_export);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		View root = dialog.getWindow().getDecorView();
		list(root, 4).performItemClick(null, format, format);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		SeekBar bar = find(root, SeekBar.class);
		if (bar != null) {
			bar.setProgress(quality);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		list(root, 2).performItemClick(null, share ? 1 : 0, share ? 1 : 0);
		assertEquals(activity.getString(R.string.export), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static ListView list(View view, int entries) {
		if (view instanceof ListView && ((ListView) view).getAdapter().getCount() == entries) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = list(((ViewGroup) view).getChildAt(i), entries);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The file the share chooser hands on, read through its FileProvider URI. */
	private byte[] shared(String type) throws Exception {
		await(() -> shadowOf(activity).peekNextStartedActivity() != null && Intent.ACTION_CHOOSER.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(type, send.getType());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("org.example.printresizer.provider", uri.getAuthority());
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}

	/** Plays the document app: answers the CREATE_DOCUMENT request with a file in the cache dir. */
	private File save(String type, String title) throws Exception {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
		assertEquals(type, request.intent.getType());
		assertEquals(title, request.intent.getStringExtra(Intent.EXTRA_TITLE));
		File file = new File(activity.getCacheDir(), "saved-" + title);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return file;
	}

	private static void describe(Bitmap bitmap) {
		System.out.println("decoded " + bitmap.getWidth() + "x" + bitmap.getHeight());
		for (int y = 0; y < bitmap.getHeight(); y += 60) {
			StringBuilder b = new StringBuilder();
			for (int x = 0; x < bitmap.getWidth(); x += 25) {
				int c = bitmap.getPixel(x, y);
				b.append(Color.red(c) > 200 && Color.blue(c) > 200 ? 'w' : Color.red(c) > 200 ? 'r' : Color.blue(c) > 200 ? 'b' : '.');
			}
			System.out.println(b);
		}
	}

	@Test
	public void imagesSharedAndSaved() throws Exception {
		long t0 = System.currentTimeMillis();
		startWithTwoImages();
		System.out.println("started " + (System.currentTimeMillis() - t0));
		for (ResizableElement e : page().getElementList()) System.out.println("elem " + e.getRawPosition() + " " + e.getSize().getWidth() + "x" + e.getSize().getHeight());
		export(1, 100, true);
		byte[] png = shared("image/png");
		System.out.println("png " + (System.currentTimeMillis() - t0));
		describe(BitmapFactory.decodeByteArray(png, 0, png.length));
		export(2, 50, false);
		File jpeg = save("image/jpeg", "export.jpeg");
		await(() -> jpeg.length() > 0);
		ShadowLooper.idleMainLooper();
		System.out.println("jpeg " + (System.currentTimeMillis() - t0) + " " + jpeg.length());
		describe(BitmapFactory.decodeFile(jpeg.getPath()));
		System.out.println(ShadowDialog.getShownDialogs());
	}

	@Test
	public void pdfs() throws Exception {
		startWithTwoImages();
		export(0, 0, true);
		byte[] single = shared("application/pdf");
		try (PDDocument doc = PDDocument.load(single)) {
			System.out.println("single pages " + doc.getNumberOfPages() + " " + doc.getPage(0).getMediaBox());
		}
		activity.getSettings().setMultipageEnabled(true);
		activity.setPaper(activity.getProject().getPaper().withFactors(2, 1));
		activity.getProject().addPage();
		export(0, 0, false);
		File pdf = save("application/pdf", "export.pdf");
		await(() -> pdf.length() > 0);
		try (PDDocument doc = PDDocument.load(pdf)) {
			System.out.println("multi pages " + doc.getNumberOfPages() + " " + doc.getPage(0).getMediaBox());
			PDFRenderer renderer = new PDFRenderer(doc);
			for (int i = 0; i < doc.getNumberOfPages(); i++) {
				BufferedImage image = renderer.renderImage(i, 0.1f);
				int red = 0, blue = 0, other = 0;
				for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++) {
					int c = image.getRGB(x, y) & 0xffffff;
					if (c == 0xff0000) red++; else if (c == 0x0000ff) blue++; else if (c != 0xffffff) other++;
				}
				System.out.println("COLOURS red=" + red + " blue=" + blue + " other=" + other);
			}
		}
	}

	@Test
	public void errors() throws Exception {
		startWithTwoImages();
		activity.getSettings().setMultipageEnabled(true);
		export(0, 0, false);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nonexistent/x.pdf"))));
		for (int i = 0; i < 60; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View m = d.findViewById(android.R.id.message);
			System.out.println("DIALOG " + d.isShowing() + " " + (m instanceof TextView ? ((TextView) m).getText() : ""));
		}
		System.out.println("started " + shadowOf(activity).peekNextStartedActivity());
	}
}
