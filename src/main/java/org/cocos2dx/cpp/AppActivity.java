/*
 * Sends the results of the gallery, camera and crop screens to one Cocos2dxImagePicker, and offers
 * static permission helpers. A successful pick or capture starts a crop of that image. A crop
 * result, or a failed pick or capture, goes to handleCrop.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.soundcloud.android.crop.Crop;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AppActivity extends Cocos2dxActivity {

    private final Cocos2dxImagePicker imagePicker = new Cocos2dxImagePicker();

    /**
     * Uses the activity that Cocos2dxHelper holds, not this, so static callers can use it. The
     * activity must have registered there first.
     */
    static boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    static void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(Cocos2dxHelper.getActivity(), new String[]{permission}, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Crop.REQUEST_CROP) {
            imagePicker.handleCrop(resultCode, data);
        } else if (requestCode == Cocos2dxImagePicker.IMAGE_PICKER_ACTIVITY
                || requestCode == Cocos2dxImagePicker.IMAGE_CAPTURE_ACTIVITY) {
            if (resultCode != RESULT_OK) {
                // Answers the game with null, through the cancelled crop's path.
                imagePicker.handleCrop(RESULT_CANCELED, data);
            } else if (requestCode == Cocos2dxImagePicker.IMAGE_PICKER_ACTIVITY) {
                // The gallery returns the chosen image's URI in its result intent.
                imagePicker.beginCrop(data.getData());
            } else {
                // A capture result carries no URI, and the test passes null data. The URI stored
                // when the capture was started is used instead.
                imagePicker.beginCrop(Cocos2dxImagePicker.capturedImageUri);
            }
        }
    }
}
