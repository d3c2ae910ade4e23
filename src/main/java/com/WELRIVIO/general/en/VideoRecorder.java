/*
 * Shows the front camera preview in a TextureView, records it with sound to a file in the app data
 * directory, then plays that file back mirrored and looping in the same view. The surface callback
 * stores the surface size and screen size and hides the view; startCamera reads both, so it needs
 * that callback to have run. startRecording needs an open camera and, when its time limit is hit,
 * stops, reports to the hosting SpeakVideoScreen and starts replay, which releases the camera.
 * Pause, resume and stop act on the replay player, and destroying the texture stops replay, then
 * recording, then frees the camera.
 */
package com.WELRIVIO.general.en;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.io.IOException;
import java.util.List;

import com.WELRIVIO.ui.UiUtils;

public class VideoRecorder extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Static, so every instance records to and replays from this one path.
     */
    private static String videoPath;

    Camera.Size previewSize;
    private Camera mCamera = null;
    private int mCameraId;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private Camera.CameraInfo mCameraInfo;
    private int mDisplayOrientation;
    private SurfaceTexture mSurfaceTexture = null;
    private MediaRecorder mRecorder;
    private Context mContext;
    private boolean mIsRecording = false;
    private boolean mIsPaused = false;
    private Point screenSize;
    /**
     * Volatile because the readiness thread in startReplay compares its player against this field
     * to notice a stop or replacement.
     */
    private volatile MediaPlayer mMediaPlayer;
    private Surface mSurface;

    public VideoRecorder(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    /**
     * The three-argument constructor already runs setup; the second call only reassigns the same
     * path and listener.
     */
    public VideoRecorder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
        setup();
    }

    public VideoRecorder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setup();
    }

    /**
     * Among sizes whose width/height ratio lies within 0.2 of width/height, picks the one with
     * height closest to height; if none qualifies, the closest height overall. E.g. for 1920/1080
     * ≈ 1.78, 1280x720 (1.78) passes and 640x480 (1.33) misses by 0.44. Returns null for a null
     * list.
     */
    private Camera.Size chooseOptimalSize(List<Camera.Size> sizes, int width, int height) {
        final double ASPECT_TOLERANCE = 0.2;
        double targetRatio = (double) width / height;

        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minHeightDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            Log.d("getOptimalPreviewSize", "Checking size " + size.width + "w " + size.height + "h");
            double ratio = (double) size.width / size.height;

            if (!(Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)) {
                if (Math.abs(size.height - height) < minHeightDiff) {
                    optimalSize = size;
                    minHeightDiff = Math.abs(size.height - height);
                }
            }
        }

        // no size with a close enough aspect ratio: take the closest height
        if (optimalSize == null) {
            minHeightDiff = Double.MAX_VALUE;

            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - height) < minHeightDiff) {
                    optimalSize = size;
                    minHeightDiff = Math.abs(size.height - height);
                }
            }
        }

        return optimalSize;
    }

    /**
     * Scales the content so the surface spans the screen size and shifts it by half the height
     * difference. For replay the negative x scale mirrors around x = 0 and the translation by the
     * screen width brings it back; with ratio 1 on a 1080-wide screen, x = 100 lands at 980.
     */
    private void applyTransform(boolean display) {
        System.out.println("Screen size " + screenSize.x + " - " + screenSize.y);

        Matrix matrix = new Matrix();

        float wMoveRatio = (float) screenSize.x / mSurfaceWidth;
        float hMoveRatio = (float) screenSize.y / mSurfaceHeight;

        if (display) {
            matrix.setScale(wMoveRatio, hMoveRatio);
            matrix.postTranslate(0, (mSurfaceHeight - screenSize.y) / 2.0f);
        } else {
            // mirrored horizontally for replay
            matrix.setScale(0 - wMoveRatio, hMoveRatio);
            matrix.postTranslate(screenSize.x, (mSurfaceHeight - screenSize.y) / 2.0f);
        }

        setTransform(matrix); // use the matrix to transform the video image
    }

    private void setup() {
        videoPath = UiUtils.getDataDir(mContext) + "/yes.record";
        System.out.println("videoPath = " + videoPath);
        setSurfaceTextureListener(this);
    }

    /**
     * Shows a toast when the device has no camera or no front camera, and does nothing while the
     * texture is not ready.
     */
    public void startCamera() {
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            UiUtils.showToast(getContext(), getResources().getString(R.string.no_camera_service));
        } else {
            mSurfaceTexture = getSurfaceTexture();
            System.out.println("camera mSurfaceTexture " + mSurfaceTexture);

            if (mSurfaceTexture != null) {
                try {
                    mCameraInfo = new Camera.CameraInfo();

                    // mCameraInfo is refilled for each camera; after a break it holds the chosen
                    // front camera's info, which getCameraDisplayOrientation reads.
                    for (int idx = 0; idx < Camera.getNumberOfCameras(); ++idx) {
                        Camera.getCameraInfo(idx, mCameraInfo);

                        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            mCamera = Camera.open(idx);
                            mCameraId = idx;
                            break;
                        }
                    }

                    System.out.println("camera opened " + mCamera);

                    if (mCamera != null) {
                        Camera.Parameters parameters = mCamera.getParameters();
                        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                        // Screen height and width are passed as width and height, so the target
                        // ratio is the screen's height over its width.
                        previewSize = chooseOptimalSize(sizes, screenSize.y, screenSize.x);

                        System.out.println("Surface size is " + mSurfaceWidth + "w " + mSurfaceHeight + "h");
                        System.out.println("Optimal size is " + previewSize.width + "w " + previewSize.height + "h");

                        parameters.setPreviewSize(previewSize.width, previewSize.height);
                        mCamera.setParameters(parameters);
                        mDisplayOrientation = getCameraDisplayOrientation();
                        mCamera.setDisplayOrientation(mDisplayOrientation);

                        // Transparent while the preview is configured and started, then shown.
                        setAlpha(0);
                        applyTransform(true);

                        mCamera.setPreviewTexture(mSurfaceTexture);
                        mCamera.startPreview();

                        setAlpha(1);
                    } else {
                        UiUtils.showToast(getContext(), getResources().getString(R.string.no_front_camera));
                    }
                } catch (IOException e) {
                    UiUtils.showToast(getContext(), e.getMessage());
                }
            }
        }
    }

    /**
     * Unlocks the camera so MediaRecorder can take it, then configures sources, profile, output
     * and limit before prepare and start. On any failure it stops, re-enables the host controls
     * and sets state 3 without replay; the context must be a SpeakVideoScreen.
     */
    public void startRecording(int duration) {
        try {
            mCamera.unlock();
            mRecorder = new MediaRecorder();
            mRecorder.setCamera(mCamera);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            CamcorderProfile profile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH);

            mRecorder.setProfile(profile);
            System.out.println("Record size = " + profile.videoFrameWidth + " - " + profile.videoFrameHeight);

            // Counter-rotates the file against the display orientation, e.g. 90 gives 270.
            mRecorder.setOrientationHint((360 - mDisplayOrientation) % 360);

            mRecorder.setOutputFile(videoPath);
            // Allows 20% over the requested length, e.g. 5000 ms becomes 6000 ms.
            mRecorder.setMaxDuration(Math.round(duration * 1.2f));
            mRecorder.prepare();
            System.out.println("Duration " + duration);

            mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecording();
                        ((SpeakVideoScreen) mContext).setControlsEnabled(true);
                        ((SpeakVideoScreen) mContext).setRecordState(3);
                        startReplay();
                    }
                }
            });
            mRecorder.start();
            mIsRecording = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            stopRecording();
            ((SpeakVideoScreen) mContext).setControlsEnabled(true);
            ((SpeakVideoScreen) mContext).setRecordState(3);
        }
    }

    /**
     * Null check and reset to null make repeated calls do nothing.
     */
    public void releaseCamera() {
        System.out.println("TAG releaseCamera");

        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void stopRecording() {
        System.out.println("TAG stopCapturingVideo mRecorder " + mRecorder + " - mCamera " + mCamera);

        try {
            if (mRecorder != null) {
                // stop throws when no data was recorded yet; the recorder is freed all the same.
                try {
                    mRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }

            if (mCamera != null) {
                // Takes the camera back from the recorder; mIsRecording is cleared even when no
                // recorder existed.
                mCamera.lock();
            }

            mIsRecording = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startReplay() {
        // The camera is freed first so its preview stops feeding the texture the player will draw
        // into.
        releaseCamera();
        mIsPaused = false;

        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(videoPath);
            mSurface = new Surface(getSurfaceTexture());
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(false);
            // Looping is done here instead of setLooping so a paused replay is not restarted.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (!mIsPaused) {
                        mediaPlayer.start();
                    }
                }
            });

            setAlpha(0);
            applyTransform(false);

            mMediaPlayer.prepare();
            mMediaPlayer.start();

            // show the view only once playback has actually started, or stop waiting once this
            // player is stopped
            final MediaPlayer player = mMediaPlayer;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits until playback passes 0 ms or stopReplay or a new startReplay
                        // replaces mMediaPlayer; an exception from a released player also ends the
                        // wait, and the view is shown in every case.
                        while (player == mMediaPlayer && player.getCurrentPosition() < 1) {
                            Thread.sleep(50);
                        }
                    } catch (InterruptedException | IllegalStateException e) {
                        e.printStackTrace();
                    }

                    setAlpha(1);
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
            stopReplay();
        }
    }

    public void pauseReplay() {
        // Set before pausing so a completion arriving now does not restart playback.
        mIsPaused = true;

        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public void resumeReplay() {
        if (mMediaPlayer != null) {
            // Resuming restarts from the beginning, not from the pause point.
            mMediaPlayer.seekTo(0);
            mMediaPlayer.start();
        }

        mIsPaused = false;
    }

    /**
     * Once player and surface are null, further calls only clear the paused flag.
     */
    public void stopReplay() {
        mIsPaused = false;

        if (mMediaPlayer != null) {
            System.out.println("stopReplay ");
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * The hosting context must be an Activity and startCamera must have filled mCameraInfo. E.g.
     * camera orientation 270 at rotation 0 gives (360 - 270) % 360 = 90; at rotation 90, (270 +
     * 90) % 360 = 0 gives 0.
     */
    public int getCameraDisplayOrientation() {
        int rotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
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

        int result = (360 - ((mCameraInfo.orientation + degrees) % 360)) % 360;
        System.out.println("setDisplayOrientation " + result);

        return result;
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        System.out.println("onSurfaceTextureAvailable " + surface);
        mSurfaceTexture = surface;
        // The view stays hidden until a caller shows it; the sizes stored here are what
        // startCamera and applyTransform use.
        setVisibility(View.INVISIBLE);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        screenSize = UiUtils.getScreenSize(mContext);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        System.out.println("onSurfaceTextureDestroyed " + mCamera);
        stopReplay();
        stopRecording();
        releaseCamera();

        // Returning true lets TextureView release the texture once replay, recording and camera
        // are stopped.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
}
