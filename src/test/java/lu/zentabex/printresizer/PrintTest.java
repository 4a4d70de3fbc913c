package lu.zentabex.printresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.adapter.SettingsAdapter;
import lu.zentabex.printresizer.host.HostPrintManager;
import lu.zentabex.printresizer.project.PageModel;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

	private ResizeActivity activity;

	private void start(boolean printing) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, printing);
		activity = Robolectric.buildActivity(ResizeActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
	}

	private Fragment top() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.rootContainer);
	}

	/** The fragment's options menu as the action bar builds it. */
	private Menu menu() {
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.getSupportFragmentManager().findFragmentByTag("resize_frag").onCreateOptionsMenu(menu, activity.getMenuInflater());
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void select(int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(id));
		ShadowLooper.idleMainLooper();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private int elementCount() {
		int n = 0;
		for (PageModel page : activity.getProject().getPages()) n += page.getElementList().size();
		return n;
	}

	/** Opens a PNG, left half red and right half blue, through the "open images" picker. */
	private void openImage() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 40; x++) for (int y = 0; y < 20; y++) bitmap.setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
		File file = new File(activity.getCacheDir(), "generated/halves.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		int before = elementCount();
		select(R.id.item_open_images);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(activity, "org.example.printresizer.provider", file)));
		await(() -> elementCount() == before + 1);
	}

	/** Settings, paper format, X = x: the page is split over x sheets side by side. */
	private void setColumns(int x) throws InterruptedException {
		select(R.id.item_settings);
		ListView list = top().getView().findViewById(R.id.listView);
		SettingsAdapter adapter = (SettingsAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getEntry(i).getValue() == R.id.paper_option_format) list.performItemClick(adapter.getView(i, null, list), i, i);
		}
		ShadowLooper.idleMainLooper();
		top().getView().<Spinner>findViewById(R.id.multiplyPagesXSpinner).setSelection(x - 1);
		await(() -> activity.getProject().getPaper().getXFactor() == x);
		for (int i = 0; i < 2; i++) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void pageSplitOverTwoA4Sheets() throws Exception {
		start(true);
		openImage();
		setColumns(2);
		System.out.println("TOP " + top());
		{
			PageModel page = activity.getProject().getPages().iterator().next();
			lu.zentabex.printresizer.element.ResizableElement res = page.getElementList().iterator().next();
			System.out.println("ELEM " + res.getRawPosition() + " " + res.getSize().getWidth() + "x" + res.getSize().getHeight() + " paper " + activity.getProject().getPaper().getScaledWidth() + "x" + activity.getProject().getPaper().getScaledHeight());
			Bitmap b = Bitmap.createBitmap(595, 841, Bitmap.Config.ARGB_8888);
			android.graphics.Canvas c = new android.graphics.Canvas(b);
			lu.zentabex.printresizer.layout.RenderTarget t = lu.zentabex.printresizer.layout.RenderTarget.FACTORY.print(1f);
			t.setBounds(new android.graphics.RectF(0, 0, 595, 841));
			t.setPaper(new lu.zentabex.printresizer.model.IntRegion(0, 0, 2, 1));
			try {
				res.draw(c, new lu.zentabex.printresizer.context.ReplaceableElement(new lu.zentabex.printresizer.project.PageResizable(activity.getImageStore(), page.getId()), res), new android.graphics.RectF(0, 0, 100, 100), t);
			} catch (Throwable e) { e.printStackTrace(System.out); }
			c.drawBitmap(Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888), null, new android.graphics.RectF(1, 2, 3, 4), new android.graphics.Paint());
			System.out.println("CANVAS " + c.getClass() + " " + org.robolectric.shadow.api.Shadow.extract(c).getClass() + " " + org.robolectric.shadow.api.Shadow.extract(b).getClass());
			System.out.println("DIRECT " + shadowOf(b).getDescription() + " content " + res.getContent() + " mode " + t.getMode() + " isPrint " + t.isPrint());
			try {
				lu.zentabex.printresizer.model.RecyclableBitmap r = activity.getImageStore().cropImage((lu.zentabex.printresizer.model.TypedUuid) org.robolectric.util.ReflectionHelpers.getField(res.getContent(), "resource"), new android.graphics.RectF(0, 0, 100, 100));
				System.out.println("CROP " + r + " " + r.acquire());
			} catch (Throwable e) { e.printStackTrace(System.out); }
		}
		select(R.id.item_print);
		File pdf = HostPrintManager.awaitPrint(10000);
		System.out.println("STATUS " + HostPrintManager.getStatus());
		assertNotNull(pdf);
		try (PDDocument doc = PDDocument.load(pdf)) {
			System.out.println("PAGES " + doc.getNumberOfPages());
			PDFRenderer renderer = new PDFRenderer(doc);
			for (int i = 0; i < doc.getNumberOfPages(); i++) {
				PDPage page = doc.getPage(i);
				System.out.println("PAGE " + page.getMediaBox());
				BufferedImage image = renderer.renderImage(i, 0.25f);
				int red = 0, blue = 0, other = 0;
				for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++) {
					int c = image.getRGB(x, y) & 0xffffff;
					if (c == 0xff0000) red++; else if (c == 0x0000ff) blue++; else if (c != 0xffffff) other++;
				}
				System.out.println("COLOURS red=" + red + " blue=" + blue + " other=" + other);
			}
		}
	}
}
