/*
 * Checks UiUtils' duration, date, percent and number formats, each in the locale that
 * setQualifiers switches to, and FlipAnimation's view swap and its reverse.
 */
package com.WELRIVIO.ui;

import static org.junit.Assert.*;

import android.view.View;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The formats the stats screen and its shares show, in the device's (system) locale, and the flip
 * between two views.
 */
@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest
{
    @Test
    public void durationsAreMinutesAndSecondsUnderAnHourElseHoursToo()
    {
        // Under an hour gives mm:ss: 125 s is 2 min 5 s.
        assertEquals("00:00", UiUtils.formatDuration(0));
        assertEquals("02:05", UiUtils.formatDuration(125));
        assertEquals("59:59", UiUtils.formatDuration(3599));
        // From 3600 s an hours field leads: 3725 s is 1 h, 2 min, 5 s.
        assertEquals("01:00:00", UiUtils.formatDuration(3600));
        assertEquals("01:02:05", UiUtils.formatDuration(3725));
    }

    @Test
    public void datesShowTwoDigitYears()
    {
        GregorianCalendar date = new GregorianCalendar(2005, Calendar.MARCH, 15);
        // The default locale here puts the month first; British English puts the day first,
        // Japanese the year.
        assertEquals("3/15/05", UiUtils.formatDate(date.getTime()));
        RuntimeEnvironment.setQualifiers("en-rGB");
        assertEquals("15/03/05", UiUtils.formatDate(date.getTime()));
        RuntimeEnvironment.setQualifiers("ja");
        assertEquals("05/03/15", UiUtils.formatDate(date.getTime()));
    }

    @Test
    public void fractionsArePercentsAndNumbersAreGroupedInTheSystemLocale()
    {
        assertEquals("25%", UiUtils.formatPercent(0.25f));
        assertEquals("100%", UiUtils.formatPercent(1f));
        assertEquals("1,234", UiUtils.formatNumber(1234));
        RuntimeEnvironment.setQualifiers("de");
        // German puts a no-break space before the percent sign and groups with a dot.
        assertEquals("25\u00a0%", UiUtils.formatPercent(0.25f));
        assertEquals("1.234", UiUtils.formatNumber(1234));
    }

    @Test
    public void aReversedFlipSwitchesTheViewsBack()
    {
        View pager = new View(RuntimeEnvironment.getApplication());
        View recorder = new View(RuntimeEnvironment.getApplication());
        recorder.setVisibility(View.INVISIBLE);
        FlipAnimation flip = new FlipAnimation(pager, recorder);
        // At 0.6 of the way the two views have traded visibility.
        flip.applyTransformation(0.6f, new Transformation());
        assertEquals(View.INVISIBLE, pager.getVisibility());
        assertEquals(View.VISIBLE, recorder.getVisibility());

        // Reversed, the same 0.6 gives the opposite visibility.
        flip.reverse();
        flip.applyTransformation(0.6f, new Transformation());
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.INVISIBLE, recorder.getVisibility());
    }
}
