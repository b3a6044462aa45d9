/*
 * A text view that shortens one marked region of its text to fit the measured width and leaves the
 * text around it intact. Each measure pass restarts a 500 ms main-thread timer. When the timer
 * fires, controlText finds a span keyed by an EllipsizeRange constant, ellipsizes the text inside
 * it and displays the result. The full text is kept in originalText and returned by getText. The
 * text watcher clears it on any change, so the next run starts from the new text.
 */
package com.bratator.utils.components;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.bratator.utils.GestionLog;

public class TrimmedTextView extends androidx.appcompat.widget.AppCompatTextView {

    /**
     * Full text before shortening; null while the displayed text has not been shortened.
     */
    private CharSequence originalText;
    private SpannableStringBuilder builder = new SpannableStringBuilder();
    private RControlTxt rControlTxt = new RControlTxt();
    private Handler handler = new Handler(Looper.getMainLooper());

    public TrimmedTextView(Context context) {
        this(context, null);
    }

    public TrimmedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrimmedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        addTextChangedListener(textCacheInvalidator);
    }

    @Override
    public CharSequence getText() {
        // Callers get the full text, not the shortened copy on screen.
        return originalText == null ? super.getText() : originalText;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Removing the pending run first debounces: several measure passes within 500 ms lead to a
        // single controlText call.
        handler.removeCallbacks(rControlTxt);
        handler.postDelayed(rControlTxt, 500);
    }

    private void controlText(){
        Layout layout = getLayout();
        CharSequence txt = getText();

        if(txt instanceof Spanned) {
            int txtLstart = 0;
            int txtLend = 0;
            TextUtils.TruncateAt ellipsizeAt;
            Spanned spanned = (Spanned) txt;
            // The span object is the enum constant itself. A START mark takes priority, END is
            // checked only when START is absent, and with neither mark the text is left unchanged.
            txtLstart = spanned.getSpanStart(EllipsizeRange.ELLIPSIS_AT_START);
            if (txtLstart >= 0) {
                ellipsizeAt = TextUtils.TruncateAt.START;
                txtLend = spanned.getSpanEnd(EllipsizeRange.ELLIPSIS_AT_START);

            } else {
                txtLstart = spanned.getSpanStart(EllipsizeRange.ELLIPSIS_AT_END);
                if (txtLstart < 0) {
                    return;
                }
                ellipsizeAt = TextUtils.TruncateAt.END;
                txtLend = spanned.getSpanEnd(EllipsizeRange.ELLIPSIS_AT_END);
            }
            builder.clear();
            // The text outside the span plus horizontal padding gives the width that the marked
            // part cannot use.
            builder.append(txt, 0, txtLstart)
                    .append(txt, txtLend, txt.length());
            final float widthOther = Layout.getDesiredWidth(builder, layout.getPaint()) + getPaddingEnd() + getPaddingStart();
            CharSequence txtIn = txt.subSequence(txtLstart, txtLend);
            // E.g. a measured width of 300 px, with 120 px taken by the other text and padding,
            // leaves 180 px for the span's content.
            float width = getMeasuredWidth() - widthOther;

            CharSequence txtOut = TextUtils.ellipsize(txtIn, layout.getPaint(), width, ellipsizeAt);
            // A shorter result means ellipsize had to cut the span to fit.
            if (txtOut.length() < txtIn.length()) {
                builder.clear();
                builder.append(txt, 0, txtLstart)
                        .append(txtOut)
                        .append(txt, txtLend, txt.length());
                // Nothing to do when the shortened text is already the one on screen.
                if (TextUtils.equals(builder, super.getText())) {
                    return;
                }
                setText(builder);
                // Set after setText on purpose: setText fires the watcher, which clears
                // originalText, so an earlier assignment would be lost.
                originalText = txt;
                // The new layout measures again and reschedules this check; the equality test
                // above stops the replacement from repeating.
                requestLayout();
                invalidate();
            }
        }
    }

    private class RControlTxt implements Runnable {
        @Override
        public void run() {
            try {
                controlText();
            }catch (Exception ex){
                // Errors are logged so that a failure inside the posted runnable does not escape
                // on the main thread.
                GestionLog.logError("RControlTxt : " + ex.getMessage());
            }
        }
    }

    private final TextWatcher textCacheInvalidator = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            originalText = null;
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Span markers that choose which end of the marked range receives the ellipsis.
     */
    public enum EllipsizeRange {
        ELLIPSIS_AT_START, ELLIPSIS_AT_END;
    }

}
