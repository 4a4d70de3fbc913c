/*
 * Contract for storing and loading a project's images by TypedUuid. It covers opening streams,
 * decoding sizes into a Rect, scaling and cropping into RecyclableBitmap, saving bitmaps and
 * importing content URIs as new ids, rendering pages of a resource, creating temp ids, trimming or
 * clearing the cache, and recording undo history. Elements reach it through their PageContext.
 */
package lu.zentabex.printresizer.context;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import lu.zentabex.printresizer.model.RecyclableBitmap;
import lu.zentabex.printresizer.model.TypedUuid;
import lu.zentabex.printresizer.project.Project;
import lu.zentabex.printresizer.undo.UndoableAction;

public interface ImageStore {
    AppContext getAppContext();
    
    InputStream openStream(TypedUuid id) throws FileNotFoundException;

    Project getProject();
    void addHistory(@NonNull UndoableAction action);

    RecyclableBitmap scaleImage(TypedUuid resourceId, float width, float height, boolean async);

    boolean decodeInto(@NonNull TypedUuid pictureId, @NonNull Rect outSize) throws FileNotFoundException;

    void clearCache();

    TypedUuid saveBitmap(Bitmap bmp) throws FileNotFoundException;

    RecyclableBitmap cropImage(TypedUuid pictureId, RectF region) throws FileNotFoundException;

    TypedUuid importUri(@NonNull Uri fileUri) throws IOException;

    @Nullable
    RecyclableBitmap renderPage(TypedUuid pdfResourceId, int pageIndex, @NonNull RectF rect, RectF clipRect, Float clipOffsetX, Float clipOffsetY, boolean useAntiAliasing) throws IOException;

    TypedUuid createTempFile();

    void trimCache();

    RecyclableBitmap scaleTo(TypedUuid pdfResourceId, int pageIndex, TypedUuid cacheResourceId, float maxWidth, float maxHeight, boolean async);
}
