package lu.zentabex.printresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.adapter.IconWithTextAdapter;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.launch.StartScreen;
import lu.zentabex.printresizer.project.PageModel;
import lu.zentabex.printresizer.resize.PaperSettingsFragment;
import lu.zentabex.printresizer.resize.ResizeFragment;
import lu.zentabex.printresizer.views.ResizeView;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

    private ActivityController<ResizeActivity> controller;
    private ResizeActivity activity;

    @After
    public void stop() {
        // Detaching the page ends its render thread
        if (controller != null) controller.pause().stop().destroy();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    ResizeFragment fragment() {
        return (ResizeFragment) activity.getSupportFragmentManager().findFragmentByTag("resize_frag");
    }

    ResizeView view() {
        return fragment().requireView().findViewById(R.id.resizeView);
    }

    PageModel page() {
        return activity.getProject().getPages().iterator().next();
    }

    List<ResizableElement> elements() {
        List<ResizableElement> out = new ArrayList<>();
        page().getElementList().forEach(out::add);
        return out;
    }

    void select(int id) {
        fragment().onOptionsItemSelected(new RoboMenuItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** Starts the editor and opens PNGs of the given sizes (w, h pairs) through the "open images" picker. */
    List<ResizableElement> startWithImages(int... sizes) throws Exception {
        controller = Robolectric.buildActivity(ResizeActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        Robolectric.setupContentProvider(StartScreen.SharedFiles.class, "host.share");
        ClipData clip = null;
        for (int i = 0; i < sizes.length; i += 2) {
            File png = new File(activity.getCacheDir(), i + ".png");
            Bitmap bitmap = Bitmap.createBitmap(sizes[i], sizes[i + 1], Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            // The right half blue, so that a flip shows
            for (int x = sizes[i] / 2; x < sizes[i]; x++) for (int y = 0; y < sizes[i + 1]; y++) bitmap.setPixel(x, y, Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Uri uri = new Uri.Builder().scheme("content").authority("host.share").path(png.getPath()).build();
            if (clip == null) clip = ClipData.newRawUri("", uri); else clip.addItem(new ClipData.Item(uri));
        }
        select(R.id.item_open_images);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        await(() -> page().getElementList().size() == sizes.length / 2);
        return elements();
    }

    ResizableElement startWithImage() throws Exception {
        return startWithImages(40, 20).get(0);
    }

    private long downTime;

    /** Sends one touch event with the given pointers (x, y pairs) to the page view. */
    void touch(int action, float... xy) {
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
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A two-finger pinch around (cx, cy), the span going from the first to the last value. */
    void pinch(float cx, float cy, float... spans) {
        float s = spans[0] / 2;
        touch(MotionEvent.ACTION_DOWN, cx - s, cy);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - s, cy, cx + s, cy);
        for (float span : spans) {
            s = span / 2;
            touch(MotionEvent.ACTION_MOVE, cx - s, cy, cx + s, cy);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - s, cy, cx + s, cy);
        touch(MotionEvent.ACTION_UP, cx - s, cy);
        ShadowLooper.idleMainLooper();
    }

    RectF rectOf(int index) {
        return view().getResizableRects().get(index);
    }

    String label() {
        View label = fragment().requireView().findViewById(R.id.floatingSizeLabel);
        if (label.getVisibility() != View.VISIBLE) return null;
        return ((TextView) label.findViewById(R.id.widthTextView)).getText() + " x " + ((TextView) label.findViewById(R.id.heightTextView)).getText();
    }

    String format(float mils) {
        return activity.getSettings().getUnit().format(activity, mils).toString();
    }

    /** Taps the element (highlighting it), then its "..." button once drawn; returns the options list. */
    AlertDialog openOptions(ResizableElement element, int index) throws Exception {
        RectF rect = rectOf(index);
        float x = rect.right - 4, y = rect.top + 4;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        await(() -> element.contains(x, y));
        Thread.sleep(350);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the options entry with the given id. */
    void choose(AlertDialog options, int id) {
        ListView list = options.getListView();
        IconWithTextAdapter adapter = (IconWithTextAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getEntry(i).getId() == id) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + activity.getResources().getResourceEntryName(id));
    }

    /** Clicks a button of the newest dialog. */
    void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Undo from the menu, waiting for the history task. */
    void undo() throws Exception {
        int before = activity.getProject().getActions().size();
        select(R.id.item_undo);
        await(() -> activity.getProject().getActions().size() == before - 1);
    }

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
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    //@Test
    public void dragAndPinchMoveAndResizeWithSizeLabel() throws Exception {
        ResizableElement element = startWithImage();
        RectF rect = rectOf(0);
        float y0 = element.getRawPosition().y;

        touch(MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
        Thread.sleep(150);
        touch(MotionEvent.ACTION_MOVE, rect.centerX(), rect.centerY() + 20);
        touch(MotionEvent.ACTION_UP, rect.centerX(), rect.centerY() + 20);
        ShadowLooper.idleMainLooper();
        float ratio = (float) activity.getProject().getPaper().getScaledHeight() / view().getHeight();
        assertEquals(y0 + 20 * ratio, element.getRawPosition().y, 1);
        assertEquals(format(8270) + " x " + format(4135), label());

        float centreY = element.getRawPosition().y + 4135 / 2f;
        pinch(rect.centerX(), rect.centerY() + 20, 290, 260, 230, 200);
        float width = element.getSize().getWidth(), height = element.getSize().getHeight();
        assertTrue(width < 8000);
        assertEquals(2, width / height, 0.01);
        assertEquals(centreY, element.getRawPosition().y + height / 2, 1);
        assertEquals(format(width) + " x " + format(height), label());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(null, label());
    }

    @Test
    public void pinchesAgainstLockedPaperKeepItOnAndSuggestUnlocking() throws Exception {
        ResizableElement element = startWithImage();
        RectF rect = rectOf(0);
        pinch(rect.centerX(), rect.centerY(), 200, 220, 240, 260, 280, 300, 320);
        assertEquals(8270, element.getSize().getWidth(), 1);
        assertEquals(0, element.getRawPosition().x, 0);
        System.out.println("suggest " + activity.getSettings().isSuggestUnlockBoundaries() + " label " + label());
        await(() -> findText(activity.getWindow().getDecorView(), R.string.suggestion_unlock_boundaries) != null);
        findText(activity.getWindow().getDecorView(), R.string.settings).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.rootContainer) instanceof PaperSettingsFragment);
    }

    //@Test
    public void explore() throws Exception {
        ResizableElement element = startWithImage();
        AlertDialog options = openOptions(element, 0);
        IconWithTextAdapter adapter = (IconWithTextAdapter) options.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) System.out.println(activity.getResources().getResourceEntryName(adapter.getEntry(i).getId()));
        choose(options, R.id.item_lock);
        System.out.println("locked " + element.getState().isLocked() + " actions " + activity.getProject().hasActions());
    }
}
