// Host stand-in (Robolectric shadow): SurfaceView whose holder reports the surface's life and lends Canvases on Bitmaps of the view's size.
package lu.zentabex.printresizer.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
    private static final Set<Holder> LIVE = ConcurrentHashMap.newKeySet();
    @RealObject private SurfaceView realView;
    private final Holder holder = new Holder();
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = holder::layout;

    /** The last posted frame of the view's surface (a copy), or null before the first post. */
    public static Bitmap getFrame(SurfaceView view) {
        HostSurfaceView shadow = Shadow.extract(view);
        return shadow.holder.copyFrame();
    }

    /** Surfaces end with the test, as with the app's process, so no render thread outlives it (see HostReset). */
    public static void reset() {
        for (Holder h : LIVE) h.destroy();
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The surface exists from the first layout with a size until the view leaves its window. */
    @Implementation
    @Override
    protected void onAttachedToWindow() {
        realView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        realView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        holder.destroy();
        reflector(SurfaceViewReflector.class, realView).onDetachedFromWindow();
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }

    private final class Holder implements SurfaceHolder {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private final Object lock = new Object();
        private int format = PixelFormat.RGB_565;
        private volatile boolean created;
        private int width, height;
        private Bitmap front, back;

        void layout() {
            int w = realView.getWidth(), h = realView.getHeight();
            if (w <= 0 || h <= 0 || (created && w == width && h == height)) return;
            synchronized (lock) {
                width = w;
                height = h;
            }
            if (!created) {
                created = true;
                LIVE.add(this);
                for (Callback c : callbacks) c.surfaceCreated(this);
            }
            for (Callback c : callbacks) c.surfaceChanged(this, format, w, h);
        }

        void destroy() {
            if (!created) return;
            for (Callback c : callbacks) c.surfaceDestroyed(this);
            created = false;
            LIVE.remove(this);
            synchronized (lock) {
                front = back = null;
            }
        }

        Bitmap copyFrame() {
            synchronized (lock) {
                if (front == null) return null;
                Bitmap copy = front.copy(Bitmap.Config.ARGB_8888, false);
                // Legacy graphics records drawn bitmaps only in the description: the copy keeps it
                if (Shadow.extract(front) instanceof ShadowLegacyBitmap) {
                    ((ShadowLegacyBitmap) Shadow.extract(copy)).setDescription(((ShadowLegacyBitmap) Shadow.extract(front)).getDescription());
                }
                return copy;
            }
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            try {
                // About one frame per display refresh, as a real surface hands out buffers
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            synchronized (lock) {
                if (!created) return null;
                if (back == null || back.getWidth() != width || back.getHeight() != height) {
                    // The buffer is always ARGB_8888 whatever setFormat chose, unlike a real
                    // surface, whose buffers take the requested format.
                    back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                // A buffer keeps nothing between frames (this also keeps the legacy Bitmap's drawing record short)
                back.eraseColor(Color.TRANSPARENT);
                return new Canvas(back);
            }
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Any canvas is accepted and the buffers swap regardless; the platform throws
            // IllegalArgumentException for a canvas other than the one lockCanvas returned.
            synchronized (lock) {
                Bitmap posted = back;
                back = front;
                front = posted;
            }
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            // Always false here, even inside surfaceCreated, where the platform's holder returns
            // true.
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
            this.format = format;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Rect getSurfaceFrame() {
            synchronized (lock) {
                return new Rect(0, 0, width, height);
            }
        }

        @Override
        public Surface getSurface() {
            // Always null here, unlike the platform, which returns the view's Surface.
            return null;
        }
    }
}
