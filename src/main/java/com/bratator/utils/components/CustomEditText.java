/*
 * EditText that ties keyboard handling to the rest of the app. A long press focuses the field and
 * opens the soft keyboard. Enter closes the keyboard for single-line, done-action or password
 * fields. A Back press seen before the input method reports the keyboard as hidden to a registered
 * listener. It also exposes a shared input filter that rejects inserted text containing emoji-like
 * characters, and its listeners and ManagerInterface are supplied by setters after inflation.
 */
package com.bratator.utils.components;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.utils.GestionLog;
import com.bratator.utils.KeyboardUtil;

public class CustomEditText extends EditText
{

	ManagerInterface mi = null;
	ManagerInterface.OnEventKeyboard onEventKeyboard = null;
	KeyboardUtil.OnKeyboardEvent onEventKeyboardView = null;
	private long lastTimefocus = -1;
	Context context;
	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnLongClickListener(new OnLongClickEdit());
		setOnKeyListener(new OnKeyListenerEdit());
		this.context = context;
		
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key-down half of Back triggers the listener, so one press notifies once. The
		// event is still passed on so the input method can close itself.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					if (onEventKeyboardView != null)
					{
						onEventKeyboardView.onKeyboardHidden();
					}
					break;
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

	//Listener
	public void setOnEventKeyboardView(KeyboardUtil.OnKeyboardEvent onEvent)
	{
		this.onEventKeyboardView = onEvent;
	}
    public void setManagerInterface(ManagerInterface mi)
    {
        this.mi = mi;
        // mi must be non-null, as it is dereferenced here.
        this.onEventKeyboard = mi.getOnEventKeyboard();
    }
    private class OnLongClickEdit implements View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View view)
        {
            try
            {
                if (view instanceof EditText)
                {

                    EditText editText = (EditText) view;

                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    editText.requestFocus();
                    ManagerInterface.showKeyboard(editText);

                }
            }catch(Exception e)
            {
                GestionLog.logError("CustomEditText.OnLongClickEdit.onLongClick : "+e.getMessage());
            }

            // Returning false leaves the long click unconsumed, so the field's default long-press
            // handling still runs after the keyboard is shown.
            return false;
        }
    }

    private class OnKeyListenerEdit implements View.OnKeyListener
    {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event)
        {
            try {
                if(event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:
                            // Any one of the three conditions is enough. For a multi-line field
                            // with none of them, Enter falls through, false is returned and the
                            // key is left to the default handling.
                            if(getMaxLines() == 1 || (getImeOptions() & EditorInfo.IME_ACTION_DONE) > 0 || (getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) > 0 )
                            {
                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(CustomEditText.this.getApplicationWindowToken(), 0);//hidekeyboard.
                                // Consuming the Enter key-down stops the field from acting on it
                                // once the keyboard is hidden.
                                return true;
                            }
                    }
                }
            }catch (Exception e)
            {
                GestionLog.logError("OnKeyListenerEdit.onKey : "+e.getMessage());
            }
            return false;
        }

    }

	public static InputFilter EMOJI_FILTER = new InputFilter() {
		   @Override
		   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		      // If any character of the new range is a surrogate (half of a character outside the
		      // basic plane, as most emoji are) or an other-symbol, the whole insertion is
		      // replaced by an empty string. Returning null keeps the source unchanged, so pasting
		      // "ok" followed by an emoji inserts nothing at all.
		      for (int index = start; index < end; index++) {
		         int type = Character.getType(source.charAt(index));
		         if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
		            return "";
		         }
		      }
		      return null;
		   }
		};
}
