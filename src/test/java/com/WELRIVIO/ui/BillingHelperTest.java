/*
 * Checks how BillingHelper's handleActivityResult turns a purchase flow's result into the
 * listener's result. An RSA key pair made in the test gives the helper its Base64 public key and
 * signs purchase data, while a second pair signs data that must fail. finish launches a flow and
 * feeds it one result, each listener result is logged as text, and code reads the number back out.
 */
package com.WELRIVIO.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.WELRIVIO.general.en.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

/**
 * BillingHelper's reading of a purchase flow's result, with a throwaway key pair made here as the
 * licence key of a helper this test builds (the app's own key stays empty).
 */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest
{
    /**
     * The setup result first, then one line per finished flow, as result and sku.
     */
    private final List<String> results = new ArrayList<String>();
    private BillingHelper helper;
    private Activity activity;

    /**
     * The flow always asks with request code 7, so any other requestCode is not its result.
     */
    private boolean finish(int requestCode, int resultCode, Intent data)
    {
        helper.launchPurchaseFlow(activity, "subscription.yearly", 7, (result, purchase) -> results.add(result + " " + (purchase == null ? null : purchase.getSku())));
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Signs the UTF-8 JSON with SHA1withRSA and puts it, Base64 without line breaks, with the
     * response code into the result's extras.
     */
    private static Intent data(int code, String json, PrivateKey key) throws Exception
    {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        return new Intent().putExtra("RESPONSE_CODE", code).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void handleActivityResultReadsTheFlowsResult() throws Exception
    {
        Device.setUp();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        KeyPair keys = generator.generateKeyPair();
        KeyPair other = generator.generateKeyPair();
        activity = Robolectric.setupActivity(Activity.class);
        helper = new BillingHelper(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        helper.startSetup(result -> results.add(result.toString()));
        // Runs work posted to the main looper, so the setup result is logged before any flow.
        shadowOf(Looper.getMainLooper()).idle();
        String json = "{\"productId\":\"subscription.yearly\",\"purchaseState\":0}";

        // 8 is not the launched 7: false, and nothing is logged.
        assertFalse(finish(8, Activity.RESULT_OK, data(0, json, keys.getPrivate())));
        finish(7, Activity.RESULT_CANCELED, null);
        finish(7, 5, null);
        finish(7, Activity.RESULT_OK, null);
        finish(7, Activity.RESULT_OK, data(6, json, keys.getPrivate()));
        // Signed by the other pair, so it fails against the helper's key.
        finish(7, Activity.RESULT_OK, data(0, json, other.getPrivate()));
        finish(7, Activity.RESULT_OK, data(0, json, keys.getPrivate()));
        // No flow is waiting now, so even code 7 is not handled.
        assertFalse(helper.handleActivityResult(7, Activity.RESULT_OK, null));

        assertEquals(7, results.size());
        assertEquals("ErrorInfo 0: Setup successful.", results.get(0));
        assertEquals(-1007, code(results.get(1)));
        assertEquals(-1008, code(results.get(2)));
        assertEquals(-1004, code(results.get(3)));
        assertEquals(6, code(results.get(4)));
        assertEquals(-1005, code(results.get(5)));
        assertEquals("ErrorInfo 0: Purchase successful. subscription.yearly", results.get(6));
    }

    /**
     * "ErrorInfo -1007: text null" splits on spaces and colons into ErrorInfo, -1007 and the rest,
     * so index 1 is the code.
     */
    private static int code(String result)
    {
        return Integer.parseInt(result.split("[ :]")[1]);
    }
}
