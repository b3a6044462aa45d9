/*
 * Callbacks a purchase flow relies on: it supplies the current sku, user email and language, and
 * is told of server or purchase errors, completion, verification and pending purchases.
 */
package com.bratator.utils.Licence.InAppBilling;

import com.android.billingclient.api.Purchase;

public interface OnPurchaseListener {
	public String getCurrentPurchaseSku();
	public String getEmailUserPurchase();
	public String getLanguageUserPurchase();
	public OnPurchaseListener setSkuCurrent(String sku);
	public void onErrorServer(int responseCode);
	public void onErrorPurchase(int responseCode);
	public boolean onPurchaseComplete(Purchase purchase);
	public void onPurchaseVerification();
	public void onPurchasePending(Purchase purchase);
}
