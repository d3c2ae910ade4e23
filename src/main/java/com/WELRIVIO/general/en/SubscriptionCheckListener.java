/*
 * Receives the purchase BillingManager chose, or null when none.
 */
package com.WELRIVIO.general.en;

import com.WELRIVIO.ui.Purchase;

public interface SubscriptionCheckListener {
	public void onSubscriptionChecked(Purchase subscription);
}
