/*
 * Keeps a project's bitmaps and PDFs as files named by resource id under the project's "bitmaps"
 * folder, and turns them into RecyclableBitmaps by decoding, scaling, cropping or rendering PDF
 * pages. Results go into the app context's cache, keyed by resource id, and later calls return
 * them from there. The async paths run the same loaders on the resizable-resource executor and
 * return null at once; when a load finishes they set the shared dirty flag, so that the next
 * request finds the bitmap in the cache. Per-resource timestamps in loadTimes serialize decodes of
 * one resource and lower quality on rapid reloads. trimCache deletes files of unused resources and
 * releases their ids.
 */
package lu.zentabex.printresizer.project;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import lu.zentabex.printresizer.extensions.MapKt;
import lu.zentabex.printresizer.context.AppContext;
import lu.zentabex.printresizer.context.ImageStore;
import lu.zentabex.printresizer.exceptions.InvalidSizeException;
import lu.zentabex.printresizer.file.DefaultFileOps;
import lu.zentabex.printresizer.file.FileOps;
import lu.zentabex.printresizer.model.FileUtils;
import lu.zentabex.printresizer.model.RecyclableBitmap;
import lu.zentabex.printresizer.model.TypedUuid;
import lu.zentabex.printresizer.undo.UndoableAction;
import lu.zentabex.printresizer.render.ExecutorHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class PdfBitmapCache implements ImageStore {

    private static final Logger log = LoggerFactory.getLogger(PdfBitmapCache.class);

    private final AppContext globalContext;
    private final Project project;
    /**
     * Flag supplied by the caller and shared with it; this class only sets it to true, in
     * clearCache, which each successful async load calls.
     */
    private final AtomicBoolean dirty;
    private final FileOps ioAdapter;
    /**
     * Chooses whether trimCache runs garbage collection on the executor or on the calling thread.
     */
    private final boolean asyncRendering;

    /**
     * One holder per resource id with the time of its last cached decode, 0 until then;
     * decodeBitmap also locks on the holder, and collectGarbage drops entries of removed
     * resources.
     */
    private final transient HashMap<TypedUuid, LongHolder> loadTimes = new HashMap<>();

    public PdfBitmapCache(AppContext globalContext, Project project, AtomicBoolean atomicDirty, FileOps ioAdapter, boolean asyncRendering){
        Intrinsics.checkNotNullParameter(globalContext, "globalContext");
        Intrinsics.checkNotNullParameter(project, "project");
        Intrinsics.checkNotNullParameter(atomicDirty, "atomicDirty");
        Intrinsics.checkNotNullParameter(ioAdapter, "ioAdapter");
        this.globalContext = globalContext;
        this.project = project;
        this.dirty = atomicDirty;
        this.ioAdapter = ioAdapter;
        this.asyncRendering = asyncRendering;
    }

    /*
     * Default-argument constructor: bit 3 of the mask selects the default file adapter,
     * bit 4 enables asynchronous rendering.
     */
    public PdfBitmapCache(AppContext globalContext, Project project, AtomicBoolean atomicDirty, FileOps ioAdapter, boolean asyncRendering, int defaultMask, DefaultConstructorMarker marker){
        // Example: mask 8 gives a DefaultFileOps with the passed asyncRendering, and mask 0x18
        // gives both defaults.
        this(globalContext, project, atomicDirty, (defaultMask & 8) != 0 ? new DefaultFileOps() : ioAdapter, (defaultMask & 0x10) != 0 ? true : asyncRendering);
    }

    @Override
    public AppContext getAppContext(){
        return globalContext;
    }

    @Override
    public InputStream openStream(TypedUuid resourceId) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(resourceId, "resourceId");
        // Existence is checked through ioAdapter, but the stream is opened directly on the file
        // system.
        final File f = new File(bitmapDir(), resourceId.toString());
        if(!ioAdapter.exists(f)){
            throw new FileNotFoundException("Unknown bitmap: " + resourceId);
        }else{
            return new FileInputStream(f);
        }
    }

    @Override
    public Project getProject(){
        return project;
    }

    @Override
    public void addHistory(UndoableAction undoableAction){
        Intrinsics.checkNotNullParameter(undoableAction, "undoableAction");
        getProject().queueAction(undoableAction);
    }

    @Override
    public RecyclableBitmap scaleImage(final TypedUuid resourceId, final float width, final float height, boolean async){
        Intrinsics.checkNotNullParameter(resourceId, "resourceId");
        RecyclableBitmap out = getAppContext().getCache().get(resourceId);
        if(out != null){
            return out;
        }
        if(async){
            ExecutorHolder.INSTANCE.getResizableResourceExecutor().submit(() -> decodeBitmapAsync(this, resourceId, width, height));
            return null;
        }else{
            try{
                // force=false lets a bitmap cached by a concurrent decode be reused;
                // allowCaching=true stores the result and applies the reload throttle.
                return decodeBitmap(resourceId, width, height, false, true);
            }catch(Exception e){
                log.warn("Could not load bitmap synchronously", e);
                return null;
            }
        }
    }

    @Override
    public boolean decodeInto(TypedUuid resourceId, Rect outBounds) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(resourceId, "resourceId");
        Intrinsics.checkNotNullParameter(outBounds, "outBounds");
        final File f = new File(bitmapDir(), resourceId.toString());
        if(!ioAdapter.exists(f)){
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try(final InputStream inputStream = new FileInputStream(f)){
            BitmapFactory.decodeStream(inputStream, null, options);
        }catch(IOException e){
            // Passes the IOException on unchanged even though this method declares only
            // FileNotFoundException.
            throw sneakyThrow(e);
        }
        outBounds.left = 0;
        outBounds.top = 0;
        outBounds.right = options.outWidth;
        outBounds.bottom = options.outHeight;
        return true;
    }

    @Override
    public void clearCache(){
        dirty.set(true);
    }

    @Override
    public TypedUuid saveBitmap(Bitmap bitmap) throws FileNotFoundException{
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        File dir = bitmapDir();
        // The result is ignored, so an already existing folder is fine.
        dir.mkdirs();
        final TypedUuid resourceId = getProject().allocateResourceId();
        final File f = new File(dir, resourceId.toString());
        try(final FileOutputStream outputStream = new FileOutputStream(f)){
            if(!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) throw new IOException("Bitmap could not be written");
        }catch(OutOfMemoryError e){
            throw sneakyThrow(new IOException(e));
        }catch(IOException e){
            throw sneakyThrow(e);
        }
        return resourceId;
    }

    @Override
    public RecyclableBitmap cropImage(TypedUuid resourceId, RectF clip) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(resourceId, "resourceId");
        final File f = new File(bitmapDir(), resourceId.toString());
        try{
            if(clip != null){
                final RecyclableBitmap sourceBitmap = decodeBitmap(resourceId, clip.width(), clip.height(), true, false);
                if(sourceBitmap == null){
                    throw new IOException("Bitmap could not be loaded");
                }
                return sourceBitmap;
            }else{
                try(final InputStream inputStream = new FileInputStream(f)){
                    final Bitmap sourceBitmap = BitmapFactory.decodeStream(inputStream);
                    return new RecyclableBitmap(sourceBitmap);
                }catch (OutOfMemoryError e){
                    throw new IOException(e);
                }
            }
        }catch(IOException e){
            throw sneakyThrow(e);
        }
    }

    @Override
    public TypedUuid importUri(Uri uri) throws IOException {
        Intrinsics.checkNotNullParameter(uri, "uri");
        File dir = bitmapDir();
        dir.mkdirs();
        final TypedUuid resourceId = getProject().allocateResourceId();
        final File f = new File(dir, resourceId.toString());
        FileUtils.INSTANCE.copyToFile(f, uri, getAppContext().getContentResolver());
        return resourceId;
    }

    @Override
    public RecyclableBitmap renderPage(TypedUuid pdfResourceId, int pageIndex, RectF rect, RectF clipRect, Float clipOffsetX, Float clipOffsetY, boolean useAntiAliasing) throws IOException {
        Intrinsics.checkNotNullParameter(pdfResourceId, "pdfResourceId");
        Intrinsics.checkNotNullParameter(rect, "rect");
        return loadPDFPageBitmapBlocking(pdfResourceId, pageIndex, null, rect.width(), rect.height(), clipRect, clipOffsetX, clipOffsetY, true, useAntiAliasing);
    }

    @Override
    public TypedUuid createTempFile(){
        return getProject().allocateResourceId();
    }

    @Override
    public void trimCache(){
        if(asyncRendering) {
            ExecutorHolder.INSTANCE.getResizableResourceExecutor().submit(() -> collectGarbageAsync(this));
        }else{
            collectGarbage();
        }
    }

    @Override
    public RecyclableBitmap scaleTo(TypedUuid pdfResourceId, int pageIndex, TypedUuid cacheResourceId, float maxWidth, float maxHeight, boolean async) {
        Intrinsics.checkNotNullParameter(pdfResourceId, "pdfResourceId");
        Intrinsics.checkNotNullParameter(cacheResourceId, "cacheResourceId");
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            RecyclableBitmap resultPage = getAppContext().getCache().get(cacheResourceId);
            if(resultPage != null){
                /* Return cached value, if available */
                return resultPage;
            }
            if(async){
                ExecutorHolder.INSTANCE.getResizableResourceExecutor().submit(() -> loadPdfPageAsync(this, pdfResourceId, pageIndex, cacheResourceId, maxWidth, maxHeight));
                return null;
            }else{
                try{
                    return  loadPDFPageBitmapBlocking(pdfResourceId, pageIndex, cacheResourceId, maxWidth, maxHeight, null, null, null, false, false);
                }catch(Exception e){
                    log.warn("Could not load PDF page synchronously", e);
                    return null;
                }
            }
        }else{
            return null;
        }
    }

    /**
     * Same path that openStream and decodeBitmap read, as a file Uri.
     */
    public final Uri getBitmapUri(TypedUuid resourceId){
        Intrinsics.checkNotNullParameter(resourceId, "resourceId");
        return Uri.fromFile(new File(bitmapDir(), resourceId.toString()));
    }

    public File getProjectDir() {
        return new File(getAppContext().getProjectDir(), getProject().getProjectId().toString());
    }

    /**
     * Removes the file and id of every project resource that no page reports in use; a failure on
     * one resource is logged and the loop goes on.
     */
    private void collectGarbage(){
        final File bitmapDir = bitmapDir();
        final HashSet<TypedUuid> removedAssets = new HashSet<>();
        // Iterates over a copy so that releaseResourceId can change the project's resource set
        // while the loop runs. Only the copy holds the project lock: isResourceInUse asks the
        // pages, whose methods take that lock while holding their own.
        final HashSet<TypedUuid> resources;
        synchronized (getProject()){
            resources = new HashSet<>(getProject().getResources());
        }
        final Iterator<TypedUuid> it = resources.iterator();
        while(it.hasNext()){
            final TypedUuid resource = it.next();
            try {
                if(getProject().isResourceInUse(resource)){
                    continue;
                }
                final File resourceFile = new File(bitmapDir, resource.toString());
                // A missing file counts as already deleted; only a failed delete of an existing
                // file keeps the id reserved, so no id is released while its file is still on
                // disk.
                if(ioAdapter.exists(resourceFile) && !ioAdapter.delete(resourceFile)){
                    log.warn("Could not remove project file for resource {}, skipping its garbage collection", resource);
                    continue;
                }
                getProject().releaseResourceId(resource);
                removedAssets.add(resource);
                log.debug("Removed orphaned resource {}", resource);
            } catch (Exception e) {
                log.warn("Could not garbage collect resource {}", resource, e);
            }
        }
        // Load times are dropped only for resources actually removed.
        MapKt.removeMatching(loadTimes, new RetainedKeyFilter(removedAssets));
    }

    /**
     * Recomputed on each call as <app project dir>/<project id>/bitmaps.
     */
    private File bitmapDir(){
        return new File(getProjectDir(), "bitmaps");
    }

    /**
     * synchronized on this instance, so at most one PDF render runs at a time. A cached bitmap for
     * targetResourceId is returned only when allowCaching is false; with allowCaching true the
     * page is rendered again and replaces the cache entry. A null descriptor leads to a null
     * result.
     */
    private synchronized RecyclableBitmap loadPDFPageBitmapBlocking(TypedUuid pdfResourceId, int index, TypedUuid targetResourceId, float maxWidth, float maxHeight, RectF clipRect, Float clipOffsetX, Float clipOffsetY, boolean allowCaching, boolean useAntiAliasing) throws IOException{
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return null;
        }
        final RecyclableBitmap cachedBitmap = targetResourceId == null ? null : getAppContext().getCache().get(targetResourceId);
        if(cachedBitmap != null && !allowCaching){
            return cachedBitmap;
        }
        final File targetFile = new File(bitmapDir(), pdfResourceId.toString());
        ContentResolver contentResolver = getAppContext().getContentResolver();
        try(ParcelFileDescriptor mFileDescriptor = contentResolver.openFileDescriptor(Uri.fromFile(targetFile), "r")){
            if(mFileDescriptor != null){
                try(PdfRenderer pdfRenderer = new PdfRenderer(mFileDescriptor)){
                    try(PdfRenderer.Page pdfPage = pdfRenderer.openPage(index)){
                        // The bitmap size is rounded from maxWidth and maxHeight, for example
                        // 199.6 by 300.2 gives 200 by 300.
                        final Bitmap bitmap = Bitmap.createBitmap(
                                MathKt.roundToInt(maxWidth),
                                MathKt.roundToInt(maxHeight),
                                Bitmap.Config.ARGB_8888
                        );
                        final Matrix matrix;
                        // Scales the page to the clip's size, then moves it to the offsets, which
                        // default to the clip's left and top. Example: a 612x792 page with a clip
                        // from (0,0) to (1224,1584) gives a scale of 2 and no shift, and any part
                        // outside the bitmap is cut off.
                        if(clipRect != null) {
                            float scaleX = clipRect.width() / pdfPage.getWidth();
                            float scaleY = clipRect.height() / pdfPage.getHeight();
                            matrix = new Matrix();
                            matrix.setScale(scaleX, scaleY);
                            matrix.postTranslate(
                                    clipOffsetX == null ? clipRect.left : clipOffsetX,
                                    clipOffsetY == null ? clipRect.top : clipOffsetY
                            );
                        }else{
                            // With no matrix, PdfRenderer fits the whole page to the bitmap.
                            matrix = null;
                        }
                        pdfPage.render(bitmap, null, matrix, useAntiAliasing ? PdfRenderer.Page.RENDER_MODE_FOR_PRINT : PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        final RecyclableBitmap renderedPage = new RecyclableBitmap(bitmap);
                        if(targetResourceId != null) {
                            getAppContext().getCache().put(targetResourceId, renderedPage);
                        }
                        return renderedPage;
                    }
                }
            }
        }
        return null;
    }

    private RecyclableBitmap decodeBitmap(final TypedUuid resourceId, final float maxWidth, final float maxHeight, boolean force, boolean allowCaching) throws IOException {
        // Returns the resource's holder or adds one at 0; locking on it serializes decodes of one
        // id while other ids decode in parallel.
        final LongHolder loadTime = MapKt.getOrPutSync(loadTimes, resourceId, TimestampFactory.INSTANCE);
        synchronized (loadTime){
            // Checked again under the lock, so a thread that waited reuses the bitmap the previous
            // holder just cached.
            RecyclableBitmap resultPage = getAppContext().getCache().get(resourceId);
            if(resultPage != null && !force){
                return resultPage;
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            final File f = new File(bitmapDir(), resourceId.toString());
            try(FileInputStream inputStream = new FileInputStream(f)){
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                // The sample size comes from the header bounds and the rounded target size; an
                // InvalidSizeException is rethrown as IOException.
                int inSampleSize = FileUtils.INSTANCE.calculateInSampleSize(
                        options,
                        MathKt.roundToInt(maxWidth),
                        MathKt.roundToInt(maxHeight)
                );
                if(allowCaching){
                    // Example: if the last cached decode was 3000 ms ago and the computed sample
                    // is 2, it becomes 4, halving each side again. A fresh holder at 0 never
                    // triggers this.
                    if(System.currentTimeMillis() - loadTime.getValue() <= 5 * 1000){
                        /*
                         * Reduce quality if we are scaling too quickly.
                         */
                        log.debug("Loading sampled version of {} too frequently, reducing quality", resourceId);
                        inSampleSize *= 2;
                    }
                }
                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;
            } catch (IOException e) {
                throw new IOException("Unable to load bitmap size", e);
            } catch (InvalidSizeException e) {
                throw new IOException("Unable to load bitmap size", e);
            }
            // A second stream is opened because the bounds pass has already consumed the first.
            try(final InputStream inputStream = new FileInputStream(f)){
                final Bitmap scaledBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                if(scaledBitmap == null){
                    return null;
                }
                resultPage = new RecyclableBitmap(scaledBitmap);
            }catch(IOException e){
                throw new IOException("Unable to load bitmap", e);
            }
            if(resultPage != null && allowCaching){
                getAppContext().getCache().put(resourceId, resultPage);
                // The timestamp changes only when the result is cached, so uncached decodes such
                // as cropImage never throttle later loads.
                loadTime.setValue(System.currentTimeMillis());
            }
            return resultPage;
        }
    }

    /**
     * Runs on the executor; dirty is set only when a bitmap was produced, and exceptions are
     * logged, not thrown.
     */
    private static void decodeBitmapAsync(PdfBitmapCache self, final TypedUuid resourceId, final float maxWidth, final float maxHeight){
        try{
            if(self.decodeBitmap(resourceId, maxWidth, maxHeight, false, true) != null){
                self.clearCache();
            }
        }catch (Exception ex){
            log.warn("Could not load bitmap asynchronously", ex);
        }
    }

    /**
     * allowCaching=false returns a page another thread already cached for cacheResourceId;
     * otherwise the page is rendered and stored under that id.
     */
    private static void loadPdfPageAsync(PdfBitmapCache self, TypedUuid pdfResourceId, int pageIndex, TypedUuid cacheResourceId, float maxWidth, float maxHeight){
        try{
            if(self.loadPDFPageBitmapBlocking(pdfResourceId, pageIndex, cacheResourceId, maxWidth, maxHeight, null, null, null, false, false) != null){
                self.clearCache();
            }
        } catch (Exception e) {
            log.warn("Could not load PDF page asynchronously", e);
        }
    }
    private static void collectGarbageAsync(PdfBitmapCache self){
        self.collectGarbage();
    }

    /* Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
