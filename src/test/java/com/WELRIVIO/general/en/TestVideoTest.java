/*
 * Drives TestVideoScreen, opened from TestMenuScreen for a unit id. Videos are answered by the
 * Tick and Cross buttons or by finger drags on the pager, and each answer is checked by the score,
 * the elapsed time, which answer player plays and where the pager stands. The first test runs a
 * unit to its end, through the saved result, the done flag, the end dialog and StatsScreen; the
 * second seeds earlier results so the best time is not beaten; the last shows input ignored while
 * a page scrolls.
 */
package com.WELRIVIO.general.en;

import static com.WELRIVIO.general.en.CourseTest.text;
import static com.WELRIVIO.general.en.SpeakVideoTest.idle;
import static com.WELRIVIO.general.en.SpeakVideoTest.open;
import static com.WELRIVIO.general.en.SpeakVideoTest.page;
import static com.WELRIVIO.general.en.SpeakVideoTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * TestVideoScreen opened from the test menu: answers by buttons and drags, the timer, the end of
 * the test with its dialog and saved result, and the pager locked while a page settles.
 */
@RunWith(RobolectricTestRunner.class)
public class TestVideoTest
{
    @Before
    public void setUp() throws Exception
    {
        Device.setUp();
    }

    /** A finger drag across the pager: negative dx goes forward. */
    private static void drag(YteViewPager pager, int dx)
    {
        // All seven events share one down time and come 10 ms apart, so a drag lasts 60 ms.
        long time = SystemClock.uptimeMillis();
        int x = pager.getWidth() / 2;
        for (int i = 0; i <= 6; i++)
        {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x steps by dx*i/6 in integer division: for dx -250 the points run x, x-41, x-83,
            // x-125, x-166, x-208, x-250, so the up lands at the full distance.
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, x + dx * i / 6, 100, 0));
        }
    }

    @Test
    public void answersByButtonsUntilEveryVideoIsKnown() throws Exception
    {
        TestVideoScreen screen = open(TestMenuScreen.class, "103", TestVideoScreen.class);
        // Hidden first, so the Caption click has something to show.
        page().getCaptionView().setVisibility(View.INVISIBLE);
        screen.findViewById(R.id.Caption).performClick();
        assertEquals(View.VISIBLE, page().getCaptionView().getVisibility());
        // Muted first; the Audio click must bring the left channel back to full.
        page().getMediaPlayer().setVolume(0f, 0f);
        screen.findViewById(R.id.Audio).performClick();
        assertEquals(1f, shadowOf(page().getMediaPlayer()).getLeftVolume(), 0f);

        // idle counts milliseconds, as the timer bears out: 3000 reads 00:03, and 2000 more reads
        // 00:05.
        idle(3000);
        // A wrong answer: the wrong player plays and the score is 0 right of 1 answered.
        screen.findViewById(R.id.Cross).performClick();
        assertTrue(screen.wrongPlayer.isPlaying());
        assertEquals("Score 0/1", text(screen, R.id.Score));
        // The timer ran while the first video showed.
        assertEquals("00:03", text(screen, R.id.ElapsedTime));
        settle(screen.videoPager);
        idle(2000);
        screen.findViewById(R.id.Tick).performClick();
        assertTrue(screen.rightPlayer.isPlaying());
        assertEquals("Score 1/2", text(screen, R.id.Score));
        assertEquals("00:05", text(screen, R.id.ElapsedTime));
        settle(screen.videoPager);
        screen.findViewById(R.id.Tick).performClick();

        // Two videos: the second right answer ends the test, saving [seconds, right, answers].
        JSONObject saved = new JSONObject(screen.getSharedPreferences("TestVideoScreen", Context.MODE_PRIVATE).getString("103", null));
        // One entry per run, so a first run's only key: 5 s, 2 right, 3 answers (wrong, right,
        // right).
        assertEquals("[5,2,3]", saved.getJSONArray(saved.keys().next()).toString());
        assertTrue(TestMenuScreen.sharedPreferences().getBoolean("103", false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no earlier run stored, the best-time line follows a blank line.
        assertEquals(screen.getString(R.string.test_done_text) + "\n\n" + screen.getString(R.string.test_done_best_time),
            ((TextView) dialog.findViewById(R.id.Message)).getText().toString());
        dialog.findViewById(R.id.OK).performClick();
        // OK opens StatsScreen with the saved JSON and the unit id as extras.
        Intent stats = shadowOf(screen).getNextStartedActivity();
        assertEquals(StatsScreen.class.getName(), stats.getComponent().getClassName());
        assertEquals(saved.toString(), stats.getStringExtra("achievement"));
        assertEquals("103", stats.getStringExtra("unit_id"));
    }

    @Test
    public void dragsScoreForwardOnlyAndBestTimeMustBeBeaten() throws Exception
    {
        // Earlier runs of the unit took 9 s and 4 s.
        JSONObject earlier = new JSONObject().put("1", new JSONArray("[9,2,2]")).put("2", new JSONArray("[4,2,2]"));
        // Written before the screen opens, in the form the first test reads back: seconds first.
        RuntimeEnvironment.getApplication().getSharedPreferences("TestVideoScreen", Context.MODE_PRIVATE).edit()
            .putString("103", earlier.toString()).commit();
        TestVideoScreen screen = open(TestMenuScreen.class, "103", TestVideoScreen.class);
        int start = screen.videoPager.getCurrentItem();

        idle(2000);
        // Rightward, positive dx: back one page, counted as a wrong answer.
        drag(screen.videoPager, 250);
        assertEquals(start - 1, screen.videoPager.getCurrentItem());
        assertTrue(screen.wrongPlayer.isPlaying());
        assertEquals("Score 0/1", text(screen, R.id.Score));
        settle(screen.videoPager);
        idle(3000);
        // Leftward: forward to the starting page again, counted as right.
        drag(screen.videoPager, -250);
        assertEquals(start, screen.videoPager.getCurrentItem());
        assertTrue(screen.rightPlayer.isPlaying());
        assertEquals("Score 1/2", text(screen, R.id.Score));
        settle(screen.videoPager);
        // The second right answer ends the run, after 2 s and 3 s of idling.
        drag(screen.videoPager, -250);

        // 5 s is not below the best stored time, 4 s: no best-time line.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.test_done_text), ((TextView) dialog.findViewById(R.id.Message)).getText().toString());
        // Cancel goes back to TestMenuScreen, not StatsScreen.
        dialog.findViewById(R.id.Cancel).performClick();
        assertEquals(TestMenuScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagerIsLockedWhileAPageSettles()
    {
        TestVideoScreen screen = open(TestMenuScreen.class, "101", TestVideoScreen.class);
        int start = screen.videoPager.getCurrentItem();
        // Moves one page on and scores 1/1, starting a scroll.
        screen.findViewById(R.id.Tick).performClick();
        // 100 ms is half the 200 ms scroll; computeScroll moves the pager to that midpoint.
        idle(100);
        screen.videoPager.computeScroll();
        assertFalse(screen.videoPager.getPagingEnabled());
        // Halfway through the scroll, neither the buttons nor a drag move or score.
        screen.findViewById(R.id.Tick).performClick();
        screen.findViewById(R.id.Cross).performClick();
        drag(screen.videoPager, -250);
        // Still one page on and one answer: the three inputs above did nothing.
        assertEquals(start + 1, screen.videoPager.getCurrentItem());
        assertEquals("Score 1/1", text(screen, R.id.Score));
        settle(screen.videoPager);
        assertTrue(screen.videoPager.getPagingEnabled());
        screen.findViewById(R.id.Tick).performClick();
        assertEquals(start + 2, screen.videoPager.getCurrentItem());

        // Every scroll takes 200 ms, whatever the pager asks for.
        YteViewPager.FixedDurationScroller scroller = screen.videoPager.new FixedDurationScroller(screen);
        scroller.startScroll(0, 0, 1000, 0, 600);
        assertEquals(200, scroller.getDuration());
    }
}
