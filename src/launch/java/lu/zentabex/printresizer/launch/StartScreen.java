// Start command on the host: runs ResizeActivity under Robolectric and prints what the screen shows.
package lu.zentabex.printresizer.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.host.HostSurfaceView;
import lu.zentabex.printresizer.model.Paper;
import lu.zentabex.printresizer.project.PageModel;
import lu.zentabex.printresizer.project.Project;
import lu.zentabex.printresizer.resize.ResizeFragment;

/**
 * Options (system properties): shot=file.png saves a screenshot (native graphics, x86_64 only);
 * share=a.png,b.pdf starts the activity with ACTION_SEND(_MULTIPLE) of those files, sharetype=image/* sets
 * the intent's type; wait=ms lets background work settle (default 2000); qualifiers=... sets the device;
 * printing=false takes the printing feature away.
 */
public final class StartScreen {
    /**
     * Authority under which SharedFiles is registered and the share uris are built. CropTest
     * registers the provider with the same literal.
     */
    private static final String AUTHORITY = "host.share";

    public static void main(String[] args) {
        // A screenshot needs native graphics, so the "shot" property selects NativeRun. Each
        // failure's stack trace goes to stderr, and the exit status is 0 only when the run
        // succeeded.
        Result result = JUnitCore.runClasses(System.getProperty("shot") != null ? NativeRun.class : Run.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Runner class whose single test calls show(). It uses LEGACY graphics when no screenshot is
     * requested.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public static class Run {
        @Test
        public void start() throws Exception {
            show();
        }
    }

    /**
     * Inherits start() from Run and changes only the graphics mode, so drawing into a Bitmap for
     * the screenshot uses native rendering.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class NativeRun extends Run {
    }

    /** Plays the app that shares the files: serves them by path, typed by their names. */
    public static class SharedFiles extends ContentProvider {
        /**
         * Returning true marks the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * The uri path is the absolute host path built in show(), so the type comes from the
         * file's own name.
         */
        @Override public String getType(Uri uri) { return typeOf(uri.getPath()); }
        /**
         * Ignores the requested mode and always opens read-only. A missing file surfaces as
         * FileNotFoundException from ParcelFileDescriptor.open.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Query, insert, delete and update are not served: the first two return null, and the
         * other two report zero rows.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static String typeOf(String name) {
        // The name-based table is tried first. Only when it returns null is ".webp" checked
        // (ignoring case), and anything else falls back to application/octet-stream. For example,
        // "a.png" gives image/png and "notes" gives application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : name.toLowerCase().endsWith(".webp") ? "image/webp" : "application/octet-stream";
    }

    static void show() throws Exception {
        // Qualifiers are applied before the activity is built, so it is created with that device
        // configuration.
        if (System.getProperty("qualifiers") != null) RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PRINTING, !"false".equals(System.getProperty("printing")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResizeActivity.class);
        String share = System.getProperty("share");
        if (share != null) {
            // The provider is registered only when files are shared, because only share uris point
            // at it.
            Robolectric.setupContentProvider(SharedFiles.class, AUTHORITY);
            ArrayList<Uri> uris = new ArrayList<>();
            String type = null;
            for (String name : share.split(",")) {
                File file = new File(name).getAbsoluteFile();
                // A missing path or a directory aborts before the activity starts. An empty
                // "share" value resolves to the working directory and fails here too.
                if (!file.isFile()) throw new FileNotFoundException(name);
                // The uri path is the absolute file path, which SharedFiles opens unchanged.
                uris.add(new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getPath()).build());
                String t = typeOf(name);
                type = type == null || type.equals(t) ? t : type.split("/")[0].equals(t.split("/")[0]) ? t.split("/")[0] + "/*" : "*/*";
            }
            // An explicit sharetype overrides the merged type.
            intent.setType(System.getProperty("sharetype", type));
            // One file is sent as ACTION_SEND with a single EXTRA_STREAM uri. Two or more are sent
            // as ACTION_SEND_MULTIPLE with a uri list under the same key.
            if (uris.size() == 1) {
                intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
        }
        // setup() drives the activity through create, start, resume and visible before any state
        // is read.
        ResizeActivity activity = Robolectric.buildActivity(ResizeActivity.class, intent).setup().get();
        // The wait defaults to 2000 ms. See settle for how it is stepped.
        settle(Long.getLong("wait", 2000));

        System.out.println("title: " + (activity.getSupportActionBar() != null ? activity.getSupportActionBar().getTitle() : activity.getTitle()));
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) System.out.println("fragment: " + f.getClass().getSimpleName() + (f.getTag() != null ? " (" + f.getTag() + ")" : ""));
        }
        // Fills a fresh MenuBuilder through the activity's own create and prepare panel callbacks,
        // so enabled, visible and checked states match what the options menu would show.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        System.out.println("menu:");
        printMenu(menu, "  ");

        Project project = activity.getProject();
        Paper paper = project.getPaper();
        PrintAttributes.MediaSize media = paper.getMediaSize();
        String label;
        // Label lookup may throw, and then the media size id is printed instead.
        try {
            label = paper.getLabel(activity.getPackageManager());
        } catch (RuntimeException e) {
            label = media.getId();
        }
        // Mils are thousandths of an inch, so multiplying by 0.0254 gives millimetres. For
        // example, A4's 8270 mils prints as 210 mm.
        System.out.printf("paper: %s, %.0f x %.0f mm, %d x %d sheets, %s%n", label, media.getWidthMils() * 0.0254, media.getHeightMils() * 0.0254,
                paper.getXFactor(), paper.getYFactor(), paper.isLandscape() ? "landscape" : "portrait");
        Object shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Keeps the page id of the visible ResizeFragment. If several are visible, the last
            // one wins, and if none is, the value stays null and no page is marked.
            if (f instanceof ResizeFragment && f.isVisible()) shown = ((ResizeFragment) f).getPageContext().getPageId();
        }
        int n = 0;
        // Pages are numbered from 1 in project order.
        for (PageModel p : project.getPages()) {
            List<String> elements = new ArrayList<>();
            for (Iterator<ResizableElement> it = p.elementIterator(); it.hasNext(); ) {
                ResizableElement e = it.next();
                elements.add(String.format("%s at (%.0f, %.0f), %.0f x %.0f", e.getContent().getClass().getSimpleName(),
                        e.getPosition().x, e.getPosition().y, e.getSize().getWidth(), e.getSize().getHeight()));
            }
            System.out.println("page " + (++n) + (p.getId().equals(shown) ? " (shown)" : "") + ": " + elements.size() + " element(s)");
            for (String e : elements) System.out.println("  " + e);
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked, and only if it is still showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + String.join(" | ", texts(dialog.getWindow().getDecorView(), new ArrayList<>())));
        }
        // Prints the text of the most recent toast shown during the run, if any toast was shown.
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("texts: " + String.join(" | ", texts(activity.getWindow().getDecorView(), new ArrayList<>())));

        String shot = System.getProperty("shot");
        if (shot != null) {
            // Passes the dialog only when it is showing, so a dismissed dialog is left out of the
            // image.
            screenshot(activity, dialog != null && dialog.isShowing() ? dialog : null, new File(shot));
            System.out.println("screenshot: " + new File(shot).getAbsolutePath());
        }
    }

    /** Runs what the main thread has due and lets the clock and the background threads move on. */
    private static void settle(long millis) throws InterruptedException {
        // Steps in 50 ms slices, so 2000 gives 40 steps and 130 gives 3 steps (150 ms), while zero
        // or a negative value does nothing. Each step advances the main looper's clock and runs
        // what is due, then sleeps in real time so background threads can post their results.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * Hidden items are skipped together with their submenus, and each submenu level is indented by
     * two more spaces.
     */
    private static void printMenu(Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            System.out.println(indent + item.getTitle() + (item.isEnabled() ? "" : " [disabled]") + (item.isCheckable() && item.isChecked() ? " [checked]" : ""));
            if (item.hasSubMenu()) printMenu(item.getSubMenu(), indent + "  ");
        }
    }

    /**
     * Walks depth-first in drawing order and collects into out. A view that is not VISIBLE prunes
     * its whole subtree, and empty TextViews are left out.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** The window, the surfaces' last frames where their views are, then a showing dialog in the middle. */
    private static void screenshot(ResizeActivity activity, Dialog dialog, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Waits at most 40 rounds of settle(50), about 2 s, for every shown surface to have a
        // frame. After that it captures anyway, and surfaces still without a frame stay blank.
        for (int i = 0; i < 40 && hasSurfaceWithoutFrame(root); i++) settle(50);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawing the view tree does not include surface content, so the last frames are overlaid
        // at their window positions afterwards.
        root.draw(canvas);
        drawSurfaces(root, canvas);
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            // Dims the whole activity image with translucent black before the dialog is drawn on
            // top.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog. For example, a 1080 x 1920 window and an 800 x 400 dialog give
            // an offset of (140, 760).
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            // Surface positions come from getLocationInWindow inside the dialog's own window, so
            // the translation above puts them inside the dialog.
            drawSurfaces(d, canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static boolean hasSurfaceWithoutFrame(View view) {
        // Only a shown surface with a non-zero width blocks the wait. Hidden or unlaid-out
        // surfaces never hold up the screenshot.
        if (view instanceof SurfaceView) return view.isShown() && view.getWidth() > 0 && HostSurfaceView.getFrame((SurfaceView) view) == null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (hasSurfaceWithoutFrame(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    private static void drawSurfaces(View view, Canvas canvas) {
        // A surface without a frame yet is skipped. A hidden SurfaceView falls through to the else
        // branch, which does nothing because it is not a ViewGroup.
        if (view instanceof SurfaceView && view.isShown()) {
            Bitmap frame = HostSurfaceView.getFrame((SurfaceView) view);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            if (frame != null) canvas.drawBitmap(frame, at[0], at[1], null);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
        }
    }
}
