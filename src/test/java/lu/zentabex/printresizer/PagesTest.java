package lu.zentabex.printresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.project.PdfBitmapCache;
import lu.zentabex.printresizer.resize.ResizeFragment;
import lu.zentabex.printresizer.resize.SwitchPageFragment;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	private final ResizeActivity activity = Robolectric.buildActivity(ResizeActivity.class).setup().get();

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.rootContainer);
	}

	/** Builds the shown fragment's options menu and picks the item as the action bar does. */
	private Menu menu(int id) {
		Menu menu = new PopupMenu(activity, null).getMenu();
		shown().onCreateOptionsMenu(menu, activity.getMenuInflater());
		shown().onPrepareOptionsMenu(menu);
		if (id != 0) activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		ShadowLooper.idleMainLooper();
		return menu;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Opens a small PNG through the "open images" picker on the shown page. */
	private void openImage(String name) throws Exception {
		File file = new File(activity.getCacheDir(), "generated/" + name);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ResizeFragment editor = (ResizeFragment) shown();
		menu(R.id.item_open_images);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(activity, "org.example.printresizer.provider", file)));
		await(() -> lu.zentabex.printresizer.extensions.EntryKt.requireEntry(editor.getPageContext()).getElementList().size() == 1);
	}

	private File[] resources() {
		File[] files = new File(((PdfBitmapCache) activity.getImageStore()).getProjectDir(), "bitmaps").listFiles();
		return files == null ? new File[0] : files;
	}

	@Test
	public void explore() throws Exception {
		ShadowLooper.idleMainLooper();
		Menu m = menu(0);
		MenuItem sw = m.findItem(R.id.item_switch_page);
		System.out.println("visible " + sw.isVisible() + " icon " + shadowOf(sw.getIcon()).getCreatedFromResId() + " vs " + R.drawable.ic_numeric_1_box_outline);
		menu(R.id.item_switch_page);
		System.out.println("shown " + shown() + " title " + activity.getSupportActionBar().getTitle());
		menu(R.id.item_add_page);
		System.out.println("shown " + shown() + " pages " + activity.getProject().getPages().size() + " back " + activity.getSupportFragmentManager().getBackStackEntryCount());
		openImage("a.png");
		menu(R.id.item_switch_page);
		menu(R.id.item_add_page);
		openImage("b.png");
		System.out.println("res " + Arrays.toString(resources()));
		menu(R.id.item_switch_page);
		GridView grid = (GridView) shown().getView();
		for (int i = 0; i < 10; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
		System.out.println("grid count " + grid.getAdapter().getCount() + " children " + grid.getChildCount());
		for (int i = 0; i < grid.getChildCount(); i++) {
			View v = grid.getChildAt(i);
			ImageView iv = v.findViewById(R.id.pageThumbnail);
			System.out.println(((TextView) v.findViewById(R.id.pageCaption)).getText() + " " + iv.getDrawable() + " " + iv.getScaleType() + " del " + v.findViewById(R.id.deleteButton).getVisibility());
		}
		System.out.println("generated " + Arrays.toString(new File(activity.getCacheDir(), "generated").list()));
		grid.getChildAt(1).findViewById(R.id.pageThumbnail).performClick();
		ShadowLooper.idleMainLooper();
		System.out.println("shown " + shown() + " back " + activity.getSupportFragmentManager().getBackStackEntryCount() + " title " + activity.getSupportActionBar().getTitle());
		menu(R.id.item_switch_page);
		grid = (GridView) shown().getView();
		for (int i = 0; i < 10; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
		grid.getChildAt(2).findViewById(R.id.deleteButton).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("dialog " + LoadTest.texts(dialog.getWindow().getDecorView(), new java.util.ArrayList<>()));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 10; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
		System.out.println("pages " + activity.getProject().getPages().size() + " res " + Arrays.toString(resources()) + " grid " + grid.getChildCount());
		grid.getChildAt(1).findViewById(R.id.deleteButton).performClick();
		ShadowLooper.idleMainLooper();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 10; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
		System.out.println("pages " + activity.getProject().getPages().size() + " res " + Arrays.toString(resources()) + " shown " + shown());
		grid = (GridView) shown().getView();
		for (int i = 0; i < 10; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
		System.out.println("grid " + grid.getChildCount() + " del " + grid.getChildAt(0).findViewById(R.id.deleteButton).getVisibility());
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		System.out.println("after back shown " + shown() + " " + activity.getSupportFragmentManager().getFragments());
	}
}
