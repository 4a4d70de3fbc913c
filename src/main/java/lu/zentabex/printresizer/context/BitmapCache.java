package lu.zentabex.printresizer.context;

import android.util.LruCache;

import lu.zentabex.printresizer.listeners.PageEventListener;
import lu.zentabex.printresizer.model.RecyclableBitmap;
import lu.zentabex.printresizer.model.TypedUuid;

/**
 * App-wide LRU of decoded bitmaps, limited to an eighth of the heap. It holds one reference on
 * each entry and releases it on eviction. While paused, as during an export, it is empty and
 * admits nothing.
 */
public final class BitmapCache implements PageEventListener {

    private volatile boolean paused;

    private final LruCache<TypedUuid, RecyclableBitmap> cache = new LruCache<TypedUuid, RecyclableBitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(TypedUuid key, RecyclableBitmap value) {
            return value.getByteCount();
        }

        @Override
        protected void entryRemoved(boolean evicted, TypedUuid key, RecyclableBitmap oldValue, RecyclableBitmap newValue) {
            oldValue.release();
        }
    };

    @Override
    public void put(TypedUuid id, RecyclableBitmap bitmap) {
        if (!paused && bitmap.acquire() != null) {
            cache.put(id, bitmap);
        }
    }

    @Override
    public void remove(TypedUuid id) {
        cache.remove(id);
    }

    @Override
    public RecyclableBitmap get(TypedUuid id) {
        return cache.get(id);
    }

    @Override
    public void pause() {
        paused = true;
        cache.evictAll();
    }

    @Override
    public void resume() {
        paused = false;
    }
}
