// Stand-in replacement for com.theartofdev.edmodo.cropper.CropImage, written from the app's calls.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** Reads the crop screen's result from its result intent. */
public final class CropImage {

    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() { }

    /** The result carried by the intent, or null without one. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        data.setExtrasClassLoader(ActivityResult.class.getClassLoader());
        return data.getParcelableExtra(EXTRA_RESULT);
    }

    /** Output uri or error, with the selection and the whole image in the same pixel space. */
    public static final class ActivityResult implements Parcelable {

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                final ClassLoader loader = ActivityResult.class.getClassLoader();
                return new ActivityResult(in.readParcelable(loader), (Exception) in.readSerializable(),
                        in.readParcelable(loader), in.readParcelable(loader));
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };

        private final Uri uri;
        private final Exception error;
        private final Rect cropRect;
        private final Rect wholeImageRect;

        ActivityResult(Uri uri, Exception error, Rect cropRect, Rect wholeImageRect) {
            this.uri = uri;
            this.error = error;
            this.cropRect = cropRect;
            this.wholeImageRect = wholeImageRect;
        }

        /** The cropped image file. */
        public Uri getUri() {
            return uri;
        }

        /** The error when cropping failed. */
        public Exception getError() {
            return error;
        }

        public Rect getCropRect() {
            return cropRect;
        }

        public Rect getWholeImageRect() {
            return wholeImageRect;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(uri, flags);
            dest.writeSerializable(error);
            dest.writeParcelable(cropRect, flags);
            dest.writeParcelable(wholeImageRect, flags);
        }
    }
}
