/*
 * Extends the cropper library's crop screen so that two typed ids go out with the crop request and
 * come back on its result. Companion.start puts the image source and default CropImageOptions into
 * the library's bundle, calls requireType on a page id and a resizable id, adds both, and starts
 * the activity for result with request code 203. onCreate reads both ids back and fails if either
 * is missing; getResultIntent copies them onto the result. The options menu swaps the library's
 * crop item for one always shown as an action and inflates menu_crop. onPrepareOptionsMenu shows
 * either the lock item or the unlock item, depending on whether the aspect ratio is fixed.
 */
package lu.zentabex.printresizer.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.model.TypedUuid;

public final class CoolerCropImageActivity extends CropImageActivity {

	public static final Companion Companion = new Companion(null);

	/**
	 * Set in onCreate. The menu callbacks fall back to default behaviour while it is null.
	 */
	private CropImageView cropView;
	/**
	 * Both ids are read from the launching intent in onCreate and written back onto the result in
	 * getResultIntent.
	 */
	private TypedUuid pageId;
	private TypedUuid resizableId;

	@Override
	protected Intent getResultIntent(Uri uri, Exception error, int sampleSize) {
		// The library's result intent carries the crop output; the ids are added so the caller can
		// match the result to its page and resizable element.
		final Intent result = super.getResultIntent(uri, error, sampleSize);
		result.putExtra("pageId", pageId);
		result.putExtra("resizableId", resizableId);
		return result;
	}

	/**
	 * findItem returns null when the menu lacks the id, so null items are skipped.
	 */
	private final void showAsAction(MenuItem item){
		if(item != null){
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cropView = findViewById(R.id.cropImageView);
		Intent intent = getIntent();
		Parcelable pageIdExtra = intent.getParcelableExtra("pageId");
		// Throws NullPointerException when the extra is absent, so the activity only works when
		// started with both ids, as Companion.start does.
		Objects.requireNonNull(pageIdExtra);
		pageId = (TypedUuid) pageIdExtra;
		Parcelable resizableIdExtra = intent.getParcelableExtra("resizableId");
		Objects.requireNonNull(resizableIdExtra);
		resizableId = (TypedUuid) resizableIdExtra;
		// Asks for the menu to be prepared again now that cropView and the ids are set.
		invalidateOptionsMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if(menu == null) return true;
		// The library's crop item is removed here and added again below with the same id, so the
		// menu holds a single crop item that is shown as an action.
		menu.removeItem(R.id.crop_image_menu_crop);
		getMenuInflater().inflate(R.menu.menu_crop, menu);
		MenuItem unlockItem = menu.findItem(R.id.item_menu_unlock_aspect_ratio);
		if(unlockItem != null){
			// Hidden at first; onPrepareOptionsMenu then sets the lock and unlock visibility from
			// the view's fixed-ratio state.
			unlockItem.setVisible(false);
		}
		showAsAction(menu.add(0, R.id.crop_image_menu_crop, 0, getString(R.string.crop_image_menu_crop)));
		showAsAction(menu.findItem(R.id.crop_image_menu_rotate_left));
		showAsAction(menu.findItem(R.id.crop_image_menu_rotate_right));
		showAsAction(menu.findItem(R.id.crop_image_menu_flip));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final CropImageView cropImageView = cropView;
		// Before onCreate has found the view, the library handles every item.
		if(cropImageView == null) return super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.item_menu_lock_4_3_aspect_ratio:
				cropImageView.setAspectRatio(4, 3);
			break;
			case R.id.item_menu_lock_16_9_aspect_ratio:
				cropImageView.setAspectRatio(16, 9);
			break;
			case R.id.item_menu_lock_current_aspect_ratio:
				// Locks to the current crop rectangle as it stands: a 300 by 200 rectangle is
				// passed as setAspectRatio(300, 200).
				Rect rect = cropImageView.getCropRect();
				cropImageView.getRotatedDegrees();
				cropImageView.setAspectRatio(rect.width(), rect.height());
			break;
			case R.id.item_menu_unlock_aspect_ratio:
				cropImageView.setFixedAspectRatio(false);
			break;
			default:
				return super.onOptionsItemSelected(item);
		}
		// Only the four aspect-ratio items reach this point, and a lock or unlock changes which of
		// those items onPrepareOptionsMenu shows.
		invalidateOptionsMenu();
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem lockItem, unlockItem;

		lockItem = menu == null ? null : menu.findItem(R.id.item_menu_lock_aspect_ratio);
		unlockItem = menu == null ? null : menu.findItem(R.id.item_menu_unlock_aspect_ratio);

		CropImageView cropImageView = cropView;

		// When isFixAspectRatio() is true only the unlock item shows, otherwise only the lock item.
		// With no cropView, visibility is left unchanged.
		if (cropImageView != null) {
			boolean locked = cropImageView.isFixAspectRatio();

			if(lockItem != null) {
				lockItem.setVisible(!locked);
			}
			if (unlockItem != null) {
				unlockItem.setVisible(locked);
			}
		}

		return true;
	}

	public static final class Companion {
		private Companion() {}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * Uses the bundle keys CROP_IMAGE_EXTRA_SOURCE, CROP_IMAGE_EXTRA_OPTIONS and
		 * CROP_IMAGE_EXTRA_BUNDLE, and calls requireType on each id before adding it. The result
		 * returns to the calling activity's onActivityResult with request code 203.
		 */
		public static void start(Activity activity, Uri source, TypedUuid pageId, TypedUuid resizableId) {
			final Intent intent = new Intent(activity, CoolerCropImageActivity.class);
			final Bundle cropImageBundle = new Bundle();
			cropImageBundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", source);
			cropImageBundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", new CropImageOptions());
			intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", cropImageBundle);
			pageId.requireType(TypedUuid.ObjectType.PAGE);
			intent.putExtra("pageId", pageId);
			resizableId.requireType(TypedUuid.ObjectType.RESIZABLE);
			intent.putExtra("resizableId", resizableId);
			activity.startActivityForResult(intent, 203);
		}
	}
}
