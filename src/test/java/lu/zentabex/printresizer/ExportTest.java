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

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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
			Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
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

	/** Walks the export wizard: format, quality (lossy only), then file or share. */
	private void export(int format, int quality, boolean share) {
		menu(R.id.item_export);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ViewPager pager = find(dialog.getWindow().getDecorView(), ViewPager.class);
		ShadowLooper.idleMainLooper();
		System.out.println("pager children " + pager.getChildCount() + " count " + pager.getAdapter().getCount());
		ListView formats = (ListView) pager.getChildAt(0);
		formats.performItemClick(null, format, format);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		System.out.println("pager item " + pager.getCurrentItem() + " count " + pager.getAdapter().getCount());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		System.out.println("pager item " + pager.getCurrentItem() + " count " + pager.getAdapter().getCount() + " " + dialog.isShowing());
		if (dialog.isShowing()) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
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

	@Test
	public void pngShare() throws Exception {
		startWithTwoImages();
		for (ResizableElement e : page().getElementList()) System.out.println("elem " + e.getRawPosition() + " " + e.getSize().getWidth() + "x" + e.getSize().getHeight());
		System.out.println("paper " + activity.getProject().getPaper().getScaledWidth() + "x" + activity.getProject().getPaper().getScaledHeight());
		export(1, 100, true);
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		System.out.println("chooser " + chooser + " " + chooser.getExtras());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		System.out.println("send " + send + " " + uri + " flags " + send.getFlags());
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			System.out.println("decoded " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + Integer.toHexString(bitmap.getPixel(10, 10)) + " " + Integer.toHexString(bitmap.getPixel(400, 300)));
			for (int y = 0; y < bitmap.getHeight(); y += 50) {
				StringBuilder b = new StringBuilder();
				for (int x = 0; x < bitmap.getWidth(); x += 25) b.append(Integer.toHexString(bitmap.getPixel(x, y) & 0xffffff).charAt(0));
				System.out.println(b);
			}
		}
		System.out.println(ShadowDialog.getShownDialogs());
	}
}
