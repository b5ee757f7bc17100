/*
 * Static helpers that CameraThread uses to pick and open a legacy android.hardware.Camera and
 * choose its settings. They find a camera id by facing, open it with retries, convert the sensor
 * orientation to a rotation, and choose a preview size and fps range from the device's supported
 * lists.
 */
package com.linecorp.witmaskcore;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class CameraUtils {

    /**
     * degrees is fixed at 0, so this returns (360 - orientation % 360) % 360. For example, 90
     * gives 270, 270 gives 90, and 0 stays 0.
     */
    public static int computeCameraRotation(int orientation) {
        int degrees = 0;
        int result = (orientation + degrees) % 360;
        result = (360 - result) % 360;
        return result;

    }

    /**
     * Skips ranges whose upper bound is below targetFPS, then keeps the range whose lower bound is
     * nearest to it; the first one wins ties. For target 30000, [15000,30000] scores 15000 and
     * [30000,30000] scores 0, so the latter is returned. The result is null when the list is null,
     * empty or has no qualifying range.
     */
    public static int[] getBestPreviewFPS(List<int[]> fpsRangeList, int targetFPS) {
        int[] bestFPS = null;
        if (fpsRangeList == null || fpsRangeList.size() == 0) {
            return bestFPS;
        }

        double minDist = Double.MAX_VALUE;
        for (int[] fps : fpsRangeList) {
            if (fps[1] < targetFPS) {
                continue;
            }
            int dist = Math.abs(fps[0] - targetFPS);
            if (minDist > dist) {
                bestFPS = fps;
                minDist = dist;
            }
        }
        return bestFPS;
    }

    /**
     * The first pass keeps only sizes within 0.05 of the width/height aspect and takes the one
     * whose height is nearest to height. If none match, the second pass drops the aspect rule. For
     * 1280x720 and sizes 1920x1080, 1280x720 and 640x480, the 4:3 size is skipped and 1280x720
     * wins with difference 0. A null or empty list gives null.
     */
    public static Camera.Size getBestPreviewSize(List<Camera.Size> cameraSizeList, final int width, final int height) {
        final double ASPECT_TOLERANCE = 0.05;
        final double targetAspectRatio = (double) width / height;
        if (cameraSizeList == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = height;

        for (Camera.Size size : cameraSizeList) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetAspectRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : cameraSizeList) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    public static int findCamera(int expectedCameraType) {
        // Looks up the camera list up to 5 times; falls back to the last camera.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int k = 0; k < 5; k++) {
            int cameraCount = Camera.getNumberOfCameras();
            Log.d("CAMERA", "Camera Count : " + cameraCount);
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == expectedCameraType)
                    return i;
            }
        }
        // With no cameras at all this is -1, which the caller treats as failure.
        return Camera.getNumberOfCameras() - 1;
    }

    public static Camera openCamera(final int cameraType, final int maxTryCount) {
        // Retries on failure, waiting 300 ms between attempts.
        int tryCount = maxTryCount < 5 ? 5 : maxTryCount;
        // Requests below five are raised to five. Each failure sleeps before the count is checked,
        // so five failures take about 1.5 s before null is returned. cameraType is passed to
        // Camera.open as the camera index.
        for (int i = 0; ; ) {
            try {
                if (i < tryCount) {
                    return Camera.open(cameraType);
                } else {
                    return null;
                }
            } catch (Exception e) {
                i++;
                try {
                    Log.e("CAMERA", "CAMERA OPEN FAIL TRY AGAIN - " + i);
                    Thread.sleep(300);
                } catch (InterruptedException ie) {
                    // An interrupt ends the retries and stays set for the caller.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

}
