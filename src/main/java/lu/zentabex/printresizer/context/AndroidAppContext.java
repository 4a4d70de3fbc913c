/*
 * Implements AppContext on top of an Android Context. Resources, cache subdirectories and the
 * content resolver come from the context. Settings, the image operator and the page-event cache
 * are the objects passed to the constructor, returned unchanged. Drawables are loaded with the
 * theme, and devices before API 21 take a vector-compat path. keepProjectInCache builds a filter
 * for one project's cache directory and hands it to a CacheCleanTask on a shared executor, so it
 * returns before the clean runs.
 */
package lu.zentabex.printresizer.context;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import lu.zentabex.printresizer.listeners.PageEventListener;
import lu.zentabex.printresizer.imaging.ImageOperations;
import lu.zentabex.printresizer.model.TypedUuid;
import lu.zentabex.printresizer.render.ExecutorHolder;
import lu.zentabex.printresizer.tasks.CacheCleanTask;
import lu.zentabex.printresizer.settings.PrintSettings;
import lu.zentabex.printresizer.units.UnitSystem;

public final class AndroidAppContext implements AppContext {

    private static final Logger logger = LoggerFactory.getLogger(AndroidAppContext.class);

    private final Context context;
    private final PageEventListener cache;
    private final PrintSettings settings;
    private final ImageOperations bitmapOperator;

    /**
     * Only context and cache are checked for null; settings and bitmapOperator are stored as
     * given.
     */
    public AndroidAppContext(@NonNull Context context, @NonNull PageEventListener cache, @NonNull PrintSettings settings, @NonNull ImageOperations bitmapOperator){
        this.settings = settings;
        this.bitmapOperator = bitmapOperator;
        this.context = Objects.requireNonNull(context);
        this.cache = Objects.requireNonNull(cache);
    }

    /**
     * Loader for devices before API 21: tries VectorDrawableCompat first, and falls back to the
     * plain Resources lookup when create returns null or throws NotFoundException.
     */
    private Drawable loadDrawable(int drawableRes){
        try{
            final Drawable d = VectorDrawableCompat.create(context.getResources(), drawableRes, context.getTheme());
            if(d != null){
                return d;
            }else{
                return context.getResources().getDrawable(drawableRes);
            }
        }catch (Resources.NotFoundException ignored){
            return context.getResources().getDrawable(drawableRes);
        }
    }

    @Override
    public UnitSystem getUnitSystem(){
        return getSettings().getUnit();
    }

    @Override
    public File getGeneratedDir(){
        // mkdirs runs on every call and its result is ignored; when the directory already exists
        // it does nothing.
        final File dir = new File(context.getCacheDir(), "generated");
        dir.mkdirs();
        return dir;
    }

    @Override
    public ContentResolver getContentResolver(){
        return context.getContentResolver();
    }

    @Override
    public Drawable getDrawable(int id){
        // Resources.getDrawable(int, Theme) exists only from API 21, so older devices go through
        // loadDrawable.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){
            return loadDrawable(id);
        }else{
            return context.getResources().getDrawable(id, context.getTheme());
        }
    }

    @Override
    public ImageOperations getBitmapOperator(){
        return bitmapOperator;
    }

    @Override
    public float getDimension(int id){
        return context.getResources().getDimension(id);
    }

    @Override
    public PrintSettings getSettings(){
        return settings;
    }

    @Override
    public File getProjectDir(){
        final File dir = new File(context.getCacheDir(), "projects");
        dir.mkdirs();
        return dir;
    }

    @Override
    public void keepProjectInCache(@Nullable TypedUuid projectId) {
        try{
            if(projectId != null){
                projectId.requireType(TypedUuid.ObjectType.PROJECT);
            }
            // With a null id, a fixed placeholder name still yields a valid File, and
            // CacheFileFilter rejects every file anyway because its projectId is null.
            final String projectName = projectId != null ? projectId.toString() : null;
            final File projectFile = new File(getProjectDir(), projectName != null ? projectName : "x");
            // The trailing separator keeps a sibling whose name merely starts with the project
            // name from matching, e.g. projects/abc is not under projects/ab/. The project
            // directory itself is matched by File.equals in the filter.
            final String permittedPrefix = projectFile.getCanonicalPath() + File.separator;
            logger.debug("Project directory to keep in cache: {}", permittedPrefix);
            // Only submitted here: cleaning happens later on the resizable-resource executor.
            ExecutorHolder.INSTANCE.getResizableResourceExecutor().submit(new CacheCleanTask(context, new CacheFileFilter(projectId, projectFile, permittedPrefix)));
        }catch (IOException e){
            // The IOException from getCanonicalPath leaves unchecked, since the interface method
            // declares none.
            throw sneakyThrow(e);
        }
    }

    @Override
    public PageEventListener getCache() {
        return cache;
    }

    @Override
    public int getColor(int id) {
        return context.getResources().getColor(id);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is unchecked after
        // erasure, so the original exception object propagates; the method never returns normally.
        throw (T) thrown;
    }
}
