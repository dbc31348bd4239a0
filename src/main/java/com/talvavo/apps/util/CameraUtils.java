/*
 * Static camera helpers: a hardware check through the package manager, a search for the largest
 * preview or picture size with a given aspect ratio, and the preview rotation for a camera given
 * the activity's display rotation.
 */
package com.talvavo.apps.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

/**
 * Holds only static methods and no state.
 */
public class CameraUtils {

    public static boolean checkCameraHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * The largest size whose height / width is the ratio, e.g. 0.75 for 4:3; null when none is.
     */
    public static Camera.Size getMaxSupportedSize(List<Camera.Size> sizes, double ratio) {
        Camera.Size maxSize = null;
        for (Camera.Size size : sizes) {
            // Matches within 0.01 of the ratio, e.g. 1280x960 gives 0.75 and matches 4:3, while
            // 1280x720 gives 0.5625 and does not; the size with the larger area wins, and on equal
            // area the earlier one stays.
            if (Math.abs((double) size.height / size.width - ratio) < 0.01
                    && (maxSize == null || size.width * size.height > maxSize.width * maxSize.height)) {
                maxSize = size;
            }
        }
        // Null for an empty list or when no size matches.
        return maxSize;
    }

    /**
     * Turns the preview so it shows upright in the activity's current rotation.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // cameraId must be the id of the camera passed in, or the rotation is computed for the
        // wrong sensor.
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        // ROTATION_0 and any value not listed keep 0 degrees.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front camera is mirrored
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Back camera: e.g. sensor 90 with the display at 270 gives (90 - 270 + 360) % 360 =
            // 180.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
}
