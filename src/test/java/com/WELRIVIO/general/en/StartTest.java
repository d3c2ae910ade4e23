/*
 * Starts SplashScreen on the device Device prepares and lets one second of looper time pass. It
 * checks that MainScreen was started and the splash is finishing, then builds MainScreen from that
 * intent and prints its visible view tree, depth shown by indentation.
 */
package com.WELRIVIO.general.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: the host starts SplashScreen on a device set up by Device; once the splash time has
 * passed, the screen the app shows is printed with its views, ids and texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startReachesMainScreen() throws Exception
    {
        Device.setUp();
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        // One second of looper time lets the splash's delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainScreen main = Robolectric.buildActivity(MainScreen.class, next).setup().get();
        System.out.println("Screen: " + main.getClass().getSimpleName());
        print(main.findViewById(R.id.RootLayout), "  ");
    }

    private static void print(View view, String indent)
    {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Views without an id print no name; the rest print their resource entry name.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
