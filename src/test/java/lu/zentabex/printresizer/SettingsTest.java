/*
 * Drives the resize activity through Robolectric to check the settings screens and their effects.
 * These are paper format and custom sizes, unit labels, switch rows, the unit offer, back
 * navigation, state kept across recreation and restart, and recovery of an interrupted export.
 * Each test starts from the @Before state: a device with printing whose locale counts as checked,
 * so units stay metric unless the test changes them. Helpers find the fragment in the root
 * container, locate settings rows by option id through the list adapter and click them. They idle
 * the main looper after each step, so posted work and fragment transactions finish before any
 * assert. SettingsRulesTest reuses the static helpers.
 */
package lu.zentabex.printresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.print.PrintAttributes.MediaSize;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import lu.zentabex.printresizer.activities.ContactFormularActivity;
import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.adapter.SettingsAdapter;
import lu.zentabex.printresizer.events.Flag;
import lu.zentabex.printresizer.model.Paper;
import lu.zentabex.printresizer.project.Project;
import lu.zentabex.printresizer.resize.PaperFormatFragment;
import lu.zentabex.printresizer.resize.PaperSettingsFragment;
import lu.zentabex.printresizer.settings.PreferenceSettings;
import lu.zentabex.printresizer.units.UnitSystems;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ResizeActivity activity;

    /**
     * The app-wide settings held by the application object; tests read and write them directly
     * instead of going through the screens.
     */
    static PreferenceSettings settings() {
        return PrintResizerApplication.Companion.getSettings();
    }

    /** Marks the system locale as already checked, so the start keeps the metric default. */
    static void keepUnits() {
        // Stores the first system locale in its string form, such as en_US, the same form as the
        // de_DE value set in usLocaleOnMetricSettingOffersSwitch.
        settings().setLastCheckedUnitLocale(Resources.getSystem().getConfiguration().getLocales().get(0).toString());
    }

    static ResizeActivity start() {
        // setup takes the activity through create, start and resume to a visible state. Idling
        // afterwards runs posted work, such as dialogs and fragment transactions, before the
        // caller looks at the views.
        ResizeActivity a = Robolectric.buildActivity(ResizeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Depth-first search from the given view for the first TextView whose text equals the string;
     * contentEquals compares any CharSequence, styled text included. Returns null when no view
     * matches, which tests use to prove a message is absent.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Fragment top() {
        // The fragment currently shown in the root container, which changes as screens are pushed
        // and popped.
        return activity.getSupportFragmentManager().findFragmentById(R.id.rootContainer);
    }

    private void openSettings() {
        // The menu item goes straight to the top fragment's handler; idling then commits the
        // resulting fragment transaction.
        top().onOptionsItemSelected(new RoboMenuItem(R.id.item_settings));
        ShadowLooper.idleMainLooper();
    }

    private ListView settingsList() {
        // Valid only while the settings screen is on top, since the lookup goes through the top
        // fragment's view.
        return top().getView().findViewById(R.id.listView);
    }

    private int position(int optionId) {
        // Maps an option id to its list position by a linear scan of the adapter entries. An id
        // with no row throws AssertionError, and settingsRowsChangeTheirSettings relies on this to
        // prove a row is absent.
        SettingsAdapter adapter = (SettingsAdapter) settingsList().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getEntry(i).getValue() == optionId) return i;
        }
        throw new AssertionError("no row " + optionId);
    }

    /** The settings row of the option id as the list binds it now. */
    private View row(int optionId) {
        ListView list = settingsList();
        // With no convertView, the adapter binds a new view, so the row reflects the current
        // settings even if the on-screen row has not been redrawn.
        return list.getAdapter().getView(position(optionId), null, list);
    }

    private String value(int optionId) {
        return ((TextView) row(optionId).findViewById(R.id.valueTextView)).getText().toString();
    }

    /** Taps the settings row of the option id. */
    private void clickRow(int optionId) {
        int i = position(optionId);
        // Fires the list's item click with a freshly bound row, using the position as the item id
        // as well; idling lets any dialog or fragment the click opens appear.
        settingsList().performItemClick(row(optionId), i, i);
        ShadowLooper.idleMainLooper();
    }

    private void back() {
        // A back press is sent as a key down followed by a key up, like a hardware key, and idling
        // runs the navigation it triggers.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /** A phone with printing, whose locale was already checked. */
    @Before
    public void device() {
        // With printing on, the unsupported-printing notice stays away;
        // printingUnsupportedIsNoticed switches it off again within its own test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        keepUnits();
    }

    @Test
    public void paperFormatA5ChangesPageAndSurvivesRestart() throws Exception {
        activity = start();
        openSettings();
        clickRow(R.id.paper_option_format);
        assertTrue(top() instanceof PaperFormatFragment);
        Spinner spinner = top().getView().findViewById(R.id.spinner);
        // The spinner position of A5 is found by comparing ids; it stays -1 if A5 is not listed.
        int a5 = -1;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((MediaSize) spinner.getItemAtPosition(i)).getId().equals(MediaSize.ISO_A5.getId())) a5 = i;
        }
        spinner.setSelection(a5);
        // Waits via EditTest.await until the project paper reports A5, rather than asserting right
        // after the selection.
        EditTest.await(() -> activity.getProject().getPaper().getMediaSize().equals(MediaSize.ISO_A5));
        ((Spinner) top().getView().findViewById(R.id.multiplyPagesXSpinner)).setSelection(1);
        // Spinner position 1 stands for a factor of 2 in x; the y factor keeps its 1.
        EditTest.await(() -> activity.getProject().getPaper().getXFactor() == 2);
        assertEquals(1, activity.getProject().getPaper().getYFactor());
        activity.finish();

        // A fresh start restores the paper format, so the format survives the restart.
        activity = start();
        assertEquals(MediaSize.ISO_A5, activity.getProject().getPaper().getMediaSize());
    }

    @Test
    public void customPaperSizeFromTheDialog() throws Exception {
        // The controller is kept so the activity can be recreated later, as on a rotation.
        ActivityController<ResizeActivity> controller = Robolectric.buildActivity(ResizeActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        openSettings();
        clickRow(R.id.paper_option_format);
        top().getView().findViewById(R.id.customButton).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.keepAspectRatioCheckBox)).setChecked(false);
        ((EditText) dialog.findViewById(R.id.widthInput).findViewById(R.id.editText)).setText("10");
        ((EditText) dialog.findViewById(R.id.heightInput).findViewById(R.id.editText)).setText("15");
        // With keep aspect ratio unchecked, width 10 and height 15 stay independent. In the
        // default metric units they are 3937.01 and 5905.5 mils, which round up to 3938 by 5906.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The size is accepted, but a warning dialog follows.
        assertEquals("Custom paper sizes may not be supported by every printer.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        MediaSize custom = activity.getProject().getPaper().getMediaSize();
        assertEquals(3938, custom.getWidthMils());
        assertEquals(5906, custom.getHeightMils());
        // rotated while the paper format screen is shown
        controller.recreate();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        // The custom size is compared by its id, which encodes both dimensions, both after
        // recreation and after a full restart.
        assertEquals(custom.getId(), activity.getProject().getPaper().getMediaSize().getId());
        activity.finish();

        activity = start();
        assertEquals(custom.getId(), activity.getProject().getPaper().getMediaSize().getId());
    }

    @Test
    public void imperialUnitsChangeLabels() {
        activity = start();
        openSettings();
        // Metric is the default here because @Before marks the locale as checked.
        assertEquals("Metric", value(R.id.paper_option_unit));
        clickRow(R.id.paper_option_unit);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picker entry 1 is Imperial, as the row value then shows.
        picker.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Imperial", value(R.id.paper_option_unit));
        clickRow(R.id.paper_option_format);
        Spinner spinner = top().getView().findViewById(R.id.spinner);
        // Binds the view of the selected format to read its width label; 8.27 inches is the A4
        // width, now shown in inches.
        View size = spinner.getAdapter().getView(spinner.getSelectedItemPosition(), null, spinner);
        assertEquals("8.27 inches", ((TextView) size.findViewById(R.id.widthTextView)).getText().toString());
    }

    @Test
    public void settingsRowsChangeTheirSettings() throws Exception {
        activity = start();
        openSettings();
        // The landscape row toggles the project paper directly, and its switch shows the new
        // state.
        clickRow(R.id.paper_option_landscape);
        assertTrue(activity.getProject().getPaper().isLandscape());
        assertTrue(((SwitchCompat) row(R.id.paper_option_landscape).findViewById(R.id.switchView)).isChecked());
        clickRow(R.id.paper_option_lock_boundaries);
        // Unlocking the boundaries also turns off applying the page factors; the test waits until
        // both have changed.
        EditTest.await(() -> !activity.getProject().getPaper().getApplyFactors() && !settings().areBoundariesLocked());
        clickRow(R.id.paper_option_limit_dimensions);
        assertFalse(settings().isDisplayDimensionLimited());
        clickRow(R.id.setting_print_quality);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        // List entry 3 stores 200 pixels per inch, and the row value shows it.
        assertEquals(200, settings().getPixelsPerInch());
        assertEquals("200 ppi", value(R.id.setting_print_quality));
        // Only API 21 lists the multipage switch; later versions list the page switch icon instead.
        assertThrows(AssertionError.class, () -> position(R.id.setting_multi_page_support));
        // On this API level the page switch icon row is listed, and clicking it turns the icon
        // off.
        clickRow(R.id.setting_show_page_switch_icon);
        assertFalse(settings().isShowPageSwitchIcon());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void usLocaleOnMetricSettingOffersSwitch() {
        // A different locale is stored as checked and a last version is recorded. With both set,
        // this start shows an offer instead of switching silently as on a first start.
        settings().setLastCheckedUnitLocale("de_DE");
        settings().setLastVersion(821);
        activity = start();
        View decor = activity.getWindow().getDecorView();
        // The offer is found in the activity's own view tree, and Yes switches the setting to
        // imperial.
        assertNotNull(findText(decor, "Switch to imperial units?"));
        findText(decor, "Yes").performClick();
        assertEquals("imperial", settings().getUnit().getId());
    }

    @Test
    public void printingUnsupportedIsNoticed() {
        // Overrides the @Before value before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, false);
        activity = start();
        assertNotNull(findText(activity.getWindow().getDecorView(), "Printing is not supported on this device."));
    }

    @Test
    public void aboutShowsVersionAndWebsite() {
        activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_about));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        // The about dialog shows the version name and code, and the website view carries its
        // address as a link span.
        assertEquals("Version 1.8.6 (821)", ((TextView) about.findViewById(R.id.versionTextView)).getText().toString());
        TextView website = about.findViewById(R.id.websiteTextView);
        assertEquals("https://developer.example/#/print-adjuster", website.getUrls()[0].getURL());
    }

    @Test
    public void backAndUpFollowTheBackStack() {
        activity = start();
        openSettings();
        // Each pushed screen sets the action bar title.
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        clickRow(R.id.paper_option_format);
        assertEquals("Paper format", activity.getSupportActionBar().getTitle().toString());
        back();
        assertTrue(top() instanceof PaperSettingsFragment);
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        // Up leaves the settings screen; the screen below has an empty title.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ShadowLooper.idleMainLooper();
        assertEquals("", activity.getSupportActionBar().getTitle().toString());
        // At the bottom of the stack the first back press only shows a toast, and a second one
        // finishes the activity.
        back();
        assertEquals("Press back again to quit " + activity.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsTheProject() {
        ActivityController<ResizeActivity> controller = Robolectric.buildActivity(ResizeActivity.class).setup();
        Project project = controller.get().getProject();
        project.addPage();
        // The project gets a second page and a paper changed in factors, applyFactors and
        // orientation, so the equals check after recreation covers all of them.
        Paper paper = project.getPaper().withFactors(2, 3).withApplyFactors(false).toLandscape();
        controller.get().setPaper(paper);
        controller.recreate();
        Project restored = controller.get().getProject();
        assertEquals(project.getProjectId(), restored.getProjectId());
        assertEquals(2, restored.getPages().size());
        assertEquals(paper, restored.getPaper());
    }

    @Test
    public void interruptedExportIsOfferedOnceOnNextStart() throws Exception {
        activity = start();
        Project project = activity.getProject();
        project.addPage();
        // Project state file in the cache directory; the test treats it as written once it holds
        // more than 8 bytes.
        File state = new File(activity.getCacheDir(), "proj.state");
        // An export posts Flag(true) as it starts; the app is gone before its Flag(false).
        EventBus.getDefault().post(new Flag(true));
        // Waits until the file has content, then gives the write time to finish.
        EditTest.await(() -> state.length() > 8);
        Thread.sleep(200);
        // Unregistering the old activity keeps it from receiving later bus events, as if the app
        // had died before the export's Flag(false).
        EventBus.getDefault().unregister(activity);

        activity = start();
        // The next start reloads the same project, shows the recovery notice and deletes the state
        // file.
        assertEquals(project.getProjectId(), activity.getProject().getProjectId());
        assertNotNull(findText(activity.getWindow().getDecorView(), "Recovered previous state"));
        EditTest.await(() -> !state.exists());
        activity.finish();

        activity = start();
        // A third start finds no state and gets a new project, so the recovery is offered only
        // once.
        assertNotEquals(project.getProjectId(), activity.getProject().getProjectId());
    }

    @Test
    public void contactFormOpens() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactFormularActivity.class);
        // resolveActivity returns null unless the contact activity is declared in the manifest.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        ContactFormularActivity contact = Robolectric.buildActivity(ContactFormularActivity.class, intent).setup().get();
        assertNotNull(findText(contact.getWindow().getDecorView(), "Contact"));
    }
}
