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
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.launch.StartScreen;
import lu.zentabex.printresizer.project.PageModel;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {
	@Before
	public void serveFiles() {
		Robolectric.setupContentProvider(StartScreen.SharedFiles.class, "host.share");
	}

	@Test
	public void sharedImagesBecomeElements() throws Exception {
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(png("a.png", 40, 20), png("b.png", 20, 40))));
		ResizeActivity activity = start(share);
		await(() -> elements(activity).size() == 2);
		System.out.println(describe(activity));
	}

	@Test
	public void openFilesAsksForPdfPages() throws Exception {
		ResizeActivity activity = start(null);
		Intent picker = clickMenu(activity, R.id.item_open_files);
		ClipData clip = ClipData.newRawUri("", png("a.png", 40, 20));
		clip.addItem(new ClipData.Item(png("b.png", 20, 40)));
		clip.addItem(new ClipData.Item(pdf("three.pdf", 100, 200, 100, 100, 200, 100)));
		Intent result = new Intent();
		result.setClipData(clip);
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pageRangeEditText) != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println(ShadowDialog.getShownDialogs());
		System.out.println(texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
		EditText range = dialog.findViewById(R.id.pageRangeEditText);
		TextView count = dialog.findViewById(R.id.pageCountTextView);
		range.setText("4");
		System.out.println(count.getText()+" "+dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		range.setText("1,3");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> elements(activity).size() == 4);
		System.out.println(describe(activity));
		for (int i = 0; i < 40; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
		android.view.SurfaceView sv = find(activity.getWindow().getDecorView());
		Object sh = org.robolectric.shadow.api.Shadow.extract(sv);
		java.lang.reflect.Field hf = sh.getClass().getDeclaredField("holder"); hf.setAccessible(true);
		Object holder = hf.get(sh);
		java.lang.reflect.Field ff = holder.getClass().getDeclaredField("front"); ff.setAccessible(true);
		Bitmap frame = (Bitmap) ff.get(holder);
		System.out.println(Integer.toHexString(frame.getPixel(160, 207)) + " " + Integer.toHexString(frame.getPixel(5, 5)));
		System.out.println("FRAME " + frame + "\n" + (frame == null ? "" : shadowOf(frame).getDescription()));
	}

	private ResizeActivity start(Intent intent) {
		return Robolectric.buildActivity(ResizeActivity.class, intent).setup().get();
	}

	private static Intent clickMenu(ResizeActivity activity, int id) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	private static List<ResizableElement> elements(ResizeActivity activity) {
		List<ResizableElement> out = new ArrayList<>();
		for (PageModel p : activity.getProject().getPages()) p.elementIterator().forEachRemaining(out::add);
		return out;
	}

	private static String describe(ResizeActivity activity) {
		StringBuilder b = new StringBuilder();
		for (ResizableElement e : elements(activity)) b.append(e.getContent().getClass().getSimpleName()).append(' ').append(e.getSize().getWidth()).append('x').append(e.getSize().getHeight()).append('\n');
		return b.toString();
	}

	static java.util.List<String> texts(android.view.View view, java.util.List<String> out) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(view.getClass().getSimpleName()+":"+((TextView) view).getText().toString());
		if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts(((android.view.ViewGroup) view).getChildAt(i), out);
		return out;
	}

	static android.view.SurfaceView find(android.view.View view) {
		if (view instanceof android.view.SurfaceView) return (android.view.SurfaceView) view;
		if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) { android.view.SurfaceView s = find(((android.view.ViewGroup) view).getChildAt(i)); if (s != null) return s; }
		return null;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private Uri serve(File file) {
		return new Uri.Builder().scheme("content").authority("host.share").path(file.getPath()).build();
	}

	private Uri png(String name, int w, int h) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return serve(file);
	}

	/** A PDF with one page per (width, height) pair, in points. */
	private Uri pdf(String name, float... sizes) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < sizes.length; i += 2) doc.addPage(new PDPage(new PDRectangle(sizes[i], sizes[i + 1])));
			doc.save(file);
		}
		return serve(file);
	}
}
