/*
 * Wraps a BillingHelper to find the user's current subscription purchase and report it to a
 * SubscriptionCheckListener. The constructor only builds the inventory callback. startSetup
 * creates and starts the helper once; when setup succeeds it registers a receiver for the
 * purchases-updated broadcast and queries inventory, and later startSetup calls and each broadcast
 * (through onEvent) query again. Every finished query, and every setup that does not succeed, ends
 * in one onSubscriptionChecked call, with null when no usable purchase is found. The owned SKU
 * list from the last successful query is what launchPurchase uses to pick a plain purchase or an
 * upgrade, and dispose unregisters the receiver and releases the helper.
 */
package com.WELRIVIO.general.en;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.WELRIVIO.ui.BillingHelper;
import com.WELRIVIO.ui.ErrorInfo;
import com.WELRIVIO.ui.EventReceiver;
import com.WELRIVIO.ui.Inventory;
import com.WELRIVIO.ui.Purchase;
import com.WELRIVIO.ui.SkuDetails;

import java.util.ArrayList;

public class BillingManager implements EventReceiver.Callback {
	private Activity activity;
	private BillingHelper iabHelper;
	private BillingHelper.QueryInventoryFinishedListener queryListener;
	private BillingHelper.PurchaseFinishedListener purchaseListener;
    private EventReceiver broadcastReceiver;
    private SubscriptionCheckListener listener;
    
    private static final String TAG = BillingManager.class.getSimpleName();
    /**
     * Stays null until the first successful inventory query and is replaced by each later
     * successful one; launchPurchase reads it.
     */
    private ArrayList<String> ownedSkus;

    /**
     * The query callback is built here so it already exists when startSetup's asynchronous setup
     * finishes and queries.
     */
    BillingManager(Activity activity, SubscriptionCheckListener listener) {
    	this.activity = activity;
    	this.listener = listener;
    	setupQueryListener();
    }
    
    private void notifyListener(Purchase subscription) {
    	listener.onSubscriptionChecked(subscription);
    }
    
    private void setupQueryListener() {
    	queryListener = new BillingHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(ErrorInfo error, Inventory inventory) {
            	Log.d(TAG, "onQueryInventoryFinished =  " + error.getMessage());
            	// Stays null when the query fails, so the listener then receives null.
            	Purchase subscription = null;
                if (error.isSuccess()) {
                    ownedSkus = (ArrayList<String>) inventory.getAllOwnedSkus();
                    Log.d(TAG, "ownedSkus =  " + String.valueOf(ownedSkus));
                	// This first pass only logs each owned purchase; the choice is made in the
                	// second pass.
                	for (String ownedSku : ownedSkus) {
                		Purchase purchase = inventory.getPurchase(ownedSku);
                		SkuDetails skuDetails = inventory.getSkuDetails(ownedSku);
                		if (purchase != null) {
                    		Log.d(TAG, "orderID =  " + purchase.getOrderId());
                			Log.d(TAG, "purchase " + purchase.toString());
                			Log.d(TAG, "skuDetails = " + skuDetails.toString());
    	                	Log.d(TAG, "signature = " + purchase.getSignature());
                		}
                	}

                    // Example: owned SKUs A (state 0, not auto-renewing), B (state 1), C (state 0,
                    // auto-renewing), D: A is taken, B is skipped, C replaces A and ends the loop,
                    // so D is never looked at and C is reported. With no auto-renewing purchase,
                    // the last purchase whose state is not 1 wins.
                    for (String ownedSku : ownedSkus) {
                		Purchase purchase = inventory.getPurchase(ownedSku);
                		if (purchase != null && purchase.getPurchaseState() != 1) {
                			// keep the last usable purchase, stop at an auto-renewing one
                			subscription = purchase;
                			if (purchase.getPurchaseState() == 0 && purchase.isAutoRenewing()) {
                				break;
                			}
                		}
                	}
                }
                // Runs after every query, failed or not, so each query produces exactly one
                // callback.
                notifyListener(subscription);
            }
        };
    }
	
    /**
     * The result arrives asynchronously in queryListener, which ends in notifyListener.
     */
    private void queryInventory() {
        iabHelper.queryInventoryAsync(queryListener);
    }
	
	@Override
	public void onEvent() {
		Log.d(TAG, "Received broadcast notification. Querying inventory.");
		queryInventory();
	}

	/**
	 * Stored as is and handed to both purchase flows in launchPurchase; it stays null until this
	 * is called.
	 */
	public void setPurchaseListener(BillingHelper.PurchaseFinishedListener listener) {
		purchaseListener = listener;
	}

	public void startSetup() {
		// A second call reuses the existing helper and just refreshes the subscription state.
		if (iabHelper != null) {
			queryInventory();
			return;
		}

		String licenseKey = activity.getResources().getString(R.string.license_key);
		iabHelper = new BillingHelper(activity, licenseKey);
		iabHelper.enableDebugLogging(true);
		iabHelper.startSetup(new BillingHelper.SetupFinishedListener() {
			public void onSetupFinished(ErrorInfo error) {
				if (error.isSuccess() && iabHelper != null) {
					if (iabHelper != null) {
						// The receiver is registered only once setup has succeeded, so a broadcast
						// can never query a helper that is not ready.
						broadcastReceiver = new EventReceiver(BillingManager.this);
						IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
						activity.registerReceiver(broadcastReceiver, broadcastFilter);

						Log.d(TAG, "Setup successful. Querying inventory.");
						queryInventory();
					}
				} else {
					Log.d(TAG, "Problem setting up In-app Billing: " + error);
					// Lets the caller go on with no subscription instead of waiting for a result
					// that will never come.
					notifyListener(null);
				}
			}
		});
	}

	/**
	 * Returns false when there is no helper yet or the helper did not claim the result, so the
	 * calling activity can handle it itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		
		if (iabHelper != null) {
			result = iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
		
		if (result) {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
		
		return result;
	}

	/**
	 * Returns false only when setup has not created a helper. Example: owned SKUs [a]; productId a
	 * starts a plain purchase flow, while productId b starts an upgrade flow from [a].
	 */
	public boolean launchPurchase(String productId) {
		if (iabHelper == null) {
			return false;
		}

		for (String sku : ownedSkus) {
			if (sku.equals(productId)) {
				iabHelper.launchPurchaseFlow(activity, productId, 3000, purchaseListener);
				return true;
			}
		}
		iabHelper.launchUpgradeFlow(activity, productId, ownedSkus, 3000, purchaseListener);
		return true;
	}

    public void dispose() {
        // The receiver is unregistered before the helper is released, so no broadcast can start a
        // query against a disposed helper.
        if (broadcastReceiver != null) {
            activity.unregisterReceiver(broadcastReceiver);
        }

        Log.d(TAG, "Destroying helper.");
        if (iabHelper != null) {
        	// Anything thrown by the helper's own dispose is logged and swallowed so that
        	// iabHelper is still cleared below.
        	try {
        		iabHelper.dispose();
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
            // Clearing the field lets a later startSetup build a fresh helper instead of
            // re-querying a disposed one.
            iabHelper = null;
        }
    }
    

}
