package com.bratator.FacilotabS;

import android.content.Intent;
import android.os.Bundle;

import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Storage.ManageDisk;

public class SettingsKeyboardActivity extends BaseSplitActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Writes "12" to action.txt before opening the splash screen, which can then read that
		// value.
		try  {
			FileHelper.setDataFile(ManageDisk.getPathFile(this, "action.txt", null, ManageDisk.TFolder.tfDefault), "12", this);
			Intent i = new Intent(this, SplashScreen.class);
			// This activity then finishes, so it is not left under the app to write the file and
			// open the splash screen again when it comes back to the front.
			startActivity(i);
			finish();
		} catch (Exception e) {
			GestionLog.logError("SettingsKeyboardActivity.onResume : " + e.getMessage());
			e.printStackTrace();
		}
	}
}
