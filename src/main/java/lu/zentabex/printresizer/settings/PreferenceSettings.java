/*
 * Keeps app settings in a private SharedPreferences file. Each getter reads one key with a fixed
 * default, and each setter writes that key with apply(). The unit system is the only value kept in
 * memory, and getUnit and setUnit are synchronized around that cache. The pixels per inch, last
 * version and last-checked locale use -1 or null to mean nothing is stored. The media size is
 * stored by id and resolved again through the registry on each read.
 */
package lu.zentabex.printresizer.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.print.PrintAttributes;

import lu.zentabex.printresizer.model.MediaSizeRegistry;
import lu.zentabex.printresizer.model.PrintDefaults;
import lu.zentabex.printresizer.units.UnitSystem;
import lu.zentabex.printresizer.units.UnitSystems;

public final class PreferenceSettings implements PrintSettings{

    /**
     * Null until the first getUnit or setUnit call; after that, getUnit no longer reads the stored
     * key.
     */
    private UnitSystem unitCache;
    private final SharedPreferences preferences;

    public PreferenceSettings(Context context){
        this.preferences = context.getSharedPreferences("lu.zentabex.printresizer.preferences", Context.MODE_PRIVATE);
    }

    @Override
    public synchronized UnitSystem getUnit() {
        if(unitCache == null){
            // A missing key defaults to the metric id, and an id not found in getById also falls
            // back to metric.
            String unitId = preferences.getString("unit", UnitSystems.INSTANCE.getMetric().getId());
            UnitSystem unitConverter = UnitSystems.INSTANCE.getById().get(unitId);
            this.unitCache = unitConverter == null ? UnitSystems.INSTANCE.getMetric() : unitConverter;
        }
        return unitCache;
    }

    public synchronized void setUnit(UnitSystem unitConverter) {
        // The cache is set before the asynchronous apply() so the next getUnit returns the new
        // unit at once.
        this.unitCache = unitConverter;
        preferences.edit().putString("unit", unitConverter.getId()).apply();
    }

    @Override
    public int getPixelsPerInch() {
        // Returns -1 when no value has been stored, so callers must treat -1 as unset.
        return preferences.getInt("pixels_per_inch", -1);
    }

    public void setPixelsPerInch(int pixelsPerInch){
        preferences.edit().putInt("pixels_per_inch", pixelsPerInch).apply();
    }

    public boolean isMultipageEnabled() {
        // Without a stored value this is false only on API level 21 and true on every other
        // version; a stored value overrides it.
        return preferences.getBoolean("enable_multipage_lollipop", Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP);
    }

    public void setMultipageEnabled(boolean multipageEnabled) {
        preferences.edit().putBoolean("enable_multipage_lollipop", multipageEnabled).apply();
    }

    public String getLastCheckedUnitLocale() {
        // Returns null when no locale has been recorded yet.
        return preferences.getString("last_checked_unit_locale", null);
    }

    public void setLastCheckedUnitLocale(String lastCheckedUnitLocale) {
        preferences.edit().putString("last_checked_unit_locale", lastCheckedUnitLocale).apply();
    }

    public int getLastVersion(){
        // Returns -1 when no version has been recorded yet.
        return preferences.getInt("last_version", -1);
    }

    public void setLastVersion(int lastVersion){
        preferences.edit().putInt("last_version", lastVersion).apply();
    }

    public boolean isDisplayDimensionLimited() {
        return preferences.getBoolean("limit_displ_dimen", true);
    }

    public void setDisplayDimensionLimited(boolean displayDimensionLimited) {
        preferences.edit().putBoolean("limit_displ_dimen", displayDimensionLimited).apply();
    }

    public PrintAttributes.MediaSize getMediaSize() {
        // The same default media size is used both as the default id and as the fallback handed to
        // resolveOr.
        String id = preferences.getString("media_size", PrintDefaults.INSTANCE.getDefaultMediaSize().getId());
        return MediaSizeRegistry.INSTANCE.resolveOr(id, PrintDefaults.INSTANCE.getDefaultMediaSize());
    }

    public void setMediaSize(PrintAttributes.MediaSize mediaSize) {
        // Only the id is stored, so getMediaSize has to resolve it back to a size on every read.
        preferences.edit().putString("media_size", mediaSize.getId()).apply();
    }

    public boolean isSuggestUnlockBoundaries() {
        return preferences.getBoolean("sugg_unlock_boundaries", false);
    }

    public void setSuggestUnlockBoundaries(boolean suggest){
        preferences.edit().putBoolean("sugg_unlock_boundaries", suggest).apply();
    }

    public boolean areBoundariesLocked() {
        // Boundaries count as locked until a false value is stored.
        return preferences.getBoolean("boundaries_locked", true);
    }

    public final void setBoundariesLocked(boolean boundariesLocked) {
        preferences.edit().putBoolean("boundaries_locked", boundariesLocked).apply();
    }

    public boolean isShowPageSwitchIcon() {
        return preferences.getBoolean("show_page_switch_icon", true);
    }

    public void setShowPageSwitchIcon(boolean show){
        preferences.edit().putBoolean("show_page_switch_icon", show).apply();
    }

}
