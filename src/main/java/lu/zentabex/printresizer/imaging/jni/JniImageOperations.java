/*
 * Implements the bitmap transforms by handing the source bitmap to a native JniBitmapHolder,
 * recycling the source, applying rotation or flip steps to the holder and then taking a new bitmap
 * back while freeing the holder. A transforming call therefore consumes its input, so callers must
 * switch to the returned bitmap. Only a zero angle or an EXIF value that needs no change returns
 * the same bitmap, unrecycled.
 */
package lu.zentabex.printresizer.imaging.jni;

import android.graphics.Bitmap;

import androidx.exifinterface.media.ExifInterface;

import com.jni.bitmap_operations.JniBitmapHolder;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import lu.zentabex.printresizer.imaging.ImageOperations;
import lu.zentabex.printresizer.layout.Orientation;

public final class JniImageOperations implements ImageOperations {
    @Override
    public Bitmap rotate(@NotNull Bitmap bitmap, int angle) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        // A zero angle is the only rotation that leaves the caller's bitmap valid and returns that
        // same object.
        if(angle == 0) return bitmap;
        // Only -90, 90 and 180 are accepted; 270 is rejected rather than mapped to -90.
        if((angle != -90 && angle != 90) && angle != 180) {
            throw new IllegalArgumentException("Invalid angle " + angle + ", must be -90, 0, 90 or 180");
        }

        JniBitmapHolder bitmapHolder = new JniBitmapHolder(bitmap);
        // Recycled as soon as the holder exists, so the input must not be drawn or reused after
        // this point.
        bitmap.recycle();
        switch(angle) {
            case -90:
                bitmapHolder.rotateBitmapCcw90();
                break;
            case 90:
                bitmapHolder.rotateBitmapCw90();
                break;
            case 180:
                bitmapHolder.rotateBitmap180();
                break;
        }

        // The result comes from the holder, and the holder is released at the same time, so it
        // must not be touched afterwards.
        bitmap = bitmapHolder.getBitmapAndFree();
        Intrinsics.checkNotNullExpressionValue(bitmap, "holder.bitmapAndFree");
        return bitmap;
    }

    @NotNull
    @Override
    public Bitmap applyExifOrientation(@NotNull Bitmap bitmap, int orientation) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        // rotate counts quarter turns: 1 is clockwise, -1 is counterclockwise and 2 is a half
        // turn; mirror adds a horizontal flip.
        boolean mirror = false;
        int rotate = 0;

        // Maps the EXIF orientation value to a rotation step and a mirroring
        switch(orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                mirror = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 2;
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                rotate = 2;
                mirror = true;
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                rotate = 1;
                mirror = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 1;
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                rotate = -1;
                mirror = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = -1;
                break;
        }

        // ORIENTATION_NORMAL and any value not listed above leave both defaults, so the input is
        // returned untouched.
        if(rotate == 0 && !mirror) return bitmap;

        JniBitmapHolder bitmapHolder = new JniBitmapHolder(bitmap);
        bitmap.recycle();

        switch(rotate) {
            case -1:
                bitmapHolder.rotateBitmapCcw90();
                break;
            case 1:
                bitmapHolder.rotateBitmapCw90();
                break;
            case 2:
                bitmapHolder.rotateBitmap180();
                break;
        }

        // The mirror is applied after the rotation, so TRANSPOSE becomes a clockwise quarter turn
        // followed by a horizontal flip, and FLIP_VERTICAL becomes a half turn followed by a
        // horizontal flip.
        if(mirror) bitmapHolder.flipBitmapHorizontal();

        bitmap = bitmapHolder.getBitmapAndFree();
        Intrinsics.checkNotNullExpressionValue(bitmap, "bitmapHolder.bitmapAndFree");
        return bitmap;
    }

    @NotNull
    @Override
    public Bitmap flip(@NotNull Bitmap bitmap, @NotNull Orientation axis) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Intrinsics.checkNotNullParameter(axis, "axis");

        JniBitmapHolder bitmapHolder = new JniBitmapHolder(bitmap);
        bitmap.recycle();
        // Any axis other than HORIZONTAL is handled as a vertical flip.
        if(axis == Orientation.HORIZONTAL) {
            bitmapHolder.flipBitmapHorizontal();
        } else {
            bitmapHolder.flipBitmapVertical();
        }

        bitmap = bitmapHolder.getBitmapAndFree();
        Intrinsics.checkNotNullExpressionValue(bitmap, "holder.bitmapAndFree");
        return bitmap;
    }
}
