/*
 * Runs the app's billing paths with BillingServiceStandIn, registered by Device.setUp, as the
 * device's billing service, and checks them mostly by counting log lines and reading Robolectric's
 * records of bound services, receivers and started activities. Billing answers arrive on the main
 * looper, so each step waits with Device.waitFor until a count or view state changes. The last
 * test bypasses the service: it takes BillingManager's private inventory listener by reflection
 * and feeds it inventories built through Inventory's package-private adders, so the manager's
 * choice can be checked one inventory at a time.
 */
package com.WELRIVIO.general.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.WELRIVIO.ui.BillingHelper;
import com.WELRIVIO.ui.ErrorInfo;
import com.WELRIVIO.ui.Inventory;
import com.WELRIVIO.ui.Purchase;
import com.WELRIVIO.ui.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BillingServiceStandIn;

/**
 * Billing on the screens, with the Play billing stand-in as the device's billing service (it
 * answers unpaid), and BillingManager's choice of the purchase it reports.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    /**
     * The broadcast the screens listen for while billing is set up; sending it makes them check
     * again.
     */
    private static final Intent UPDATED = new Intent("com.android.vending.billing.PURCHASES_UPDATED");

    @Before
    public void setUp() throws Exception
    {
        // Each test gets fresh preferences state, course server, billing service, camera and
        // permissions.
        Device.setUp();
    }

    private static long logged(String tag, String message)
    {
        // Matches by prefix so messages with trailing detail count; counts grow through a test,
        // hence the waits on 1, then 2.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.startsWith(message)).count();
    }

    /** Setup binds and reports once; a purchases-updated broadcast checks again; the end releases billing. */
    @Test
    public void mainScreenChecksAndReleasesBilling()
    {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<MainScreen> main = Robolectric.buildActivity(MainScreen.class).setup();
        // The first "no purchase" line means setup bound the service and its first query answered.
        Device.waitFor(() -> logged("onCreate Main", "no purchase") == 1);
        assertEquals(1, app.getBoundServiceConnections().size());
        main.get().sendBroadcast(UPDATED);
        // A second line shows the receiver ran another query over the same single binding.
        Device.waitFor(() -> logged("onCreate Main", "no purchase") == 2);
        // Destroying the screen must unregister the receiver and unbind the one connection it
        // bound.
        main.pause().stop().destroy();
        assertFalse(app.hasReceiverForIntent(UPDATED));
        assertEquals(1, app.getUnboundServiceConnections().size());
    }

    /** Each button runs the check, then the flow for its SKU, whose cancelled result reaches the helper. */
    @Test
    public void subscribeButtonsStartUnpaidPurchases()
    {
        SubscriptionScreen screen = Robolectric.buildActivity(SubscriptionScreen.class).setup().get();
        Device.waitFor(() -> logged("CheckSubscription", "no purchase") == 1);
        int[] buttons = {R.id.Monthly, R.id.Trimonthly, R.id.Yearly};
        int[] skus = {R.string.subscription_monthly, R.string.subscription_trimonthly, R.string.subscription_yearly};
        ShadowActivity shadow = shadowOf(screen);
        for (int i = 0; i < buttons.length; i++)
        {
            screen.findViewById(buttons[i]).performClick();
            // The flow is launched only after its check answers, so the launch is awaited before
            // it is taken.
            Device.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult buy = shadow.getNextStartedActivityForResult();
            // Each click runs one more check before its flow: one from setup plus one per click, i
            // + 2 after click i.
            assertEquals(i + 2, logged("CheckSubscription", "no purchase"));
            assertEquals(screen.getString(skus[i]), buy.intent.getStringExtra("sku"));
            // Cancelling the launched flow sends the result back to the helper, which reports
            // -1007 to the screen.
            shadow.receiveResult(buy.intent, Activity.RESULT_CANCELED, null);
            assertEquals(i + 1, logged("Subscription\u00a0Screen", "onIabPurchaseFinished: ErrorInfo -1007"));
        }
    }

    /** An owned purchase whose signature does not verify against the empty licence key is dropped. */
    @Test
    public void unverifiedPurchaseDoesNotReachTheMenu()
    {
        // Recorded before the menu starts, so the menu's first query already returns it.
        Device.billing.addOwnedPurchase("{\"productId\":\"subscription.monthly\",\"purchaseState\":0,\"autoRenewing\":true}", "c2lnbmF0dXJl");
        SpeakMenuScreen menu = Robolectric.buildActivity(SpeakMenuScreen.class).setup().get();
        Device.waitFor(() -> menu.findViewById(R.id.ProgressBar).getVisibility() == View.INVISIBLE);
        assertEquals(1, logged("BillingManager", "ownedSkus =  []"));
    }

    private static Purchase purchase(String sku, int state, boolean renewing) throws Exception
    {
        // Only the three fields the manager's choice reads are set.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + ",\"autoRenewing\":" + renewing + "}", "");
    }

    /** Builds an inventory as BillingHelper fills it: each purchase with its details. */
    private static Inventory inventory(Purchase... purchases) throws Exception
    {
        Inventory inventory = new Inventory();
        // Both adders are package-private, so reflection is the only way in from this package.
        Method addPurchase = Inventory.class.getDeclaredMethod("addPurchase", Purchase.class);
        Method addDetails = Inventory.class.getDeclaredMethod("addSkuDetails", SkuDetails.class);
        addPurchase.setAccessible(true);
        addDetails.setAccessible(true);
        for (Purchase purchase : purchases)
        {
            addPurchase.invoke(inventory, purchase);
            // Each purchase gets details under the same SKU, as a real query leaves them.
            addDetails.invoke(inventory, new SkuDetails("{\"productId\":\"" + purchase.getSku() + "\"}"));
        }
        return inventory;
    }

    /** A failed setup or query reports null; a good query reports the purchase BillingManager chooses. */
    @Test
    public void eachCheckReportsOneChoice() throws Exception
    {
        List<Purchase> reports = new ArrayList<Purchase>();
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Without the service, binding fails and setup ends without registering the
        // purchases-updated receiver.
        shadowOf(activity.getPackageManager()).removeService(BillingServiceStandIn.COMPONENT);
        // reports::add keeps every report in order, null included.
        BillingManager manager = new BillingManager(activity, reports::add);
        manager.startSetup();
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(UPDATED));
        // The private listener is taken out so inventories can be fed with no service behind them.
        Field field = BillingManager.class.getDeclaredField("queryListener");
        field.setAccessible(true);
        BillingHelper.QueryInventoryFinishedListener query = (BillingHelper.QueryInventoryFinishedListener) field.get(manager);
        ErrorInfo ok = new ErrorInfo(0, "ok");

        // A failed query reports null, after the null from the failed setup.
        query.onQueryInventoryFinished(new ErrorInfo(-1003, "failed"), null);
        // the last usable one wins, and state 1 is skipped even when renewing
        Purchase kept = purchase("b", 2, false);
        // a (state 0, not renewing) is usable but b later replaces it, and c (state 1) is skipped,
        // so b is reported.
        query.onQueryInventoryFinished(ok, inventory(purchase("a", 0, false), kept, purchase("c", 1, true)));
        // only a state-0 auto-renewing one ends the search
        Purchase renewing = purchase("e", 0, true);
        // d is renewing but state 2, so the search goes on; e is state 0 and renewing, so it is
        // reported and f never replaces it.
        query.onQueryInventoryFinished(ok, inventory(purchase("d", 2, true), renewing, purchase("f", 0, false)));
        // Nothing usable in the inventory: null is reported.
        query.onQueryInventoryFinished(ok, inventory(purchase("g", 1, false)));

        // Five reports: failed setup, failed query, then one per inventory.
        assertEquals(Arrays.asList(null, null, kept, renewing, null), reports);
    }
}
