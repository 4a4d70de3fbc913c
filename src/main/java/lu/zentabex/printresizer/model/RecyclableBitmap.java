package lu.zentabex.printresizer.model;

import android.graphics.Bitmap;

import java.io.Closeable;

/**
 * Reference-counted bitmap. The count starts at 1 for the creator; every acquire is paired with one
 * release or close, and the bitmap is recycled when the count reaches 0. A cache that stores it
 * acquires its own reference.
 */
public final class RecyclableBitmap implements Closeable {

    private Bitmap bitmap;
    private int references = 1;
    private final int byteCount;

    public RecyclableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.byteCount = bitmap == null ? 0 : bitmap.getByteCount();
    }

    /**
     * Size of the pixels at construction; it does not change when the bitmap is recycled.
     */
    public int getByteCount() {
        return byteCount;
    }

    /**
     * Returns null once the bitmap is recycled, or when there was none.
     */
    public synchronized Bitmap acquire() {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        references++;
        return bitmap;
    }

    public synchronized Bitmap acquireOrThrow() {
        final Bitmap result = acquire();
        if (result == null) {
            throw new IllegalStateException("Bitmap is recycled");
        }
        return result;
    }

    public synchronized void release() {
        references--;
        if (references <= 0 && bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public void close() {
        release();
    }
}
