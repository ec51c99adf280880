/*
 * Lets the user take a camera photo or pick a gallery image, crops it to a square, rights its
 * rotation, and hands the resulting bytes to native code. openImage checks the relevant permission
 * and either starts the capture or pick activity, under its own request code, or asks for the
 * permission. beginCrop and handleCrop run as a pair on one instance through the croppedImageUri
 * field. handleCrop first rewrites the cropped file upright using its EXIF orientation, then reads
 * it back. It always ends with exactly one ImagePickerResult call, carrying bytes on success or
 * null otherwise.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Cocos2dxImagePicker {

    static final int IMAGE_CAPTURE_ACTIVITY = 42;
    static final int IMAGE_PICKER_ACTIVITY = 47;

    static Uri capturedImageUri;
    private Uri croppedImageUri;

    public native void ImagePickerResult(byte[] data);

    static void openImage(boolean isCamera) {
        if (isCamera) {
            if (AppActivity.isPermissionGranted(Manifest.permission.CAMERA)) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (intent.resolveActivity(Cocos2dxHelper.getActivity().getApplicationContext().getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = File.createTempFile("temp", ".jpg", Cocos2dxHelper.getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Cleared first so a failed temp-file creation does not leave the URI from an
                    // earlier capture in place.
                    capturedImageUri = null;
                    if (photoFile != null) {
                        capturedImageUri = Uri.fromFile(photoFile);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
                        } else {
                            Uri photoURI = FileProvider.getUriForFile(Cocos2dxHelper.getActivity().getApplicationContext(),
                                    Cocos2dxHelper.getActivity().getApplicationContext().getPackageName() + ".provider",
                                    photoFile);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        }
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (intent.resolveActivity(Cocos2dxHelper.getActivity().getApplicationContext().getPackageManager()) != null) {
                            Cocos2dxHelper.getActivity().startActivityForResult(intent, IMAGE_CAPTURE_ACTIVITY);
                        }
                    }
                }
            } else {
                AppActivity.requestPermission(Manifest.permission.CAMERA, 226372);
            }
        } else {
            if (AppActivity.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                Cocos2dxHelper.getActivity().startActivityForResult(intent, IMAGE_PICKER_ACTIVITY);
            } else {
                AppActivity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 7323);
            }
        }
    }

    void beginCrop(Uri source) {
        // Uses a fixed name in the cache dir, so each crop overwrites the previous result.
        croppedImageUri = Uri.fromFile(new File(Cocos2dxHelper.getActivity().getCacheDir(), "cropped"));
        Crop.of(source, croppedImageUri).asSquare().start(Cocos2dxHelper.getActivity());
    }

    void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            // Replaces the planned target with the output URI the crop library reports.
            croppedImageUri = Crop.getOutput(result);
            rotateImageToItsOrientation(croppedImageUri.getPath());
            try {
                // Copies the stream in 10 KiB chunks. If the resolver returns a null stream, an
                // empty array rather than null reaches the native side.
                InputStream is = Cocos2dxHelper.getActivity().getContentResolver().openInputStream(croppedImageUri);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024 * 10];
                int len;
                if (is != null) {
                    while ((len = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    is.close();
                }

                ImagePickerResult(baos.toByteArray());
                // Returns early so the null report below is reached only on cancel, a crop error,
                // or a read exception.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            // The error is shown as a toast, and the code then falls through to report null.
            Toast.makeText(Cocos2dxHelper.getActivity(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
        ImagePickerResult(null);
    }

    private void rotateImageToItsOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing orientation tag reads as NORMAL, which falls to the default branch, so the
            // file is left untouched.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int angle = 0;

            // Must be decoded before the FileOutputStream below opens the same path, because
            // opening it truncates the file.
            Bitmap bitmap = BitmapFactory.decodeFile(path);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
                default:
                    // Определить правильную ориентацию не удалось, либо она не изменена, а поэтому поворот
                    // не нужен. Выходим из функции
                    return;
            }
            Matrix matrix = new Matrix();
            // Rotates about the origin; createBitmap then re-fits the bounds, so for 90 or 270
            // degrees a 300x400 image becomes 400x300.
            matrix.setRotate(angle);
            try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
                // The rotated image keeps its cropped size, as an image with normal orientation does.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // Re-encodes as JPEG at quality 100 over the original file, which handleCrop then
                // reads back. A false return is turned into an IOException so that the catch block
                // below handles it.
                if (!rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)) {
                    throw new IOException("Could not write " + path);
                }
                fileOutputStream.flush();
                rotatedBitmap.recycle();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Left truncated otherwise; without the file handleCrop's read fails and reports null.
            new File(path).delete();
        }
    }
}
