/*
 * Activity that shows the keyboard's main layout and leaves everything else to BaseSplitActivity.
 */
package com.bratator.keyboardFacilotabS;

import android.os.Bundle;

import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.R;

public class CDIPMainActivity extends BaseSplitActivity
{

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main_keyboard);
   }

}
