// Stand-in replacement for com.theartofdev.edmodo.cropper.CropImageActivity, written from the app's calls.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crop screen. Loads the image named by the intent's bundle into a CropImageView; crop writes the
 * selection as a PNG into the cache directory and finishes with RESULT_OK, a failure finishes with
 * result code 204. Both carry the result built by getResultIntent.
 */
public class CropImageActivity extends AppCompatActivity {

    private static final int RESULT_ERROR = 204;
    static final String EXTRA_BUNDLE = "CROP_IMAGE_EXTRA_BUNDLE";
    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";

    private CropImageView cropImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_activity);
        cropImageView = findViewById(R.id.cropImageView);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();
        intent.setExtrasClassLoader(CropImageOptions.class.getClassLoader());
        final Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
        try {
            bundle.setClassLoader(CropImageOptions.class.getClassLoader());
            final Uri source = bundle.getParcelable(EXTRA_SOURCE);
            final Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) throw new IOException("Cannot decode image " + source);
            cropImageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            setResult(RESULT_ERROR, getResultIntent(null, e, 1));
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crop_image_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.crop_image_menu_crop) {
            cropImage();
        } else if (id == R.id.crop_image_menu_rotate_left) {
            cropImageView.rotateImage(-90);
        } else if (id == R.id.crop_image_menu_rotate_right) {
            cropImageView.rotateImage(90);
        } else if (id == R.id.crop_image_menu_flip_horizontally) {
            cropImageView.flipImageHorizontally();
        } else if (id == R.id.crop_image_menu_flip_vertically) {
            cropImageView.flipImageVertically();
        } else if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Writes the selection to a new cache file and finishes with it, or with the error. */
    protected void cropImage() {
        try {
            final Bitmap cropped = cropImageView.getCroppedImage();
            final File file = File.createTempFile("cropped", ".png", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                if (!cropped.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("Cannot write " + file);
                }
            }
            setResult(RESULT_OK, getResultIntent(Uri.fromFile(file), null, 1));
        } catch (Exception e) {
            setResult(RESULT_ERROR, getResultIntent(null, e, 1));
        }
        finish();
    }

    /** The result intent: the output uri or the error, with the selection and image bounds. */
    protected Intent getResultIntent(Uri uri, Exception error, int sampleSize) {
        final Intent intent = new Intent();
        intent.putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(uri, error,
                cropImageView.getCropRect(), cropImageView.getWholeImageRect()));
        return intent;
    }
}
