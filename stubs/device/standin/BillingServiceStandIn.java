/*
 * Stand-in for the device's Play billing service, compiled with the tests only. It answers unpaid:
 * billing is supported, nothing is owned and no buy goes through (a buy intent only opens an
 * activity; the flow ends when a test delivers its result). Only a test's own call to
 * addOwnedPurchase gives it owned purchases. register() makes it the service the device resolves
 * and binds under Robolectric.
 */
package standin;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The billing service stand-in.
 */
public class BillingServiceStandIn
extends IInAppBillingService.Stub
{
    public static final ComponentName COMPONENT = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final int BILLING_UNAVAILABLE = 3;

    private final Context context;
    private final ArrayList<String> ownedSkus = new ArrayList<String>();
    private final ArrayList<String> ownedData = new ArrayList<String>();
    private final ArrayList<String> ownedSignatures = new ArrayList<String>();

    public BillingServiceStandIn(Context context)
    {
        this.context = context;
    }

    /**
     * Makes a new stand-in the billing service that the application's package manager resolves
     * and that binding to it connects.
     *
     * @param app the application
     * @return the registered stand-in
     */
    public static BillingServiceStandIn register(Application app)
    {
        ShadowPackageManager packageManager = Shadows.shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(COMPONENT);
        packageManager.addIntentFilterForService(COMPONENT, new IntentFilter(BIND_ACTION));
        BillingServiceStandIn service = new BillingServiceStandIn(app);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT, service);
        return service;
    }

    /**
     * Adds an owned purchase, as a test's own call. The SKU is the data's productId.
     */
    public synchronized void addOwnedPurchase(String json, String signature)
    {
        try
        {
            ownedSkus.add(new JSONObject(json).getString("productId"));
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
        ownedData.add(json);
        ownedSignatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return "subs".equals(type) || "inapp".equals(type) ? 0 : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(ownedSkus));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
        return bundle;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        try
        {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
                details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "1.00").toString());
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        return buyIntent(sku);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload)
    {
        return buyIntent(newSku);
    }

    private Bundle buyIntent(String sku)
    {
        Intent intent = new Intent("com.android.vending.billing.PURCHASE").setPackage(COMPONENT.getPackageName()).putExtra("sku", sku);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    private static Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
