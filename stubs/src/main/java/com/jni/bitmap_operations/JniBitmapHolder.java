// Stand-in replacement for com.jni.bitmap_operations.JniBitmapHolder, written from the app's calls (pixel work in Java).
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

/**
 * Holds a copy of a bitmap's pixels (ARGB ints, row by row), so the source can be recycled, and
 * turns or mirrors them in place.
 */
public class JniBitmapHolder {

    private int[] pixels;
    private int width, height;
    private final int density;

    public JniBitmapHolder(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        density = bitmap.getDensity();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** (x, y) goes to (h-1-y, x); the size becomes h by w. */
    public void rotateBitmapCw90() {
        final int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[x * height + (height - 1 - y)] = pixels[y * width + x];
            }
        }
        swapSize(out);
    }

    /** (x, y) goes to (y, w-1-x); the size becomes h by w. */
    public void rotateBitmapCcw90() {
        final int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[(width - 1 - x) * height + y] = pixels[y * width + x];
            }
        }
        swapSize(out);
    }

    /** A half turn reverses the pixel order. */
    public void rotateBitmap180() {
        for (int i = 0, j = pixels.length - 1; i < j; i++, j--) {
            final int p = pixels[i];
            pixels[i] = pixels[j];
            pixels[j] = p;
        }
    }

    /** Mirrors left and right: (x, y) goes to (w-1-x, y). */
    public void flipBitmapHorizontal() {
        for (int y = 0; y < height; y++) {
            for (int i = y * width, j = i + width - 1; i < j; i++, j--) {
                final int p = pixels[i];
                pixels[i] = pixels[j];
                pixels[j] = p;
            }
        }
    }

    /** Mirrors top and bottom: (x, y) goes to (x, h-1-y). */
    public void flipBitmapVertical() {
        final int[] row = new int[width];
        for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
            System.arraycopy(pixels, top * width, row, 0, width);
            System.arraycopy(pixels, bottom * width, pixels, top * width, width);
            System.arraycopy(row, 0, pixels, bottom * width, width);
        }
    }

    /** A new mutable ARGB_8888 bitmap with the current pixels; the holder is empty afterwards. */
    public Bitmap getBitmapAndFree() {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.setDensity(density);
        pixels = null;
        return bitmap;
    }

    private void swapSize(int[] out) {
        pixels = out;
        final int w = width;
        width = height;
        height = w;
    }
}
