// Stand-in replacement for com.theartofdev.edmodo.cropper.CropImageView, written from the app's calls.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted in the view with a crop rectangle over it. The rectangle is kept in the
 * bitmap's pixels; dragging inside it moves it, dragging an edge or corner resizes it. Rotating and
 * flipping transform the bitmap and the rectangle together.
 */
public class CropImageView extends View {

    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    private final Paint borderPaint = new Paint();
    private final Paint shadePaint = new Paint();
    private final Matrix toView = new Matrix();
    private final Matrix toImage = new Matrix();
    private final RectF crop = new RectF();
    private final RectF drawImage = new RectF();
    private final RectF drawCrop = new RectF();
    private final float density;
    private Bitmap bitmap;
    private int rotatedDegrees;
    private boolean fixedAspectRatio;
    private int aspectX = 1, aspectY = 1;
    private int dragEdges;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(Color.WHITE);
        shadePaint.setColor(0x99000000);
    }

    /** Shows the bitmap with the whole of it selected. */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        rotatedDegrees = 0;
        crop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (fixedAspectRatio) fitAspectRatio();
        invalidate();
    }

    /** The selection in the bitmap's pixels, null before a bitmap is set. */
    public Rect getCropRect() {
        // Rotations and flips in this stub redraw the bitmap itself, so this rectangle is in the
        // turned or mirrored bitmap's pixels. In the library, the crop rectangle is given relative
        // to the source bitmap in its original rotation.
        if (bitmap == null) return null;
        final Rect rect = new Rect();
        crop.round(rect);
        return rect;
    }

    /** Selects the given rectangle (bitmap pixels), cut to the bitmap's bounds. */
    public void setCropRect(Rect rect) {
        crop.set(rect);
        if (!crop.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            crop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        invalidate();
    }

    /** The bounds of the bitmap as it is now (after rotations), null before a bitmap is set. */
    public Rect getWholeImageRect() {
        return bitmap == null ? null : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public int getRotatedDegrees() {
        return rotatedDegrees;
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        if (fixed) fitAspectRatio();
        invalidate();
    }

    /** Whether the selection keeps a fixed aspect ratio. */
    public boolean isFixAspectRatio() {
        return fixedAspectRatio;
    }

    /** Fixes the aspect ratio at x:y and fits the selection to it, centred inside the old one. */
    public void setAspectRatio(int x, int y) {
        if (x <= 0 || y <= 0) throw new IllegalArgumentException("Aspect ratio " + x + ":" + y);
        aspectX = x;
        aspectY = y;
        setFixedAspectRatio(true);
    }

    /** Turns the bitmap by a multiple of 90 degrees, clockwise for positive values. */
    public void rotateImage(int degrees) {
        degrees = ((degrees % 360) + 360) % 360;
        if (bitmap == null || degrees == 0) return;
        final Matrix m = new Matrix();
        m.setRotate(degrees);
        transform(m);
        if (degrees % 180 != 0) {
            final int x = aspectX;
            aspectX = aspectY;
            aspectY = x;
        }
        rotatedDegrees = (rotatedDegrees + degrees) % 360;
    }

    public void flipImageHorizontally() {
        if (bitmap == null) return;
        final Matrix m = new Matrix();
        m.setScale(-1, 1);
        transform(m);
    }

    public void flipImageVertically() {
        if (bitmap == null) return;
        final Matrix m = new Matrix();
        m.setScale(1, -1);
        transform(m);
    }

    /** A new bitmap holding the selected pixels. */
    public Bitmap getCroppedImage() {
        final Rect rect = getCropRect();
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    /** Moves every pixel, and the selection, by m (quarter turns and mirrors only). */
    private void transform(Matrix m) {
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        final RectF bounds = new RectF(0, 0, w, h);
        m.mapRect(bounds);
        m.postTranslate(-bounds.left, -bounds.top);
        m.mapRect(crop);
        final int nw = Math.round(bounds.width()), nh = Math.round(bounds.height());
        final float[] v = new float[9];
        m.getValues(v);
        final int[] src = new int[w * h], dst = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixel centres map onto pixel centres.
                final int nx = (int) (v[Matrix.MSCALE_X] * (x + .5f) + v[Matrix.MSKEW_X] * (y + .5f) + v[Matrix.MTRANS_X]);
                final int ny = (int) (v[Matrix.MSKEW_Y] * (x + .5f) + v[Matrix.MSCALE_Y] * (y + .5f) + v[Matrix.MTRANS_Y]);
                dst[ny * nw + nx] = src[y * w + x];
            }
        }
        final Bitmap result = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
        result.setPixels(dst, 0, nw, 0, 0, nw, nh);
        bitmap.recycle();
        bitmap = result;
        invalidate();
    }

    private void fitAspectRatio() {
        if (bitmap == null) return;
        float w = crop.width(), h = crop.height();
        if (w * aspectY > h * aspectX) {
            w = h * aspectX / aspectY;
        } else {
            h = w * aspectY / aspectX;
        }
        final float cx = crop.centerX(), cy = crop.centerY();
        crop.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    private void updateMatrix() {
        final float pad = 16 * density;
        final float w = bitmap.getWidth(), h = bitmap.getHeight();
        final float scale = Math.max(Math.min((getWidth() - 2 * pad) / w, (getHeight() - 2 * pad) / h), 1e-3f);
        toView.setScale(scale, scale);
        toView.postTranslate((getWidth() - w * scale) / 2, (getHeight() - h * scale) / 2);
        toView.invert(toImage);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        updateMatrix();
        canvas.drawBitmap(bitmap, toView, null);
        drawImage.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        toView.mapRect(drawImage);
        toView.mapRect(drawCrop, crop);
        canvas.drawRect(drawImage.left, drawImage.top, drawImage.right, drawCrop.top, shadePaint);
        canvas.drawRect(drawImage.left, drawCrop.bottom, drawImage.right, drawImage.bottom, shadePaint);
        canvas.drawRect(drawImage.left, drawCrop.top, drawCrop.left, drawCrop.bottom, shadePaint);
        canvas.drawRect(drawCrop.right, drawCrop.top, drawImage.right, drawCrop.bottom, shadePaint);
        canvas.drawRect(drawCrop, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        updateMatrix();
        final float[] p = {event.getX(), event.getY()};
        toImage.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                final float slop = toImage.mapRadius(24 * density);
                final boolean inX = p[0] > crop.left - slop && p[0] < crop.right + slop;
                final boolean inY = p[1] > crop.top - slop && p[1] < crop.bottom + slop;
                dragEdges = 0;
                if (inY && Math.abs(p[0] - crop.left) < slop) dragEdges |= LEFT;
                else if (inY && Math.abs(p[0] - crop.right) < slop) dragEdges |= RIGHT;
                if (inX && Math.abs(p[1] - crop.top) < slop) dragEdges |= TOP;
                else if (inX && Math.abs(p[1] - crop.bottom) < slop) dragEdges |= BOTTOM;
                if (dragEdges == 0 && crop.contains(p[0], p[1])) dragEdges = MOVE;
                if (dragEdges == 0) return false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragEdges == 0) return false;
                drag(p[0], p[1]);
                invalidate();
                break;
            default:
                dragEdges = 0;
                return true;
        }
        lastX = p[0];
        lastY = p[1];
        return true;
    }

    private void drag(float x, float y) {
        final float w = bitmap.getWidth(), h = bitmap.getHeight();
        if (dragEdges == MOVE) {
            crop.offset(clamp(x - lastX, -crop.left, w - crop.right), clamp(y - lastY, -crop.top, h - crop.bottom));
            return;
        }
        final float min = Math.min(toImage.mapRadius(32 * density), Math.min(w, h));
        final RectF r = new RectF(crop);
        if ((dragEdges & LEFT) != 0) r.left = clamp(x, 0, r.right - min);
        if ((dragEdges & RIGHT) != 0) r.right = clamp(x, r.left + min, w);
        if ((dragEdges & TOP) != 0) r.top = clamp(y, 0, r.bottom - min);
        if ((dragEdges & BOTTOM) != 0) r.bottom = clamp(y, r.top + min, h);
        if (fixedAspectRatio) {
            // The dragged width decides the height, or else the dragged height decides the width.
            if ((dragEdges & (LEFT | RIGHT)) != 0) {
                final float nh = r.width() * aspectY / aspectX;
                if ((dragEdges & TOP) != 0) r.top = r.bottom - nh; else r.bottom = r.top + nh;
            } else {
                r.right = r.left + r.height() * aspectX / aspectY;
            }
            if (r.left < 0 || r.top < 0 || r.right > w || r.bottom > h) return;
        }
        crop.set(r);
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
