/*
 * Callbacks for the billing client's setup finishing or failing.
 */
package com.bratator.utils.Licence.InAppBilling;

public interface OnClientStatListener {
	public void OnSetupFinish();
	public void OnError();
}
