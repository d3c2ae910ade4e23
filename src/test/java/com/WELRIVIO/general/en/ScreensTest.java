/*
 * Robolectric tests that drive the app's screens by clicking, long-pressing and touching their
 * views, then check which activity each action starts and how the menus and tooltips respond.
 * setUp runs Device.setUp before every test, and each test then builds its own activities.
 * installApp registers fake packages with the shadow package manager so intents can resolve to
 * them. started takes the next started intent and checks its target class, and assertMenu checks a
 * menu after letting its animation run. Time moves only through idle from SpeakVideoTest, which
 * advances the main looper, and StatsScreenTest reuses installApp and started.
 */
package com.WELRIVIO.general.en;

import static com.WELRIVIO.general.en.BaseScreenActivity.openTooltip;
import static com.WELRIVIO.general.en.SpeakVideoTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Scanner;

/**
 * The main screen, tooltips, the info and dropdown menus, contact us and the info pages, used
 * through the views the user touches.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    @Before
    public void setUp() throws Exception
    {
        // Runs before each test, so every test below starts from the state Device prepares.
        Device.setUp();
    }

    /** Installs an app whose activity takes the action for a data scheme (or a type, with '/'). */
    static void installApp(String pkg, boolean enabled, String action, String data) throws Exception
    {
        // The package gets an ApplicationInfo so its enabled flag is set; the contact test
        // installs the Facebook package disabled and then again enabled to switch between web and
        // app addresses.
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = enabled;
        packageManager.installPackage(info);
        // The activity is named after the package, e.g. "mail.app" gets "mail.app.Main".
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        packageManager.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents handed to startActivity only match filters that carry the default
        // category, so without it the fake app would never be chosen.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A value with a slash, such as "text/plain", is added as a MIME type; anything else, such
        // as "mailto" or "https", is added as a URI scheme.
        if (data.contains("/"))
            filter.addDataType(data);
        else
            filter.addDataScheme(data);
        packageManager.addIntentFilterForActivity(activity, filter);
    }

    static Intent started(Activity activity, Class<?> screen)
    {
        // getNextStartedActivity removes the intent it returns, so successive calls check
        // successive starts; if nothing was started the null intent makes the next line throw and
        // the test fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void assertMenu(Activity activity, boolean dropdown, boolean open)
    {
        // 300 ms of looper time lets the open or close animation finish before the views are read.
        idle(300);
        View layout = activity.findViewById(dropdown ? R.id.DropdownMenuLayout : R.id.InfoMenuLayout);
        assertEquals(open ? View.VISIBLE : View.INVISIBLE, layout.getVisibility());
        // A closed menu rests shifted up by the dropdown_menu_T dimension and an open one at 0;
        // the check below allows half a pixel of difference.
        float up = open ? 0 : -activity.getResources().getDimension(R.dimen.dropdown_menu_T);
        assertEquals(up, activity.findViewById(dropdown ? R.id.DropdownMenu : R.id.InfoMenu).getTranslationY(), 0.5f);
        // Only a closed menu is checked here: its background must be disabled so it no longer
        // takes taps.
        assertTrue(open || !activity.findViewById(dropdown ? R.id.DropdownMenuBackground : R.id.InfoMenuBackground).isEnabled());
    }

    @Test
    public void mainScreenOpensTheCourseMenusAndShowsTheFirstTooltipOncePerResume()
    {
        // The Chronometer ticks only in a window the device shows.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        ActivityController<MainScreen> controller = Robolectric.buildActivity(MainScreen.class).setup();
        // The property is cleared right after setup so that activities built later in the same run
        // get the default window handling.
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        MainScreen main = controller.get();
        main.findViewById(R.id.SpeakButton).performClick();
        started(main, SpeakMenuScreen.class);
        main.findViewById(R.id.TestButton).performClick();
        started(main, TestMenuScreen.class);

        // Two passes: the first after the activity starts, the second after a pause and resume, so
        // the tooltip must come back on every resume and not only the first.
        for (int resume = 0; resume < 2; resume++)
        {
            // Each step idles to a fixed offset from the Chronometer base: no tooltip at 4.9 s,
            // the initial tooltip at 5.5 s, still visible at 10.9 s and detached by 11.5 s.
            long base = ((Chronometer)main.findViewById(R.id.Chronometer)).getBase();
            // elapsedRealtime follows the Robolectric clock that idle advances, so subtracting it
            // gives exactly the time still missing to reach the offset.
            idle(base + 4900 - SystemClock.elapsedRealtime());
            assertNull(main.tooltipView);
            idle(base + 5500 - SystemClock.elapsedRealtime());
            assertSame(openTooltip, main.tooltipView);
            assertSame(main.findViewById(R.id.RootLayout), main.tooltipView.getParent());
            assertEquals(main.getString(R.string.tooltip_initial), main.tooltipView.getText().toString());
            idle(base + 10900 - SystemClock.elapsedRealtime());
            assertEquals(View.VISIBLE, main.tooltipView.getVisibility());
            idle(base + 11500 - SystemClock.elapsedRealtime());
            assertNull(main.tooltipView.getParent());
            // The next pass reads the base again, so its timings count from whatever base the
            // resume leaves.
            controller.pause().resume();
        }
    }

    @Test
    public void longPressShowsAViewsTooltipReleaseHidesItAndTheInfoMenuTogglesThem()
    {
        MainScreen main = Robolectric.setupActivity(MainScreen.class);
        View speak = main.findViewById(R.id.SpeakButton);
        View test = main.findViewById(R.id.TestButton);
        speak.performLongClick();
        // The first tooltip is kept so that, after the next long press, it can be checked as
        // detached.
        View speakTooltip = openTooltip;
        assertEquals(main.getString(R.string.tooltip_speak_button), openTooltip.getText().toString());
        // Another long press replaces it; releasing a view whose tooltip is hidden keeps the open one.
        test.performLongClick();
        assertNull(speakTooltip.getParent());
        assertEquals(main.getString(R.string.tooltip_test_button), openTooltip.getText().toString());
        // Speak's tooltip is no longer the open one, so its release must leave the test button's
        // tooltip shown.
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.VISIBLE, openTooltip.getVisibility());
        // A cancel on the view that owns the open tooltip closes it and clears openTooltip.
        test.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertNull(openTooltip);
        View unnamed = new View(main);
        // A tooltip made with empty text opens nothing on a long press.
        BaseScreenActivity.createTooltip(main, unnamed, "");
        unnamed.performLongClick();
        assertNull(openTooltip);

        // The info menu holds the Tooltips toggle clicked next.
        main.findViewById(R.id.InfoButton).performClick();
        ImageView icon = (ImageView)main.findViewById(R.id.Tooltips);
        icon.performClick();
        // The toggle stores false under "tooltips" in the "BaseScreenActivity" preferences, whose
        // default read here is true.
        assertFalse(main.getSharedPreferences("BaseScreenActivity", Context.MODE_PRIVATE).getBoolean("tooltips", true));
        assertEquals(R.drawable.tooltips_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
        speak.performLongClick();
        assertNull(openTooltip);
        // A second click turns tooltips back on, and its icon and long presses follow.
        icon.performClick();
        assertEquals(R.drawable.tooltips_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
        speak.performLongClick();
        assertEquals(View.VISIBLE, openTooltip.getVisibility());
    }

    @Test
    public void infoMenuOpensEachEntryWithTheCurrentScreensEntryDisabled()
    {
        MainScreen main = Robolectric.setupActivity(MainScreen.class);
        assertMenu(main, false, false);
        // entries and screens are parallel arrays: entry i must start screens[i].
        int[] entries = { R.id.ContactUs, R.id.HowThisWorks, R.id.LicenseAgreement, R.id.PrivacyStatement, R.id.SubscribeNow };
        Class<?>[] screens = { ContactUsScreen.class, HowThisWorksScreen.class, LicenseAgreementScreen.class,
                PrivacyStatementScreen.class, SubscriptionScreen.class };
        BaseScreenActivity screen = null;
        for (int i = 0; i < entries.length; i++)
        {
            main.findViewById(R.id.InfoButton).performClick();
            assertMenu(main, false, true);
            main.findViewById(entries[i]).performClick();
            Intent next = started(main, screens[i]);
            // Every entry starts its screen with FLAG_ACTIVITY_CLEAR_TOP.
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertMenu(main, false, false);
            // Index 4, SubscribeNow, is not built; each of the other four screens must show its
            // own entry disabled in its info menu. After the loop screen holds the
            // PrivacyStatementScreen.
            if (i < 4)
            {
                screen = Robolectric.buildActivity(screens[i].asSubclass(BaseScreenActivity.class), next).setup().get();
                screen.findViewById(R.id.InfoButton).performClick();
                assertFalse(screen.findViewById(entries[i]).isEnabled());
            }
        }
        // MainScreen stays alive while it opens these screens.
        assertFalse(main.isFinishing());
        // A tap beside the menu collapses it; other screens finish as they navigate.
        screen.findViewById(R.id.InfoMenuLayout).performClick();
        assertMenu(screen, false, false);
        screen.findViewById(R.id.ContactUs).performClick();
        started(screen, ContactUsScreen.class);
        // The privacy screen, unlike MainScreen, finishes once it starts another screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dropdownMenuOpensTheOtherCourseMenuAndCollapsesOnAnOutsideTap()
    {
        // The test menu is the current course menu, so its own DropdownTest entry is disabled.
        TestMenuScreen menu = Robolectric.setupActivity(TestMenuScreen.class);
        assertMenu(menu, true, false);
        menu.findViewById(R.id.MenuButton).performClick();
        assertMenu(menu, true, true);
        assertFalse(menu.findViewById(R.id.DropdownTest).isEnabled());
        // A tap on the layout around the open menu closes it again.
        menu.findViewById(R.id.DropdownMenuLayout).performClick();
        assertMenu(menu, true, false);
        menu.findViewById(R.id.MenuButton).performClick();
        menu.findViewById(R.id.DropdownSpeak).performClick();
        started(menu, SpeakMenuScreen.class);
        // Choosing the other course menu finishes this one.
        assertTrue(menu.isFinishing());

        SpeakMenuScreen speak = Robolectric.setupActivity(SpeakMenuScreen.class);
        // In the speak menu it is DropdownSpeak that is disabled.
        assertFalse(speak.findViewById(R.id.DropdownSpeak).isEnabled());
    }

    /**
     * Clicks the view and returns the data URI of the activity it started; the view's context must
     * be an Activity for the cast to hold.
     */
    private static String opened(View view)
    {
        view.performClick();
        return shadowOf((Activity)view.getContext()).getNextStartedActivity().getDataString();
    }

    @Test
    public void contactUsOpensMailAndTheAppsWhenEnabledElseTheirWebPages() throws Exception
    {
        ContactUsScreen contact = Robolectric.setupActivity(ContactUsScreen.class);
        ArrayList<View> found = new ArrayList<View>();
        // The Twitter entry is found through its text, and the first match is taken.
        contact.findViewById(R.id.RootLayout).findViewsWithText(found, "Twitter", View.FIND_VIEWS_WITH_TEXT);
        View email = contact.findViewById(R.id.Email);
        View facebook = contact.findViewById(R.id.Facebook);
        View twitter = found.get(0);
        email.performClick();
        // With no app able to take mailto, the email click starts nothing.
        assertNull(shadowOf(contact).getNextStartedActivity());

        installApp("mail.app", true, Intent.ACTION_SENDTO, "mailto");
        installApp("web.browser", true, Intent.ACTION_VIEW, "https");
        email.performClick();
        Intent mail = shadowOf(contact).getNextStartedActivity();
        // With a mail app present the click sends SENDTO with a bare "mailto:" and puts the
        // address, subject and text in extras.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] { "contact@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Question about the course", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello,", mail.getStringExtra(Intent.EXTRA_TEXT));
        // With only a browser, both social entries open their web pages.
        assertEquals("https://www.facebook.com/example", opened(facebook));
        assertEquals("https://twitter.com/example", opened(twitter));

        // The Facebook app is present but disabled, so its web page is still used, while the
        // enabled Twitter app gets its own twitter: address.
        installApp("com.facebook.katana", false, Intent.ACTION_VIEW, "fb");
        installApp("com.twitter.android", true, Intent.ACTION_VIEW, "twitter");
        assertEquals("https://www.facebook.com/example", opened(facebook));
        assertEquals("twitter://user?user_id=1", opened(twitter));
        // Re-installing the same package enabled switches Facebook to its fb: address.
        installApp("com.facebook.katana", true, Intent.ACTION_VIEW, "fb");
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/example", opened(facebook));
    }

    @Test
    public void licenseAgreementAndPrivacyStatementShowTheirBundledPages() throws Exception
    {
        assertPage(Robolectric.setupActivity(LicenseAgreementScreen.class), "license.htm", "License Agreement");
        assertPage(Robolectric.setupActivity(PrivacyStatementScreen.class), "privacy.htm", "Privacy Statement");
    }

    private static void assertPage(Activity screen, String page, String heading) throws Exception
    {
        WebView webView = (WebView)screen.findViewById(R.id.WebView);
        // Each page is loaded from the APK's html asset folder.
        assertEquals("file:///android_asset/html/" + page, shadowOf(webView).getLastLoadedUrl());
        // With the "\A" delimiter the Scanner returns the whole stream as one token, so html holds
        // the full page.
        String html = new Scanner(screen.getAssets().open("html/" + page), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("<h1>" + heading + "</h1>"));
    }
}
