/*
 * Builds a keyboard from an XML layout in which every key is a LatinKey, and remembers the key
 * whose first code is 10. setImeOptions relabels that key for the editor's action. If the layout
 * produced no such key, setImeOptions returns without changing anything. isTablet separately
 * estimates the physical screen diagonal.
 */
package com.bratator.keyboardFacilotabS;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.bratator.FacilotabS.R;

public class CDIPKeyboard extends Keyboard
{

   /**
    * Kept from the constructor so that isTablet can reach the window service.
    */
   private Context context;
   
   private Key mEnterKey;

   public CDIPKeyboard( Context context, int xmlLayoutResId )
   {
      super(context, xmlLayoutResId);

      this.context = context;
   }

   @Override
   protected Key createKeyFromXml( Resources res, Row parent, int x, int y, XmlResourceParser parser )
   {
      Key key = new LatinKey(res, parent, x, y, parser);

      // If several keys carry code 10, the last one parsed is the one kept.
      if (key.codes[0] == 10)
      {
         mEnterKey = key;
      }

      return key;
   }

   static class LatinKey extends Keyboard.Key
   {

      public LatinKey( Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser )
      {
         super(res, parent, x, y, parser);
      }

      @Override
      public boolean isInside( int x, int y )
      {
         // For a cancel key the touch is tested 10 pixels higher. Touches up to 10 pixels below
         // its bottom edge count as inside, and touches in its top 10 pixels do not.
         return super.isInside(x, codes[0] == KEYCODE_CANCEL ? y - 10 : y);
      }
   }

   public boolean isTablet()
   {
      boolean retour = false;
      try
      {
         // Compute screen size
         WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

         Display display = wm.getDefaultDisplay();
         DisplayMetrics displayMetrics = new DisplayMetrics();
         display.getMetrics(displayMetrics);
         // Dividing pixel counts by dots per inch gives the physical size in inches. For example,
         // 3.6 by 4.8 inches gives a diagonal of 6.0, which counts as a tablet.
         float screenWidth = displayMetrics.widthPixels / displayMetrics.xdpi;
         float screenHeight = displayMetrics.heightPixels / displayMetrics.ydpi;
         double screenInches = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
         // Tablet devices should have a screen size greater than 6 inches
         if (screenInches >= 6.0)
         {
            retour = true;
         }
      }
      catch (Exception e)
      {
         // On any failure the error is logged and the method returns false.
         Log.e("t", "error in tablet", e);
      }
      return retour;
   }

   void setImeOptions( Resources res, int options )
   {

      if (mEnterKey == null)
      {
         return;
      }

      // The mask keeps the action bits plus IME_FLAG_NO_ENTER_ACTION. An action combined with that
      // flag therefore matches no case and gets the default return icon.
      switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION))
      {
         case EditorInfo.IME_ACTION_GO:
            mEnterKey.iconPreview = null;
            mEnterKey.icon = null;
            mEnterKey.label = res.getText(R.string.label_go_key);
            break;
         case EditorInfo.IME_ACTION_NEXT:
            mEnterKey.iconPreview = null;
            mEnterKey.icon = null;
            mEnterKey.label = res.getText(R.string.label_next_key);
            break;
         case EditorInfo.IME_ACTION_SEARCH:
            // Search shows a search icon and clears the label but keeps iconPreview, unlike the other actions.
            mEnterKey.icon = res.getDrawable(android.R.drawable.ic_menu_search);
            mEnterKey.label = null;
            break;
         case EditorInfo.IME_ACTION_SEND:
            mEnterKey.iconPreview = null;
            mEnterKey.icon = null;
            mEnterKey.label = res.getText(R.string.label_send_key);
            break;
         default:
            mEnterKey.icon = res.getDrawable(R.drawable.sym_keyboard_return);
            mEnterKey.label = null;
            break;
      }
   }
}
