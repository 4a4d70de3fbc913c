/*
 * Robolectric tests for the page grid that the editor's switch-page item opens: adding pages,
 * reopening one from its thumbnail, and deleting with a confirmation dialog, after which the
 * removed page's stored bitmaps are cleaned up. Helpers build and prepare the shown fragment's
 * options menu as the action bar would, and open an image through the picker. They also list the
 * project's stored bitmaps and wait until the grid rows and thumbnails exist. The switch-page icon
 * shows how many pages the project has.
 */
package lu.zentabex.printresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.extensions.EntryKt;
import lu.zentabex.printresizer.model.RecyclableBitmap;
import lu.zentabex.printresizer.model.TypedUuid;
import lu.zentabex.printresizer.project.PdfBitmapCache;
import lu.zentabex.printresizer.render.ExecutorHolder;
import lu.zentabex.printresizer.resize.ResizeFragment;
import lu.zentabex.printresizer.resize.SwitchPageFragment;
import lu.zentabex.printresizer.tasks.PageThumbnailTask;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets its own fully set-up activity.
	 */
	private final ResizeActivity activity = Robolectric.buildActivity(ResizeActivity.class).setup().get();

	/**
	 * Returns the fragment in rootContainer, which is either the editor or the page grid.
	 */
	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.rootContainer);
	}

	/** Builds the shown fragment's options menu and picks the item as the action bar does. */
	private Menu menu(int id) {
		// A PopupMenu supplies a plain Menu without an action bar; an id of 0 only builds and
		// prepares the menu.
		Menu menu = new PopupMenu(activity, null).getMenu();
		shown().onCreateOptionsMenu(menu, activity.getMenuInflater());
		shown().onPrepareOptionsMenu(menu);
		if (id != 0) activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		// Runs posted work such as the fragment transactions the selection started.
		ShadowLooper.idleMainLooper();
		return menu;
	}

	/** Opens a small PNG through the "open images" picker on the shown page. */
	private void openImage(String name) throws Exception {
		// A 4 x 3 blue PNG in cache/generated, a path the FileProvider authority used below must
		// cover.
		File file = new File(activity.getCacheDir(), "generated/" + name);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The editor is captured before the picker runs so that the wait checks the page the image
		// was opened on.
		ResizeFragment editor = (ResizeFragment) shown();
		menu(R.id.item_open_images);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(activity, "org.example.printresizer.provider", file)));
		// Waits for exactly one element, so the page must be empty beforehand.
		EditTest.await(() -> EntryKt.requireEntry(editor.getPageContext()).getElementList().size() == 1);
	}

	private List<String> resources() {
		// list() returns null when the bitmaps folder does not exist yet, which is reported as an
		// empty list.
		String[] files = new File(((PdfBitmapCache) activity.getImageStore()).getProjectDir(), "bitmaps").list();
		return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
	}

	private TypedUuid page(int index) {
		return activity.getProject().getPages().get(index).getId();
	}

	private TypedUuid editorPage() {
		return ((ResizeFragment) shown()).getPageContext().getPageId();
	}

	/** The page-count icon of the switch item, as the editor prepares its menu. */
	private int icon() {
		// The icon's shadow records the drawable resource it was created from.
		return shadowOf(menu(0).findItem(R.id.item_switch_page).getIcon()).getCreatedFromResId();
	}

	/** The grid once its rows are laid out. */
	private GridView grid() throws InterruptedException {
		GridView grid = (GridView) shown().getView();
		// Rows are laid out later, so this waits until there is one child view per adapter item.
		EditTest.await(() -> grid.getChildCount() == grid.getAdapter().getCount());
		return grid;
	}

	private AlertDialog delete(GridView grid, int position) {
		// The latest dialog after the click is the delete confirmation.
		grid.getChildAt(position).findViewById(R.id.deleteButton).performClick();
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void answer(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		// Garbage collection of the project files runs on the resource executor
		ExecutorHolder.INSTANCE.getResizableResourceExecutor().submit(() -> { }).get();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void addOpenAndDeletePagesFromTheGrid() throws Exception {
		// A new project has one page, and the single-page icon is the plain outline.
		assertEquals(R.drawable.ic_numeric_1_box_outline, icon());
		menu(R.id.item_switch_page);
		assertTrue(shown() instanceof SwitchPageFragment);
		assertEquals("Pages", activity.getSupportActionBar().getTitle());
		// Adding a page from the grid opens it in the editor at once.
		menu(R.id.item_add_page);
		assertEquals(2, activity.getProject().getPages().size());
		assertEquals(page(1), editorPage());
		menu(R.id.item_switch_page);
		menu(R.id.item_add_page);
		assertEquals(page(2), editorPage());
		openImage("c.png");
		// Page 3's image is the only stored bitmap; its name is kept to check later that it is
		// removed.
		List<String> page3Files = resources();
		assertEquals(1, page3Files.size());

		menu(R.id.item_switch_page);
		// Clicking the second row's thumbnail opens page 2 and clears the title.
		grid().getChildAt(1).findViewById(R.id.pageThumbnail).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(page(1), editorPage());
		assertEquals(page(1), activity.getCurrentPage().getId());
		assertEquals("", activity.getSupportActionBar().getTitle());
		openImage("b.png");
		// With three pages the icon switches to the "multiple" variant numbered 3.
		assertEquals(R.drawable.ic_numeric_3_box_multiple_outline, icon());

		menu(R.id.item_switch_page);
		GridView grid = grid();
		assertEquals(3, grid.getChildCount());
		for (int i = 0; i < 3; i++) {
			View row = grid.getChildAt(i);
			assertEquals("Page " + (i + 1), ((TextView) row.findViewById(R.id.pageCaption)).getText().toString());
			ImageView thumbnail = row.findViewById(R.id.pageThumbnail);
			// Thumbnails are rendered in the background; the tag holds a RecyclableBitmap once one
			// is set.
			EditTest.await(() -> thumbnail.getTag() instanceof RecyclableBitmap);
			// Robolectric's bitmaps describe what was drawn on them: pages 2 and 3 hold an image
			String drawn = shadowOf(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()).getDescription();
			// Only the first page has no image, so only its thumbnail lacks a drawn bitmap.
			assertEquals(i > 0, drawn.contains("Bitmap at"));
			assertTrue(PageThumbnailTask.HELPER.thumbnailFile(activity.getImageStore().getAppContext(), page(i)).exists());
		}
		// The ids of the first two pages, which must stay in place when page 3 goes.
		List<TypedUuid> kept = Arrays.asList(page(0), page(1));
		AlertDialog confirm = delete(grid, 2);
		// Grid position 2 is named "page 3": the message counts from one.
		assertEquals("Delete page 3?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		answer(confirm, AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, activity.getProject().getPages().size());
		assertEquals(kept, Arrays.asList(page(0), page(1)));
		assertEquals(2, grid().getChildCount());
		// the removed page's files are collected on the resource executor
		EditTest.await(() -> resources().size() == 1);
		assertFalse(resources().contains(page3Files.get(0)));

		// Back leaves the grid for the editor, still on page 2, and the icon counts two pages.
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(page(1), editorPage());
		assertEquals(R.drawable.ic_numeric_2_box_multiple_outline, icon());
	}

	@Test
	public void deletingTheOpenedPageResetsTheGridAndTheLastPageStays() throws Exception {
		menu(R.id.item_switch_page);
		// With a single page its delete button is hidden, so the last page cannot be removed.
		assertEquals(View.GONE, grid().getChildAt(0).findViewById(R.id.deleteButton).getVisibility());
		menu(R.id.item_add_page);
		menu(R.id.item_switch_page);
		// The grid fragment shown before the deletion, compared below with the one shown
		// afterwards.
		Fragment opened = shown();
		// The negative answer leaves both pages in place.
		answer(delete(grid(), 1), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, activity.getProject().getPages().size());
		// The second page, which the editor had open since it was added, is deleted; afterwards a
		// new grid fragment instance is shown.
		answer(delete(grid(), 1), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, activity.getProject().getPages().size());
		assertNotSame(opened, shown());
		assertTrue(shown() instanceof SwitchPageFragment);
		assertEquals(View.GONE, grid().getChildAt(0).findViewById(R.id.deleteButton).getVisibility());
	}
}
