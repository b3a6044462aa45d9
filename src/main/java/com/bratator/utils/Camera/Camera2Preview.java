/*
 * Shows a live camera2 preview in a TextureView and uses it to take JPEG photos or record MP4
 * video, with tap-to-focus and a refocus once the device settles after a shake. When the texture
 * becomes available, openCamera reads the chosen camera's characteristics, picks the preview, JPEG
 * and video sizes, sizes the view and opens the device; onOpened then calls startCamera, which
 * builds a session whose repeating request feeds results into a small state machine held in
 * mState. getPicture or startRecordingVideo moves that machine through focus lock and exposure
 * precapture, and captureStill then either sends a still request to the ImageReader or switches to
 * a recording session with MediaRecorder. An orientation listener and the accelerometer run
 * alongside, and the owner is told of progress through OnEventPreview. mBackgroundHandler is read
 * at each call that passes it, so startBackgroundThread must run before those calls for them to
 * use that thread.
 */
package com.bratator.utils.Camera;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Range;
import android.util.Size;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own SurfaceTexture listener and accelerometer listener; the constructor wires both,
 * plus a touch listener, so the open sequence starts by itself once the view's texture is ready.
 */
@SuppressWarnings("ALL")
public class Camera2Preview extends TextureView implements TextureView.SurfaceTextureListener, SensorEventListener {
    private final int THRESHOLD_VALID_MOVE = 5;
    private final int THRESHOLD_VALID_MOVE_FORCE_FOCUS = 10;
    public static final String KEY_LAST_PICTURE_TAKEN = "KEY_LAST_PICTURE_TAKEN";
    private static final int VIDEO_FRAME_RATE = 20;
    /**
     * Bits per pixel per frame for the recorder bitrate: 1920x1080 at 20 fps gives
     * 1920*1080*20*0.1 = 4,147,200 bit/s.
     */
    private static final double BITE_PER_PIXEL = 0.1;

    private BaseSplitActivity activity;
    /**
     * Id of the camera in use; openCamera replaces it with the result of getIdCamValid, and
     * configureTransform, the recorder, the still capture and the touch handler all read it.
     */
    private String mCameraId = "0";
    private boolean mFlashSupported = false;
    private boolean mAutoFocusSupported = false;
    /**
     * True when the camera reports at least one AF region, which lets startRequestFocus send the
     * touched rectangle as an AF region.
     */
    private boolean isMeteringAreaAFSupported = false;

    private OnEventPreview onEventPreview;
    /**
     * Aspect ratio applied in onMeasure; 0 in either field means the view keeps its full measured
     * size.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;
    /**
     * Upper bounds for the size picked by getOptimalPreviewSize; larger sizes can only come from
     * its closest-height fallback.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    private Size previewsize;
    private Size videoSize;
    /**
     * JPEG output sizes of the current camera, filled only in photo mode.
     */
    private Size[] jpegSizes = null;
    private Range<Integer> rangeFps;

    private OrientationEventListener orientationEventListener;
    private ImageReader mImageReader = null;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Builder shared by preview, focus, trigger and record requests; a setting written for one
     * purpose stays set for the next request built from it.
     */
    private CaptureRequest.Builder previewBuilder;
    private CameraDevice cameraDevice;
    private MediaRecorder mediaRecorder;
    private CameraCaptureSession previewSession;
    /**
     * One device callback reused by every openCamera call; it stores the opened device and starts
     * the preview.
     */
    private StateCallbackCustom stateCallback = new StateCallbackCustom();
    private CaptureRequest mPreviewRequest;

    /* size et orientations */
    private boolean isFrontCam = false;
    /**
     * Last orientation confirmed by OrientationListener and reported to onEventPreview; it feeds
     * JPEG_ORIENTATION and the recorder orientation hint.
     */
    private int orientationSup = 0;
    /**
     * Candidate orientation moved in 90-degree steps; it becomes orientationSup only after a later
     * reading lands within the threshold of it.
     */
    private int orientationTmpSup = 0;
    private boolean mIsRecordingVideo = false;
    /**
     * Video mode: sessions are built without the ImageReader, no flash or AF mode is set on
     * previews, focus requests are refused and captureStill starts recording instead of taking a
     * still.
     */
    private boolean isForVideo = false;

    /**
     * Set while a tap or shake focus request is in flight so further focus requests are ignored;
     * cleared from the focus capture callbacks.
     */
    private boolean mManualFocusEngaged = false;
    /**
     * mediaSaved and captureCompleted are set by two separate callbacks, the image listener and
     * the still capture callback, in no fixed order; a picture counts as finished only when both
     * are true.
     */
    private boolean mediaSaved = false;
    private boolean captureCompleted = false;
    /**
     * Set by getPicture and cleared when a new preview session is configured; while it is set,
     * startRequestFocus does nothing so focus requests cannot disturb the capture.
     */
    private boolean captureStarted = false;
    /**
     * Static, so it is shared by every instance and can be read by the static setFileActionGalery;
     * the constructor resets it to null.
     */
    private static File fileSaved = null;

    private float[] mGravity;
    /**
     * Magnitudes of the previous and current accelerometer vectors, compared in onSensorChanged to
     * detect a shake.
     */
    private double mAccelLast, mAccelCurrent;
    /**
     * True after a reading jumped by more than 0.4; focus is requested when the readings settle
     * again.
     */
    private boolean hightAcceleration;
    private Sensor mSensor;
    private SensorManager mSensorManager;

    private UpdateInterfaceEvent updateInterfaceEvent = new UpdateInterfaceEvent();
    private int nbLastDetectedMove = 0;

    /**
     * Turns raw device orientation readings into a settled multiple of 90 degrees, using a
     * two-step confirmation so readings near a boundary do not make the reported orientation
     * flicker.
     */
    private class OrientationListener extends OrientationEventListener {
        private final int SEUIL_ROTATION_VALID = 70;

        public OrientationListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Converts the display rotation constant to degrees so it can be combined with the
            // sensor reading.
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    rotation = 0;
                    break;
                case Surface.ROTATION_90:
                    rotation = 90;
                    break;
                case Surface.ROTATION_180:
                    rotation = 180;
                    break;
                case Surface.ROTATION_270:
                    rotation = 270;
                    break;
            }

            // orientation du capteur corrigée de la rotation de l'écran
            orientation = (360 - rotation - orientation) % 360;

            // Only orientationTmpSup is reduced modulo 360 before subtracting, and the distance is
            // taken the shorter way round the circle. Example: candidate 0 and reading 100 give
            // min(100, 260) = 100 > 70 with a positive difference, so the candidate becomes 90; a
            // next reading of 95 is within 70 of 90 and is committed in the else branch.
            if (Math.min(Math.abs((orientation - orientationTmpSup % 360)), 360 - Math.abs((orientation - orientationTmpSup % 360))) > SEUIL_ROTATION_VALID) {
                if ((orientation - orientationTmpSup % 360) > 0) {
                    // The candidate moves one 90-degree step in the direction of the raw
                    // difference; it is not normalized here, so it can go below 0 or above 360.
                    orientation = orientationTmpSup + 90;
                } else {
                    orientation = orientationTmpSup - 90;
                }
                if (orientation != orientationTmpSup) {
                    orientationTmpSup = orientation;
                } else if (orientationTmpSup != orientationSup) {
                    orientationSup = orientation;
                }
            } else {
                // The reading agrees with the candidate, so the candidate is committed and
                // reported once, normalized with +360 so that a candidate of -90 is reported as
                // 270.
                if (orientationTmpSup != orientationSup) {
                    orientationSup = orientationTmpSup;
                    if (onEventPreview != null)
                        onEventPreview.onOrientationChanged((orientationSup + 360) % 360);
                }
            }
        }
    }

    public interface OnEventPreview {
        void onError(int code);

        void onTouchPreview();

        void onTakePicture();

        void onStartCamera();

        void onFinishTakePicture();

        void onOrientationChanged(int orientation);

        void onStartingRecord();

        void onStartRecord();
    }

    /**
     * Resets the shared saved file, enables orientation tracking and registers this view for
     * texture, touch and accelerometer events; the camera itself opens later, from
     * onSurfaceTextureAvailable.
     */
    public Camera2Preview(BaseSplitActivity activity, OnEventPreview onEventPreview) {
        super(activity);
        fileSaved = null;
        this.activity = activity;
        this.onEventPreview = onEventPreview;
        orientationEventListener = new OrientationListener(this.activity, SensorManager.SENSOR_DELAY_NORMAL);
        orientationEventListener.enable();
        this.setSurfaceTextureListener(this);
        this.setOnTouchListener(new OnTouchCam());
        prepareSensor();
    }

    /**
     * Unregisters any earlier registration first so repeated calls leave one accelerometer
     * listener; failures are only logged.
     */
    private void prepareSensor() {
        try {
            removeSensor();
            mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            mSensor = mSensorManager.getDefaultSensor(
                    Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener((SensorEventListener) this, mSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            GestionLog.logError("Camera2Preview.prepareSensor : " + e.getMessage());
        }
    }

    /**
     * Does nothing until prepareSensor has set mSensorManager; after that it looks up the service
     * and sensor again and unregisters this listener.
     */
    private void removeSensor() {
        try {
            if (mSensorManager != null) {
                mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                mSensor = mSensorManager.getDefaultSensor(
                        Sensor.TYPE_ACCELEROMETER);
                mSensorManager.unregisterListener(this, mSensor);
            }
        } catch (Exception e) {
            GestionLog.logError("Camera2Preview.removeSensor : " + e.getMessage());
        }
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
        // Start of the open sequence: sizes, device, session and preview all follow from
        // openCamera and the device callback.
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        try {
            // Recomputes the rotation matrix for the new view size; it reads previewsize, so a
            // failure before openCamera has picked a size is caught and logged.
            configureTransform();
        } catch (Exception e) {
            GestionLog.logError("Camera2Preview.onSurfaceTextureSizeChanged : " + e.getMessage());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Shake focus needs a preview size to aim at, so readings that arrive before
            // openCamera are ignored.
            if (previewsize == null)
                return;
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mGravity = event.values.clone();
                // Shake detection
                float x = mGravity[0];
                float y = mGravity[1];
                float z = mGravity[2];
                // mAccelLast takes the previous magnitude before the new one is computed, so delta
                // is the change between two consecutive readings.
                mAccelLast = Math.abs(mAccelCurrent);
                mAccelCurrent = Math.sqrt(x * x + y * y + z * z);
                double delta = mAccelCurrent - mAccelLast;

                // Example: at rest the magnitude is near 9.8; a reading of 10.5 gives delta 0.7
                // and sets the flag, and once two consecutive readings differ by 0.4 or less the
                // flag is cleared and a single focus request is sent.
                if (Math.abs(delta) > 0.4) {
                    hightAcceleration = true;
                } else {
                    // high acceleration to low acceleration so we can now launch focus
                    if (hightAcceleration) {
                        hightAcceleration = false;
                        // Aims at the centre of the preview size in preview pixels, whereas touch
                        // focus passes sensor active-array coordinates.
                        startRequestFocus(previewsize.getWidth() / 2, previewsize.getHeight() / 2);
                    }
                }
            }
        } catch (Exception e) {
            GestionLog.logError("Camera2Preview.onSensorChanged : " + e.getMessage());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Fits the view inside the offered space while keeping mRatioWidth:mRatioHeight, using integer
     * division. Example: a 1920:1080 ratio in a 1000x1000 space gives 1000 < 1000*1920/1080 =
     * 1777, so the view measures 1000x562.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (0 == mRatioWidth || 0 == mRatioHeight)
            setMeasuredDimension(width, height);
        else {
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
        }
    }

    public File getFileSaved() {
        return fileSaved;
    }

    public boolean isForVideo() {
        return isForVideo;
    }

    public void setForVideo(boolean forVideo) {
        isForVideo = forVideo;
    }

    /**
     * Negative values are rejected and only logged; zero is accepted and turns the ratio off in
     * onMeasure.
     */
    public void setAspectRatio(int width, int height) {
        if (width >= 0 && height >= 0) {
            mRatioWidth = width;
            mRatioHeight = height;
            //set the aspect ratio on the layout intance of the surface(best if this has
            // already been done before we requestLayout)
            requestLayout();
        } else {
            GestionLog.logWarning("Camera2Preview.setAspectRatio : les valeurs ne peuvent etre negatives");
        }
    }

    /**
     * Keeps sizes whose aspect is within 0.5 of width/height, and among those replaces the pick
     * only with a size at least as large in both dimensions that still fits 1920x1080, so the
     * result depends on the list order. If nothing qualifies, it falls back to the size whose
     * height is nearest the target height, ignoring the caps; null input returns null.
     */
    private Size getOptimalPreviewSize(Size[] outputSizes, int width, int height) {
        final double ASPECT_LIMIT = 0.5;
        double ratioTarget = (double) width / height;
        if (outputSizes == null)
            return null;
        Size pickedSize = null;
        // on choisit une taille inferieure ou egale aux dimensions max adaptées au ratio de la tablette
        for (Size size : outputSizes) {
            double aspect = (double) size.getWidth() / size.getHeight();
            if (Math.abs(aspect - ratioTarget) > ASPECT_LIMIT)
                continue;
            // Example for a 2000x1200 target (ratio 1.67) with 640x480, 1280x720, 1920x1080 and
            // 4000x3000 in that order: each of the first three is at least as large as the
            // previous pick and within the caps, so 1920x1080 wins; 4000x3000 is close enough in
            // ratio but exceeds the caps.
            if (pickedSize == null || (size.getWidth() >= pickedSize.getWidth() && size.getHeight() >= pickedSize.getHeight()))
                if (size.getWidth() <= MAX_PREVIEW_WIDTH && size.getHeight() <= MAX_PREVIEW_HEIGHT) {
                    pickedSize = size;
                }
        }
        if (pickedSize == null) {
            double minDiff = Double.MAX_VALUE;
            for (Size size : outputSizes) {
                // Strict less-than keeps the first of several sizes with the same height distance.
                if (Math.abs(size.getHeight() - height) < minDiff) {
                    pickedSize = size;
                    minDiff = Math.abs(size.getHeight() - height);
                }
            }
        }
        return pickedSize;
    }

    /**
     * Flips the requested side and reopens the camera; the returned value can differ from the
     * request, because getIdCamValid forces the front camera when no back camera exists.
     */
    public boolean switchCam() {
        isFrontCam = !isFrontCam;
        closeCamera();
        openCamera();
        return isFrontCam;
    }

    public boolean isFrontCam() {
        return isFrontCam;
    }

    private String getIdCamValid(CameraManager manager) {
        // Side effect: with no back camera the front flag is forced on, which also changes what
        // isFrontCam and switchCam report.
        if (!isFrontCam && !CameraUtils.CameraBackExist(manager))
            isFrontCam = true;
        return isFrontCam ? CameraUtils.getFrontCameraId(manager) : CameraUtils.getBackCameraId(manager);
    }

    /**
     * Stops sensor and orientation tracking and releases the device, recorder and image reader,
     * nulling each so that the next openCamera creates them again.
     */
    public void closeCamera() {
        removeSensor();
        if (orientationEventListener != null)
            orientationEventListener.disable();
        if (null != cameraDevice) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (null != mediaRecorder) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    public void startCamera() {
        // Needs an opened device and an available texture; onOpened calls this, so it normally
        // runs as soon as the device opens.
        if (null == cameraDevice || !isAvailable())
            return;
        // A camera device has one active session at a time, so the previous one is closed before
        // the new one is created.
        closePreviewSession();
        SurfaceTexture texture = getSurfaceTexture();
        if (texture == null)
            return;
        Surface surface = new Surface(texture);
        try {
            configureTransform();
            // The texture buffer takes the chosen preview size; the matrix from configureTransform
            // then maps it onto the view.
            texture.setDefaultBufferSize(previewsize.getWidth(), previewsize.getHeight());
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        } catch (Exception e) {
            GestionLog.logError("Camera2Preview.startCamera createCaptureRequest: " + e.getMessage());
        }
        previewBuilder.addTarget(surface);
        try {
            // Photo sessions include the ImageReader surface, because a still capture can only
            // target surfaces configured in its session; video sessions hold only the preview. A
            // null handler delivers the session callback on the calling thread's looper.
            cameraDevice.createCaptureSession(isForVideo ? Collections.singletonList(surface)
                            : Arrays.asList(surface, mImageReader.getSurface()),
                    new StartCameraCaptureStateCallback(), isForVideo ? mBackgroundHandler : null);
        } catch (Exception e) {
            GestionLog.logError("Camera2Preview.startCamera createCaptureSession: " + e.getMessage());
        }
    }

    private void closePreviewSession() {
        if (previewSession != null) {
            previewSession.close();
            previewSession = null;
        }
    }

    private class StartCameraCaptureStateCallback extends CameraCaptureSession.StateCallback {

        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            // Storing the session here is what lets getChangedPreview, focus and trigger requests
            // reach it.
            previewSession = cameraCaptureSession;
            // A new session ends any earlier capture, so tap and shake focus are allowed again.
            captureStarted = false;
            getChangedPreview();
            if (onEventPreview != null)
                onEventPreview.onStartCamera();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {

        }
    }

    /**
     * For rotations of 90 or 270, maps the view rect onto a buffer rect with swapped dimensions
     * centred in the view, scales so the buffer covers the view, then rotates by -90 or 90; 180
     * only rotates, and 0 keeps the identity matrix. Example: a 1000x600 view with a 1920x1080
     * preview gives scale max(600/1080, 1000/1920) = 0.556.
     */
    private void configureTransform() throws Exception {
        CameraManager manager = getCameraManager();
        // récupere l'orientation locale(provenant des données du senseur cumulée à la valeur screenOrientation)
        int rotation = CameraUtils.getValidRotationCamera(activity, mCameraId, manager, true, isForVideo);
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (90 == rotation || 270 == rotation) {
            RectF bufferRect = new RectF(0, 0, previewsize.getHeight(), previewsize.getWidth());
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) getHeight() / previewsize.getHeight(), (float) getWidth() / previewsize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 == rotation ? -90 : 90, centerX, centerY);
        } else if (180 == rotation) {
            matrix.postRotate(180, getWidth() / 2, getHeight() / 2);
        }
        setTransform(matrix);
    }

    /**
     * Receives results from both the repeating preview request and the single trigger captures,
     * and advances mState from them; partial results are processed too, so the state can move
     * before the full result arrives.
     */
    private class CameraCaptureCallback extends CameraCaptureSession.CaptureCallback {

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            process(result);
        }

        private void process(CaptureResult result) {
            // STATE_PICTURE_TAKEN has no case, so once the capture is sent later results are
            // ignored until getPicture or startRecordingVideo sets STATE_WAITING_LOCK again.
            switch (mState) {
                case STATE_PREVIEW: {
                    // We have nothing to do when the camera preview is working normally.
                    break;
                }
                case STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Proceeds without waiting for a lock when the AF state is unknown or AF is
                    // unsupported, or when AF is idle and exposure has settled; it then waits for
                    // the end of precapture if AF is supported, or for precapture to start
                    // otherwise.
                    if (afState == null || !mAutoFocusSupported || (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE &&
                            (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED))) {
                        mState = mAutoFocusSupported ? STATE_WAITING_NON_PRECAPTURE : STATE_WAITING_PRECAPTURE;
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        // Focus has locked, successfully or not; if exposure has not converged a
                        // precapture metering sequence runs first, otherwise the picture is taken
                        // at once.
                        if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            runPrecaptureSequence();
                        } else {
                            mState = STATE_PICTURE_TAKEN;
                            captureStill();
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    // CONTROL_AE_STATE can be null on some devices
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Any of these states shows that precapture has started or is not needed, so
                    // the next step waits for it to finish.
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED ||
                            aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        mState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    // CONTROL_AE_STATE can be null on some devices
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Precapture is over, or the AE state is not reported, so the capture is sent.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = STATE_PICTURE_TAKEN;
                        captureStill();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Applies the preview AF mode, the FPS range and the flash settings to previewBuilder and
     * installs it as the repeating request, whose results go to mCaptureCallback on the background
     * handler.
     */
    public void getChangedPreview() {
        if (cameraDevice == null)
            return;
        setUpCaptureRequestBuilder(previewBuilder, true);
        activeFlashIfAvailable(previewBuilder);
        try {
            mPreviewRequest = previewBuilder.build();
            previewSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mBackgroundHandler);
        } catch (Exception e) {
            GestionLog.logError("Camera2Preview.getChangedPreview setRepeatingRequest: " + e.getMessage());
        }
    }

    /**
     * In photo mode with a flash unit, AE uses auto-flash and the flash is set to torch; in every
     * other case AE is simply on.
     */
    private void activeFlashIfAvailable(CaptureRequest.Builder previewBuilder) {
        try {
            if (!isForVideo && mFlashSupported) {
                previewBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                previewBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_TORCH);
            } else {
                previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            }
        } catch (Exception e) {
            GestionLog.logError("Camera2Preview.activeFlashIFavailable : " + e.getMessage());
        }
    }

    private CameraManager getCameraManager() {
        return (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Chooses the widest target FPS range whose upper bound is at least 10, keeping the first of
     * equal widths; if none qualifies the first listed range is used. Example: [15,15], [7,30],
     * [30,30] give widths 0, 23 and 0, so [7,30] is chosen. Returns null if the characteristics
     * cannot be read.
     */
    private Range<Integer> getRange() {
        Range<Integer> selectedRange = null;
        try {
            CameraManager manager = getCameraManager();
            // Goes through getIdCamValid, so this call can also force the front flag.
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(getIdCamValid(manager));
            Range<Integer>[] rangeFPS = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            for (Range<Integer> item : rangeFPS) {
                // on retiens les range maximums
                int newIntervalle = (item.getUpper() - item.getLower());
                if (item.getUpper() >= 10 && (selectedRange == null || (newIntervalle > (selectedRange.getUpper() - selectedRange.getLower())))) {
                    selectedRange = item;
                }
            }
            if (selectedRange == null) {
                selectedRange = rangeFPS[0];
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            GestionLog.logError("Camera2Preview.getRange CameraAccessException: " + e.getMessage());
        }
        return selectedRange;
    }

    public void openCamera() {
        if (orientationEventListener != null)
            orientationEventListener.enable();
        CameraManager manager = getCameraManager();
        try {
            // mCameraId is assigned inside the argument, so every later use of it refers to the
            // camera opened here.
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId = getIdCamValid(manager));
            Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            mFlashSupported = available == null ? false : available;
            int[] afAvailableModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            // AF counts as supported unless the mode list is missing, empty or holds only OFF.
            mAutoFocusSupported = !(afAvailableModes == null || afAvailableModes.length == 0 ||
                    (afAvailableModes.length == 1 && afAvailableModes[0] == CameraMetadata.CONTROL_AF_MODE_OFF));

            Integer maxRegionAF = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            isMeteringAreaAFSupported = (maxRegionAF != null && maxRegionAF >= 1);

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;

            // Normalizes the display size so width holds the larger side and height the smaller,
            // which makes the choice independent of the current orientation; a 1200x1920 portrait
            // display becomes 1920x1200.
            int rotation = width > height ? width : height;
            height = width > height ? height : width;
            width = rotation;

            previewsize = getOptimalPreviewSize(map.getOutputSizes(SurfaceTexture.class), width, height);
            if (!isForVideo) {
                jpegSizes = map.getOutputSizes(ImageFormat.JPEG);
                // CompareSizesByArea makes a size at least as large as the preview with a ratio
                // closer to the preview's rank above a merely larger one. The reader holds a
                // single image, so each image must be closed before the next can be acquired.
                Size largest = Collections.max(Arrays.asList(jpegSizes), new CompareSizesByArea(previewsize));
                mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 1);
                // The listener uses mBackgroundHandler as it is at this moment; with a null
                // handler the reader calls back on the calling thread's looper.
                mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), mBackgroundHandler);
            }
            // Picked by the same rule from the recorder's sizes; it sets the recorder's frame size
            // and bitrate.
            videoSize = getOptimalPreviewSize(map.getOutputSizes(MediaRecorder.class), width, height);
            setAspectRatio(previewsize.getWidth(), previewsize.getHeight());
            // Both layout steps run inside this try, so an exception in them skips creating the
            // recorder and opening the device, and is only logged.
            prepareInterfaceSize();
            mediaRecorder = new MediaRecorder();
            // Opening is asynchronous: stateCallback.onOpened continues with startCamera. A null
            // handler delivers the device callbacks on the calling thread's looper.
            manager.openCamera(mCameraId, stateCallback, null);

        } catch (Exception e) {
            GestionLog.logError("Camera2Preview.openCamera : " + e.getMessage());
        }
    }

    /**
     * Configures the recorder in the order MediaRecorder requires: sources, then output format,
     * then output file, video settings and encoders, and prepare last; moving a call across these
     * groups makes the recorder throw IllegalStateException.
     */
    private void setUpMediaRecorder() throws IOException {
        if (activity == null) {
            return;
        }
        // One device model string selects the voice-recognition audio source; every other model
        // uses the microphone source.
        if (SystemInfos.getModel().equals("Lenovo TB-X505F")) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        } else {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        // A folder prefix is passed when the current account's isMailDemo() is true, as in save.
        mediaRecorder.setOutputFile(CameraUtils.getOutputMediaFile(3,
                activity, (activity.getFacilotab() != null && activity.getFacilotab().getAccountCurrent().isMailDemo() ? "Facilotab_Demo/" : "")).getPath());
        mediaRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
        // The bitrate scales with frame size and frame rate; a 1280x720 video size gives
        // 1280*720*20*0.1 = 1,843,200 bit/s.
        int bitrate = (int) (videoSize.getWidth() * videoSize.getHeight() * VIDEO_FRAME_RATE * BITE_PER_PIXEL);
        mediaRecorder.setVideoEncodingBitRate(bitrate);
        mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        int rotation = CameraUtils.getValidRotationCamera(activity, mCameraId, getCameraManager(), false, true);
        // caméra frontale en orientation à 90/270 : l'orientation est inversée
        int orientationFixedStupidAndroid = (isFrontCam && ((orientationSup + 360) % 180 == 90)) ? -orientationSup : orientationSup;
        mediaRecorder.setOrientationHint((rotation - orientationFixedStupidAndroid + 360) % 360);
        // prepare must succeed before startVideoRecord reads the recorder's input surface.
        mediaRecorder.prepare();
    }

    /**
     * Reapplies the capture settings to the record builder and makes it the repeating request
     * without a result callback, so recording frames do not feed the capture state machine.
     */
    private void updatePreview() {
        if (null == cameraDevice)
            return;
        try {
            setUpCaptureRequestBuilder(previewBuilder, true);
            HandlerThread thread = new HandlerThread("CameraPreview");
            thread.start();
            previewSession.setRepeatingRequest(previewBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            GestionLog.logError("Camera2Preview.updatePreview : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public boolean isRecordingVideo() {
        return mIsRecordingVideo;
    }

    /**
     * Preview requests get AF_MODE_AUTO, which scans only when triggered, while still captures get
     * continuous-picture AF; in video mode or without AF the AF mode is left as it was. Every call
     * rereads the FPS range from the camera characteristics.
     */
    private void setUpCaptureRequestBuilder(CaptureRequest.Builder builder, boolean preview) {
        rangeFps = getRange();
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        if (!isForVideo && mAutoFocusSupported)
            builder.set(CaptureRequest.CONTROL_AF_MODE, preview ? CaptureRequest.CONTROL_AF_MODE_AUTO : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, rangeFps);
    }

    /**
     * Replaces the preview session with one where a TEMPLATE_RECORD request feeds both the preview
     * and the recorder surface; the recorder is prepared first because its surface is only valid
     * after prepare.
     */
    private void startVideoRecord() {
        if (null == cameraDevice || !isAvailable() || null == previewsize) {
            return;
        }
        try {
            closePreviewSession();
            setUpMediaRecorder();
            SurfaceTexture texture = getSurfaceTexture();
            texture.setDefaultBufferSize(previewsize.getWidth(), previewsize.getHeight());
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            List<Surface> surfaces = new ArrayList<>();
            // Set up Surface for the camera preview
            Surface previewSurface = new Surface(texture);
            surfaces.add(previewSurface);
            previewBuilder.addTarget(previewSurface);
            // Set up Surface for the MediaRecorder
            Surface recorderSurface = mediaRecorder.getSurface();
            surfaces.add(recorderSurface);
            previewBuilder.addTarget(recorderSurface);
            // Start a capture session
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    previewSession = cameraCaptureSession;
                    updatePreview();
                    // Recording starts on the UI thread only after the session is configured and
                    // its repeating request is set.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Start recording
                            mIsRecordingVideo = true;
                            if (onEventPreview != null)
                                onEventPreview.onStartRecord();
                            mediaRecorder.start();
                        }
                    });
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    if (activity != null)
                        Toast.makeText(activity, "Failed", Toast.LENGTH_SHORT).show();
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException | IOException e) {
            GestionLog.logError("Camera2Preview.startRecordingVideo : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * With AF, focus is locked first: the trigger capture puts mState in STATE_WAITING_LOCK and
     * the state machine later calls captureStill, which in video mode calls startVideoRecord.
     * Without AF, recording setup starts at once. An existing preview session and builder are
     * required.
     */
    public void startRecordingVideo() {
        try {
            if (onEventPreview != null)
                onEventPreview.onStartingRecord();
            if (mAutoFocusSupported) {
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                mState = STATE_WAITING_LOCK;
                previewSession.capture(previewBuilder.build(), mCaptureCallback, mBackgroundHandler);
            } else {
                startVideoRecord();
            }
        } catch (CameraAccessException e) {
            GestionLog.logError("Camera2Preview.startRecordingVideo : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * reset returns the recorder to its initial state so setUpMediaRecorder can configure it again
     * for the next clip; with restartCamera the preview session is rebuilt. MediaRecorder.stop
     * throws IllegalStateException when the recorder was never started, and it is not caught here.
     */
    public void stopRecordingVideo(boolean restartCamera) {
        // UI
        mIsRecordingVideo = false;
        // Stop recording
        mediaRecorder.stop();
        mediaRecorder.reset();
        if (restartCamera)
            startCamera();
    }

    /**
     * Only calls made after this one pass the new handler; handlers passed earlier keep their own
     * looper.
     */
    public void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * quitSafely lets messages already due run and join waits for the thread to end; the fields
     * are cleared only if the join is not interrupted.
     */
    public void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                GestionLog.logError("Camera2Preview.stopBackgroundThread : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Last step of the state machine: in video mode the focus lock leads to recording, otherwise
     * to the still capture.
     */
    private void captureStill() {
        if (isForVideo)
            startVideoRecord();
        else
            captureStillPicture();
    }

    /**
     * Stops the repeating preview, then sends one still request that targets only the ImageReader;
     * the preview stays stopped until getChangedPreview or startCamera installs a repeating
     * request again.
     */
    private void captureStillPicture() {
        if (cameraDevice == null)
            return;
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            setUpCaptureRequestBuilder(builder, false);
            activeFlashIfAvailable(builder);
            // Same front-camera correction as the recorder hint. Example: the back camera with
            // rotation 90 and orientationSup 270 gives (90 - 270 + 360) % 360 = 180.
            int orientationFixedStupidAndroid = (isFrontCam && ((orientationSup + 360) % 180 == 90)) ? -orientationSup : orientationSup;
            builder.set(CaptureRequest.JPEG_ORIENTATION, (CameraUtils.getValidRotationCamera(activity, mCameraId, getCameraManager()) - orientationFixedStupidAndroid + 360) % 360);
            builder.set(CaptureRequest.JPEG_QUALITY, (byte) 90);
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    // This callback and the image listener may finish in either order;
                    // sendEndTakePicture acts only once both flags are set.
                    captureCompleted = true;
                    sendEndTakePicture();
                }
            };
            previewSession.stopRepeating();
            previewSession.capture(builder.build(), captureCallback, null);
        } catch (Exception e) {
            GestionLog.logError("Camera2Preview.captureStillPicture : " + e.getMessage());
        }
    }

    /**
     * Without a listener there is no capture screen to return to, so the activity is finished
     * after the result is recorded.
     */
    private void sendEndTakePicture() {
        if (mediaSaved && captureCompleted) {
            if (onEventPreview != null)
                onEventPreview.onFinishTakePicture();
            else // pas d'interface de prise de vue donc on tue l'activity
                closeAppIfTerminated();
        }
    }

    /**
     * Can be called by the owner after onFinishTakePicture; it does nothing until both capture
     * flags are set.
     */
    public void closeAppIfTerminated() {
        if (mediaSaved && captureCompleted) {
            closeCamera();
            setFileActionGalery(activity);
            activity.finish();
        }
    }

    public static void setFileActionGalery(Context mContext) {
        setFileActionGalery(mContext, false);
    }

    /**
     * Writes only when action.txt does not exist, so an existing file and the stored picture key
     * are both left untouched. When it writes, the last picture path is stored if withPhoto is
     * true and a file was saved, otherwise the key is removed; the one-argument form passes false,
     * so it removes the key whenever it writes.
     */
    public static void setFileActionGalery(Context mContext, boolean withPhoto) {
        // écrit le code de l'action a effectuer dans action.txt s'il n'existe pas
        String pathFile = ManageDisk.getPathFile(mContext, "action.txt", null, ManageDisk.TFolder.tfDefault);
        if (!new File(pathFile).exists()) {
            FileHelper.setDataFile(pathFile, "10", mContext);
            if (withPhoto && fileSaved != null) {
                SharedInfosPrefs.setData(KEY_LAST_PICTURE_TAKEN, fileSaved.getPath(), mContext);
            } else {
                SharedInfosPrefs.removeData(KEY_LAST_PICTURE_TAKEN, mContext);
            }
        }
    }

    /**
     * Session callback that sends one capture, built from the given builder with the given result
     * callback and handler, as soon as the session is configured; configuration failures are
     * ignored.
     */
    private class CameraCaptureStateCallback extends CameraCaptureSession.StateCallback {
        private CaptureRequest.Builder capturebuilder;
        private CameraCaptureSession.CaptureCallback previewSSession;
        private Handler handler;

        public CameraCaptureStateCallback(CaptureRequest.Builder capturebuilder, CameraCaptureSession.CaptureCallback previewSSession, Handler handler) {
            this.capturebuilder = capturebuilder;
            this.previewSSession = previewSSession;
            this.handler = handler;
        }

        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            try {
                cameraCaptureSession.capture(capturebuilder.build(), previewSSession, handler);
            } catch (Exception e) {
                GestionLog.logError("Camera2Preview.CameraCaptureStateCallback.onConfigured : " + e.getMessage());
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
        }

    }

    /**
     * Runs for each JPEG the reader receives; since the reader buffers one image, closing it in
     * finally frees the reader for the next capture.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try {
                image = reader.acquireLatestImage();
                // A JPEG image has a single plane holding the compressed bytes, and its whole
                // buffer capacity is copied out.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.capacity()];
                buffer.get(bytes);
                save(bytes);
            } catch (Exception e) {
                GestionLog.logError("Camera2Preview.ImageAvailableListener.onImageAvailable : " + e.getMessage());
            } finally {
                if (image != null) {
                    image.close();
                }
                // Set in finally, so the finish path runs even when reading or saving the image
                // failed.
                mediaSaved = true;
                sendEndTakePicture();
            }
        }

        /**
         * The output file is chosen first, so fileSaved points to it even if writing then fails.
         * On Android 10 and later the bytes go through a FileProvider content URI; older versions
         * write the file directly.
         */
        void save(byte[] bytes) {
            fileSaved = CameraUtils.getOutputMediaFile(1, activity, (activity.getFacilotab() != null && activity.getFacilotab().getAccountCurrent().isMailDemo() ? "Facilotab_Demo/" : ""));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    ContentResolver resolver = activity.getContentResolver();
                    // The file's folder must exist before a stream can be opened on it.
                    fileSaved.getParentFile().mkdirs();
                    Uri imageUri = FileProvider.getUriForFile(activity, "com.bratator.FacilotabS.market.provider", fileSaved);
                    if (imageUri != null) {
                        OutputStream stream = resolver.openOutputStream(imageUri);
                        if (stream != null) {
                            stream.write(bytes, 0, bytes.length);
                            stream.flush();
                            stream.close();
                        }
                    }
                } catch (Exception e) {
                    GestionLog.logError("Camera2Preview.ImageAvailableListener.save 10+ : " + e.getMessage());
                    e.printStackTrace();
                }
            } else { // anciennes versions d'android
                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(fileSaved);
                    outputStream.write(bytes);
                } catch (Exception e) {
                    GestionLog.logError("Camera2Preview.ImageAvailableListener.save : " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                            GestionLog.logError("Camera2Preview.ImageAvailableListener.save outputStream.close(): " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets both completion flags and marks the capture started, which blocks focus requests.
     * Without AF and flash the still is taken at once; otherwise a continuous-picture AF trigger
     * is sent and the state machine waits for the lock. A configured preview session is required.
     */
    public void getPicture() {
        try {
            captureStarted = true;
            mediaSaved = false;
            captureCompleted = false;
            if (onEventPreview != null)
                onEventPreview.onTakePicture(); // rendered display on screen
            if (!mAutoFocusSupported && !mFlashSupported) {
                captureStillPicture();
            } else {
                previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                mState = STATE_WAITING_LOCK;
                previewSession.capture(previewBuilder.build(), mCaptureCallback, mBackgroundHandler);
            }
        } catch (CameraAccessException e) {
            GestionLog.logError("Camera2Preview.getPicture : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Removes itself first so it acts on one layout pass, then sets margins that centre the
     * letterboxed preview on the screen. Example: a 1920x1200 landscape screen and a 1920x1080
     * preview give ratioX 1.0 < ratioY 1.11, so difference = 1200 - 1080 = 120 and the top and
     * bottom margins are 60 each.
     */
    private class UpdateInterfaceEvent implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            try {
                getViewTreeObserver().removeOnGlobalLayoutListener(UpdateInterfaceEvent.this);
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                Size sizeSelected = previewsize;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) Camera2Preview.this.getLayoutParams();
                int width = dm.widthPixels;
                int height = dm.heightPixels;

                int rotation = width > height ? width : height;
                height = width > height ? height : width;
                width = rotation;

                double ratioX = (double) width / sizeSelected.getWidth();
                double ratioY = (double) height / sizeSelected.getHeight();
                if (ratioX < ratioY) {
                    int difference = (int) (height - sizeSelected.getHeight() * ratioX);
                    // The side that gets the margins follows the real screen orientation, because
                    // the computation used landscape-normalized sizes.
                    if (dm.widthPixels > dm.heightPixels) {
                        params.setMargins(0, difference / 2, 0, difference / 2);
                    } else {
                        params.setMargins(difference / 2, 0, difference / 2, 0);
                    }
                } else {
                    int difference = (int) (width - sizeSelected.getWidth() * ratioY);
                    if (dm.widthPixels > dm.heightPixels) {
                        params.setMargins(difference / 2, 0, difference / 2, 0);
                    } else {
                        params.setMargins(0, difference / 2, 0, difference / 2);
                    }
                }
                Camera2Preview.this.setLayoutParams(params);
            } catch (Exception e) {
                GestionLog.logError("Camera2Preview.UpdateInterfaceEvent.onGlobalLayout : " + e.getMessage());
            }
        }
    }

    /**
     * Same margin computation as UpdateInterfaceEvent but based on the parent view, so the parent
     * must already be laid out and the layout params must be FrameLayout ones, or the cast throws.
     * Example: an 800x1280 portrait parent normalizes to 1280x800; with a 1280x720 preview ratioX
     * 1.0 < ratioY 1.11, difference is 80, and the left and right margins are 40 each.
     */
    private void prepareInterfaceSize() {
        Size sizeSelected = previewsize;
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
        int width = ((View) this.getParent()).getWidth();
        int height = ((View) this.getParent()).getHeight();

        int rotation = width > height ? width : height;
        height = width > height ? height : width;
        width = rotation;

        double ratioX = (double) width / sizeSelected.getWidth();
        double ratioY = (double) height / sizeSelected.getHeight();
        if (ratioX < ratioY) {
            int difference = (int) (height - sizeSelected.getHeight() * ratioX);
            if (((View) this.getParent()).getWidth() > ((View) this.getParent()).getHeight()) {
                params.setMargins(0, difference / 2, 0, difference / 2);
            } else {
                params.setMargins(difference / 2, 0, difference / 2, 0);
            }
        } else {
            int difference = (int) (width - sizeSelected.getWidth() * ratioY);
            if (((View) this.getParent()).getWidth() > ((View) this.getParent()).getHeight()) {
                params.setMargins(difference / 2, 0, difference / 2, 0);
            } else {
                params.setMargins(0, difference / 2, 0, difference / 2);
            }
        }
        this.setLayoutParams(params);
    }

    /**
     * onOpened both stores the device and starts the preview session; after a disconnect the field
     * is null, so startCamera and getChangedPreview return early. Errors are only forwarded to the
     * listener.
     */
    private class StateCallbackCustom extends CameraDevice.StateCallback {
        @Override
        public void onDisconnected(CameraDevice camera) {
            GestionLog.log("onDisconnected");
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            startCamera();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            if (onEventPreview != null)
                onEventPreview.onError(error);
        }
    }

    private class OnTouchCam implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!mManualFocusEngaged && mAutoFocusSupported) {
                            CameraManager manager = getCameraManager();
                            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
                            Rect sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                            //Match Screen ratio with SensorArraySize Ratio and adjust
                            int x = (int) ((event.getX() / v.getWidth()) * sensorArraySize.width());
                            int y = (int) ((event.getY() / v.getHeight()) * sensorArraySize.height());
                            // Example: a touch at (250, 250) in a 1000x500 view with a 4000x3000
                            // active array gives x = 0.25*4000 = 1000 and y = 0.5*3000 = 1500.
                            startRequestFocus(x, y);
                        } else {
                            GestionLog.log("Manual focus already engaged or not supported");
                        }
                        // Returning true for ACTION_DOWN, even when focus was skipped, keeps the
                        // rest of the gesture coming to this listener; other actions return false.
                        return true;
                }
            } catch (Exception e) {
                GestionLog.logError("OnTouchCam : " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Sends a one-off AF scan on a 300x300 area around the point and resumes the repeating preview
     * once the tagged trigger capture completes. It is refused while a focus request is running,
     * while a capture is in progress, in video mode, without AF, or when no device or session
     * exists.
     */
    private void startRequestFocus(int x, int y) {
        try {
            if (mManualFocusEngaged ||
                    previewSession == null
                    || !mAutoFocusSupported
                    || cameraDevice == null
                    || captureStarted
                    || isForVideo) {
                GestionLog.log("Manual focus already engaged or not supported or camera closed");
                return;
            }
            GestionLog.log("focux : " + x + " * " + y);
            // Only the left and top edges are clamped at 0. Example: (100, 1500) gives a 300x300
            // rectangle at (0, 1350).
            int size = 300;
            MeteringRectangle focusAreaTouch = new MeteringRectangle(Math.max(x - size / 2, 0), Math.max(y - size / 2, 0),
                    size, size, MeteringRectangle.METERING_WEIGHT_MAX - 1);
            CameraCaptureSession.CaptureCallback captureCallbackHandler = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    // Both captures below use this callback; each completion clears the flag, and
                    // only a request carrying the tag resumes the preview.
                    mManualFocusEngaged = false;
                    if (mManualFocusEngaged || previewSession == null || !mAutoFocusSupported || cameraDevice == null || captureStarted || isForVideo) {
                        GestionLog.log("Manual focus already engaged or not supported or camera closed");
                        return;
                    }
                    // The START request carries this tag, so the preview resumes after the trigger
                    // capture completes; the trigger is set to CANCEL on the builder before the
                    // builder is reused for the repeating request.
                    if (request.getTag() == "FOCUS_TAG") {
                        //the focus trigger is complete -
                        //resume repeating (preview surface will get frames), clear AF trigger
                        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                        try {
                            previewSession.setRepeatingRequest(previewBuilder.build(), mCaptureCallback, mBackgroundHandler);
                        } catch (CameraAccessException e) {
                            GestionLog.logError("OnTouchCam.onCaptureCompleted : " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    GestionLog.log("Manual AF failure: " + failure);
                    mManualFocusEngaged = false;
                }
            };
            // The repeating preview is stopped, then a cancel with AF off resets any running scan
            // before the new trigger is sent.
            previewSession.stopRepeating();
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            previewSession.capture(previewBuilder.build(), captureCallbackHandler, mBackgroundHandler);
            // Regions are set only when supported; the regions, AUTO mode and tag stay on
            // previewBuilder for the later requests built from it.
            if (isMeteringAreaAFSupported) {
                previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusAreaTouch});
            }
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            previewBuilder.setTag("FOCUS_TAG"); //we'll capture this later for resuming the preview
            previewSession.capture(previewBuilder.build(), captureCallbackHandler, mBackgroundHandler);
            mManualFocusEngaged = true;
        } catch (Exception e) {
            GestionLog.logError("startRequestFocus : " + e.getMessage());
        }
    }

    /**
     * Orders sizes by area, except that when the smaller of the two already reaches the reference
     * size in both dimensions, the one whose ratio is closer to the reference counts as larger.
     * Example with a 1920x1080 reference: 4000x3000 has the larger area against 3840x2160, but
     * 3840x2160 is already large enough and matches the reference ratio exactly, so it ranks
     * higher.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        private final Size sizeRationMin;
        private final double ratioRef;

        public CompareSizesByArea(Size sizeRationMin) {
            this.sizeRationMin = sizeRationMin;
            this.ratioRef = (double) sizeRationMin.getWidth() / sizeRationMin.getHeight();
        }

        @Override
        public int compare(Size lhs, Size rhs) {
            int result = 0;
            // compare in area
            result = Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
            // superieur ou egal a la taille minimum : on compare alors le ratio
            if (result == 1 && rhs.getWidth() >= sizeRationMin.getWidth() && rhs.getHeight() >= sizeRationMin.getHeight()) {
                result = compareRatio(result, lhs, rhs);
            } else if (result == -1 && lhs.getWidth() >= sizeRationMin.getWidth() && lhs.getHeight() >= sizeRationMin.getHeight()) {
                result = compareRatio(result, rhs, lhs);
            }
            return result;
        }

        /**
         * Flips the area result when the second size's ratio is closer to the reference; on an
         * equal distance the area order stands.
         */
        private int compareRatio(int result, Size lhs, Size rhs) {
            // compare in ratio
            double ratioLHS = (double) lhs.getWidth() / lhs.getHeight();
            double ratioRHS = (double) rhs.getWidth() / rhs.getHeight();
            if ((Math.abs(ratioRef - ratioRHS)) < (Math.abs(ratioRef - ratioLHS)))
                result = result == 1 ? -1 : 1;
            return result;
        }
    }

    /**
     * Capture state advanced by CameraCaptureCallback; getPicture, startRecordingVideo and
     * runPrecaptureSequence set it when a sequence starts, and the result callbacks move it on
     * from there.
     */
    private int mState = STATE_PREVIEW;
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;

    /**
     * One instance shared by the repeating preview request and every trigger capture, so all of
     * their results pass through the same state check.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureCallback();

    /**
     * Starts AE precapture metering with one capture and moves to STATE_WAITING_PRECAPTURE; the
     * trigger value stays set on previewBuilder for the later requests built from it.
     */
    private void runPrecaptureSequence() {
        try {
            previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            mState = STATE_WAITING_PRECAPTURE;
            previewSession.capture(previewBuilder.build(), mCaptureCallback,
                    mBackgroundHandler);
        } catch (CameraAccessException e) {
            GestionLog.logError("runPrecaptureSequence = " + e.getMessage());
            e.printStackTrace();
        }
    }
}
