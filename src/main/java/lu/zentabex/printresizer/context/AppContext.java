/*
 * Interface through which elements and pages reach settings, the unit system, cache directories,
 * the content resolver, resources, the bitmap operator and the page-event cache. AndroidAppContext
 * implements it over an Android Context.
 */
package lu.zentabex.printresizer.context;

import android.content.ContentResolver;
import android.graphics.drawable.Drawable;

import java.io.File;

import lu.zentabex.printresizer.listeners.PageEventListener;
import lu.zentabex.printresizer.imaging.ImageOperations;
import lu.zentabex.printresizer.model.TypedUuid;
import lu.zentabex.printresizer.settings.PrintSettings;
import lu.zentabex.printresizer.units.UnitSystem;

/**
 * App-wide services for elements and pages. getDrawable, getDimension and getColor take Android
 * resource ids.
 */
public interface AppContext {
    UnitSystem getUnitSystem();

    File getGeneratedDir();

    ContentResolver getContentResolver();

    Drawable getDrawable(int id);

    ImageOperations getBitmapOperator();

    float getDimension(int id);

    PrintSettings getSettings();

    File getProjectDir();

    /**
     * The Android implementation accepts null and starts its cleanup asynchronously.
     */
    void keepProjectInCache(TypedUuid projectId);

    PageEventListener getCache();

    int getColor(int id);
}
