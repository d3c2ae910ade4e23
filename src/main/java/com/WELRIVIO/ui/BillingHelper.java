package com.WELRIVIO.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of the Play billing service (in-app billing API 3, subscriptions). Results come
 * as an ErrorInfo: code 0 is success, a positive code is the service's response code, and a
 * negative one is one of the ERROR_ codes below. Purchase data whose signature does not verify
 * against the licence key is dropped.
 */
public class BillingHelper
{
    /** The billing service could not be found or bound. */
    public static final int ERROR_SERVICE_UNAVAILABLE = -1001;
    /** A call came before setup succeeded or after dispose. */
    public static final int ERROR_NOT_SET_UP = -1002;
    /** The service failed to answer a call. */
    public static final int ERROR_REMOTE = -1003;
    /** The service answered with missing or malformed data. */
    public static final int ERROR_BAD_RESPONSE = -1004;
    /** A purchase's signature did not verify against the licence key. */
    public static final int ERROR_VERIFICATION_FAILED = -1005;
    /** The buy intent could not be started. */
    public static final int ERROR_SEND_INTENT_FAILED = -1006;
    /** The user cancelled the purchase flow. */
    public static final int ERROR_USER_CANCELLED = -1007;
    /** The purchase flow ended with an unknown activity result. */
    public static final int ERROR_UNKNOWN_RESULT = -1008;

    private static final String TAG = "BillingHelper";
    private static final int API_VERSION = 3;
    private static final int REPLACE_API_VERSION = 5;
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final int SKU_DETAILS_BATCH = 20;

    public interface SetupFinishedListener
    {
        void onSetupFinished(ErrorInfo result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(ErrorInfo result, Inventory inventory);
    }

    public interface PurchaseFinishedListener
    {
        void onIabPurchaseFinished(ErrorInfo result, Purchase purchase);
    }

    private final Context context;
    private final String packageName;
    private final String licenseKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private ServiceConnection connection;
    private volatile IInAppBillingService service;
    private PurchaseFinishedListener purchaseListener;
    private int purchaseRequestCode;
    private boolean purchasing;

    /**
     * Instantiates a new helper.
     *
     * @param context the context
     * @param licenseKey the Base64 X.509 RSA public key that purchase signatures verify against
     */
    public BillingHelper(Context context, String licenseKey)
    {
        this.context = context.getApplicationContext();
        this.packageName = context.getPackageName();
        this.licenseKey = licenseKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        debugLogging = enable;
    }

    /**
     * Binds the billing service and checks that it supports subscriptions. The listener hears
     * once, on the main thread.
     */
    public void startSetup(final SetupFinishedListener listener)
    {
        Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty())
        {
            listener.onSetupFinished(new ErrorInfo(ERROR_SERVICE_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }

        connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // A helper disposed before the service connected reports nothing.
                if (connection != this)
                    return;
                ErrorInfo result = new ErrorInfo(0, "Setup successful.");
                try
                {
                    checkSubscriptionsSupported(IInAppBillingService.Stub.asInterface(binder));
                }
                catch (AppException e)
                {
                    result = e.getError();
                }
                logDebug("Setup finished: " + result);
                listener.onSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                service = null;
            }
        };
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
        {
            connection = null;
            listener.onSetupFinished(new ErrorInfo(ERROR_SERVICE_UNAVAILABLE, "Billing service could not be bound."));
        }
    }

    private void checkSubscriptionsSupported(IInAppBillingService binderService) throws AppException
    {
        if (binderService == null)
            throw new AppException(ERROR_SERVICE_UNAVAILABLE, "Billing service interface unavailable.");
        int response;
        try
        {
            response = binderService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
        }
        catch (RemoteException e)
        {
            throw new AppException(ERROR_REMOTE, "Billing support check failed.", e);
        }
        if (response != 0)
            throw new AppException(response, "Subscriptions not supported.");
        service = binderService;
    }

    /**
     * Reads the owned subscriptions and their details off the main thread and reports them on it.
     * A helper that is not set up reports a failure.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ErrorInfo result = new ErrorInfo(0, "Inventory query successful.");
                Inventory inventory = null;
                try
                {
                    inventory = queryInventory();
                }
                catch (AppException e)
                {
                    result = e.getError();
                }
                final ErrorInfo finalResult = result;
                final Inventory finalInventory = inventory;
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, TAG).start();
    }

    private Inventory queryInventory() throws AppException
    {
        IInAppBillingService billing = requireService();
        Inventory inventory = new Inventory();
        String continuationToken = null;
        try
        {
            do
            {
                Bundle owned = billing.getPurchases(API_VERSION, packageName, ITEM_TYPE_SUBS, continuationToken);
                checkResponse(owned, "INAPP_PURCHASE_DATA_LIST", "Purchases query failed.");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; i < data.size(); i++)
                {
                    String signature = signatures != null && i < signatures.size() ? signatures.get(i) : null;
                    if (verify(data.get(i), signature))
                        inventory.addPurchase(parsePurchase(data.get(i), signature));
                    else
                        logDebug("Dropped a purchase whose signature does not verify: " + data.get(i));
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            }
            while (!TextUtils.isEmpty(continuationToken));

            List<String> skus = inventory.getAllOwnedSkus();
            for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH)
            {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(start, Math.min(skus.size(), start + SKU_DETAILS_BATCH))));
                Bundle details = billing.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_SUBS, query);
                checkResponse(details, "DETAILS_LIST", "Details query failed.");
                for (String json : details.getStringArrayList("DETAILS_LIST"))
                    inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        catch (RemoteException e)
        {
            throw new AppException(ERROR_REMOTE, "Inventory query failed.", e);
        }
        catch (JSONException e)
        {
            throw new AppException(ERROR_BAD_RESPONSE, "Bad details data.", e);
        }
        return inventory;
    }

    /**
     * Starts the flow that buys a subscription. The listener hears when handleActivityResult gets
     * the flow's result, or at once when the flow cannot start.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener)
    {
        launchUpgradeFlow(activity, sku, null, requestCode, listener);
    }

    /**
     * Starts the flow that replaces the old subscriptions with a new one; with no old ones it buys.
     */
    public void launchUpgradeFlow(Activity activity, String sku, List<String> oldSkus, int requestCode, PurchaseFinishedListener listener)
    {
        purchaseListener = listener;
        purchaseRequestCode = requestCode;
        try
        {
            IInAppBillingService billing = requireService();
            Bundle buy;
            if (oldSkus == null || oldSkus.isEmpty())
                buy = billing.getBuyIntent(API_VERSION, packageName, sku, ITEM_TYPE_SUBS, "");
            else
                buy = billing.getBuyIntentToReplaceSkus(REPLACE_API_VERSION, packageName, oldSkus, sku, ITEM_TYPE_SUBS, "");
            checkResponse(buy, "BUY_INTENT", "Buy intent request failed.");
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            purchasing = true;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (RemoteException e)
        {
            finishPurchase(new ErrorInfo(ERROR_REMOTE, "Buy intent request failed."), null);
        }
        catch (IntentSender.SendIntentException e)
        {
            finishPurchase(new ErrorInfo(ERROR_SEND_INTENT_FAILED, "Buy intent could not be started."), null);
        }
        catch (AppException e)
        {
            finishPurchase(e.getError(), null);
        }
    }

    /**
     * Reads the result of a purchase flow this helper started.
     *
     * @return false when no flow is waiting for this request code
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (!purchasing || requestCode != purchaseRequestCode)
            return false;
        try
        {
            finishPurchase(new ErrorInfo(0, "Purchase successful."), readPurchaseResult(resultCode, data));
        }
        catch (AppException e)
        {
            finishPurchase(e.getError(), null);
        }
        return true;
    }

    private Purchase readPurchaseResult(int resultCode, Intent data) throws AppException
    {
        if (resultCode == Activity.RESULT_CANCELED)
            throw new AppException(ERROR_USER_CANCELLED, "Purchase cancelled.");
        if (resultCode != Activity.RESULT_OK)
            throw new AppException(ERROR_UNKNOWN_RESULT, "Unknown purchase result " + resultCode + ".");
        if (data == null)
            throw new AppException(ERROR_BAD_RESPONSE, "Null data in purchase result.");
        checkResponse(data.getExtras(), "INAPP_PURCHASE_DATA", "Purchase failed.");
        String json = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (!verify(json, signature))
            throw new AppException(ERROR_VERIFICATION_FAILED, "Purchase signature verification failed.");
        return parsePurchase(json, signature);
    }

    private void finishPurchase(ErrorInfo result, Purchase purchase)
    {
        logDebug("Purchase finished: " + result);
        PurchaseFinishedListener listener = purchaseListener;
        purchasing = false;
        purchaseListener = null;
        if (listener != null)
            listener.onIabPurchaseFinished(result, purchase);
    }

    /**
     * Unbinds the service. The helper cannot be used afterwards.
     */
    public void dispose()
    {
        ServiceConnection bound = connection;
        connection = null;
        service = null;
        purchasing = false;
        purchaseListener = null;
        if (bound != null)
            context.unbindService(bound);
    }

    private IInAppBillingService requireService() throws AppException
    {
        IInAppBillingService billing = service;
        if (billing == null)
            throw new AppException(ERROR_NOT_SET_UP, "Billing helper is not set up.");
        return billing;
    }

    /**
     * Throws the bundle's response code when it is not 0, or a bad response when the result key
     * is missing.
     */
    private static void checkResponse(Bundle bundle, String resultKey, String message) throws AppException
    {
        if (bundle == null)
            throw new AppException(ERROR_BAD_RESPONSE, message + " No response.");
        Object code = bundle.get(RESPONSE_CODE);
        if (code != null && !(code instanceof Number))
            throw new AppException(ERROR_BAD_RESPONSE, message + " Bad response code " + code + ".");
        int response = code == null ? 0 : ((Number) code).intValue();
        if (response != 0)
            throw new AppException(response, message);
        if (bundle.get(resultKey) == null)
            throw new AppException(ERROR_BAD_RESPONSE, message + " No " + resultKey + ".");
    }

    private static Purchase parsePurchase(String json, String signature) throws AppException
    {
        try
        {
            return new Purchase(json, signature);
        }
        catch (JSONException e)
        {
            throw new AppException(ERROR_BAD_RESPONSE, "Bad purchase data.", e);
        }
    }

    /**
     * Tells whether the signature is a SHA1withRSA signature of the data by the licence key. An
     * empty key or signature never verifies.
     */
    private boolean verify(String data, String signature)
    {
        if (TextUtils.isEmpty(licenseKey) || TextUtils.isEmpty(signature) || data == null)
            return false;
        try
        {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(licenseKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String message)
    {
        if (debugLogging)
            Log.d(TAG, message);
    }
}
