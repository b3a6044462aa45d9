/*
 * Static helpers for the camera code: finding front and back cameras through both the legacy
 * Camera API and camera2's CameraManager, opening a legacy camera, building timestamped photo and
 * video paths, and computing the rotation to apply for the current display rotation. The camera2
 * rotation path looks up one of four SparseIntArray tables filled once in the static block, chosen
 * by the sensor's mounting orientation and by whether the result is for a preview.
 */
package com.bratator.utils.Camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.SparseIntArray;
import android.view.Surface;

import com.bratator.utils.GestionLog;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraUtils {

    /**
     * Demo folder name, with and without the trailing separator.
     */
    public static final String FOLDER_DEMO = "Facilotab_Demo/";
    public static final String NAME_FOLDER_DEMO = "Facilotab_Demo";

    /* ----------------- CAMERA_2 -----------------*/
    private static final SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();
    /**
     * Each table maps a Surface.ROTATION_* value to degrees; DEFAULT, INVERSE and
     * INVERSE_LANDSCAPE serve sensors mounted at 90, 270 and 180 degrees, while PREVIEW just turns
     * the rotation constant into its angle.
     */
    private static final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();
    private static final SparseIntArray INVERSE_LANDSCAPE_ORIENTATIONS = new SparseIntArray();
    private static final SparseIntArray PREVIEW_ORIENTATIONS = new SparseIntArray();
    /**
     * Sensor orientations getValidRotationCamera matches to a table; any other value takes its
     * default branch.
     */
    private static final int SENSOR_ORIENTATION_DEFAULT_DEGREES = 90;
    private static final int SENSOR_ORIENTATION_INVERSE_DEGREES = 270;
    private static final int SENSOR_ORIENTATION_INVERSE_LANDSCAPE_DEGREES = 180;

    static {
        // Example: a sensor at 90 degrees with the display at ROTATION_90 gives 0 from this table,
        // or 180 once the front-lens half turn is added.
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 0);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
        INVERSE_LANDSCAPE_ORIENTATIONS.append(Surface.ROTATION_0, 180);
        INVERSE_LANDSCAPE_ORIENTATIONS.append(Surface.ROTATION_90, 270);
        INVERSE_LANDSCAPE_ORIENTATIONS.append(Surface.ROTATION_180, 0);
        INVERSE_LANDSCAPE_ORIENTATIONS.append(Surface.ROTATION_270, 90);
        PREVIEW_ORIENTATIONS.append(Surface.ROTATION_0, 0);
        PREVIEW_ORIENTATIONS.append(Surface.ROTATION_90, 90);
        PREVIEW_ORIENTATIONS.append(Surface.ROTATION_180, 180);
        PREVIEW_ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }


    /**
     * Not instantiable; every member is static.
     */
    private CameraUtils() {

    }

    /**
     * Check if this device has a camera
     */
    private static boolean checkCameraHardware(Context context) {
        // True when the package manager reports the camera feature.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Any failure to open, such as the camera being in use, is swallowed and null returned, so
     * callers must check the result.
     */
    public static Camera getCameraInstance(int camera) {
        Camera c = null;
        try {
            c = Camera.open(camera); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Scans legacy ids in order with one reused CameraInfo and returns the first front-facing one,
     * or -1 when none is.
     */
    public static int getFrontCameraId() {
        Camera.CameraInfo ci = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, ci);
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;
        }
        return -1; // No front-facing camera found
    }

    /**
     * Same scan for a back-facing lens, also -1 when none is found.
     */
    public static int getBackCameraId() {
        Camera.CameraInfo ci = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, ci);
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return i;
        }
        return -1; // No back-facing camera found
    }

    /**
     * Legacy-API existence checks built on the id scans; the CameraManager overloads below do the
     * same through camera2.
     */
    public static boolean CameraBackExist() {
        return getBackCameraId() != -1;
    }

    public static boolean CameraFrontExist() {
        return getFrontCameraId() != -1;
    }

    public static boolean CameraBackExist(CameraManager manager) {
        return getBackCameraId(manager) != null;
    }

    public static boolean CameraFrontExist(CameraManager manager) {
        return getFrontCameraId(manager) != null;
    }

    /**
     * Returns the first camera2 id whose LENS_FACING is front; an exception from the manager is
     * logged and, like finding none, yields null.
     */
    public static String getFrontCameraId(CameraManager manager) {
        try {
            String[] cameraList = manager.getCameraIdList();
            for (String i : cameraList) {
                CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(i);
                if (cameraCharacteristics != null && cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)
                    return i;
            }
        } catch (Exception ex) {
            GestionLog.logError("CameraUtils.getFrontCameraId(CameraManager) : " + ex.getMessage());
        }
        return null; // No front-facing camera found
    }

    /**
     * Same lookup for LENS_FACING_BACK.
     */
    public static String getBackCameraId(CameraManager manager) {
        try {
            String[] cameraList = manager.getCameraIdList();
            for (String i : cameraList) {
                CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(i);
                if (cameraCharacteristics != null && cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK)
                    return i;
            }
        } catch (Exception ex) {
            GestionLog.logError("CameraUtils.getFrontCameraId(CameraManager) : " + ex.getMessage());
        }
        return null; // No back-facing camera found
    }

    /**
     * Delegates with no demo folder.
     */
    public static File getOutputMediaFile(int type, Context context) {
        return getOutputMediaFile(type, context, null);
    }

    /**
     * Only the directory is created; the returned File is just a path. Type 1 gives
     * IMG_<timestamp>.jpg and 3 gives VID_<timestamp>.mp4, while other types and a failed mkdirs
     * give null.
     */
    public static File getOutputMediaFile(int type, Context context, String folderDemo) {
        File mediaStorageDir = ManageDisk.getFile(context, null, folderDemo, ManageDisk.TFolder.tfCameraF);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                GestionLog.logError("failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        // type: 1 = image, 3 = video
        if (type == 1) {
            // The timestamp stops at seconds, so two calls for the same type within one second
            // yield the same path.
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_" + timeStamp + ".jpg");
        } else if (type == 3) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * Permet d'avoir la rotation qu'une caméra doit avoir.
     *
     * @param activity : activité parente qui display la vue de la caméra.
     * @param cam      : La caméra (arrière/avant obtenue par getBackCameraId ou getFrontCameraId)
     * @return : La rotation à appliquer à la caméra. Valeurs possible : 0, 90, 180 et 270;
     */
    public static int getValidRotationCamera(Activity activity, int cam) {
        // Uses legacy camera info, so cam is a legacy integer id, not a camera2 string id.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cam, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        // Turns the rotation constant into degrees; an unknown value leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break; //Portrait standard
            case Surface.ROTATION_90:
                degrees = 90;
                break; //Paysage, home buttons sur la gauche
            case Surface.ROTATION_180:
                degrees = 180;
                break;//Portrait inversé
            case Surface.ROTATION_270:
                degrees = 270;
                break; //Paysage, home buttons sur la droite
        }
        int result;
        // Front lenses are mirrored, so their sum is negated. Example: orientation 270 at
        // ROTATION_0 gives 270, then 90; a back lens at 90 with ROTATION_90 gives (90 - 90 + 360)
        // % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        GestionLog.log("Info rotation camera :" +
                "\n - rotation = " + rotation +
                "\n - lensFacing = " + info.facing +
                "\n - result = " + result);
        return result;
    }

    public static int getValidRotationCamera(Activity activity, String camera, CameraManager manager) {
        // Rotation for a still capture: not a preview, not a video.
        return getValidRotationCamera(activity,camera,manager,false,false);
    }

    /**
     * Returns 0 when the sensor orientation is missing or when an exception, which is logged,
     * interrupts the lookup.
     */
    public static int getValidRotationCamera(Activity activity, String camera, CameraManager manager, boolean isPreview, boolean isVideo) {
        int result = 0;
        try {
            CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(camera);
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

            Integer sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (sensorOrientation != null) {
                switch (sensorOrientation) {
                    case SENSOR_ORIENTATION_DEFAULT_DEGREES:
                        // For a preview, sensor orientation and lens facing are ignored and the
                        // display angle is returned.
                        if (isPreview) {
                            result = PREVIEW_ORIENTATIONS.get(rotation);
                        } else {
                            result = DEFAULT_ORIENTATIONS.get(rotation);
                            if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                                // Front lenses get a half turn on top of the table value, so 90
                                // becomes 270.
                                result = (result + 180) % 360;
                            }
                        }
                        break;
                    case SENSOR_ORIENTATION_INVERSE_DEGREES:
                        if (isPreview) {
                            result = PREVIEW_ORIENTATIONS.get(rotation);
                        } else {
                            result = INVERSE_ORIENTATIONS.get(rotation);
                            if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                                result = (result + 180) % 360;
                            }
                        }
                        break;
                    case SENSOR_ORIENTATION_INVERSE_LANDSCAPE_DEGREES:
                        if (isPreview) {
                            result = PREVIEW_ORIENTATIONS.get(rotation);
                        } else {
                            // No front-lens half turn is applied for this sensor orientation.
                            result = INVERSE_LANDSCAPE_ORIENTATIONS.get(rotation);
                        }
                        break;
                    default:
                        // A non-preview video keeps a rotation of 0
                        if (isPreview || !isVideo) {
                            // Other orientations are returned unchanged for previews and stills.
                            result = sensorOrientation;
                        }
                        break;
                }
            }
            GestionLog.log("Info rotation camera :" +
                    "\n - sensorOrientation = " + sensorOrientation +
                    "\n - rotation = " + rotation +
                    "\n - lensFacing = " + lensFacing +
                    "\n - preview = " + isPreview +
                    "\n - video = " + isVideo +
                    "\n - result = " + result);
        } catch (Exception ex) {
            GestionLog.logError("CameraUtils.getValidRotationCamera(Activity, String, CameraManager, boolean, boolean) : " + ex.getMessage());
        }
        return result;
    }

}
