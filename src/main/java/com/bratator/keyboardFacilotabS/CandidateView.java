package com.bratator.keyboardFacilotabS;

import com.bratator.FacilotabS.R;

/**
 * Keyboard state shared by CDIPSoftKeyboard and CDIPKeyboardView. No view is shown.
 */
public class CandidateView
{
	/**
	 * Id of the layout shown, one of the R.integer.index_m*Keyboard ids. The ABC layout is the
	 * default, as in CDIPSoftKeyboard.loadLastKeyboardAbc.
	 */
	public static int current_keyboard = R.integer.index_mAbcKeyboard;

	/**
	 * Value of R.integer.mode_normal (0) or R.integer.mode_simple, set by preparePreferenceKeyboard.
	 */
	public static int type_complexe_keyboard = 0;
}
