/*
 * Runs AppActivity under Robolectric with ImagePickerResult shadowed, so the bytes meant for the
 * native side are recorded in a list. The gallery and camera tests call openImage and check that a
 * permission request comes first. After the permission is granted, they check the launched intent,
 * feed a result back and check the square-crop intent. The other tests call onActivityResult
 * directly with crafted crop results. They check the rotated bytes and the null answers on cancel
 * and error.
 */
package org.cocos2dx.cpp;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * Listing the app package as instrumented lets Robolectric apply the shadow to the app's own
 * class, not only to Android classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppActivityTest.ShadowImagePicker.class, instrumentedPackages = "org.cocos2dx.cpp")
public class AppActivityTest {

    /** Plays the game's native side: records what ImagePickerResult receives. */
    @Implements(Cocos2dxImagePicker.class)
    public static class ShadowImagePicker {
        /**
         * Static, so results from any picker instance land in one list. The test reaches that list
         * through its results field.
         */
        static final List<byte[]> results = new ArrayList<>();

        @Implementation
        public void ImagePickerResult(byte[] data) {
            results.add(data);
        }
    }

    private final List<byte[]> results = ShadowImagePicker.results;
    private AppActivity activity;
    private ShadowActivity shadow;

    /**
     * The list is static and outlives a test, so it is cleared before each one.
     */
    @Before
    public void setUp() {
        results.clear();
        // setup() runs onCreate, which registers the activity with Cocos2dxHelper so the static
        // permission helpers can find it.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    /**
     * Activity.requestPermissions is itself started for a result. So the first call shows up as a
     * started activity carrying the permission request code, and nothing else is launched.
     */
    private IntentForResult open(boolean isCamera, String permission, int permissionRequestCode) {
        Cocos2dxImagePicker.openImage(isCamera);
        assertEquals(permissionRequestCode, shadow.getNextStartedActivityForResult().requestCode);
        assertArrayEquals(new String[]{permission}, shadow.getLastRequestedPermission().requestedPermissions);
        assertNull(shadow.getNextStartedActivityForResult());
        // Granting the permission makes the second openImage call launch the real picker or camera
        // intent.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        Cocos2dxImagePicker.openImage(isCamera);
        return shadow.getNextStartedActivityForResult();
    }

    /**
     * Checks that the crop screen opens on the source with a 1:1 aspect. Its output must go to
     * "cropped" in the cache dir.
     */
    private void assertSquareCropOf(Uri source) {
        IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.intent.getComponent().getClassName());
        assertEquals(source, crop.intent.getData());
        assertEquals(1, crop.intent.getIntExtra("aspect_x", 0));
        assertEquals(1, crop.intent.getIntExtra("aspect_y", 0));
        assertEquals(Uri.fromFile(new File(activity.getCacheDir(), "cropped")), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void galleryAsksForPermissionThenPicksAndCrops() {
        IntentForResult pick = open(false, Manifest.permission.READ_EXTERNAL_STORAGE, 7323);
        assertEquals(47, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // Routes the result to onActivityResult under the pick's request code, which should start
        // a crop of the picked URI.
        shadow.receiveResult(pick.intent, RESULT_OK, new Intent().setData(picked));
        assertSquareCropOf(picked);
    }

    @Test
    public void cameraAsksForPermissionThenCapturesThroughTheProviderAndCrops() {
        // Registers a fake camera activity that answers ACTION_IMAGE_CAPTURE in the default
        // category. This gives the capture intent a handler.
        ComponentName camera = new ComponentName("camera", "camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);

        IntentForResult capture = open(true, Manifest.permission.CAMERA, 226372);
        assertEquals(42, capture.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The output given to the camera is a content URI under the provider's authority. Its last
        // segment matches capturedImageUri.
        assertEquals("content://org.cocos2dx.cpp.provider/pictures/" + Cocos2dxImagePicker.capturedImageUri.getLastPathSegment(),
                capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        // Null data, as a camera that wrote to EXTRA_OUTPUT returns. The crop must then use
        // capturedImageUri.
        shadow.receiveResult(capture.intent, RESULT_OK, null);
        assertSquareCropOf(Cocos2dxImagePicker.capturedImageUri);
    }

    /**
     * Writes a 60x30 JPEG with the given EXIF orientation and reports it as the crop output. It
     * asserts exactly one result and returns the file's bytes as they were before handling.
     */
    private byte[] cropWithOrientation(int orientation) throws Exception {
        File file = new File(activity.getCacheDir(), "cropped");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        byte[] cropped = Files.readAllBytes(file.toPath());
        // Clearing here makes the size check count only this crop.
        results.clear();
        activity.onActivityResult(Crop.REQUEST_CROP, RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)));
        assertEquals(1, results.size());
        return cropped;
    }

    @Test
    public void cropIsTurnedUprightAndHandedToTheGame() throws Exception {
        cropWithOrientation(ExifInterface.ORIENTATION_ROTATE_90);
        Bitmap upright = BitmapFactory.decodeByteArray(results.get(0), 0, results.get(0).length);
        // Rotating by 90 degrees swaps the sides, so 60x30 comes back as 30x60.
        assertEquals(30, upright.getWidth());
        assertEquals(60, upright.getHeight());
        // The call runs before results.get(0) is read, so this compares the normal-orientation
        // result with its own file bytes. In other words, an upright image is handed over
        // unchanged.
        assertArrayEquals(cropWithOrientation(ExifInterface.ORIENTATION_NORMAL), results.get(0));
    }

    @Test
    public void cancelsAndErrorsHandTheGameNull() {
        activity.onActivityResult(Crop.REQUEST_CROP, RESULT_CANCELED, null);
        // The error extra's message is shown as a toast, and the game still gets null.
        activity.onActivityResult(Crop.REQUEST_CROP, Crop.RESULT_ERROR, new Intent().putExtra("error", new RuntimeException("no crop")));
        assertEquals("no crop", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.nCopies(2, null), results);
        // A cancelled gallery pick also answers null and starts no crop.
        activity.onActivityResult(Cocos2dxImagePicker.IMAGE_PICKER_ACTIVITY, RESULT_CANCELED, null);
        assertEquals(Collections.nCopies(3, null), results);
        assertNull(shadow.getNextStartedActivityForResult());
    }
}
