/*
 * Checks the state right after a first start. The project holds one page with no elements on the
 * default media size, and the editor fragment is visible with its resize view. The editor's menu
 * offers opening images and export, while undo stays disabled.
 */
package lu.zentabex.printresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.model.PrintDefaults;
import lu.zentabex.printresizer.project.Project;
import lu.zentabex.printresizer.resize.ResizeFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsOneEmptyPageOfTheDefaultPaperAndTheEditorMenu() {
		ResizeActivity activity = Robolectric.buildActivity(ResizeActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		Project project = activity.getProject();
		assertEquals(1, project.getPages().size());
		// The only page's element list is empty.
		assertFalse(project.getPages().iterator().next().getElementList().iterator().hasNext());
		assertEquals(PrintDefaults.INSTANCE.getDefaultMediaSize(), project.getPaper().getMediaSize());

		// The editor is found by its fragment tag, and it must be both of the right type and
		// visible.
		Fragment editor = activity.getSupportFragmentManager().findFragmentByTag("resize_frag");
		assertTrue(editor instanceof ResizeFragment && editor.isVisible());
		assertNotNull(editor.getView().findViewById(R.id.resizeView));

		Menu menu = new PopupMenu(activity, null).getMenu();
		// A PopupMenu supplies a standalone Menu; the fragment inflates its items into it, and the
		// activity then prepares them as it would before showing the menu.
		editor.onCreateOptionsMenu(menu, activity.getMenuInflater());
		activity.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.item_open_images));
		assertNotNull(menu.findItem(R.id.item_export));
		// Nothing has been done yet, so undo is disabled.
		assertFalse(menu.findItem(R.id.item_undo).isEnabled());
	}
}
