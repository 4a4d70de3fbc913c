/*
 * Tests adding text in the editor and changing it through the element options, with undo. Helpers
 * pick menu items of the editor fragment and fill the add-text dialog with bold, underline and the
 * grid colour. They tap an element on the resize view until its options dialog opens, choose an
 * option by id, and wait for undo, which runs in the background. Elements are read from the first
 * page of the project.
 */
package lu.zentabex.printresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.adapter.IconWithTextAdapter;
import lu.zentabex.printresizer.element.ElementGroup;
import lu.zentabex.printresizer.element.ElementText;
import lu.zentabex.printresizer.element.ElementTextGroup;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.views.ResizeView;

@RunWith(RobolectricTestRunner.class)
public class TextTest {

	private static final int RED = 0xfff44336; // third colour of the grid: black, white, then the palette

	/**
	 * JUnit creates a new instance of this class for each test, so every test starts with its own
	 * activity.
	 */
	private final ResizeActivity activity = Robolectric.buildActivity(ResizeActivity.class).setup().get();

	/** Picks an item of the fragment's options menu as the action bar does. */
	private void menu(int id) {
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.getSupportFragmentManager().findFragmentByTag("resize_frag").onCreateOptionsMenu(menu, activity.getMenuInflater());
		// The selected item goes through the activity with the options panel feature, which
		// dispatches it to the fragment as an action bar tap would.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		ShadowLooper.idleMainLooper();
	}

	private List<ResizableElement> elements() {
		List<ResizableElement> list = new ArrayList<>();
		// Copies the first page's element iterable into a list for indexed access.
		for (ResizableElement e : activity.getProject().getPages().iterator().next().getElementList()) list.add(e);
		return list;
	}

	/** "Add text" with the text typed, bold and underline toggled on and red from the colour grid. */
	private AlertDialog addText(String text, boolean regroup) {
		menu(R.id.item_add_text);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.<EditText>findViewById(R.id.textInput).setText(text);
		dialog.<CheckBox>findViewById(R.id.checkBoxRegroup).setChecked(regroup);
		// Each style button toggles, so one click turns bold on and one turns underline on.
		dialog.findViewById(R.id.item_font_style_bold).performClick();
		dialog.findViewById(R.id.item_font_style_underlined).performClick();
		dialog.findViewById(R.id.textColorButton).performClick();
		// The colour button opens a popup window whose content holds the colour grid as its first
		// child.
		ViewGroup card = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((GridView) card.getChildAt(0)).performItemClick(null, 2, 2);
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	private void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the element's top-right corner: the first tap selects it, then its drawn "more" button opens the options. */
	private AlertDialog openOptions() throws InterruptedException {
		ResizeView view = activity.findViewById(R.id.resizeView);
		Dialog before = ShadowDialog.getLatestDialog();
		// Retries up to 100 rounds, 50 ms apart, until a dialog other than the earlier latest one
		// appears; if none does, the earlier dialog is returned.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == before; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			// The rect is read again each round from the view's current state, and the tap lands 2
			// pixels inside its top-right corner.
			RectF r = view.getResizableRects().get(0);
			for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
				long t = SystemClock.uptimeMillis();
				// Down and up share one timestamp, making a quick tap.
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, r.right - 2, r.top + 2, 0));
			}
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void choose(int id) throws InterruptedException {
		AlertDialog options = openOptions();
		IconWithTextAdapter adapter = (IconWithTextAdapter) options.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Clicks every entry whose id matches; an id with no entry clicks nothing.
			if (adapter.getEntry(i).getId() == id) options.getListView().performItemClick(null, i, i);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Undo from the menu; it runs in the background. */
	private void undo(BooleanSupplier undone) throws InterruptedException {
		menu(R.id.item_undo);
		EditTest.await(undone);
	}

	private Object content() {
		return elements().get(0).getContent();
	}

	private static <T extends View> List<T> find(View view, Class<T> type, List<T> out) {
		// Depth-first walk collecting every view of the type, the root included, in tree order;
		// tests pick seek bars and buttons by that order.
		if (type.isInstance(view)) out.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, out);
		}
		return out;
	}

	@Test
	public void twoLinesRegroupedGiveOneStyledGroup() {
		AlertDialog dialog = addText("Hello\nWorld", true);
		confirm(dialog);
		// Confirming closes the dialog.
		assertFalse(dialog.isShowing());
		// With regroup checked, the two lines become a single element holding a text group.
		assertEquals(1, elements().size());
		List<ElementGroup.ElementHolder<ElementText>> lines = ((ElementTextGroup) content()).getElements();
		assertEquals(2, lines.size());
		assertEquals("World", lines.get(1).getElement().getText());
		// The lines are stacked: the second sits below the first.
		assertTrue(lines.get(1).getPosition().y > lines.get(0).getPosition().y);
		for (ElementGroup.ElementHolder<ElementText> line : lines) {
			ElementText text = line.getElement();
			assertTrue(text.getBold() && text.getUnderline());
			assertFalse(text.getItalic() || text.getStrikethrough());
			assertEquals(RED, text.getColor());
		}
	}

	@Test
	public void withoutRegroupEachNonBlankLineIsAnElementAndBlankTextCannotBeConfirmed() {
		AlertDialog dialog = addText(" \n  ", false);
		// Text of only spaces and newlines leaves the confirm button disabled.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// The blank line is dropped and "  Two " is trimmed, so two elements result, the second
		// placed below the first.
		dialog.<EditText>findViewById(R.id.textInput).setText("One\n\n  Two ");
		confirm(dialog);
		List<ResizableElement> list = elements();
		assertEquals(2, list.size());
		ElementText second = (ElementText) list.get(1).getContent();
		assertEquals("Two", second.getText());
		assertTrue(second.getBold() && second.getUnderline() && second.getColor() == RED);
		assertTrue(list.get(1).getRawPosition().y > list.get(0).getRawPosition().y);
	}

	@Test
	public void textOptionsToggleStyleAndChangeColourWithUndo() throws InterruptedException {
		confirm(addText("Hi", false));
		choose(R.id.item_text_toggle_italic);
		// The italic toggle is already applied when choose returns, while its undo has to be
		// awaited.
		assertTrue(((ElementText) content()).getItalic());
		undo(() -> !((ElementText) content()).getItalic());

		choose(R.id.item_text_change_color);
		Dialog picker = ShadowDialog.getLatestDialog();
		// The seek bars come in tree order; index 0 is left alone, and setting 1 to 3 to 0x11,
		// 0x22 and 0x33 gives 0xff112233 with alpha still full.
		List<SeekBar> argb = find(picker.getWindow().getDecorView(), SeekBar.class, new ArrayList<>());
		argb.get(1).setProgress(0x11);
		argb.get(2).setProgress(0x22);
		argb.get(3).setProgress(0x33);
		// The first button in the picker confirms the colour and closes the dialog.
		find(picker.getWindow().getDecorView(), Button.class, new ArrayList<>()).get(0).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(picker.isShowing());
		assertEquals(0xff112233, ((ElementText) content()).getColor());
		// Undo restores the grid colour.
		undo(() -> ((ElementText) content()).getColor() == RED);
	}

	@Test
	public void groupOptionsAlignToggleAndUngroupWithUndo() throws InterruptedException {
		confirm(addText("Hello\nWorld!!", true));
		ElementTextGroup added = (ElementTextGroup) content();
		choose(R.id.item_text_align_right);
		ElementTextGroup group = (ElementTextGroup) content();
		// Right alignment puts each line at the group's inner width minus the line's own width.
		for (ElementGroup.ElementHolder<ElementText> line : group.getElements()) {
			assertEquals(group.getInternalSize().getWidth() - line.getSize().getWidth(), line.getPosition().x, 0.01f);
		}
		// "Hello" is narrower than "World!!", so the first line moves right of 0.
		assertTrue(group.getElements().get(0).getPosition().x > 0);
		// The aligned group differs from the added one, and undo brings back a group equal to it.
		undo(() -> content().equals(added));

		// Every line is bold, so the toggle turns bold off for all
		choose(R.id.item_text_toggle_bold);
		for (ElementGroup.ElementHolder<ElementText> line : ((ElementTextGroup) content()).getElements()) {
			assertFalse(line.getElement().getBold());
		}

		// Unlinking splits the group into one element per line, and undo regroups them into a
		// single text group.
		choose(R.id.item_unlink);
		assertEquals(2, elements().size());
		assertEquals("World!!", ((ElementText) elements().get(1).getContent()).getText());
		undo(() -> elements().size() == 1 && content() instanceof ElementTextGroup);
	}
}
