/*
 * Robolectric tests of SpeakVideoScreen as it is reached from a course menu. open builds the menu,
 * clicks the unit's row and builds the screen from the intent that click started. It waits until
 * the focused VideoPageFragment belongs to that new screen and has a MediaPlayer. The static menu
 * and shown fields keep both controllers so tests can later pause, resume or stop them. idle
 * advances the main looper, and ScreensTest also uses it; settle completes pager scrolls that
 * would otherwise wait for frames. The tests cover paging and the viewed flag in SpeakMenuScreen's
 * preferences, recording through VideoRecorder on a faked surface and camera profile, and the
 * cycle of page types.
 */
package com.WELRIVIO.general.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * SpeakVideoScreen opened from the speak menu: paging with the page types, the watched count and
 * the unit marked viewed, and recording with its countdown, replay and swaps.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakVideoTest
{
    /**
     * Set by each call of open and overwritten by the next one; tests use them to drive the menu's
     * and the screen's lifecycle.
     */
    static ActivityController<? extends CourseMenuScreen> menu;
    static ActivityController<? extends VideoPagerScreen> shown;

    @Before
    public void setUp() throws Exception
    {
        Device.setUp();
    }

    /**
     * Each unit's title view carries the unit id as its tag; its parent is the row that takes the
     * click.
     */
    static TextView unitTitle(View view, String id)
    {
        return (TextView) view.findViewWithTag(id);
    }

    /** Clicks the unit in the menu and builds the screen it starts, once its first page is prepared. */
    static <T extends VideoPagerScreen> T open(Class<? extends CourseMenuScreen> menuClass, String unitId, Class<T> screenClass)
    {
        menu = Robolectric.buildActivity(menuClass).setup();
        View table = menu.get().findViewById(R.id.CourseMenu);
        // The row is clicked only after the title can be found under the menu table.
        Device.waitFor(() -> unitTitle(table, unitId) != null);
        ((View) unitTitle(table, unitId).getParent()).performClick();
        Intent intent = shadowOf(menu.get()).getNextStartedActivity();
        shown = Robolectric.buildActivity(screenClass, intent).setup();
        T screen = screenClass.cast(shown.get());
        // The focused fragment is looked up statically and may still belong to an earlier screen,
        // so the check compares its activity with this screen before returning.
        Device.waitFor(() -> page() != null && page().getActivity() == screen && page().getMediaPlayer() != null);
        return screen;
    }

    static VideoPageFragment page()
    {
        return VideoPageFragment.getFocusedFragment();
    }

    static void idle(long ms)
    {
        // idleFor runs the due tasks and moves the Robolectric clock forward without any real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Ends a page scroll: Robolectric draws no frames, so the pager's computeScroll runs as a frame would. */
    static void settle(YteViewPager pager)
    {
        // 250 ms of looper time, then computeScroll called twice and the tasks those calls posted,
        // as idle(0) runs them.
        idle(250);
        pager.computeScroll();
        pager.computeScroll();
        idle(0);
    }

    @Test
    public void pagesThroughUnitAndMarksItViewed()
    {
        SpeakVideoScreen screen = open(SpeakMenuScreen.class, "101", SpeakVideoScreen.class);
        assertEquals("Greetings", ((TextView) screen.findViewById(R.id.UnitTitle)).getText().toString());
        View back = screen.findViewById(R.id.SwipeBack);
        View forth = screen.findViewById(R.id.SwipeForth);
        // Unit 101 has seven pages: back is enabled from the second page and forth up to the
        // sixth.
        for (int i = 0; i < 7; i++)
        {
            assertEquals((i + 1) + "/7", ((TextView) screen.findViewById(R.id.VideoPaging)).getText().toString());
            assertEquals(i > 0, back.isEnabled());
            assertEquals(i < 6, forth.isEnabled());
            // The first play shows the caption; the second, after the 2 s video, counts it watched.
            idle(300);
            assertEquals(View.VISIBLE, page().getCaptionView().getVisibility());
            assertFalse(SpeakMenuScreen.sharedPreferences().getBoolean("101", false));
            idle(2000);
            assertEquals(View.INVISIBLE, page().getCaptionView().getVisibility());
            // The last page gets no forth click, but it still plays through before the viewed flag
            // is checked.
            if (i < 6)
                forth.performClick();
            settle(screen.videoPager);
        }
        // The flag is only set once all seven pages have been watched.
        assertTrue(SpeakMenuScreen.sharedPreferences().getBoolean("101", false));
        back.performClick();
        settle(screen.videoPager);
        assertEquals("6/7", ((TextView) screen.findViewById(R.id.VideoPaging)).getText().toString());

        // Both the menu button and back start SpeakMenuScreen, so two starts are checked in turn.
        screen.findViewById(R.id.MenuButton).performClick();
        screen.onBackPressed();
        for (int i = 0; i < 2; i++)
            assertEquals(SpeakMenuScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // After a pause and resume the menu shows unit 101 in the finished colour.
        menu.pause().resume();
        TextView entry = unitTitle(menu.get().findViewById(R.id.CourseMenu), "101");
        assertEquals(screen.getResources().getColor(R.color.speak_finished_text), entry.getCurrentTextColor());
    }

    /** A device whose recorder, stopped before any data arrived, throws from stop. */
    @Implements(MediaRecorder.class)
    public static class ShadowRecorderWithoutData extends ShadowMediaRecorder
    {
        @Implementation
        @Override
        protected void stop()
        {
            // Every stop call throws in tests that apply this shadow through @Config.
            throw new RuntimeException("stop failed");
        }
    }

    /**
     * The device's part: a surface for the recorder's TextureView, a camcorder profile for the
     * front camera (index 0), and the phone turned to landscape.
     */
    private static SurfaceTexture surface(SpeakVideoScreen screen, VideoRecorder recorder)
    {
        // The texture is created with name 0 and set on the recorder's TextureView.
        SurfaceTexture texture = new SurfaceTexture(0);
        recorder.setSurfaceTexture(texture);
        // Called by hand to give the recorder the callback a shown TextureView would deliver.
        recorder.onSurfaceTextureAvailable(texture, recorder.getWidth(), recorder.getHeight());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
            ShadowCamcorderProfile.createProfile(30, 1, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
        // The rotation is part of the device state the recording runs against.
        shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        return texture;
    }

    /**
     * Reads the private mRecorder field through reflection; the field holds the current take's
     * recorder, so it is read again after each new take.
     */
    private static MediaRecorder mediaRecorder(VideoRecorder recorder) throws ReflectiveOperationException
    {
        Field field = VideoRecorder.class.getDeclaredField("mRecorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(recorder);
    }

    @Test
    public void recordsCountsDownReplaysAndSwaps() throws Exception
    {
        SpeakVideoScreen screen = open(SpeakMenuScreen.class, "103", SpeakVideoScreen.class);
        VideoRecorder recorder = (VideoRecorder) screen.findViewById(R.id.Recorder);
        surface(screen, recorder);
        View record = screen.findViewById(R.id.Record);

        // Without the camera permission it only asks, for camera and audio.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        record.performClick();
        // The recorder's permission request uses request code 7, and recording does not begin, so
        // the pager stays visible.
        assertEquals(7, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(View.VISIBLE, screen.videoPager.getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        record.performClick();
        ImageView countDown = (ImageView) screen.findViewById(R.id.CountDown);
        // The countdown shows count_3, count_2 and count_1, checked 100 ms after the click and
        // then a second apart, while the record title shows and nothing is recorded yet.
        for (int n = 3; n > 0; n--)
        {
            idle(n == 3 ? 100 : 1000);
            assertEquals(View.INVISIBLE, screen.videoPager.getVisibility());
            assertEquals(R.drawable.title_record, drawable(screen.findViewById(R.id.Title)));
            assertEquals(R.drawable.class.getField("count_" + n).getInt(null), drawable(countDown));
            assertFalse(recorder.isRecording());
        }
        // One more second hides the countdown and starts recording, with SwipeForth disabled while
        // it runs.
        idle(1000);
        assertEquals(View.INVISIBLE, countDown.getVisibility());
        assertTrue(recorder.isRecording());
        assertFalse(screen.findViewById(R.id.SwipeForth).isEnabled());
        MediaRecorder mediaRecorder = mediaRecorder(recorder);
        // The page's video lasts 2000 ms; the recorder stops after 20% more.
        assertEquals(2400, shadowOf(mediaRecorder).getMaxDuration());

        // The info listener is the one the app gave the recorder; firing the max duration event
        // ends the take and replays the file it wrote.
        shadowOf(mediaRecorder).getInfoListener().onInfo(mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertFalse(recorder.isRecording());
        MediaPlayer replay = recorder.getMediaPlayer();
        assertTrue(replay.isPlaying());
        assertEquals(DataSource.toDataSource(shadowOf(mediaRecorder).getOutputPath()), shadowOf(replay).getDataSource());

        // Swap shows the pager and pauses the replay, re-enabling SwipeForth; a second Swap hides
        // the pager and resumes the replay.
        screen.findViewById(R.id.Swap).performClick();
        idle(100);
        assertEquals(View.VISIBLE, screen.videoPager.getVisibility());
        assertEquals(R.drawable.title_speak_menu, drawable(screen.findViewById(R.id.Title)));
        assertFalse(replay.isPlaying());
        assertTrue(screen.findViewById(R.id.SwipeForth).isEnabled());
        screen.findViewById(R.id.Swap).performClick();
        idle(100);
        assertEquals(View.INVISIBLE, screen.videoPager.getVisibility());
        assertTrue(replay.isPlaying());

        // A new take, then another tapped before its replay shows a frame: the replay's wait for
        // playback ends without a crash.
        List<Throwable> uncaught = new ArrayList<>();
        // Kept so the finally block can put it back for later tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions thrown on any thread instead of losing them, so the assertion below
        // can see them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try
        {
            record.performClick();
            // 100 ms then three seconds: the same wait that took the first take through its
            // countdown.
            for (int n = 0; n < 4; n++)
                idle(n == 0 ? 100 : 1000);
            assertTrue(recorder.isRecording());
            mediaRecorder = mediaRecorder(recorder);
            shadowOf(mediaRecorder).getInfoListener().onInfo(mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
            record.performClick();
            // A real sleep lets threads outside the Robolectric looper run for 300 ms, which idle
            // would not give them.
            Thread.sleep(300);
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // An empty list means no thread ended with an exception.
        assertEquals(new ArrayList<Throwable>(), uncaught);
    }

    @Test
    @Config(shadows = ShadowRecorderWithoutData.class)
    public void aRecordingStoppedAtOnceIsStillFreed() throws Exception
    {
        SpeakVideoScreen screen = open(SpeakMenuScreen.class, "103", SpeakVideoScreen.class);
        VideoRecorder recorder = (VideoRecorder) screen.findViewById(R.id.Recorder);
        SurfaceTexture texture = surface(screen, recorder);
        screen.findViewById(R.id.Record).performClick();
        // The flip, then the countdown.
        for (int n = 0; n < 4; n++)
            idle(n == 0 ? 100 : 1000);
        assertTrue(recorder.isRecording());
        MediaRecorder mediaRecorder = mediaRecorder(recorder);

        // The screen goes away right after recording started.
        recorder.onSurfaceTextureDestroyed(texture);
        // Destroying the surface ends the take, and the recorder is released even though stop
        // throws under this test's shadow.
        assertFalse(recorder.isRecording());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder).getState());
    }

    private static int drawable(View view)
    {
        // Returns the drawable resource id the view's image was created from.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pageTypesFollowThePlayAndWatchedPagesAreCountedOnce()
    {
        SpeakVideoScreen screen = open(SpeakMenuScreen.class, "103", SpeakVideoScreen.class);
        VideoPageFragment first = page();
        // Types 0, 3, 5 mute and show the instruction; 1 plays with the caption; 2, 4, 6 play bare.
        for (int play = 0; play < 8; play++)
        {
            screen.onVideoPlayed(first, play);
            // Types repeat every seven plays, so play 7 is type 0 again and muted.
            int type = play % 7;
            boolean muted = type == 0 || type == 3 || type == 5;
            // The left channel volume is 0 on muted types and 1 on the others.
            assertEquals(muted ? 0f : 1f, shadowOf(first.getMediaPlayer()).getLeftVolume(), 0f);
            assertEquals(muted ? View.VISIBLE : View.INVISIBLE, first.getInstructionView().getVisibility());
            assertEquals(type == 1 ? View.VISIBLE : View.INVISIBLE, first.getCaptionView().getVisibility());
        }
        // Play 2 counts this first page as watched, but one page is not enough to set unit 103's
        // flag.
        screen.onVideoPlayed(first, 2);
        assertFalse(SpeakMenuScreen.sharedPreferences().getBoolean("103", false));

        // The watched pages are kept when the screen stops and read by the next one.
        shown.pause().stop();
        SpeakVideoScreen again = Robolectric.buildActivity(SpeakVideoScreen.class, screen.getIntent()).setup().get();
        // Continues only once two page fragments exist in the new screen.
        Device.waitFor(() -> again.getFragmentManager().getFragments().size() == 2);
        for (android.app.Fragment fragment : again.getFragmentManager().getFragments())
            if (((VideoPageFragment) fragment).getPageNumber() == 1)
                again.onVideoPlayed((VideoPageFragment) fragment, 2);
        // Page 1 watched here together with the page kept from the stopped screen sets the unit's
        // flag.
        assertTrue(SpeakMenuScreen.sharedPreferences().getBoolean("103", false));
    }
}
