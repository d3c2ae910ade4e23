package com.WELRIVIO.general.en;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.BillingServiceStandIn;
import standin.CourseServer;

/**
 * What the device gives the app in a run under Robolectric, for the start and the tests alike: the
 * course server replacement, the Play billing stand-in as the billing service, media info for every
 * MediaPlayer source, a front camera, and the camera and audio permissions.
 */
public final class Device
{
    public static BillingServiceStandIn billing;

    public static void setUp() throws ReflectiveOperationException
    {
        // Each run is a new process: the app's shared preferences handle starts unset.
        Field preferences = BaseScreenActivity.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
        CourseServer.start(18089);
        Application app = RuntimeEnvironment.getApplication();
        billing = BillingServiceStandIn.register(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A phone's front camera sensor is mounted at 270 degrees.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Runs the main looper, where Volley and the billing client answer, until the condition holds. */
    public static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
