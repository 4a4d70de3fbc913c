/*
 * Declares bitmap transforms for rotation, EXIF orientation correction and flipping, each
 * returning the resulting bitmap.
 */
package lu.zentabex.printresizer.imaging;

import android.graphics.Bitmap;

import lu.zentabex.printresizer.layout.Orientation;

public interface ImageOperations {
    Bitmap rotate(Bitmap src, int angle);

    Bitmap applyExifOrientation(Bitmap src, int orientation);

    Bitmap flip(Bitmap src, Orientation orientation);
}
