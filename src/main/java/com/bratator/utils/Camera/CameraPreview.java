/*
 * Shows a legacy Camera preview inside a FrameLayout parent and asks its listener to refocus when
 * the picture seems to settle after a run of motion. The surface callbacks (re)start the preview
 * with this view as frame callback, and a one-shot layout listener then picks a preview size from
 * the parent's long and short sides and sets margins to letterbox the view. Each frame may start a
 * worker thread running RGB motion detection, while the accelerometer listener raises a shared
 * flag on sudden changes; the worker combines both with a consecutive-motion counter and posts
 * focus requests to the main thread.
 */
package com.bratator.utils.Camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.bratator.utils.Camera.motion_detection.detection.RgbMotionDetection;
import com.bratator.utils.Camera.motion_detection.image.ImageProcessing;
import com.bratator.utils.GestionLog;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback, SensorEventListener {


    /**
     * Upper bounds for the first, aspect-matched pass of getOptimalPreviewSize; the fallback pass
     * ignores them.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    /**
     * nbLastDetectedMove must exceed THRESHOLD_VALID_MOVE before any focus request is sent; while
     * motion continues, a request is also possible at each multiple of
     * THRESHOLD_VALID_MOVE_FORCE_FOCUS if the accelerometer flagged a jolt.
     */
    private final int THRESHOLD_VALID_MOVE = 5;
    private final int THRESHOLD_VALID_MOVE_FORCE_FOCUS = 10;
    private Handler handler;
    /**
     * Registered on the view tree by surfaceChanged only while updateInterface is true, so layout
     * sizing runs once after construction and once after each setCamera.
     */
    private UpdateInterfaceEvent updateInterfaceEvent = new UpdateInterfaceEvent();
    private SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * Preview sizes supported by the current camera, refreshed by setCamera and read by
     * getOptimalPreviewSize.
     */
    private List<Camera.Size> sizes;
    private Context ctx;

    /* --- DETECT MOVE ---*/
    private int nbLastDetectedMove = 0;
    /**
     * Set from sensor events by onSensorChanged and cleared by the detection thread once it posts
     * a focus request; it is not cleared when onEventPreview is null.
     */
    private boolean hightAcceleration = false;

    /* --- ACCELEROMETER --- */
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private float[] mGravity;
    /**
     * Magnitudes of the latest and previous accelerometer vectors; both start at 0, so the first
     * event's delta is the full magnitude (about 9.8 for a device at rest), well above 0.4.
     */
    private double mAccelCurrent;
    private double mAccelLast;
    /* --- ACCELEROMETER --- */

    private boolean updateInterface = true;
    private OnEventPreview onEventPreview;

    /**
     * Non-null while a detection thread runs; onPreviewFrame starts a new one only when it is
     * null, so frames arriving meanwhile are skipped.
     */
    private ThreadDetectMove threadDetectMove = null;


    /*
    Constructor for the camera
     */
    public CameraPreview(Activity context, Camera camera, OnEventPreview onEventPreview) {
        super(context);
        ctx = context;
        handler = new Handler(Looper.getMainLooper());
        mCamera = camera;
        this.onEventPreview = onEventPreview;

        // Cached here because the layout listener needs them later to size the preview.
        sizes = camera.getParameters().getSupportedPreviewSizes();

        mHolder = getHolder();
        mHolder.addCallback(this);
        // deprecated setting, but required on Android versions prior to 3.0
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.setOnTouchListener(new OnTouchCam());
        // Only cameras listing FOCUS_MODE_AUTO get the accelerometer; otherwise mSensorManager
        // stays null and the attach and detach hooks do nothing.
        prepareSensor();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorEvent mEvent;
        try {
            // On vérifie si l'évènement est du type Accéléromètre
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mEvent = event;
                // On apelle la méthode clone() pour éviter les problèmes de synchonisation
                // des données au sein du Sensor Manager
                mGravity = mEvent.values.clone();
                // On récupère les valeurs de chaque axe (x,y et z)
                float x = mGravity[0];
                float y = mGravity[1];
                float z = mGravity[2];
                mAccelLast = Math.abs(mAccelCurrent);
                // Calcul de la racine carrée de la somme des carrées
                mAccelCurrent = Math.sqrt(x * x + y * y + z * z);
                // On fait la différence entre l'accélération actuelle et précédente
                double delta = mAccelCurrent - mAccelLast;
                // On laisse une marge de 0.4 avant de déterminer qu'une détection s'est produite
                if (Math.abs(delta) > 0.4) {
                    hightAcceleration = true;
                }
            }
        } catch (Exception e) {
            GestionLog.logError("CameraPreview.onSensorChanged : " + e.getMessage());
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //Utile lorsque la précision change ( rarissime )
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mSensorManager != null) {
            // Registers again when the view is reattached after a detach; the constructor already
            // registered once through prepareSensor.
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mSensorManager != null) {
            // Stops accelerometer events while the view is off the window.
            mSensorManager.unregisterListener(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            if (threadDetectMove == null) {
                // The preview size is read per frame so it follows any size set by the layout
                // listener; an exception here is only logged and the frame is dropped.
                threadDetectMove = new ThreadDetectMove(data, mCamera.getParameters().getPreviewSize());
                threadDetectMove.start();
            }
        } catch (Exception e) {
            GestionLog.logError("CameraPreview.onPreviewFrame : " + e.getMessage());
        }
    }


    /*
    Preparation for the Sensor :
     */
    private void prepareSensor() {
        try {
            Camera.Parameters params = mCamera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.size() > 0 && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                // Obtention d'une référence au SensorManager
                mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
                // Détermination du type du capteur
                mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                // On enregistre notre classe qui implemente SensorEventListener
                mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
            GestionLog.logError("CameraPreview.prepareSensor : " + e.getMessage());
        }
    }


    /*
    Switch the Camera
    EntryValues:
        Camera: the new camera
     */
    public void setCamera(Camera camera) {
        try {
            // Raising updateInterface makes the surfaceChanged call below register the layout
            // listener again, so the new camera's preview size and margins get computed.
            updateInterface = true;
            mCamera = camera;
            final Camera.Parameters params = mCamera.getParameters();
            sizes = params.getSupportedPreviewSizes();
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            // surfaceChanged reads mHolder, not the format and size passed here; it also sets this
            // view as frame callback, which the lines above do not.
            surfaceChanged(mHolder, PixelFormat.RGB_565, 100, 100);
        } catch (Exception e) {
            GestionLog.logError("CameraPreview.setCamera : " + e.getMessage());
        }
    }



    /*
    Initialize the Camera
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The Surface has been created, now tell the camera where to draw the preview.
            mCamera.setPreviewDisplay(holder);
            // Without the frame callback onPreviewFrame, and so motion detection, never runs.
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException e) {
            GestionLog.logError("Error setting camera preview: " + e.getMessage());
        }
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // empty. Take care of releasing the Camera preview in your activity.
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Make sure to stop the preview before resizing or reformatting it.
        if (mHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }
        // stop preview before making changes
        try {
            // A failure here is ignored because the preview may not be running yet.
            mCamera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }
        // start preview with new settings
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();

        } catch (Exception e) {
            GestionLog.logError("Error starting camera preview: " + e.getMessage());
        }

        // Only the first surfaceChanged after construction or setCamera hooks the layout listener;
        // later calls just restart the preview.
        if (updateInterface) {
            getViewTreeObserver().addOnGlobalLayoutListener(updateInterfaceEvent);
            updateInterface = false;
        }
    }


    /**
     * One-shot layout handler: it chooses a preview size from the parent's dimensions, applies it
     * with the preview stopped, then sets symmetric margins so the view keeps the preview's aspect
     * ratio inside the parent.
     */
    private class UpdateInterfaceEvent implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            try {
                // Removing itself first keeps later layout passes, including the one triggered by
                // setLayoutParams below, from running this again.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = ((View) getParent()).getWidth();
                int height = ((View) getParent()).getHeight();
                // The long side is passed as width and the short side as height whatever the
                // screen orientation, matching how the camera lists its sizes.
                Camera.Size size = getOptimalPreviewSize(sizes, (width > height ? width : height), (width > height ? height : width));
                mCamera.stopPreview();
                Camera.Parameters params = mCamera.getParameters();
                params.setPreviewSize(size.width, size.height);
                mCamera.setParameters(params);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
                int smallWidth = (width > height ? height : width);
                int bigWidth = (width > height ? width : height);
                // Scale factors fitting the preview's long side to the parent's long side and its
                // short side to the parent's short side; the smaller one limits the fit and
                // decides which sides get margins.
                double ratioW = (double) bigWidth / size.width;
                double ratioH = (double) smallWidth / size.height;

                // Example: a portrait parent of 1200x1920 with size 1280x720 gives ratioW 1.5 and
                // ratioH about 1.67, so m = 1200 - 1.5*720 = 120 and the view gets 60-pixel left
                // and right margins.
                if (ratioW < ratioH) {
                    /* Calciul de la position en Y dans le parent */
                    int m = (int) ((double) smallWidth - (ratioW * size.height));
                    if (width > height) {
                        layoutParams.setMargins(0, m / 2, 0, m / 2);
                    } else {
                        layoutParams.setMargins(m / 2, 0, m / 2, 0);
                    }
                } else {
/* Calciul de la position en X dans le parent */
                    int m = (int) (bigWidth - (ratioH * size.width));
                    if (width > height) {
                        layoutParams.setMargins(m / 2, 0, m / 2, 0);
                    } else {
                        layoutParams.setMargins(0, m / 2, 0, m / 2);
                    }
                }
                setLayoutParams(layoutParams);
                // The listener hears a touch, the same call the detection thread uses to request a
                // refocus, before hearing that the camera has started.
                if (onEventPreview != null) {
                    onEventPreview.onTouchPreview();
                    onEventPreview.onStartCamera();
                }
                // The preview was stopped for setParameters, so callback and preview are restarted
                // here.
                mCamera.setPreviewCallback(CameraPreview.this);
                mCamera.startPreview();
            } catch (Exception e) {
                GestionLog.logError("CameraPreview.UpdateInterfaceEvent.onGlobalLayout : " + e.getMessage());
            }
        }
    }

    /**
     * Same size choice as the layout listener, using the parent's current dimensions; the parent
     * is cast to View.
     */
    public Camera.Size getOptimalPreviewSize() {
        int windowSizeWidth = ((View) getParent()).getWidth();
        int windowSizeHeight = ((View) getParent()).getHeight();
        return getOptimalPreviewSize(sizes, (windowSizeWidth > windowSizeHeight ? windowSizeWidth : windowSizeHeight),
                (windowSizeWidth > windowSizeHeight ? windowSizeHeight : windowSizeWidth));
    }


    /**
     * Picks the largest supported size whose aspect ratio is within 0.2 of w/h and that fits in
     * 1920x1080; if none does, the size whose height is closest to h, ignoring ratio and cap.
     * Example: for 1920x1200 (ratio 1.6), 1280x720 and 1920x1080 (ratio 1.78) pass, 2560x1440
     * exceeds the cap, so 1920x1080 is returned. A null or empty list gives null.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.2;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Largest size matching the aspect ratio within the maximum preview size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // A candidate smaller in either dimension than the current best is skipped, so the
            // kept size only grows.
            if (optimalSize != null &&
                    (size.width < optimalSize.width || size.height < optimalSize.height)) continue;
            if (size.width > MAX_PREVIEW_WIDTH || size.height > MAX_PREVIEW_HEIGHT) continue;
            optimalSize = size;
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }


    /**
     * Only ACTION_DOWN is reported, and returning false leaves the touch unconsumed for other
     * handlers.
     */
    private class OnTouchCam implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (onEventPreview != null) {
                    onEventPreview.onTouchPreview();
                }
            }
            return false;
        }
    }

    /**
     * onTouchPreview is called on touch, after layout sizing, and on the main thread when
     * detection wants a refocus; onStartCamera only after layout sizing.
     */
    public interface OnEventPreview {
        void onStartCamera();

        void onTouchPreview();
    }

    /**
     * Runs motion detection on one preview frame off the main thread and updates the shared
     * consecutive-motion counter.
     */
    private class ThreadDetectMove extends Thread {

        private byte[] data;
        private Camera.Size sizeCam;

        public ThreadDetectMove(byte[] data, Camera.Size sizeCam) {
            this.data = data;
            this.sizeCam = sizeCam;
        }

        @Override
        public void run() {


            try {
                // Converts the YUV420SP frame to RGB pixels at the preview size for the detector.
                int[] rgb = ImageProcessing.decodeYUV420SPtoRGB(data, sizeCam.width,sizeCam.height);

                RgbMotionDetection rMoveDetection = new RgbMotionDetection();
                boolean rAnswer = rMoveDetection.detect(rgb, sizeCam.width, sizeCam.height);

                // Example: after six motion frames the counter is 6, so a still frame then posts a
                // focus request and resets it to 0; with motion ongoing, a counter of 10, 20 and
                // so on posts one only if hightAcceleration is set.
                if (nbLastDetectedMove > THRESHOLD_VALID_MOVE) {
                    if (!rAnswer || (nbLastDetectedMove % THRESHOLD_VALID_MOVE_FORCE_FOCUS == 0 && hightAcceleration)) {
                        if (onEventPreview != null) {
                            sendInfoNeedFocus();
                            hightAcceleration = false;
                        }
                    }
                }
                nbLastDetectedMove = rAnswer ? nbLastDetectedMove + 1 : 0;
            } catch (Exception e) {
                GestionLog.logError("CameraPreview.ThreadDetectMove.run : " + e.getMessage());
            }
            // Cleared even after an exception so the next frame can start a new detection.
            threadDetectMove = null;
        }

        /**
         * Listener calls go through the main-looper handler because this runs on the worker
         * thread.
         */
        private void sendInfoNeedFocus() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onEventPreview.onTouchPreview();
                }
            });
        }
    }

}
