/*
 * Drives the course screens against the course server that Device.setUp starts, the way a user
 * would, and checks the views they fill and the intents they start. Server replies and image
 * batches are delivered on the main looper, so each step waits with Device.waitFor; dialogs are
 * answered through ok, which also checks which screen, if any, follows. Failures come two ways:
 * network(false) installs a ProxySelector that throws on every lookup, which tearDown undoes after
 * each test, and private handlers are invoked by reflection with hand-built JSON. Shared
 * preferences written before a screen starts set which units are completed and which test results
 * are stored.
 */
package com.WELRIVIO.general.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;

/**
 * The course screens: the speak and test menus from the server, a unit's videos, access codes and
 * the images, each reached from its screen as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseTest
{
    /**
     * Image path on the course server started in Device.setUp; the image loader's cache is keyed
     * by the full URL.
     */
    private static final String SERVER = "http://127.0.0.1:18089/img/";
    /**
     * Captured once when the class loads, so network(true) can always restore it.
     */
    private static final ProxySelector NETWORK = ProxySelector.getDefault();

    @Before
    public void setUp() throws Exception
    {
        Device.setUp();
    }

    @After
    public void tearDown()
    {
        // Restores the network even when a test fails while it is down, so later tests are not
        // left offline.
        network(true);
    }

    /** Starts a menu screen and waits until the server's course fills its table. */
    private static <T extends CourseMenuScreen> T menu(ActivityController<T> controller)
    {
        T activity = controller.setup().get();
        // Waits only until the progress bar is no longer VISIBLE; each caller then checks the
        // table or a dialog itself.
        Device.waitFor(() -> activity.findViewById(R.id.ProgressBar).getVisibility() != View.VISIBLE);
        return activity;
    }

    private static <T extends CourseMenuScreen> T menu(Class<T> screen)
    {
        return menu(Robolectric.buildActivity(screen));
    }

    /** The unit item whose title is tagged with the unit id. */
    private static View unit(Activity menu, String id)
    {
        // Units are found by the tag on their title, and the title's parent is the clickable item.
        return (View) menu.findViewById(R.id.CourseMenu).findViewWithTag(id).getParent();
    }

    static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the unit and returns the screen it starts. */
    private static Intent open(Activity menu, String id, Class<?> screen)
    {
        unit(menu, id).performClick();
        // getNextStartedActivity removes the intent it returns, so each open sees only the screen
        // its own click started.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the dialog with the message, presses OK and checks the screen started (or none). */
    private static void ok(Activity activity, int message, Class<?> next)
    {
        // The dialog may open only after an asynchronous reply, so this waits until the latest
        // dialog is showing.
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the button's handler, so any screen it starts is recorded before the check.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // With next null, the check passes only when no screen was started.
        assertEquals(next == null ? null : next.getName(), intent == null ? null : intent.getComponent().getClassName());
    }

    /** The device's network, up or down: down, every connection the app opens fails. */
    private static void network(boolean up)
    {
        // Connections that consult the default ProxySelector fail at select, so every server
        // request in the app fails.
        ProxySelector.setDefault(up ? NETWORK : new ProxySelector()
        {
            public List<Proxy> select(URI uri)
            {
                // Wrapped because select cannot throw a checked IOException.
                throw new UncheckedIOException(new IOException("network down"));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e)
            {
            }
        });
    }

    private static SharedPreferences.Editor prefs(String file)
    {
        // Files named after the screen classes; the menus read completion flags keyed by unit id
        // from them.
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).edit();
    }

    @Test
    public void speakMenuListsUnitsAndOpensOne()
    {
        // Unit 103 is completed before the menu starts.
        prefs("SpeakMenuScreen").putBoolean("103", true).commit();
        ActivityController<SpeakMenuScreen> controller = Robolectric.buildActivity(SpeakMenuScreen.class);
        SpeakMenuScreen menu = menu(controller);
        // A purchases-updated broadcast checks billing and fetches the course again: it is listed once.
        ViewGroup table = menu.findViewById(R.id.CourseMenu);
        // Header and row count are taken before the broadcast so a rebuilt table can be
        // recognised.
        View header = table.getChildAt(0);
        int rows = table.getChildCount();
        menu.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // A new first child or a changed count means the table was rebuilt.
        Device.waitFor(() -> table.getChildAt(0) != header || table.getChildCount() != rows);
        // Same count after the rebuild: the course was not appended a second time.
        assertEquals(rows, table.getChildCount());
        assertEquals("Everyday English", text(menu, R.id.ModuleTitle));
        // units_per_row 3: the fourth unit opens a second row.
        assertEquals(3, ((ViewGroup) unit(menu, "101").getParent()).getChildCount());
        // Expected title colours for units 101 to 104: 103 completed, 102 and 104 locked.
        int[] colours = {R.color.normal_text, R.color.disabled_text, R.color.speak_finished_text, R.color.disabled_text};
        for (int i = 0; i < 4; i++)
        {
            View item = unit(menu, "10" + (i + 1));
            // Odd indices are 102 and 104; locked items have a 0.2 icon alpha and take no clicks.
            boolean locked = i % 2 == 1;
            assertEquals(menu.getColor(colours[i]), ((TextView) item.findViewById(R.id.UnitTitle)).getCurrentTextColor());
            assertEquals(locked ? 0.2f : 1f, item.findViewById(R.id.UnitIcon).getAlpha(), 0);
            assertEquals(!locked, item.isClickable());
        }

        Intent intent = open(menu, "101", SpeakVideoScreen.class);
        assertEquals("101", intent.getStringExtra("unit_id"));
        assertEquals("Greetings", intent.getStringExtra("title_translation"));
        // No session token has been stored, so the extra is absent.
        assertNull(intent.getStringExtra("token_id"));
        assertEquals("", intent.getStringExtra("access_code_token_id"));
        // Back from the unit, once it is marked completed, it takes the finished colour.
        prefs("SpeakMenuScreen").putBoolean("101", true).commit();
        // Pausing and resuming makes the menu read the completion flags again.
        controller.pause().resume();
        assertEquals(menu.getColor(R.color.speak_finished_text),
                ((TextView) unit(menu, "101").findViewById(R.id.UnitTitle)).getCurrentTextColor());
    }

    @Test
    public void menuErrorsReturnToMainScreen() throws Exception
    {
        // Down before the screen starts, so its first course request fails.
        network(false);
        SpeakMenuScreen offline = Robolectric.buildActivity(SpeakMenuScreen.class).setup().get();
        // A failed load shows the data error, and OK goes back to MainScreen.
        ok(offline, R.string.data_error, MainScreen.class);
        network(true);
        SpeakMenuScreen menu = menu(SpeakMenuScreen.class);
        // populateCourseMenu is private; calling it with only a response_code checks how each
        // error code ends.
        Method populate = CourseMenuScreen.class.getDeclaredMethod("populateCourseMenu", JSONObject.class);
        populate.setAccessible(true);
        // response_code 1 ends as a session error.
        populate.invoke(menu, new JSONObject("{\"data\":{\"response_code\":1}}"));
        ok(menu, R.string.session_error, MainScreen.class);
        // response_code 2 ends as a data error.
        populate.invoke(menu, new JSONObject("{\"data\":{\"response_code\":2}}"));
        ok(menu, R.string.data_error, MainScreen.class);

        // The purchase check is reached only behind a reported purchase: it refuses, and the
        // course it then loads keeps its locks; without a network it is a connection error.
        Method verify = CourseMenuScreen.class.getDeclaredMethod("verifyPurchase", String.class, String.class);
        verify.setAccessible(true);
        ViewGroup table = menu.findViewById(R.id.CourseMenu);
        View header = table.getChildAt(0);
        // A refused check still reloads the course, which shows as a new header.
        verify.invoke(menu, "sku", "purchase");
        Device.waitFor(() -> table.getChildAt(0) != header);
        // The second unit in the first unit row still takes no clicks.
        assertFalse(((ViewGroup) table.getChildAt(1)).getChildAt(1).isClickable());
        network(false);
        verify.invoke(menu, "sku", "purchase");
        // Offline, the same check ends in a connection error and a return to MainScreen.
        ok(menu, R.string.connection_error, MainScreen.class);
    }

    @Test
    public void testMenuOpensStatsOfCompletedUnit()
    {
        prefs("TestMenuScreen").putBoolean("103", true).commit();
        // A stored result for unit 103, kept as a JSON string; the stats screen must receive it
        // unchanged.
        prefs("TestVideoScreen").putString("103", "{\"1700000000000\":[64,2,2]}").commit();
        TestMenuScreen menu = menu(TestMenuScreen.class);
        TextView title = unit(menu, "103").findViewById(R.id.UnitTitle);
        assertEquals(menu.getColor(R.color.test_finished_text), title.getCurrentTextColor());
        // Completed test units also get the test background colour.
        assertEquals(menu.getColor(R.color.test_background_unit), ((ColorDrawable) title.getBackground()).getColor());

        Intent stats = open(menu, "103", StatsScreen.class);
        assertEquals("{\"1700000000000\":[64,2,2]}", stats.getStringExtra("achievement"));
        assertEquals("103", stats.getStringExtra("unit_id"));
        // Unit 101 has no stored completion, so it opens the video test instead of stats.
        assertEquals("101", open(menu, "101", TestVideoScreen.class).getStringExtra("unit_id"));
    }

    @Test
    public void unitVideosFillThePagerOrShowTheirError() throws Exception
    {
        // Opening through the menu gives the intent exactly as the menu builds it, reused below
        // with changed extras.
        Intent intent = open(menu(SpeakMenuScreen.class), "101", SpeakVideoScreen.class);
        SpeakVideoScreen screen = Robolectric.buildActivity(SpeakVideoScreen.class, intent).setup().get();
        Device.waitFor(() -> screen.findViewById(R.id.FrameProgressBar).getVisibility() == View.INVISIBLE);
        // Unit 101 has seven videos; the paging label counts from 1.
        assertEquals(7, screen.videoPager.getAdapter().getCount());
        assertEquals("1/7", text(screen, R.id.VideoPaging));
        // The pages' thumbnails arrive through the app's image loader, in its cache.
        Device.waitFor(() ->
        {
            // Each poll advances the clock 100 ms so the loader's delayed batch can be delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Width and height 0 are the unscaled cache key used for the thumbnail.
            return AppController.getInstance().getImageLoader().isCached(SERVER + "thumb.png", 0, 0);
        });

        // A reply with status "error" shows the connection error and returns to the speak menu.
        screen.handleVideoData(new JSONObject().put("status", "error").put("data", new JSONObject()));
        ok(screen, R.string.connection_error, SpeakMenuScreen.class);
        // 102 is closed without a subscription; an unknown session token is a session error.
        SpeakVideoScreen closed = Robolectric.buildActivity(SpeakVideoScreen.class,
                new Intent(intent).putExtra("unit_id", "102")).setup().get();
        ok(closed, R.string.data_error, SpeakMenuScreen.class);
        SpeakVideoScreen session = Robolectric.buildActivity(SpeakVideoScreen.class,
                new Intent(intent).putExtra("token_id", "expired")).setup().get();
        ok(session, R.string.session_error, SpeakMenuScreen.class);
    }

    @Test
    public void accessCodeOpensItsModule()
    {
        SubscriptionScreen screen = Robolectric.buildActivity(SubscriptionScreen.class).setup().get();
        EditText username = screen.findViewById(R.id.Username);
        EditText password = screen.findViewById(R.id.Password);
        View submit = screen.findViewById(R.id.Submit);
        username.setText("class1");
        // Submit stays off until both fields have text.
        assertFalse(submit.isEnabled());
        password.setText("apple");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // A valid code shows user_available, starts no screen and clears both fields.
        ok(screen, R.string.user_available, null);
        assertEquals("", username.getText().toString());
        assertEquals("", password.getText().toString());
        // The accepted code is kept in the app preferences under access_code.
        String code = BaseScreenActivity.getAppPreferences().getString("access_code", "");
        assertFalse(code.isEmpty());

        username.setText("class1");
        password.setText("apple");
        submit.performClick();
        // The same code again is refused as already logged in.
        ok(screen, R.string.user_already_logged, null);
        username.setText("class1");
        password.setText("banana");
        submit.performClick();
        // A wrong password keeps the username for another try.
        ok(screen, R.string.credentials_incorrect, null);
        assertEquals("class1", username.getText().toString());
        username.setText("class2");
        password.setText("pear");
        network(false);
        submit.performClick();
        // Submit is turned off while the request runs and back on once the connection error is
        // shown.
        assertFalse(submit.isEnabled());
        ok(screen, R.string.connection_error, null);
        assertTrue(submit.isEnabled());
        network(true);
        submit.performClick();
        ok(screen, R.string.user_available, null);
        String codes = BaseScreenActivity.getAppPreferences().getString("access_code", "");
        // The second code is appended after the first, separated by "|".
        assertTrue(codes.startsWith(code + "|"));

        SpeakMenuScreen menu = menu(SpeakMenuScreen.class);
        ViewGroup table = menu.findViewById(R.id.CourseMenu);
        // The two code modules follow the main course in the table, at children 3 and 5.
        assertEquals("Classroom", ((TextView) table.getChildAt(3).findViewById(R.id.ModuleTitle)).getText().toString());
        assertEquals("At Work", ((TextView) table.getChildAt(5).findViewById(R.id.ModuleTitle)).getText().toString());
        Intent intent = open(menu, "201", SpeakVideoScreen.class);
        // Units of a code module carry every stored code, joined as stored.
        assertEquals(codes, intent.getStringExtra("access_code_token_id"));
        SpeakVideoScreen videos = Robolectric.buildActivity(SpeakVideoScreen.class, intent).setup().get();
        Device.waitFor(() -> videos.findViewById(R.id.FrameProgressBar).getVisibility() == View.INVISIBLE);
        // Unit 201 has three videos.
        assertEquals("1/3", text(videos, R.id.VideoPaging));
    }

    @Test
    public void iconsArriveThroughTheImageLoader()
    {
        SpeakMenuScreen menu = menu(SpeakMenuScreen.class);
        ImageView icon = unit(menu, "101").findViewById(R.id.UnitIcon);
        // ImageLoader hands its answers over in batches, 100 ms after they arrive.
        Device.waitFor(() ->
        {
            // Same 100 ms step as for the thumbnails: each poll lets one delayed batch through.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return icon.getDrawable() instanceof BitmapDrawable;
        });
        // The course server's icon is 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertTrue(AppController.getInstance().getImageLoader().isCached(SERVER + "icon.png", 0, 0));
    }
}
