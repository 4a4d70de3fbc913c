/*
 * Robolectric tests of the image editor in ResizeActivity, together with the helpers that these
 * tests and EditRulesTest share. A test first calls startWithImages or startWithImage, which
 * builds the activity, writes PNGs into the cache, hands them back as the result of the "open
 * images" picker and waits until the page holds one element per image. The other helpers then act
 * on that activity through the resize fragment, its ResizeView and the newest dialog. touch keeps
 * the down time of the current gesture in a field, so gestures must be sent one at a time. await
 * polls while idling the main looper, because loading, drawing and undo finish on background work,
 * and stop() tears the activity down after each test.
 */
package lu.zentabex.printresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.Pair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLooper;

import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.adapter.IconWithTextAdapter;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.host.HostSurfaceView;
import lu.zentabex.printresizer.launch.StartScreen;
import lu.zentabex.printresizer.model.TypedUuid;
import lu.zentabex.printresizer.project.PageModel;
import lu.zentabex.printresizer.resize.PaperSettingsFragment;
import lu.zentabex.printresizer.resize.ResizeFragment;
import lu.zentabex.printresizer.units.Unit;
import lu.zentabex.printresizer.units.UnitSystem;
import lu.zentabex.printresizer.views.ResizeView;
import lu.zentabex.printresizer.views.SizeInput;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

    /**
     * Null until startWithImages runs and again after stop, so stop can run twice or for a test
     * that never started the editor.
     */
    ActivityController<ResizeActivity> controller;
    ResizeActivity activity;

    @After
    public void stop() {
        // Detaching the page ends its render thread
        ShadowLooper.idleMainLooper();
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 seconds, idling the main looper each round
     * so results posted by background work land; the final idle and assert fail the test if the
     * condition never became true.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Looked up by tag on each call rather than kept in a field.
     */
    ResizeFragment fragment() {
        return (ResizeFragment) activity.getSupportFragmentManager().findFragmentByTag("resize_frag");
    }

    ResizeView view() {
        return fragment().requireView().findViewById(R.id.resizeView);
    }

    /**
     * The first page of the project; every helper and test here works only on that page.
     */
    PageModel page() {
        return activity.getProject().getPages().iterator().next();
    }

    /**
     * A copy of the page's elements in list order, which the tests treat as layer order from back
     * to front: bringing one to the foreground moves it to the end.
     */
    List<ResizableElement> elements() {
        List<ResizableElement> out = new ArrayList<>();
        page().getElementList().forEach(out::add);
        return out;
    }

    void select(int id) {
        // Calls the fragment's menu handler with a fake item instead of tapping the toolbar, then
        // idles so the work it posts on the main looper runs.
        fragment().onOptionsItemSelected(new RoboMenuItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** Starts the editor and opens PNGs of the given sizes (w, h pairs) through the "open images" picker. */
    List<ResizableElement> startWithImages(int... sizes) throws Exception {
        // A phone with printing, so no "printing unsupported" snackbar holds back the others
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(ResizeActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        // Registers the share provider under the authority used in the image URIs built below, so
        // the activity can read the files back.
        Robolectric.setupContentProvider(StartScreen.SharedFiles.class, "host.share");
        ClipData clip = null;
        for (int i = 0; i < sizes.length; i += 2) {
            // Files are named by their index in the sizes array, 0.png, 2.png and so on; sizes
            // must come in w, h pairs or sizes[i + 1] runs past the end.
            File png = new File(activity.getCacheDir(), i + ".png");
            Bitmap bitmap = Bitmap.createBitmap(sizes[i], sizes[i + 1], Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            // A marker pixel in the top-left corner shows rotations and flips
            bitmap.setPixel(0, 0, Color.GREEN);
            try (FileOutputStream out = new FileOutputStream(png)) {
                // The quality of 100 has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Uri uri = new Uri.Builder().scheme("content").authority("host.share").path(png.getPath()).build();
            // The first URI creates the clip and later ones are added as items, as a multi-select
            // picker returns them.
            if (clip == null) clip = ClipData.newRawUri("", uri); else clip.addItem(new ClipData.Item(uri));
        }
        // Choosing the menu item starts the picker for a result; the test takes that request and
        // answers it with the clip instead of running a picker.
        select(R.id.item_open_images);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        // Loading is asynchronous; this waits until there is one element per w, h pair.
        await(() -> page().getElementList().size() == sizes.length / 2);
        return elements();
    }

    ResizableElement startWithImage() throws Exception {
        // A 40 x 20 image, which fits the paper width as 8270 x 4135 mils on the page, the figures
        // other tests check.
        return startWithImages(40, 20).get(0);
    }

    /**
     * Start time of the current gesture, set on ACTION_DOWN and reused by every later event until
     * the next down.
     */
    private long downTime;

    /** Sends one touch event with the given pointers (x, y pairs) to the page view. */
    void touch(int action, float... xy) {
        // Pointer ids follow the pair order: 0 for the first x, y pair and 1 for the second.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Every event of one gesture carries the time of its ACTION_DOWN, as real touch events do.
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        // The trailing arguments are metaState and buttonState 0, x and y precision 1, then
        // deviceId, edgeFlags, source and flags 0.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view().dispatchTouchEvent(event);
        // Hands the event back to the MotionEvent pool once the view has handled it.
        event.recycle();
    }

    /** A two-finger pinch around (cx, cy), the span going from the first to the last value. */
    void pinch(float cx, float cy, float... spans) {
        // For example, spans 290 then 200 start the fingers 145 either side of cx and end them 100
        // either side; y stays at cy throughout.
        float s = spans[0] / 2;
        touch(MotionEvent.ACTION_DOWN, cx - s, cy);
        // The second finger goes down as pointer index 1, encoded in the action's pointer-index
        // bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - s, cy, cx + s, cy);
        for (float span : spans) {
            s = span / 2;
            touch(MotionEvent.ACTION_MOVE, cx - s, cy, cx + s, cy);
        }
        // Lifts the second finger at the last span, then the first, ending the gesture.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - s, cy, cx + s, cy);
        touch(MotionEvent.ACTION_UP, cx - s, cy);
        ShadowLooper.idleMainLooper();
    }

    RectF rectOf(int index) {
        // Rects are indexed like elements(), so callers pass elements().indexOf(element).
        return view().getResizableRects().get(index);
    }

    String label() {
        View label = fragment().requireView().findViewById(R.id.floatingSizeLabel);
        // The label counts as absent when it is not VISIBLE, which lets tests expect null once it
        // hides.
        if (label.getVisibility() != View.VISIBLE) return null;
        return ((TextView) label.findViewById(R.id.widthTextView)).getText() + " x " + ((TextView) label.findViewById(R.id.heightTextView)).getText();
    }

    /** Waits until the page surface shows the element's image at its place. */
    void awaitDrawn(ResizableElement element) throws Exception {
        RectF r = rectOf(elements().indexOf(element));
        // The expected text matches the draw description the legacy shadow bitmap records for a
        // bitmap drawn at the element's rect with its height.
        String at = "Bitmap at (" + r.left + "," + r.top + ") with height=" + r.height();
        await(() -> {
            // The surface is drawn by its own render thread, so the frame is polled; a null frame
            // counts as not yet drawn.
            Bitmap frame = HostSurfaceView.getFrame(view());
            return frame != null && ((ShadowLegacyBitmap) Shadow.extract(frame)).getDescription().contains(at);
        });
    }

    String format(float mils) {
        // Formats with the unit the settings hold at call time, so expected labels follow a unit
        // change.
        return activity.getSettings().getUnit().format(activity, mils).toString();
    }

    /** Taps the element's "..." button (a first tap highlights it); returns the options list. */
    AlertDialog openOptions(ResizableElement element) throws Exception {
        RectF rect = rectOf(elements().indexOf(element));
        // 4 pixels in from the element's top-right corner, where its options button is drawn.
        float x = rect.right - 4, y = rect.top + 4;
        Dialog before = ShadowDialog.getLatestDialog();
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
        // No new dialog means the first tap only highlighted the element; wait until the element
        // reports the point as inside it, then tap again to open the list.
        if (ShadowDialog.getLatestDialog() == before) {
            await(() -> element.contains(x, y));
            touch(MotionEvent.ACTION_DOWN, x, y);
            touch(MotionEvent.ACTION_UP, x, y);
            ShadowLooper.idleMainLooper();
        }
        // If still no dialog opened, this returns whatever dialog was newest before.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    List<Integer> entries(AlertDialog options) {
        // Ids are read in list position order, the same positions choose clicks.
        IconWithTextAdapter adapter = (IconWithTextAdapter) options.getListView().getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) ids.add(adapter.getEntry(i).getId());
        return ids;
    }

    /** Clicks the options entry with the given id. */
    void choose(AlertDialog options, int id) {
        int i = entries(options).indexOf(id);
        // Fails with the resource name when the entry is not offered, for instance lock on an
        // element that is already locked.
        assertTrue("no entry " + activity.getResources().getResourceEntryName(id), i >= 0);
        // The list position is passed as both position and id.
        options.getListView().performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    /** Clicks a button of the newest dialog. */
    void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idles so the click's posted work, and any dialog it opens, is done before the caller
        // checks.
        ShadowLooper.idleMainLooper();
    }

    /** Undo from the menu, waiting for the history task. */
    void undo() throws Exception {
        // Each undo removes one entry from the project's action list once the history task is
        // done, so the count dropping by one marks completion.
        int before = activity.getProject().getActions().size();
        select(R.id.item_undo);
        await(() -> activity.getProject().getActions().size() == before - 1);
    }

    /**
     * Depth-first with the root before its children; returns the first match, or null.
     */
    static View find(View root, java.util.function.Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    View findText(View root, int res) {
        String text = activity.getString(res);
        // contentEquals compares the characters whatever CharSequence type the view holds.
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /**
     * Where the marker pixel of the element's stored image is, as corner * 1000 + image width
     * (corners clockwise from 0 = top-left): the 40x20 image as loaded gives 40.
     */
    int markerCorner(ResizableElement element) {
        List<TypedUuid> ids;
        synchronized (activity.getProject()) { // the resource set is changed by background tasks under this lock
            ids = new ArrayList<>(activity.getProject().getResources());
        }
        for (TypedUuid id : ids) {
            // Only resources this element uses are checked.
            if (!element.usesResource(id)) continue;
            try {
                Bitmap b = activity.getImageStore().cropImage(id, null).acquire();
                // w and h are the last pixel indices, giving the corners top-left, top-right,
                // bottom-right and bottom-left in that order.
                int w = b.getWidth() - 1, h = b.getHeight() - 1;
                int[][] corners = {{0, 0}, {w, 0}, {w, h}, {0, h}};
                // For the 40 x 20 image, turning right puts the marker top-right and makes the
                // image 20 wide, 1 * 1000 + 20 = 1020; turning 180 degrees gives 2 * 1000 + 40 =
                // 2040.
                for (int i = 0; i < 4; i++) if (b.getPixel(corners[i][0], corners[i][1]) == Color.GREEN) return i * 1000 + b.getWidth();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        // -1 when no used resource has the marker in a corner.
        return -1;
    }

    MenuItem undoItem() {
        // Idles first so the toolbar menu reflects the latest history state.
        ShadowLooper.idleMainLooper();
        // Takes the first ActionMenuView under the window decor as the toolbar's menu.
        ActionMenuView bar = (ActionMenuView) find(activity.getWindow().getDecorView(), v -> v instanceof ActionMenuView);
        return bar.getMenu().findItem(R.id.item_undo);
    }

    void drag(ResizableElement element, float dx, float dy) throws Exception {
        RectF rect = rectOf(elements().indexOf(element));
        // Grabs the element 10 pixels inside its left edge at mid-height; dx and dy are in view
        // pixels.
        touch(MotionEvent.ACTION_DOWN, rect.left + 10, rect.centerY());
        Thread.sleep(150);
        touch(MotionEvent.ACTION_MOVE, rect.left + 10 + dx, rect.centerY() + dy);
        touch(MotionEvent.ACTION_UP, rect.left + 10 + dx, rect.centerY() + dy);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dragAndPinchMoveAndResizeWithSizeLabel() throws Exception {
        ResizableElement element = startWithImage();
        RectF rect = rectOf(0);
        float y0 = element.getRawPosition().y;

        touch(MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
        Thread.sleep(150);
        touch(MotionEvent.ACTION_MOVE, rect.centerX(), rect.centerY() + 20);
        touch(MotionEvent.ACTION_UP, rect.centerX(), rect.centerY() + 20);
        ShadowLooper.idleMainLooper();
        // Paper mils per view pixel vertically, so a 20-pixel drag should move the element by 20 *
        // ratio mils.
        float ratio = (float) activity.getProject().getPaper().getScaledHeight() / view().getHeight();
        assertEquals(y0 + 20 * ratio, element.getRawPosition().y, 1);
        // The label shows the full size because the element is still wholly on the paper.
        assertEquals(format(8270) + " x " + format(4135), label());
        awaitDrawn(element);

        // The vertical centre before the pinch, which the pinch should keep.
        float centreY = element.getRawPosition().y + 4135 / 2f;
        // The span shrinks from 290 to 200 pixels, which shrinks the element.
        pinch(rect.centerX(), rect.centerY() + 20, 290, 260, 230, 200);
        float width = element.getSize().getWidth(), height = element.getSize().getHeight();
        assertTrue(width < 8000);
        assertEquals(2, width / height, 0.01);
        // The 2:1 ratio holds and the element scales around its vertical centre, within 1 mil.
        assertEquals(centreY, element.getRawPosition().y + height / 2, 1);
        assertEquals(format(width) + " x " + format(height), label());
        awaitDrawn(element);

        // Advances the main looper's clock 6 seconds, by which time the label has been hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(null, label());
    }

    @Test
    public void pinchesAgainstLockedPaperKeepItOnAndSuggestUnlocking() throws Exception {
        ResizableElement element = startWithImage();
        RectF rect = rectOf(0);
        // Spreading the fingers from 200 to 400 pixels would grow the element past the paper;
        // locked paper stops it at 8270 wide, at x 0.
        pinch(rect.centerX(), rect.centerY(), 200, 220, 240, 260, 280, 300, 320, 340, 360, 380, 400);
        assertEquals(8270, element.getSize().getWidth(), 1);
        assertEquals(0, element.getRawPosition().x, 0);
        // The suggestion text appears somewhere in the window, and its settings action opens the
        // paper settings screen in the root container.
        await(() -> findText(activity.getWindow().getDecorView(), R.string.suggestion_unlock_boundaries) != null);
        findText(activity.getWindow().getDecorView(), R.string.settings).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.rootContainer) instanceof PaperSettingsFragment);
    }

    @Test
    public void optionsLockDuplicateAndLayerOrder() throws Exception {
        // a is 40 x 20 and b is 20 x 40, loaded in that order, so b starts on top.
        List<ResizableElement> loaded = startWithImages(40, 20, 20, 40);
        ResizableElement a = loaded.get(0), b = loaded.get(1);
        choose(openOptions(a), R.id.item_to_foreground);
        assertEquals(List.of(b, a), elements());
        choose(openOptions(a), R.id.item_to_background);
        assertEquals(List.of(a, b), elements());

        PointF position = new PointF(a.getRawPosition().x, a.getRawPosition().y);
        // Once locked, a drag leaves the position unchanged and the options list offers unlock
        // instead of lock.
        choose(openOptions(a), R.id.item_lock);
        assertTrue(a.getState().isLocked());
        drag(a, 0, 30);
        assertEquals(position, a.getRawPosition());
        AlertDialog options = openOptions(a);
        assertFalse(entries(options).contains(R.id.item_lock));
        choose(options, R.id.item_unlock);
        assertFalse(a.getState().isLocked());

        choose(openOptions(a), R.id.item_duplicate);
        assertEquals(3, elements().size());
        // The duplicate is appended last, so it is on top, with a new id and an equal state.
        ResizableElement copy = elements().get(2);
        assertNotEquals(a.getElementId(), copy.getElementId());
        assertEquals(a.getState(), copy.getState());
    }

    @Test
    public void moveDialogPlacesByAnchorAndMargins() throws Exception {
        ResizableElement element = startWithImage();
        choose(openOptions(element), R.id.item_move_element);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Top left, the left margin in the system's second unit, the top one in its first
        ((Spinner) dialog.findViewById(R.id.positionSpinner)).setSelection(1);
        View horizontal = dialog.findViewById(R.id.sizeInputHorizontal);
        ((Spinner) horizontal.findViewById(R.id.unitSpinner)).setSelection(1);
        // Idles so the unit change reaches the input before the text is typed.
        ShadowLooper.idleMainLooper();
        ((TextView) horizontal.findViewById(R.id.editText)).setText("0.3");
        ((TextView) dialog.findViewById(R.id.sizeInputVertical).findViewById(R.id.editText)).setText("200");
        press(AlertDialog.BUTTON_POSITIVE);
        UnitSystem unit = activity.getSettings().getUnit();
        // x is 0.3 in the second unit and y is 200 in the first, each converted to mils.
        assertEquals(unit.toMils(unit.getUnits()[1], 0.3f), element.getRawPosition().x, 0.01);
        assertEquals(unit.toMils(unit.getUnits()[0], 200), element.getRawPosition().y, 0.01);

        choose(openOptions(element), R.id.item_move_element);
        dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checkBoxFitToPage)).setChecked(true);
        // Fit to page gives the element the full paper width at x 0, vertically centred: (11690 -
        // 4135) / 2 = 3777.5.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(new PointF(0, (11690 - 4135) / 2f), element.getRawPosition());
    }

    @Test
    public void manualSizeKeepsTheRatio() throws Exception {
        ResizableElement element = startWithImage();
        choose(openOptions(element), R.id.item_manual_resize);
        SizeInput width = ShadowDialog.getLatestDialog().findViewById(R.id.widthInput);
        // typed as "0", then "2"
        ((TextView) width.findViewById(R.id.editText)).setText("0");
        ((TextView) width.findViewById(R.id.editText)).setText("2");
        UnitSystem unit = activity.getSettings().getUnit();
        // Picks whichever of the first two units the input is not showing, so the next call
        // changes the unit as well as the number.
        Unit other = unit.getUnits()[width.getUnit() == unit.getUnits()[0] ? 1 : 0];
        width.setSizeWithUnit(new Pair<>(3f, other));
        ShadowLooper.idleMainLooper();
        // The input reports back both the number and the unit that were set.
        assertEquals(new Pair<>(3f, other), width.getSizeWithUnit());
        press(AlertDialog.BUTTON_POSITIVE);
        float mils = unit.toMils(other, 3);
        assertEquals(mils, element.getSize().getWidth(), 0.1);
        // With the 2:1 ratio kept, the height is half the new width.
        assertEquals(mils / 2, element.getSize().getHeight(), 0.1);
    }

    @Test
    public void firstTouchOnAnElementSelectsItWithoutItsMenu() throws Exception {
        List<ResizableElement> loaded = startWithImages(40, 20, 20, 40);
        select(R.id.item_arrange);
        ResizableElement a = loaded.get(0);
        // The two elements' rects are taken in arrange layout, before any tap.
        RectF ra = rectOf(elements().indexOf(a)), rb = rectOf(elements().indexOf(loaded.get(1)));
        float x = ra.right - 4, y = ra.top + 4;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // The first tap on a's options spot only highlights a.
        await(() -> a.contains(x, y));
        touch(MotionEvent.ACTION_DOWN, rb.centerX(), rb.centerY());
        touch(MotionEvent.ACTION_UP, rb.centerX(), rb.centerY());
        Dialog before = ShadowDialog.getLatestDialog();
        // a is no longer highlighted, though its button was drawn there
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
        // No dialog opened: the tap at a's old button spot selected a again instead of opening its
        // menu.
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertTrue(a.isHighlighted());
    }

    @Test
    public void rotateAndFlipTurnTheImage() throws Exception {
        ResizableElement element = startWithImage();
        // Each step pairs an option with the markerCorner value expected after it; from the image
        // turned 180 degrees, a horizontal flip moves the marker from bottom-right to bottom-left,
        // 3040, and a vertical flip brings it back to top-left, 40.
        int[][] steps = {
                {R.id.item_rotate_right, 1020}, {R.id.item_rotate_left, 40}, {R.id.item_rotate_180, 2040},
                {R.id.item_flip_horizontal, 3040}, {R.id.item_flip_vertical, 40}};
        for (int[] step : steps) {
            choose(openOptions(element), step[0]);
            await(() -> markerCorner(element) == step[1]);
        }
        // After the five steps the image is back in its first orientation, so the width is
        // unchanged.
        assertEquals(8270, element.getSize().getWidth(), 0.1);
    }

    @Test
    public void backgroundColourFromThePicker() throws Exception {
        ResizableElement element = startWithImage();
        choose(openOptions(element), R.id.item_pdf_background_color);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((SeekBar) find(picker.getWindow().getDecorView(), v -> "G".contentEquals(String.valueOf(v.getContentDescription())))).setProgress(0);
        // The first Button in tree order is clicked as the picker's confirm button.
        find(picker.getWindow().getDecorView(), v -> v instanceof Button).performClick();
        ShadowLooper.idleMainLooper();
        // With the green seek bar at 0 the expected colour is Color.MAGENTA, so alpha, red and
        // blue must be at full.
        assertEquals(Integer.valueOf(Color.MAGENTA), element.getState().getBackgroundColor());
    }

    @Test
    public void removeAfterConfirmation() throws Exception {
        ResizableElement element = startWithImage();
        // The options list's neutral button starts removal; the confirmation's negative button
        // keeps the element and its positive button removes it.
        openOptions(element).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, elements().size());
        openOptions(element).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, elements().size());
    }

    @Test
    public void undoRevertsTheLastChangeWhileThereIsOne() throws Exception {
        ResizableElement element = startWithImage();
        PointF start = new PointF(element.getRawPosition().x, element.getRawPosition().y);
        // A fresh start has nothing to undo, so the menu item is disabled.
        assertFalse(undoItem().isEnabled());
        drag(element, 0, 20);
        assertTrue(undoItem().isEnabled());
        choose(openOptions(element), R.id.item_rotate_right);
        await(() -> markerCorner(element) == 1020);

        undo();
        // Undoing the rotation puts the marker back at the top-left of a 40-wide image.
        assertEquals(40, markerCorner(element));
        assertEquals(8270, element.getSize().getWidth(), 0.1);
        assertTrue(undoItem().isEnabled());
        undo();
        assertEquals(start, element.getRawPosition());
        awaitDrawn(element);
        // With both entries undone, the item is disabled again.
        assertFalse(undoItem().isEnabled());
    }

    @Test
    public void arrangeWarnsAboutLockedElementsThenArrangesAndUnlocks() throws Exception {
        List<ResizableElement> loaded = startWithImages(40, 20, 20, 40);
        ResizableElement a = loaded.get(0), b = loaded.get(1);
        choose(openOptions(b), R.id.item_lock);
        select(R.id.item_arrange);
        // Arrange first shows a warning and leaves the locked b where it was loaded: 20 x 40
        // fitted to the paper height is 5845 wide, centred at (8270 - 5845) / 2 = 1212.5.
        assertEquals(new PointF(1212.5f, 0), b.getRawPosition());
        // The neutral button arranges anyway and unlocks b.
        press(AlertDialog.BUTTON_NEUTRAL);
        // One column of two cells on portrait paper, each element fitted and centred in its cell
        assertEquals(new PointF(0, 855), a.getRawPosition());
        assertEquals(new PointF((8270 - 2922.5f) / 2, 5845), b.getRawPosition());
        // b, fitted to the 5845 cell height, is half as wide, 2922.5, and is centred across the
        // width in the second cell, from y 5845.
        assertEquals(2922.5f, b.getSize().getWidth(), 0.1);
        assertFalse(b.getState().isLocked());
    }

    @Test
    public void clearWorkspaceStartsAnEmptyProject() throws Exception {
        startWithImage();
        drag(elements().get(0), 0, 20);
        TypedUuid old = activity.getProject().getProjectId();
        // Clearing asks for confirmation; the positive button replaces the project with a new one
        // holding one empty page.
        select(R.id.item_clear_workspace);
        press(AlertDialog.BUTTON_POSITIVE);
        assertNotEquals(old, activity.getProject().getProjectId());
        assertEquals(1, activity.getProject().getPages().size());
        assertEquals(0, elements().size());
        // The fragment now edits the new page.
        assertEquals(page().getId(), fragment().getPageContext().getPageId());
        // The drag's history belonged to the old project, so undo is disabled.
        assertFalse(undoItem().isEnabled());
    }
}
