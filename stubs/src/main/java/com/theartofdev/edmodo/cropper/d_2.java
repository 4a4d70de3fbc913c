// Stand-in replacement for the result helper of com.theartofdev.edmodo.cropper (d_2), written from the app's calls.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** Reads the crop screen's result from its result intent. */
public final class d_2 {

    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private d_2() { }

    /** The result carried by the intent, or null without one. */
    public static Result a(Intent data) {
        if (data == null) return null;
        data.setExtrasClassLoader(Result.class.getClassLoader());
        return data.getParcelableExtra(EXTRA_RESULT);
    }

    /** Output uri or error, with the selection and the whole image in the same pixel space. */
    public static final class Result implements Parcelable {

        public static final Creator<Result> CREATOR = new Creator<Result>() {
            @Override
            public Result createFromParcel(Parcel in) {
                final ClassLoader loader = Result.class.getClassLoader();
                return new Result(in.readParcelable(loader), (Exception) in.readSerializable(),
                        in.readParcelable(loader), in.readParcelable(loader));
            }

            @Override
            public Result[] newArray(int size) {
                return new Result[size];
            }
        };

        private final Uri uri;
        private final Exception error;
        private final Rect cropRect;
        private final Rect wholeImageRect;

        Result(Uri uri, Exception error, Rect cropRect, Rect wholeImageRect) {
            this.uri = uri;
            this.error = error;
            this.cropRect = cropRect;
            this.wholeImageRect = wholeImageRect;
        }

        /** The cropped image file. */
        public Uri h() {
            return uri;
        }

        /** The error when cropping failed. */
        public Exception d() {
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
