/*
 * Deletes the entries of the app's cache directory depth first, except those an optional filter
 * marks to keep. compute calls clearCache, which walks the top-level entries, counts how many were
 * fully removed and how many were not, and logs the totals. Failures are logged rather than
 * thrown, so the task always finishes with Unit.
 */
package lu.zentabex.printresizer.tasks;

import android.content.Context;

import org.slf4j.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CacheCleanTask extends AsyncTask {
    private static final Logger LOG = org.slf4j.LoggerFactory.getLogger(CacheCleanTask.class);
    private final File cacheDir;
    /**
     * Returns true for a file that must be kept; a null filter means everything is deleted.
     */
    private final Function1<File, Boolean> filter;

    public CacheCleanTask(@NotNull Context context, @Nullable Function1<? super File, Boolean> filter) {
        super();
        this.filter = (Function1<File, Boolean>) filter;
        this.cacheDir = context.getCacheDir();
    }

    @Override
    public Object compute() {
        clearCache();
        return Unit.INSTANCE;
    }

    protected void clearCache() {
        LOG.debug("Clear cache...");
        try
        {
            File[] cacheFiles = cacheDir.listFiles();
            if(cacheFiles == null)
            {
                // listFiles gives null when the directory cannot be read; this ends the run with a
                // warning instead of a NullPointerException in the loop.
                throw new IOException("Got null array of cache files");
            }
            int deleted = 0, kept = 0;
            for(File oldFile : cacheFiles)
            {
                if(deleteRecursive(oldFile, this.filter))
                {
                    ++deleted;
                }else
                {
                    ++kept;
                }
            }
            LOG.info("Cache cleared. {} files were deleted, {} were not", deleted, kept);
        }catch(IOException ex)
        {
            LOG.warn("Could not clear cache", ex);
        }
    }

    /**
     * Returns true only when the file and every descendant are gone. Children are handled first
     * because File.delete cannot remove a non-empty directory. Example: a directory with one kept
     * child reports false, and its own delete fails because it still holds that child.
     */
    private <T extends File> boolean deleteRecursive(@NotNull T file, @Nullable Function1<? super File, Boolean> filter) throws IOException {
        if(!file.exists())
        {
            //Success: file does not exist anymore
            return true;
        }

        boolean success = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                children = new File[0];
            }
            for (File child : children) {
                if (!deleteRecursive(child, filter) || !success) {
                    //Delete did fail once, we can not reset the variable to true!
                    success = false;
                }
            }
        }
        if(filter != null && filter.invoke(file)) {
            LOG.debug("Skipping cache deletion of {}", file.getCanonicalPath());
            // A kept entry counts as not deleted, and that false makes every ancestor directory
            // report false as well.
            return false;
        }else
        {
            LOG.debug("Deleting cache file {}", file.getCanonicalPath());
            return file.delete() && success;
        }
    }
}
