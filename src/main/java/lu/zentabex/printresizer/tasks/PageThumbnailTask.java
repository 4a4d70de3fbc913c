/*
 * Produces a page's thumbnail bitmap, sized to fit a square of the page_thumbnail_max_size
 * dimension. Unless regeneration is requested, compute first tries to decode a JPEG cached on disk
 * under the generated directory. If that file is absent, unreadable or undecodable, it falls back
 * to the parent's rendering, and onBitmapCreated then stores the new bitmap in the app cache and
 * rewrites the JPEG. compute sets cacheFile before anything else, and onBitmapCreated relies on
 * that.
 */
package lu.zentabex.printresizer.tasks;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.context.AppContext;
import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.listeners.PageEventListener;
import lu.zentabex.printresizer.layout.RenderTarget;
import lu.zentabex.printresizer.model.IntSize;
import lu.zentabex.printresizer.model.Paper;
import lu.zentabex.printresizer.model.RecyclableBitmap;
import lu.zentabex.printresizer.model.TypedUuid;

public final class PageThumbnailTask extends PageBitmapTask<RecyclableBitmap> {

    private static final Logger LOG = LoggerFactory.getLogger(PageThumbnailTask.class);

    /**
     * Shared helper that gives each page's thumbnail file path and deletes it.
     */
    public static final ThumbnailCache HELPER = new ThumbnailCache();

    private final PageContext pageContext;
    private final float maxSize;
    private final boolean regenerate;
    private final PageEventListener thumbnailCache;
    private final TypedUuid pageId;
    /**
     * Assigned at the start of compute; onBitmapCreated writes the JPEG to this file.
     */
    private File cacheFile;

    public PageThumbnailTask(PageContext pageContext, Resources resources, boolean regenerate) {
        super(pageContext, RenderTarget.FACTORY.preview(true));
        this.pageContext = pageContext;
        this.regenerate = regenerate;
        this.thumbnailCache = pageContext.getAppContext().getCache();
        this.maxSize = resources.getDimension(R.dimen.page_thumbnail_max_size);
        this.pageId = pageContext.getPageId();
    }

    @Override
    protected IntSize toPixelSize(Paper paper) {
        // Scales both sides by the tighter ratio so the larger side equals maxSize. For maxSize
        // 200 and a paper of 210 by 297, the scale is min(0.952, 0.673), which gives 141 by 200.
        float scale = Math.min(maxSize / paper.getScaledWidth(), maxSize / paper.getScaledHeight());
        return new IntSize(kotlin.math.MathKt.roundToInt(paper.getScaledWidth() * scale), kotlin.math.MathKt.roundToInt(paper.getScaledHeight() * scale));
    }

    @Override
    protected RecyclableBitmap onBitmapCreated(Bitmap bitmap) {
        RecyclableBitmap result = new RecyclableBitmap(bitmap);
        // The bitmap goes into the in-memory cache before the file is written, so a failed write
        // still leaves it cached.
        thumbnailCache.put(pageId, result);
        try(FileOutputStream stream = new FileOutputStream(cacheFile)) {
            // The handle is closed right after compressing at JPEG quality 75. Any failure while
            // opening, acquiring or writing is rethrown unchecked.
            try(RecyclableBitmap handle = result){
                handle.acquireOrThrow().compress(Bitmap.CompressFormat.JPEG, 75, stream);
            }
        } catch (Exception e) {
            throw rethrow(e);
        }

        return result;
    }

    @Override
    protected RecyclableBitmap compute() {
        cacheFile = HELPER.thumbnailFile(pageContext.getAppContext(), pageContext.getPageId());
        // A read or decode failure is only logged, and control falls through to rendering a new
        // thumbnail.
        if (!regenerate && cacheFile.exists() && cacheFile.canRead()) {
            try {
                RecyclableBitmap bitmap;
                try(FileInputStream stream = new FileInputStream(cacheFile)){
                    Bitmap pure = BitmapFactory.decodeStream(stream);
                    bitmap = pure != null ? new RecyclableBitmap(pure) : null;
                }
                if (bitmap != null) {
                    thumbnailCache.put(pageId, bitmap);
                    return bitmap;
                }
            } catch (Exception e) {
                LOG.warn("Generating page thumbnail failed", e);
            }
        }
        return super.compute();
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class ThumbnailCache {
        private ThumbnailCache() {
        }
        public final void deleteThumbnail(AppContext globalContext, TypedUuid pageId) {
            File file = thumbnailFile(globalContext, pageId);
            if (file.exists()) {
                file.delete();
            }
        }
        public final File thumbnailFile(AppContext globalContext, TypedUuid pageId) {
            // The file name is derived from the page id's string form, so each page maps to
            // exactly one thumbnail file.
            return new File(globalContext.getGeneratedDir(), "pagethumb" + pageId + ".jpeg");
        }
    }
}
