/*
 * Camera screen that drives a Camera2Preview through one button and the preview's event callbacks.
 * The extra "type_camera" picks photo or video mode before the button label is chosen. The
 * preview's background thread and camera are opened in onResume and released in onPause, in
 * mirrored order. The callbacks disable the button while a shot or recording is starting and
 * enable it again once the preview reports it is ready.
 */
package com.bratator.FacilotabS;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bratator.utils.Camera.Camera2Preview;
import com.bratator.utils.GestionLog;

/**
 * Photo or video capture (extra "type_camera" = "photo" or "video") through Camera2Preview. Once the shot is
 * saved, the photo is recorded with action "10" (Camera2Preview.setFileActionGalery) and the gallery shows it.
 */
public class Camera2Activity extends BaseSplitActivity implements Camera2Preview.OnEventPreview {

    private Camera2Preview preview;
    private Button btnAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new Camera2Preview(this, this);
        // Only the exact value "video" selects video mode; a missing or other extra gives photo
        // mode.
        preview.setForVideo("video".equals(getIntent().getStringExtra("type_camera")));

        btnAction = new Button(this);
        btnAction.setText(preview.isForVideo() ? R.string.b_txt_start_record : R.string.takephoto);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The one button has three roles: take a picture in photo mode, otherwise start
                // recording, or, once recording, stop it.
                if (!preview.isForVideo())
                    preview.getPicture();
                else if (!preview.isRecordingVideo())
                    preview.startRecordingVideo();
                else {
                    // Stopping records the file for the gallery and closes the screen, so a second
                    // recording needs a new launch.
                    preview.stopRecordingVideo(false);
                    Camera2Preview.setFileActionGalery(Camera2Activity.this);
                    finish();
                }
            }
        });

        FrameLayout layout = new FrameLayout(this);
        layout.addView(preview);
        layout.addView(btnAction, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The background thread starts before openCamera, since the preview's camera work runs on
        // it.
        preview.startBackgroundThread();
        // The camera opens here only when the preview is already available.
        if (preview.isAvailable())
            preview.openCamera();
    }

    @Override
    protected void onPause() {
        // Reverse order of onResume: the camera closes while its background thread still runs, and
        // the thread stops afterwards.
        preview.closeCamera();
        preview.stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onError(int code) {
        GestionLog.logError("Camera2Activity.onError : " + code);
        finish();
    }

    @Override
    public void onTouchPreview() {
    }

    @Override
    public void onTakePicture() {
        // Disabled so a second tap cannot start another capture while a picture is being taken.
        btnAction.setEnabled(false);
    }

    @Override
    public void onStartCamera() {
        // Re-enabled once the preview reports the camera started, which also ends the disabled
        // state set by onTakePicture.
        btnAction.setEnabled(true);
    }

    @Override
    public void onFinishTakePicture() {
        // Records the photo with the gallery action before the preview decides whether the app
        // closes.
        Camera2Preview.setFileActionGalery(this, true);
        preview.closeAppIfTerminated();
    }

    @Override
    public void onOrientationChanged(int orientation) {
    }

    @Override
    public void onStartingRecord() {
        btnAction.setEnabled(false);
    }

    @Override
    public void onStartRecord() {
        // The label switches to stop only once recording has actually started; onStartingRecord
        // kept the button disabled until then.
        btnAction.setText(R.string.b_txt_stop_record);
        btnAction.setEnabled(true);
    }
}
