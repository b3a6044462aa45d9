/*
 * A soft-keyboard view that paints every key itself, sends touches through a gesture manager, and
 * exposes keys to accessibility services as virtual views. onDraw reloads the saved theme, then
 * for each key stores it in the shared fields key_perso and canvas_perso and calls the draw
 * helpers, which read only those fields, before painting a progress bar last. dispatchTouchEvent
 * passes touches to GestionTouchKeyboard, which can hold them back or report progress through
 * EventTouch. When accessibility is active, hover and touch select keys through the mItems list
 * filled by addItem. Long presses on delete or cursor keys start a self-reposting repeater that
 * speeds up over time.
 */
package com.bratator.keyboardFacilotabS;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionTheme;
import com.bratator.utils.GestionTouchKeyboard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CDIPKeyboardView extends KeyboardView {

    public static final String FOLDER_INFOS = "facilotab/";

    public static final String FILE_THEME = "theme.txt";
    public static final String FILE_INFOS = "infos.txt";
    /**
     * A regular expression for a literal '|' character, in the form String.split expects.
     */
    public static final String separatorDataFile = "\\|";

    /**
     * Negative custom code sent to the action listener when the cancel key is long-pressed; onDraw
     * also uses it as the highlighted menu code on the simple symbols keyboard.
     */
    final static int KEYCODE_OPTIONS = -100;

    /**
     * Returned by getItemIndexUnder when no accessibility item contains the point;
     * CustomViewTouchHelper maps it to ExploreByTouchHelper.INVALID_ID.
     */
    private static final int NO_ITEM = -1;
    private static final String MSG_VALID_LONG_PRESS = "Vous pouvez l\u00e2cher la touche pour effectuer le changement de clavier.";

    /**
     * Vertical shift in pixels added to both the key background and the icon bounds, so the two
     * move together.
     */
    private final int offSet = 2;
    /**
     * Inner margin the icon must stay inside; drawIcon recomputes it for every icon.
     */
    private int margeImg = 5;
    /**
     * Both theme fields are reloaded at the start of every onDraw, so the draw helpers and
     * getColorFromAttrId read the values for the frame being drawn.
     */
    private GestionTheme.TTheme themeCurrent = GestionTheme.TTheme.ttNormal;
    private int idThemeCurrent = -1;


    /**
     * Handler() binds to the looper of the thread that builds the view; RKeyRepeat callbacks run
     * there.
     */
    private Handler handler = new Handler();
    /**
     * The pending repeat runnable; onLongPress removes it before posting a new one, and since
     * RKeyRepeat reposts the same object, this removes the whole chain.
     */
    private Runnable rKeyDelete = null;


    /**
     * Both constructors install the same listeners, touch manager and accessibility delegate, so a
     * change to one must be repeated in the other.
     */
    public CDIPKeyboardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnTouchListener(new OnTouchKeyboard());
        setOnHoverListener(new OnHoverKeyboard());

        // context is set before the touch manager is built because the manager receives it.
        this.context = context;
        gestionTouch = new GestionTouchKeyboard(this.context, this, new EventTouch());
        mTouchHelper = new CustomViewTouchHelper(this);
        // With the helper registered as delegate, accessibility services see the entries of mItems
        // as separate virtual nodes.
        ViewCompat.setAccessibilityDelegate(this, mTouchHelper);

    }

    public CDIPKeyboardView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        setOnTouchListener(new OnTouchKeyboard());
        setOnHoverListener(new OnHoverKeyboard());

        this.context = context;
        gestionTouch = new GestionTouchKeyboard(this.context, this, new EventTouch());
        mTouchHelper = new CustomViewTouchHelper(this);
        ViewCompat.setAccessibilityDelegate(this, mTouchHelper);
    }

    /**
     * The key list is pushed to the touch manager on every event so it matches the keyboard now
     * shown. Events injected through customDispatchEvent skip the manager; with accessibility
     * active, ACTION_DOWN does too, so the listeners below receive it. An exception while
     * processing is logged and the event still goes to the base view.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try
        {
            getGestionTouch().setListKey(getKeyboard().getKeys());
            if(!isCustomEvent) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && CDIPSoftKeyboard.accessibilityActivated)
                    { }
                else if(!gestionTouch.processTouch(event)) {
                    // When processTouch returns false, the event is reported as consumed without
                    // ever reaching the base KeyboardView.
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            GestionLog.logError( "activity dispatchTouchEvent : " + e.getMessage());
        }

        // ACTION_CANCEL is forwarded too, so the base view releases a held key and stops its
        // repeat. Every path returns true, so the event is always reported as consumed.
        super.dispatchTouchEvent(event);
        return true;
    }

    /**
     * The constructor's context; the drawing code reads resources, theme and system services
     * through it.
     */
    Context context;
    private  GestionTouchKeyboard gestionTouch;
    /**
     * True only during customDispatchEvent, marking an event that must not go back through the
     * gesture manager.
     */
    private boolean isCustomEvent = false;
    /**
     * Null events are ignored. The flag is set and cleared around one synchronous dispatch, so it
     * marks only this event.
     */
    public void customDispatchEvent(MotionEvent event)
    {
        if(event !=  null) {
            isCustomEvent = true;
            dispatchTouchEvent(event);
            isCustomEvent = false;
        }
    }

    public GestionTouchKeyboard getGestionTouch()
    {
        return gestionTouch;
    }


    /**
     * Transforme le fichier de configuration en string
     **/
    public static String getDatasFile(File file)
    {
        // Any failure, such as a missing file, leaves the empty string, so an unreadable file and
        // an empty one give the same result.
        String manifestCode = "";
        FileInputStream fis = null;

        try
        {

            fis = new FileInputStream(file);
            manifestCode = convertStreamToString(fis);

        } catch (Exception e)
        {

        }

        return manifestCode;
    }


    /**
     * Rejoins lines with "\n" only between them, so a final line break is dropped and "\r\n"
     * endings become "\n"; for example "a\nb\n" gives "a\nb". Bytes are decoded with the default
     * charset, and closing the reader also closes the stream. Exceptions propagate to the caller.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(line);
        }
        reader.close();

        return sb.toString();
    }

    /**
     * Mutable holder that getDimIcone fills with an icon's intrinsic size.
     */
    public class DimImage
    {
        public int width;
        public int height;
    }

    private void getDimIcone(DimImage dimImage, Drawable icone)
    {
        dimImage.width = icone.getIntrinsicWidth();
        dimImage.height = icone.getIntrinsicHeight();
    }


    /**
     * Draws key_perso's label centred in the key; the paint uses CENTER alignment, so x is the
     * key's middle. In two-colour themes a highlighted key takes the background colour for its
     * text, inverting it; otherwise the colour from setPaint is kept. When shifted, only
     * single-character labels are uppercased.
     */
    private void drawLabel(TextPaint paint, boolean isKeyPressOpt)
    {
        if(themeCurrent.isModeTwoColors()) {
            paint.setColor(getColorFromAttrId(isKeyPressOpt ? R.attr.color_background_keyboard: R.attr.color_text_keyboard));
        }
        int boxHeight = key_perso.height;
        // ascent is negative, so this sum is minus the glyph box height plus twice the descent;
        // e.g. ascent -30 and descent 8 give -22.
        float textSize = paint.descent() + paint.ascent();
        // Halving and subtracting puts the glyph box's middle at the key's middle: a 100 px key
        // with the values above gives 50 - (-11) = 61.
        int baseLine = (int) (boxHeight/2 - textSize/2);
        String str = isShifted() && key_perso.label.length() == 1 ? key_perso.label.toString().toUpperCase() : key_perso.label.toString();
        canvas_perso.drawText(str , key_perso.x + (key_perso.width / 2), (key_perso.y + baseLine) + 2, paint);
    }

    /**
     * Fits the icon inside key_perso: it starts at its intrinsic size, centred and shifted down by
     * offSet, and shrinks until it lies inside the key minus margeImg on every side. The icon is
     * then filled with a single colour through SRC_IN: the theme text colour in two-colour themes,
     * white otherwise.
     */
    private void drawIcon(Resources res)
    {
        Drawable icone = key_perso.icon;
        final DimImage dimIcone = new DimImage();
        getDimIcone(dimIcone, icone);

        int widthIcon = dimIcone.width;
        int heightIcon = dimIcone.height;

        // 10% of the icon's smaller side, truncated; a 48x64 icon gives 4 px.
        margeImg =  (int)(Math.min(widthIcon, heightIcon)*0.1);

        int largeurImage = widthIcon/2;
        int hauteurImage = heightIcon/2;

        int xCentre = (key_perso.x + (key_perso.width / 2));
        int yCentre = (key_perso.y + (key_perso.height / 2));

        Rect rect =  new Rect(xCentre-largeurImage, yCentre-hauteurImage + offSet,
                xCentre+largeurImage, yCentre+hauteurImage + offSet);

        // Each pass removes about 5% of the size from each side, truncated to whole pixels. For a
        // 96 px wide icon, the first pass trims (int)(96 - 86.4)/2 = 4 px per side, so the width
        // becomes 88.
        while(rect.left < key_perso.x + margeImg || rect.top < key_perso.y + margeImg
                || rect.right > key_perso.x + key_perso.width - margeImg
                || rect.bottom > key_perso.y + key_perso.height - margeImg)
        {
            double taille = rect.width()*0.9;
            int resteW = (int)((rect.width() - taille)/2.0);
            taille = rect.height()*0.9;
            int resteH = (int)((rect.height() - taille)/2.0);

            rect.left = rect.left + resteW;
            rect.right = rect.right - resteW;
            rect.top = rect.top + resteH;
            rect.bottom = rect.bottom - resteH;
        }

        icone.setBounds(rect);

        icone.setAlpha(255);
        if(themeCurrent.isModeTwoColors())
        {
            icone.setColorFilter(getColorFromAttrId(R.attr.color_text_keyboard), PorterDuff.Mode.SRC_IN);
        }
        else
        {
             icone.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        icone.draw(canvas_perso);
    }

    /**
     * Picks the key background. A pressed or highlighted sticky key always uses pressed_off, and
     * an unpressed sticky key uses normal_on or normal_off by its on state. Other keys follow the
     * theme: the listed colour themes use the touch_custom drawables loaded with the context
     * theme, the high-contrast themes use the _dalt drawables, and all remaining themes use the
     * defaults.
     */
    private void drawButton(Resources res, boolean isKeyPressOpt)
    {
        Drawable drawable = null;
        if (key_perso.pressed || isKeyPressOpt) {
            if (key_perso.sticky)
            {
                drawable = res.getDrawable(R.drawable.btn_keyboard_key_pressed_off);
            }
            else
            {
                switch(themeCurrent)
                {
                    case ttBlackWhite:
                    case ttBlueWhite:
                    case ttWhiteBlue:
                    case ttBlackGreen:
                    case ttBlueYellow:
                    case ttGreenBlack:
                    case ttWhiteBlack:
                    case ttYellowBlue:
                    case ttBlackYellow:
                    case ttWhitePurple:
                    case tt_BlueWhite_dmla:
                    case ttPurpleWhite:
                    case ttYellowBlack:
                    case tt_WhiteBlue_dmla:
                    case tt_BlackGreen_dmla:
                    case tt_BlackWhite_dmla:
                    case tt_BlueYellow_dmla:
                    case tt_GreenBlack_dmla:
                    case tt_BlackYellow_dmla:
                    case tt_WhiteBlack_dmla:
                    case tt_YellowBlue_dmla:
                    case tt_PurpleWhite_dmla:
                    case tt_WhitePurple_dmla:
                    case tt_YellowBlack_dmla:
                        drawable = getDrawable(R.drawable.touch_pressed_custom);
                        break;
                    case ttHighContrast:
                    case tt_HighContrast_dmla:
                        drawable = res.getDrawable(R.drawable.btn_keyboard_key_pressed_dalt);
                        break;
                    default:
                        drawable = res.getDrawable(R.drawable.btn_keyboard_key_pressed);
                        break;
                }

            }
        } else
        {
            if (key_perso.sticky)
            {
                if (key_perso.on)
                {
                    drawable = res.getDrawable(R.drawable.btn_keyboard_key_normal_on);
                } else
                {
                    drawable = res.getDrawable(R.drawable.btn_keyboard_key_normal_off);
                }
            } else
            {
                switch(themeCurrent)
                {
                    case ttBlackWhite:
                    case ttBlueWhite:
                    case ttWhiteBlue:
                    case ttBlackGreen:
                    case ttBlueYellow:
                    case ttGreenBlack:
                    case ttWhiteBlack:
                    case ttYellowBlue:
                    case ttBlackYellow:
                    case ttWhitePurple:
                    case tt_BlueWhite_dmla:
                    case ttPurpleWhite:
                    case ttYellowBlack:
                    case tt_WhiteBlue_dmla:
                    case tt_BlackGreen_dmla:
                    case tt_BlackWhite_dmla:
                    case tt_BlueYellow_dmla:
                    case tt_GreenBlack_dmla:
                    case tt_BlackYellow_dmla:
                    case tt_WhiteBlack_dmla:
                    case tt_YellowBlue_dmla:
                    case tt_PurpleWhite_dmla:
                    case tt_WhitePurple_dmla:
                    case tt_YellowBlack_dmla:
                        drawable = getDrawable(R.drawable.touch_custom);
                        break;
                    case ttHighContrast:
                    case tt_HighContrast_dmla:
                        drawable = res.getDrawable(R.drawable.btn_keyboard_key_normal_dalt);
                        break;
                    default:
                        drawable = res.getDrawable(R.drawable.btn_keyboard_key_normal);
                        break;
                }
            }
        }
        // Each branch above assigns a drawable, so it is never null here; the bounds match the
        // key, shifted down by offSet like the icon.
        drawable.setBounds(key_perso.x, key_perso.y + offSet, key_perso.x + key_perso.width, key_perso.y
                + key_perso.height + offSet);
        drawable.draw(canvas_perso);
    }


    /**
     * Loads with the context theme, so theme attributes inside the drawable resolve against the
     * style applied in onDraw; the res.getDrawable(int) calls above pass no theme.
     */
    private Drawable getDrawable(int idDrawable)
    {
        return context.getResources().getDrawable(idDrawable,context.getTheme());
    }
    /**
     * Shared state for the draw helpers: onDraw sets canvas_perso once, then sets key_perso before
     * each drawKey, so the helpers are only meaningful while onDraw runs.
     */
    Keyboard.Key key_perso;
    Canvas canvas_perso;


    /**
     * Text size is a fraction of the smaller display side, so it is the same in portrait and
     * landscape. The larger fraction is used when sizeText is above 50 and the keyboard is simple
     * symbols or ABC in simple mode. A 1080x2340 display with a fraction of 0.05 gives 54 px.
     */
    private int getFontSize()
    {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        TypedValue outValue = new TypedValue();
        getResources().getValue(CDIPSoftKeyboard.sizeText > 50 &&
                (CandidateView.current_keyboard == R.integer.index_mSimpleSymbolsKeyboard ||
                (CandidateView.current_keyboard == R.integer.index_mAbcKeyboard &&
                CandidateView.type_complexe_keyboard == getResources().getInteger(R.integer.mode_simple))) ?
                R.integer.valueSizeFontBig : R.integer.valueSizeFont, outValue, true);

        int size = height <= width ? height : width;

        return (int) (size * outValue.getFloat());
    }

    /**
     * Callback from the gesture manager: it stores the progress value and touch point, and
     * invalidate() leads to onDraw, which shows them through drawProgress.
     */
    private class EventTouch implements GestionTouchKeyboard.OnEventTouch
    {

        @Override
        public void OnProgress(int value, Point pos) {
            try
            {
                progress = value;
                lastPosTouch = pos;
                invalidate();
            }
            catch (Exception e)
            {
                GestionLog.logError("CDIPKeyboardView.EventTouch.OnProgress : " + e.getMessage());
            }
        }
    }

    ////////////////////////////////////////////////////////
    ////////////////  EVENT TOUCH
    ///////////////////////////////////////////////////////
    private int progress = 0;
    /**
     * The touch point the progress bar is placed against; while it is null, no bar is drawn.
     */
    private Point lastPosTouch = null;
    /**
     * Accessibility items; an item's list index is its virtual view id in CustomViewTouchHelper,
     * so clearing or reordering the list changes the ids.
     */
    private final List<CustomItem> mItems = new ArrayList<CustomItem>();

     private CustomViewTouchHelper mTouchHelper;

     /**
      * Presses the item's primary code, flips its checked flag, and tells accessibility that the
      * node changed and was clicked. Returns false for an index outside the list.
      */
     protected boolean onItemClicked(int index) {

        CustomItem item = getItem(index);
        if(item == null)
            return false;

        CDIPSoftKeyboard.getCdipKeyboardSoft().keyPress(item.key.codes[0], true, false);
        item.checked = !item.checked;
        mTouchHelper.invalidateVirtualView(index);
        mTouchHelper.sendEventForVirtualView(index, AccessibilityEvent.TYPE_VIEW_CLICKED);
        return true;
    }

    /**
     * Linear scan where the first item containing the point wins, so overlapping bounds resolve by
     * insertion order. RectF.contains includes the left and top edges and excludes the right and
     * bottom.
     */
    protected int getItemIndexUnder(float x, float y) {
        final int N = mItems.size();
        for (int i = 0; i < N; i++) {
            final CustomItem item = mItems.get(i);
            if (item.bounds.contains(x, y)) {
                return i;
            }
        }

        return NO_ITEM;
    }

    /**
     * Returns null instead of throwing for any id outside 0..size-1, NO_ITEM included.
     */
    protected CustomItem getItem(int index) {
        if (index >= 0 && index < mItems.size()) {
            return mItems.get(index);
        }

        return null;
    }

    /**
     * Copies the float bounds into dst, truncating each edge with an int cast (10.7 becomes 10);
     * the view size arguments don't change the result.
     */
    protected static void scaleRectF(RectF src, Rect dst, int viewWidth, int viewHeight) {

        dst.top = (int) src.top;
        dst.bottom = (int) src.bottom;
        dst.left = (int) src.left;
        dst.right = (int) src.right;
    }

    public void clearItems() {
        mItems.clear();
    }

    /**
     * The description is what accessibility events and nodes report; a key with a null label gets
     * an empty one.
     */
    public void addItem(Keyboard.Key key, float left, float top, float right, float bottom) {
        final CustomItem item = new CustomItem();
        item.bounds = new RectF(left, top, right, bottom);
        item.description = key.label != null ? key.label.toString() : "";
        item.key = key;
        item.checked = false;

        mItems.add(item);
    }

    /**
     * The base class draws its keys first, then every key is painted again on top. Reading the
     * theme on every frame means a changed setting shows on the next redraw. If applyStyle fails,
     * the error is logged and drawing continues with the style already applied.
     */
    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        canvas_perso = canvas;
        themeCurrent = GestionTheme.getThemeSave(getContext());
        idThemeCurrent = CDIPSoftKeyboard.getIdThemeSave(getContext());
        try {
            context.getTheme().applyStyle(idThemeCurrent,true);
        } catch (Exception e)
        {
            GestionLog.logError("CDIPKeyboardView.onDraw applyStyle : " + e.getMessage());
        }

        List<Keyboard.Key> listKey = getKeyboard().getKeys();
        TextPaint paint = setPaint();
        Resources res = context.getResources();

        // Read once per frame so every key of this frame sees the same value.
        boolean isKeyChangeKeyboard = CDIPSoftKeyboard.isKeyChangeKeyboard;
        for (Keyboard.Key key : listKey)
        {
            key_perso = key;

            // A key keeps its pressed flag only if its code equals KeyPressed and no keyboard
            // change is under way; every other key is reset, so at most that key is drawn pressed.
            if(!isKeyChangeKeyboard && CDIPSoftKeyboard.KeyPressed == key.codes[0])
            {
            }
            else
                key_perso.pressed = false;

            // Menu keys are highlighted when their code equals the action code of the current
            // keyboard. On the ABC keyboard, for example, the key with code Action_abc gets the
            // pressed background. Shift (code -1, Keyboard.KEYCODE_SHIFT) while shifted is checked
            // first, and keyboards not listed draw menu keys normally.
            if (CDIPSoftKeyboard.InCodeMenu(key.codes[0]))
            {
                if (key.codes[0] == -1 && isShifted())
                {
                    DessinerMenu(-1,key.codes[0], res,paint);
                }
                else if (CandidateView.current_keyboard == R.integer.index_mAbcKeyboard)
                {
                    DessinerMenu(CDIPSoftKeyboard.Action_abc,key.codes[0], res,paint);
                }
                else if (CandidateView.current_keyboard == R.integer.index_mAccentsKeyboard)
                {
                    DessinerMenu(CDIPSoftKeyboard.Accents,key.codes[0], res,paint);
                }
                else if (CandidateView.current_keyboard == R.integer.index_mAzertyKeyboard)
                {
                    DessinerMenu(CDIPSoftKeyboard.Action_azerty,key.codes[0], res,paint);
                }
                else if (CandidateView.current_keyboard == R.integer.index_mArabicKeyboard)
                {
                    DessinerMenu(CDIPSoftKeyboard.Action_arabic,key.codes[0], res,paint);
                }
                else if (CandidateView.current_keyboard == R.integer.index_mQwertyKeyboard)
                {
                    DessinerMenu(CDIPSoftKeyboard.Action_qwerty,key.codes[0], res,paint);
                }
                else if (CandidateView.current_keyboard == R.integer.index_mSimpleSymbolsKeyboard)
                {
                    DessinerMenu(KEYCODE_OPTIONS,key.codes[0], res,paint);
                }
                else if (CandidateView.current_keyboard == R.integer.index_mSymbolsKeyboard) {
                    DessinerMenu(CDIPSoftKeyboard.Action_123,key.codes[0], res,paint);
                }
                else
                    drawKey(res,paint, false);
            }
            else
                drawKey(res,paint,  false);
        }
         // Drawn after the loop so the bar sits above every key.
         drawProgress(progress);
    }
    /**
     * Highlights the key only when the menu action code equals the key's own code.
     */
    private void DessinerMenu(int code, int current_code, Resources res, TextPaint paint)
    {
        drawKey(res, paint,  code == current_code);
    }
    /**
     * An icon wins when a key has both an icon and a label; a key with neither gets only its
     * background.
     */
    private void drawKey(Resources res, TextPaint paint, boolean isKeyPressOpt)
    {
        drawButton(res, isKeyPressOpt);
        if (key_perso.label != null && !key_perso.label.equals("") && key_perso.icon == null)
        {
            drawLabel(paint, isKeyPressOpt);
        }
        else if (key_perso.icon != null)
        {
            drawIcon(res);
        }
    }
    /**
     * A new paint is built per frame, with size from getFontSize. DMLA themes use the bundled eido
     * font, and any failure loading it falls back to bold default. White is the default colour
     * that drawLabel overrides in two-colour themes.
     */
    private TextPaint setPaint()
    {
        TextPaint paint = new TextPaint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setTextSize(getFontSize());
        try {
            paint.setTypeface(themeCurrent.isFontDMLA() ? ResourcesCompat.getFont(context, R.font.eido) : Typeface.DEFAULT_BOLD);
        }
        catch (Exception e)
        {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            GestionLog.logError("setTypeface : " + e.getMessage());
        }
        paint.setColor(Color.WHITE);
        return paint;
    }
    /**
     * Resolves a colour attribute from the style idThemeCurrent; a missing attribute gives 0, a
     * fully transparent colour.
     */
    private  int getColorFromAttrId(int idAttr)
    {
        return context.getTheme().obtainStyledAttributes(idThemeCurrent, new int[]{idAttr}).getColor(0, 0);
    }

    /**
     * Both values are in dp and are multiplied by the display density in drawProgress.
     */
    private final int MARGE_PROGRESS = 2;
    private final int ROUND_PROGRESS = 5;
    /**
     * Places the bar 50 dp above the last touch, centred on it and clamped inside the canvas. If
     * it would end up within its own height of the top, it moves sideways by its own width toward
     * the centre. The fill is inset by 2 dp and its right edge sits at p percent of the width:
     * with width 200, p 50 and density 2 it spans x+4 to x+96.
     */
    private void drawProgress(int p)
    {
        try {
            if (p > 0 && lastPosTouch != null) {
                TextPaint paint = new TextPaint();
                paint.setColor(getColorFromAttrId(R.attr.color_background_keyboard));
                int width = context.getResources().getDimensionPixelSize(R.dimen.width_progress_touch);
                int height = context.getResources().getDimensionPixelSize(R.dimen.height_bar_date_dp);
                float densite = context.getResources().getDisplayMetrics().density;
                Point p1 = new Point(
                        Math.min(Math.max(lastPosTouch.x - width / 2, 0), canvas_perso.getWidth() - width),
                        Math.min(Math.max((int) (lastPosTouch.y - 50 * densite - height), 0), canvas_perso.getHeight() - height));
                if (p1.y < height) {
                    p1.x = p1.x > canvas_perso.getWidth() / 2 ? p1.x - width : p1.x + width;
                }
                RectF back = new RectF(p1.x, p1.y, p1.x + width, p1.y + height);

                canvas_perso.drawRoundRect(back, ROUND_PROGRESS * densite, ROUND_PROGRESS * densite, paint);

                RectF rect = new RectF(p1.x + MARGE_PROGRESS * densite, p1.y + MARGE_PROGRESS * densite, p1.x + p * width / 100 - MARGE_PROGRESS * densite, p1.y + height - MARGE_PROGRESS * densite);

                paint.setColor(getColorFromAttrId(R.attr.color_progress));
                canvas_perso.drawRoundRect(rect, ROUND_PROGRESS * densite, ROUND_PROGRESS * densite, paint);
            }
        }
        catch (Exception e)
        {
            GestionLog.logError("CDIPKeyboardView.drawProgress : " + e.getMessage());
        }
    }
    /**
     * One accessibility target: its bounds in view pixels, the announced text, the key it presses,
     * and a flag flipped on each click.
     */
    public static class CustomItem{
        private RectF bounds;
        private String description;
        private Keyboard.Key key;
        private boolean checked;
    }
    /**
     * Exposes mItems to accessibility services as virtual views whose ids are list indexes, and
     * reports every item as visible. Only ACTION_CLICK is handled, routed to onItemClicked.
     */
    private class CustomViewTouchHelper extends ExploreByTouchHelper{

        /**
         * Reused for every node, so its contents hold only until the next populate call.
         */
        private final Rect mTempRect = new Rect();

        public CustomViewTouchHelper(View host) {
            super(host);
        }

        @Override
        protected int getVirtualViewAt(float x, float y) {
            int touchedItem = getItemIndexUnder(x, y);
            return touchedItem == NO_ITEM ? ExploreByTouchHelper.INVALID_ID : touchedItem;
        }

        @Override
        protected void getVisibleVirtualViews(List<Integer> virtualViewIds) {
            final int N = mItems.size();
            for (int i = 0; i < N; i++) {
                virtualViewIds.add(i);
            }
        }

        @Override
        protected void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
            CustomItem item = getItem(virtualViewId);

            if (item == null) {
                // A stale id, for example after the items were cleared, is rejected here and in
                // onPopulateNodeForVirtualView.
                throw new IllegalArgumentException("Invalid virtual view id");
            }

            event.getText().add(item.description);
        }

        @Override
        protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
            CustomItem item = getItem(virtualViewId);

            if (item == null) {
                throw new IllegalArgumentException("Invalid virtual view id");
            }

            final Rect tempRect = mTempRect;

            final int h = CDIPKeyboardView.this.getHeight();
            final int w = CDIPKeyboardView.this.getWidth();
            scaleRectF(item.bounds, tempRect, w, h);

            node.setText(item.description);
            node.setBoundsInParent(tempRect);
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
        }

        @Override
        protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
            switch (action) {
                case AccessibilityNodeInfoCompat.ACTION_CLICK:
                    return onItemClicked(virtualViewId);
                default:
            }
            return false;
        }
    }
    /**
     * Hover events, which carry finger movement during touch exploration, go to the helper first;
     * only those it doesn't handle reach the base view and OnHoverKeyboard.
     */
    @Override
    public boolean dispatchHoverEvent(MotionEvent event)
    {
        if (mTouchHelper.dispatchHoverEvent(event)) {
            return true;
        }
        return super.dispatchHoverEvent(event);
    }
    /**
     * The last key reached by hover or accessibility touch; OnTouchKeyboard presses it on
     * ACTION_DOWN even when the finger is over no item.
     */
    private Keyboard.Key keySelected = null;
    /**
     * With accessibility active, hover enter or move finds the first key under the pointer. A key
     * with the same code and label as the current selection is ignored. A new key becomes the
     * selection and the content description, and the view requests focus and performs a click.
     * Returns false in every case, so the hover also gets default handling.
     */
    private class OnHoverKeyboard implements OnHoverListener
    {

        @Override
        public boolean onHover(View v, MotionEvent e) {
            try
            {
                if ((e.getAction() == MotionEvent.ACTION_HOVER_ENTER ||
                        e.getAction() == MotionEvent.ACTION_HOVER_MOVE) && CDIPSoftKeyboard.accessibilityActivated)
                {
                    for (Keyboard.Key key : getKeyboard().getKeys())
                    {
                        if (key.isInside(Math.round(e.getX()), Math.round(e.getY())))
                        {
                            if (keySelected != null && key.codes[0] == keySelected.codes[0] && keySelected.label.equals(key.label))
                            {
                                break;
                            }
                            keySelected = key;
                            setContentDescription(keySelected.label);
                            v.requestFocus();
                            v.performClick();
                            break;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                GestionLog.logError( "OnHoverKeyboard : " + ex.getMessage());
            }
            return false;
        }
    }
    /**
     * With accessibility active, ACTION_DOWN selects the item under the finger, keeping the
     * previous selection when there is none. It then sets valide_change_keyboard and presses the
     * selected key. The return value consumes every event while accessibility is active and none
     * otherwise.
     */
    private class OnTouchKeyboard implements View.OnTouchListener
    {

        @Override
        public boolean onTouch(View arg0, MotionEvent e)
        {
            try
            {
                if (e.getAction() == MotionEvent.ACTION_DOWN && CDIPSoftKeyboard.accessibilityActivated)
                {
                    CustomItem item = getItem(getItemIndexUnder(e.getX(), e.getY()));
                    if (item != null) {
                        {
                            keySelected = item.key;
                        }
                    }

                    if (keySelected != null) {
                        CDIPSoftKeyboard.valide_change_keyboard = true;
                        CDIPSoftKeyboard.getCdipKeyboardSoft().keyPress(keySelected.codes[0], true, true);
                    }

                }
            }
            catch (Exception ex)
            {
                GestionLog.logError("OnTouchKeyboard : " + ex.getMessage());
            }
            return CDIPSoftKeyboard.accessibilityActivated;
        }

    }
    /**
     * With accessibility active, DOWN clicks the item under the finger, and DOWN and UP are
     * consumed without reaching KeyboardView; other actions fall through. An exception from the
     * base handler is logged and the event is reported as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (CDIPSoftKeyboard.accessibilityActivated) {

            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    int touchedItem = getItemIndexUnder(event.getX(), event.getY());
                    if (touchedItem >= 0) {
                        onItemClicked(touchedItem);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    return true;
            }
        }

        try {
            return super.onTouchEvent(event);
        }
        catch (Exception e)
        {
            GestionLog.logError("CDIPKeyboardView.onTouchEvent : " + e.getMessage());
            return true;
        }
    }
    /**
     * A long press on cancel sends KEYCODE_OPTIONS and consumes the press. Without accessibility,
     * delete and cursor keys also start a repeater whose first run comes after 2000 ms in simple
     * mode and 500 ms otherwise. Any pending repeater is dropped first. Every other case returns
     * the base result.
     */
    @Override
    protected boolean onLongPress(Keyboard.Key popupKey) {
        if(popupKey.codes[0] ==  Keyboard.KEYCODE_CANCEL)
        {
            getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, null);
            return true;
        }
        else if (!CDIPSoftKeyboard.accessibilityActivated && ( popupKey.codes[0] == CDIPSoftKeyboard.Action_azerty || popupKey.codes[0] == CDIPSoftKeyboard.Action_qwerty ||
                popupKey.codes[0] == CDIPSoftKeyboard.Action_arabic || popupKey.codes[0] == CDIPSoftKeyboard.Action_abc || popupKey.codes[0] == CDIPSoftKeyboard.action_switch_latin_arabic))
        {
            return super.onLongPress(popupKey);
        }
        else if (!CDIPSoftKeyboard.accessibilityActivated &&
                (popupKey.codes[0] == Keyboard.KEYCODE_DELETE || popupKey.codes[0] == CDIPSoftKeyboard.Action_move_left || popupKey.codes[0] == CDIPSoftKeyboard.Action_move_right))
        {
            if (rKeyDelete != null) {
                handler.removeCallbacks(rKeyDelete);
            }
            rKeyDelete = new RKeyRepeat(popupKey,
                    CandidateView.type_complexe_keyboard == getResources().getInteger(R.integer.mode_simple) ? true : false);
            handler.postDelayed(rKeyDelete,
                    CandidateView.type_complexe_keyboard == getResources().getInteger(R.integer.mode_simple) ?
                            2000L : 500L);

            return super.onLongPress(popupKey);
        }
        else
            return super.onLongPress(popupKey);
    }


    /**
     * While keyRepeat.pressed stays true, each run presses the key and reposts itself; once it is
     * false, the next run stops reposting, which ends the chain. The chain also ends if onDraw
     * clears the flag. The interval drops by 200 ms after a number of repeats, down to delayMin.
     */
    private class RKeyRepeat implements Runnable
    {
        private final int DELAY_START_NORMAL = 500;
        private final int DELAY_START_SIMPLE = 1000;
        private int delayMin = 50;

        private Keyboard.Key keyRepeat;
        private boolean isModeSimple;

        private int nbRepeat = 0;
        private int delayRepeat = 1000;

        private int timeStep1 = 3000;
        private int timeStep2 = 4000;

        public RKeyRepeat(Keyboard.Key keyRepeat, boolean isModeSimple)
        {
            this.keyRepeat = keyRepeat;
            this.isModeSimple = isModeSimple;
            // These values replace the field initialisers in both modes.
            if(isModeSimple)
            {
                delayMin = 600;
                delayRepeat = 1000;
                timeStep1 = 4000;
                timeStep2 = 4000;
            }
            else
            {
                delayMin = 100;
                delayRepeat = 500;
                timeStep1 = 2000;
                timeStep2 = 3000;
            }
        }
        @Override
        public void run() {
            if(keyRepeat.pressed)
            {
                // Both sides of this test reduce to delayRepeat == 1000, so timeStep1 applies only
                // at a 1000 ms interval. In normal mode, 3000/500 gives six intervals of 500 ms,
                // then 3000/300 gives ten of 300 ms, then 100 ms for good. Simple mode gives four
                // of 1000 ms, five of 800 ms, then 600 ms.
                int nbRepeatNext = (isModeSimple && delayRepeat == 1000) || !isModeSimple && delayRepeat == 1000 ? timeStep1/delayRepeat : timeStep2/delayRepeat;
                if(nbRepeat >= nbRepeatNext)
                {
                    if(delayRepeat > delayMin)
                    {
                        nbRepeat = 0;
                        int repeatTmp = delayRepeat - 200;
                        delayRepeat = Math.max(repeatTmp, delayMin);
                    }
                }

                // Counting stops once the floor is reached, so the interval stays at delayMin.
                if(delayRepeat > delayMin)
                {
                    nbRepeat++;
                }

                CDIPSoftKeyboard.getCdipKeyboardSoft().keyPress(keyRepeat.codes[0], true, false);
                handler.postDelayed(this, delayRepeat);
            }
        }
    }
}
