/*
 * Tests StatsScreen built in setUp from an intent whose "achievement" JSON maps millisecond
 * timestamps to [seconds, correct answers, answers] for three runs. The other extras name the unit
 * and carry two tokens that "take again" must pass on. The tests check the summary figures, the
 * shared text for the newest run, the Facebook fallback dialog and where the screen navigates.
 * result holds the shared text up to the accuracy, which each test completes in its own format.
 */
package com.WELRIVIO.general.en;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.WELRIVIO.ui.UiUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.Locale;

/**
 * StatsScreen as TestMenuScreen opens it for a unit with three results, the newest in the middle.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsScreenTest
{
    /**
     * The greatest timestamp, placed in the middle of the JSON so the screen must pick the newest
     * run by key and not by position.
     */
    private static final long NEWEST = 1700200000000L;

    private StatsScreen stats;
    private String result;

    @Before
    public void setUp() throws Exception
    {
        Device.setUp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatsScreen.class);
        // The newest run, 45 s with 1 of 2 correct, gives the 00:45 and 50% shown and shared.
        intent.putExtra("achievement", "{\"1700000000000\": [30, 9, 10], \"" + NEWEST + "\": [45, 1, 2], \"1700100000000\": [50, 6, 10]}");
        intent.putExtra("unit_id", "101");
        intent.putExtra("title_translation", "Greetings");
        intent.putExtra("token_id", "token");
        intent.putExtra("access_code_token_id", "code");
        stats = Robolectric.buildActivity(StatsScreen.class, intent).setup().get();
        // Ends before the percentage, which locales write differently.
        result = "Unit: Greetings\nDate: " + UiUtils.formatDate(new Date(NEWEST)) + "\nTime taken: 00:45\nAccuracy: ";
    }

    private String text(int id)
    {
        return ((TextView)stats.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSummaryOfTheResults()
    {
        assertEquals("Greetings", text(R.id.UnitTitle));
        assertEquals(UiUtils.formatDate(new Date(NEWEST)), text(R.id.MostRecent));
        assertEquals("00:45", text(R.id.TimeTaken));
        assertEquals("50%", text(R.id.Accuracy));
        // Three runs: fastest 30 s, slowest 50 s.
        assertEquals("3", text(R.id.TotalCompleted));
        assertEquals("00:30", text(R.id.FastestTime));
        assertEquals("00:50", text(R.id.SlowestTime));
        // 125 s / 3 rounds to 42 s; 16 of 22 answers pooled is 73%, where the mean of the runs is 67%.
        assertEquals("00:42", text(R.id.AverageTime));
        assertEquals("73%", text(R.id.AverageAccuracy));
    }

    @Test
    public void sharesTheNewestResultByEmailAndTwitter() throws Exception
    {
        ScreensTest.installApp("mail.app", true, Intent.ACTION_SENDTO, "mailto");
        ScreensTest.installApp("web.browser", true, Intent.ACTION_VIEW, "https");
        stats.findViewById(R.id.Email).performClick();
        Intent mail = shadowOf(stats).getNextStartedActivity();
        // The result mail opens with an empty recipient list.
        assertEquals(0, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertEquals("My test result", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(result + "50%", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Without the Twitter app the text goes in the web address, '%' escaped before the line breaks.
        stats.findViewById(R.id.Twitter).performClick();
        assertEquals("https://twitter.com/intent/tweet?text=" + result.replace("\n", "%0a") + "50%25",
                shadowOf(stats).getNextStartedActivity().getDataString());

        Locale locale = Locale.getDefault();
        // Under an Arabic default locale the percentage is written with the sign first, "%50"; the
        // finally block restores the previous default for later tests.
        Locale.setDefault(new Locale("ar"));
        try
        {
            stats.findViewById(R.id.EmailLabel).performClick();
            assertEquals(result + "%50", shadowOf(stats).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
        finally
        {
            Locale.setDefault(locale);
        }

        // Once an app handles text/plain sends from the Twitter package, the share is addressed to
        // that package.
        ScreensTest.installApp("com.twitter.android", true, Intent.ACTION_SEND, "text/plain");
        stats.findViewById(R.id.TwitterLabel).performClick();
        Intent tweet = shadowOf(stats).getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals(result + "50%", tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesOnFacebookThroughItsAppElseSaysItIsNeeded() throws Exception
    {
        // Without the Facebook app the click only shows the facebook_unavailable dialog.
        stats.findViewById(R.id.Facebook).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(stats.getString(R.string.facebook_unavailable), shadowOf(dialog).getMessage().toString());

        // With the app, the share carries these named extras, including the title and the newest
        // run's time.
        ScreensTest.installApp("com.facebook.katana", true, Intent.ACTION_SEND, "text/plain");
        stats.findViewById(R.id.FacebookLabel).performClick();
        Intent share = shadowOf(stats).getNextStartedActivity();
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("course:complete", share.getStringExtra("action_type"));
        assertEquals("course:test", share.getStringExtra("og:type"));
        assertEquals("Greetings", share.getStringExtra("og:title"));
        assertEquals("00:45", share.getStringExtra("course:time"));
    }

    @Test
    public void takeAgainOpensTheTestAndMenuAndBackTheTestMenu()
    {
        stats.findViewById(R.id.TakeAgainText).performClick();
        // The retake gets the unit, title and both tokens, but no achievement data.
        Intent again = ScreensTest.started(stats, TestVideoScreen.class);
        assertEquals("101", again.getStringExtra("unit_id"));
        assertEquals("Greetings", again.getStringExtra("title_translation"));
        assertEquals("token", again.getStringExtra("token_id"));
        assertEquals("code", again.getStringExtra("access_code_token_id"));
        assertFalse(again.hasExtra("achievement"));

        stats.findViewById(R.id.MenuButton).performClick();
        // The menu button starts TestMenuScreen with FLAG_ACTIVITY_CLEAR_TOP, and back also starts
        // TestMenuScreen.
        assertTrue((ScreensTest.started(stats, TestMenuScreen.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        stats.onBackPressed();
        ScreensTest.started(stats, TestMenuScreen.class);
    }
}
