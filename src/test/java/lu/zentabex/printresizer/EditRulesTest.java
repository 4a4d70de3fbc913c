/*
 * Checks the editor's layout rules through a live ResizeActivity, using an EditTest object as a
 * helper: the grid that arrange uses, how locked and unlocked paper treat oversized or off-paper
 * elements, what the floating size label shows when an element hangs off the paper, where the move
 * dialog's anchors put an element, and undo of each kind of history entry. Each test starts the
 * editor through the helper. The helper loads a 40x20 image, which lands as 8270 x 4135 mils,
 * vertically centred on a page of 8270 x 11690 mils, and the expected values here assume those
 * figures.
 */
package lu.zentabex.printresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.graphics.Point;
import android.graphics.PointF;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import lu.zentabex.printresizer.arguments.FormatArguments;
import lu.zentabex.printresizer.context.PageElement;
import lu.zentabex.printresizer.dialog2.MoveElementDialog;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.model.GridCalculator;
import lu.zentabex.printresizer.units.UnitSystem;

/** The rules the page editor rests on: the arrange grid, locked paper, the size label, undo entries. */
@RunWith(RobolectricTestRunner.class)
public class EditRulesTest {

    private final EditTest editor = new EditTest();

    @After
    public void stop() {
        editor.stop();
    }

    /**
     * Builds a fresh PageElement around the element for the fragment's current page context, which
     * resize, moveAndResize and moveTo take as their host; only valid once the editor has started.
     */
    private PageElement host(ResizableElement element) {
        return PageElement.FACTORY.createElement(editor.fragment().getPageContext(), element);
    }

    /**
     * computeGrid(width, height, count) gives columns in x and rows in y: 5 items need 3 by 2, and
     * the 3 goes along the longer side, so wide paper gives (3, 2) and tall paper (2, 3); 7 items
     * no longer fit 3 by 2 and take 3 by 3.
     */
    @Test
    public void gridIsTheSmallestNearSquareTurnedToThePaper() {
        GridCalculator grid = GridCalculator.INSTANCE;
        assertEquals(new Point(0, 0), grid.computeGrid(200, 100, 0));
        assertEquals(new Point(1, 1), grid.computeGrid(200, 100, 1));
        assertEquals(new Point(2, 2), grid.computeGrid(200, 100, 4));
        assertEquals(new Point(3, 2), grid.computeGrid(200, 100, 5));
        assertEquals(new Point(2, 3), grid.computeGrid(100, 200, 5));
        assertEquals(new Point(3, 3), grid.computeGrid(200, 100, 7));
    }

    @Test
    public void lockedPaperKeepsElementsOnItAndUnlockedDoesNot() throws Exception {
        ResizableElement element = editor.startWithImage();
        // Too large: scaled down to the paper and put at its corner
        element.resize(20000, 10000, host(element));
        assertEquals(new PointF(0, 0), element.getRawPosition());
        // 20000 x 10000 keeps its 2:1 ratio when fitted to the paper: width 8270, height 8270 / 2
        // = 4135.
        assertEquals(8270, element.getSize().getWidth(), 0.1);
        assertEquals(4135, element.getSize().getHeight(), 0.1);
        // Partly off: moved back onto the paper, size kept
        element.moveAndResize(-500, 11500, 1000, 500, host(element), FormatArguments.Companion.of(R.string.size_changed));
        // x -500 is pulled to 0 and y 11500 to 11690 - 500 = 11190, the lowest place where the
        // 500-high element still fits.
        assertEquals(new PointF(0, 11190), element.getRawPosition());
        assertEquals(1000, element.getSize().getWidth(), 0.1);
        // Stopped here so the second start reads the unlocked setting; the later stop then has no
        // controller left to destroy.
        editor.stop();

        PrintResizerApplication.Companion.getSettings().setBoundariesLocked(false);
        element = editor.startWithImage();
        element.resize(20000, 10000, host(element));
        assertEquals(20000, element.getSize().getWidth(), 0.1);
        // Unlocked, the size stays 20000 wide and the position is untouched: x 0 and the centred y
        // of the 4135-high image as loaded.
        assertEquals(new PointF(0, (11690 - 4135) / 2f), element.getRawPosition());
    }

    @Test
    public void sizeLabelShowsOnlyThePartOnThePaperWhenLimited() throws Exception {
        PrintResizerApplication.Companion.getSettings().setBoundariesLocked(false);
        ResizableElement element = editor.startWithImage();
        // A 40-pixel drag right pushes part of the element off the right edge, so the label's
        // width counts only the part from left to the paper edge, 8270 - left.
        editor.drag(element, 40, 0);
        float left = element.getRawPosition().x;
        assertEquals(editor.format(8270 - left) + " x " + editor.format(4135), editor.label());
        editor.drag(element, -80, 0);
        // Dragging back 80 pixels leaves the element as far off the left edge as it was off the
        // right, within 1 mil, so the visible width is 8270 + x with x negative.
        assertEquals(-left, element.getRawPosition().x, 1);
        assertEquals(editor.format(8270 + element.getRawPosition().x) + " x " + editor.format(4135), editor.label());
        // With the limit off, the label goes back to the element's full 8270 x 4135 mils.
        editor.activity.getSettings().setDisplayDimensionLimited(false);
        editor.drag(element, 40, 0);
        assertEquals(editor.format(8270) + " x " + editor.format(4135), editor.label());
    }

    @Test
    public void everyAnchorPlacesWithItsOwnMargins() throws Exception {
        ResizableElement element = editor.startWithImage();
        element.resize(1000, 500, host(element));
        UnitSystem unit = editor.activity.getSettings().getUnit();
        // Margins of 300 and 200 in the unit system's first unit, converted to mils the way the
        // dialog converts them.
        float mx = unit.toMils(unit.getUnits()[0], 300), my = unit.toMils(unit.getUnits()[0], 200);
        // The element is 1000 x 500, so centred is (3635, 5595); right and bottom anchors leave
        // the margin between the element's far edge and the paper's.
        float cx = (8270 - 1000) / 2f, cy = (11690 - 500) / 2f, right = 8270 - 1000 - mx, bottom = 11690 - 500 - my;
        // Dialog positions 0-8: centre, then clockwise from top left
        float[][] expected = {{cx, cy}, {mx, my}, {cx, my}, {right, my}, {right, cy},
                {right, bottom}, {cx, bottom}, {mx, bottom}, {mx, cy}};
        for (int i = 0; i < expected.length; i++) {
            MoveElementDialog.Companion.newInstance(element.getElementId(), editor.page().getId())
                    .show(editor.activity.getSupportFragmentManager(), "dialog");
            // Lets the dialog fragment show before its views are looked up.
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((Spinner) dialog.findViewById(R.id.positionSpinner)).setSelection(i);
            ((TextView) dialog.findViewById(R.id.sizeInputHorizontal).findViewById(R.id.editText)).setText("300");
            ((TextView) dialog.findViewById(R.id.sizeInputVertical).findViewById(R.id.editText)).setText("200");
            editor.press(AlertDialog.BUTTON_POSITIVE);
            // Applying the dialog must move the element at once, since the position is read with
            // no wait.
            assertEquals("position " + i, new PointF(expected[i][0], expected[i][1]), element.getRawPosition());
        }
    }

    @Test
    public void undoRestoresEachKindOfEntry() throws Exception {
        ResizableElement element = editor.startWithImage();
        // Copied so the final comparison uses the values from before any change.
        PointF start = new PointF(element.getRawPosition().x, element.getRawPosition().y);
        // One entry of each kind: modified, created, deleted, then several modified at once
        element.moveTo(0, 1000, host(element), FormatArguments.Companion.of(R.string.element_moved));
        // The duplicate starts where the element was moved to, (0, 1000), as the first undo shows.
        ResizableElement copy = editor.page().duplicateElement(element, editor.activity.getImageStore());
        host(element).removeSelf(null);
        // Arrange with only the copy left moves it to (0, start.y), the centred place the image
        // first had.
        editor.select(R.id.item_arrange);
        assertEquals(new PointF(0, start.y), copy.getRawPosition());

        // Undo runs newest first: the arrange, then the removal, the duplicate and the move.
        editor.undo();
        assertEquals(new PointF(0, 1000), copy.getRawPosition());
        editor.undo();
        // The removed element is looked up by id, and the later checks use this list entry rather
        // than the old reference.
        ResizableElement restored = editor.page().getElementList().get(element.getElementId());
        assertEquals(element.getState(), restored.getState());
        assertEquals(2, editor.elements().size());
        editor.undo();
        assertNull(editor.page().getElementList().get(copy.getElementId()));
        editor.undo();
        assertEquals(start, restored.getRawPosition());
        assertEquals(1, editor.elements().size());
    }
}
