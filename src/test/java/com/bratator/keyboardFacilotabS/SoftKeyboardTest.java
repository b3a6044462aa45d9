package com.bratator.keyboardFacilotabS;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.widget.EditText;

import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.SplashScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.bratator.FacilotabS.Person.shown;
import static com.bratator.FacilotabS.Person.startWithDemoAccount;
import static com.bratator.FacilotabS.Person.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: the soft keyboard types into the field of another app, as Android drives an input method. */
@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {

    private EditText field;
    private ServiceController<? extends InputMethodService> service;
    private CDIPSoftKeyboard ime;
    private InputMethod inputMethod;

    @Before
    public void focusATextField() throws Exception {
        NewProcess.start();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        field = new EditText(controller.get());
        controller.get().setContentView(field);
        field.requestFocus();
        controller.windowFocusChanged(true);
    }

    /** The app's keyboard as Android's keyboard list reads it: the service for InputMethod in the app's manifest. */
    private static ResolveInfo declaredKeyboard() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().queryIntentServices(
                new Intent(InputMethod.SERVICE_INTERFACE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0);
    }

    /** Android binds the declared keyboard (a service only Android may bind) to the focused field and shows it. */
    private CDIPSoftKeyboard showKeyboardFor(int inputType) throws Exception {
        if (service == null) {
            ServiceInfo declared = declaredKeyboard().serviceInfo;
            assertEquals(Manifest.permission.BIND_INPUT_METHOD, declared.permission);
            service = Robolectric.buildService(Class.forName(declared.name).asSubclass(InputMethodService.class),
                    new Intent(InputMethod.SERVICE_INTERFACE).setClassName(declared.packageName, declared.name)).create();
            ime = (CDIPSoftKeyboard) service.get();
            inputMethod = ime.onCreateInputMethodInterface();
            // the last step of InputMethod.attachToken (Robolectric has no window manager service for the steps before)
            ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken", ClassParameter.from(IBinder.class, new Binder()));
        }
        field.setInputType(inputType);
        EditorInfo editorInfo = new EditorInfo();
        inputMethod.startInput(field.onCreateInputConnection(editorInfo), editorInfo);
        ime.showWindow(true);
        idle();
        assertTrue(ime.isInputViewShown());
        return ime;
    }

    private CDIPKeyboardView keyboardView() {
        return find(ime.getWindow().getWindow().getDecorView());
    }

    private static CDIPKeyboardView find(View view) {
        if (view instanceof CDIPKeyboardView)
            return (CDIPKeyboardView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CDIPKeyboardView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private Keyboard.Key keyShown(int code) {
        for (Keyboard.Key key : keyboardView().getKeyboard().getKeys())
            if (key.codes[0] == code)
                return key;
        throw new AssertionError("the layout shown has no key " + code);
    }

    /** A finger taps a key of the layout shown. */
    private void tap(int code) {
        hold(keyShown(code), () -> true);
    }

    /** A finger on the key until the condition holds (3 s at most): the keyboard view times a hold in real time. */
    private void hold(Keyboard.Key key, BooleanSupplier until) {
        hold(key, until, MotionEvent.ACTION_UP);
    }

    /** The same hold, ended by the given action: the finger lifted (ACTION_UP) or the touch taken away by Android (ACTION_CANCEL). */
    private void hold(Keyboard.Key key, BooleanSupplier until, int end) {
        CDIPKeyboardView view = keyboardView();
        float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
        for (long start = System.currentTimeMillis(); !until.getAsBoolean() && System.currentTimeMillis() - start < 3000; ) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), end, x, y, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keysTypeIntoTheFocusedField() throws Exception {
        showKeyboardFor(InputType.TYPE_CLASS_TEXT);
        assertEquals(R.integer.index_mAbcKeyboard, CandidateView.current_keyboard);

        tap('b');
        tap('o');
        tap(Keyboard.KEYCODE_SHIFT);
        tap('n');
        assertEquals("boN", field.getText().toString());
        tap(Keyboard.KEYCODE_DELETE);
        tap(Keyboard.KEYCODE_SHIFT);
        tap('n');
        tap(' ');

        tap(CDIPSoftKeyboard.Action_123);
        assertEquals(R.integer.index_mSymbolsKeyboard, CandidateView.current_keyboard);
        tap('2');
        tap('€');
        tap(CDIPSoftKeyboard.Action_123);
        assertEquals(R.integer.index_mAbcKeyboard, CandidateView.current_keyboard);

        tap(CDIPSoftKeyboard.Accents);
        assertEquals(R.integer.index_mAccentsKeyboard, CandidateView.current_keyboard);
        tap('é');
        // one accent typed, the letters come back
        assertEquals(R.integer.index_mAbcKeyboard, CandidateView.current_keyboard);
        tap('t');
        tap('.');

        assertEquals("bon 2€ét.", field.getText().toString());
    }

    @Test
    public void layoutsHoldTheKeysTheCodeRewritesByIndex() throws Exception {
        CDIPSoftKeyboard ime = showKeyboardFor(InputType.TYPE_CLASS_TEXT);
        // the service has loaded every layout; each position setValuePreferenceKeyboard rewrites holds a layout key
        int[][] rewritten = {
                {R.xml.abckeyboard_v2, 46}, {R.xml.abcarabickeyboard, 47}, {R.xml.accents_v2, 34},
                {R.xml.symbols_v2, 46}, {R.xml.symbols_v2, 22},
                {R.xml.simple_abckeyboard_v2, 40}, {R.xml.simple_abcarabickeyboard, 40},
                {R.xml.simple_abckeyboard_big_v2, 40}, {R.xml.simple_abcarabickeyboard_big, 40},
                {R.xml.simple_symbols_v2, 40}, {R.xml.simple_symbols_big_v2, 40},
                {R.xml.simple_symbols_arabic, 40}, {R.xml.simple_symbols_arabic_big, 40}};
        for (int[] layout : rewritten) {
            Keyboard.Key key = new CDIPKeyboard(ime, layout[0]).getKeys().get(layout[1]);
            assertTrue(ime.getResources().getResourceEntryName(layout[0]) + " key " + layout[1] + " is a layout key",
                    CDIPSoftKeyboard.InCodeMenu(key.codes[0]));
        }
        // the ':' key that ends AZERTY is addressed in ABC at the same position
        List<Keyboard.Key> azerty = new CDIPKeyboard(ime, R.xml.azertykeyboard_v2).getKeys();
        List<Keyboard.Key> abc = new CDIPKeyboard(ime, R.xml.abckeyboard_v2).getKeys();
        assertEquals(':', azerty.get(azerty.size() - 1).codes[0]);
        assertEquals(':', abc.get(azerty.size() - 1).codes[0]);
    }

    /**
     * Android's keyboard list → "Paramètres" of the keyboard (its settings activity) opens the app on its keyboard
     * settings; QWERTY picked there becomes the switch key of the letters.
     */
    @Test
    @Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
    public void settingsEntryOpensTheAppsKeyboardSettings() throws Exception {
        startWithDemoAccount();
        Context app = RuntimeEnvironment.getApplication();
        String settingsActivity = new InputMethodInfo(app, declaredKeyboard()).getSettingsActivity();
        Activity settings = AppStart.launch(new Intent().setClassName(app, settingsActivity));

        View qwerty = settings.findViewById(R.id.cb_keyboard_qwerty);
        assertTrue(texts(settings).toString(), qwerty.isShown() && shown(settings, "Clavier") != null);
        com.bratator.FacilotabS.Person.tap(qwerty);

        showKeyboardFor(InputType.TYPE_CLASS_TEXT);
        assertEquals(ime.getString(R.string.label_qwerty_key), keyShown(CDIPSoftKeyboard.Action_qwerty).label.toString());
    }

    /**
     * Android's keyboard list → "Paramètres": the screen Android opens hands over to the app and closes, so it is not
     * left under the app to open the keyboard settings again whenever it comes back to the front.
     */
    @Test
    @Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
    public void settingsEntryClosesOnceItHasOpenedTheApp() throws Exception {
        startWithDemoAccount();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, new InputMethodInfo(app, declaredKeyboard()).getSettingsActivity());
        Activity settings = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();

        assertEquals(SplashScreen.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void letterLayoutChangesOnlyOnAHoldAndStaysForTheNextField() throws Exception {
        showKeyboardFor(InputType.TYPE_CLASS_TEXT);

        // a quick tap on AZERTY does not change the layout
        tap(CDIPSoftKeyboard.Action_azerty);
        assertEquals(R.integer.index_mAbcKeyboard, CandidateView.current_keyboard);

        // a finger held on it does
        hold(keyShown(CDIPSoftKeyboard.Action_azerty), () -> CandidateView.current_keyboard == R.integer.index_mAzertyKeyboard);
        assertEquals(R.integer.index_mAzertyKeyboard, CandidateView.current_keyboard);
        tap('a');
        tap('z');
        assertEquals("az", field.getText().toString());

        // a number field gets the keypad
        showKeyboardFor(InputType.TYPE_CLASS_NUMBER);
        assertEquals(R.integer.index_mNumericKeyboard, CandidateView.current_keyboard);

        // the next text field, even after the keyboard service is restarted, opens on AZERTY again
        service.destroy();
        service = null;
        showKeyboardFor(InputType.TYPE_CLASS_TEXT);
        assertEquals(R.integer.index_mAzertyKeyboard, CandidateView.current_keyboard);
        assertNotNull(keyShown('z'));
    }

    /** A finger held on the delete key erases letter after letter; when Android takes the touch away, the erasing stops. */
    @Test
    public void heldDeleteStopsErasingWhenTheTouchIsCancelled() throws Exception {
        showKeyboardFor(InputType.TYPE_CLASS_TEXT);
        for (char letter : "bonjour".toCharArray())
            tap(letter);

        hold(keyShown(Keyboard.KEYCODE_DELETE), () -> field.length() < 6, MotionEvent.ACTION_CANCEL);
        String left = field.getText().toString();
        assertTrue(left, left.length() < 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(left, field.getText().toString());
    }

    /** After a field that asks for capitals (a postcode, a plate), the next ordinary field types small letters again. */
    @Test
    public void capitalsFieldLeavesTheNextFieldInSmallLetters() throws Exception {
        showKeyboardFor(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        tap('a');
        tap('b');
        assertEquals("AB", field.getText().toString());

        field.setText("");
        showKeyboardFor(InputType.TYPE_CLASS_TEXT);
        tap('b');
        tap('o');
        assertEquals("bo", field.getText().toString());
    }
}
