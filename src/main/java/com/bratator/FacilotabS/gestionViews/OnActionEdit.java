/*
 * Callback with a single method, run when an edit action completes.
 */
package com.bratator.FacilotabS.gestionViews;

public interface OnActionEdit {
	public void onActionDone();
}
