/*
 * Applies the same hold-to-confirm scheme to a keyboard view, reporting progress to an
 * OnEventTouch listener as well as an optional progress bar. processTouch decides per event
 * whether to hold: blocking is on when the static flag from infos.txt is set or the touch lands on
 * one of five listed key codes, and a gesture let through unblocked stays unblocked. Held events
 * go through controleTouch, and a main-thread Runnable replays the saved copy every 50 ms until
 * elapsed time wraps past 500 ms. On confirmation the key under the hold is pressed on the soft
 * keyboard, or a down is dispatched to the root or injected; the final up is both forwarded and
 * injected.
 */
package com.bratator.utils;

import android.content.Context;
import android.graphics.Point;
import android.hardware.input.InputManager;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bratator.FacilotabS.R;
import com.bratator.keyboardFacilotabS.CDIPKeyboardView;
import com.bratator.keyboardFacilotabS.CDIPSoftKeyboard;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.components.CustomRelativeLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Pattern;

public class GestionTouchKeyboard {

	private View viewRoot;
	private float density;
	private Context context;
	private OnEventTouch onEventTouch;

	private int lastProgress;
	private boolean canProgress;
	private long timeDown;
	private ProgressBar pb_touch;

	private final int DISTANCE_MIN_MOVE = 50;
	private final int TIME_TOUCH_VALID = 500; // 500 ms
	private Handler handler = new Handler(Looper.getMainLooper());
	private RControleTimeTouch rControleTimeTouch = new RControleTimeTouch();
	private MotionEvent motionEvent = null;
	/**
	 * Holds raw screen coordinates for the movement test, while lastPosTouchDraw holds view
	 * coordinates used to draw, to notify the listener and to find keys.
	 */
	private Point lastPosTouch = new Point(0, 0);
	private Point lastPosTouchDraw = new Point(0, 0);
	private boolean validTouch = false;
	private List<Keyboard.Key> listKeys = null;
	/**
	 * Created once for the static field, so only the creating instance's onEventConfig receives
	 * file changes. needBlock is static, so every instance sees the reloaded value.
	 */
	private static FileObserverCustom fileObserverCustom;
	public static final int DISTANCE_POS_BAR = 50;
	private static boolean needBlock;
	/**
	 * Per-event flag, reset at the start of each processTouch call and set when the touch is on a
	 * listed key.
	 */
	private boolean isKeyNeedBlock;
	private OnEventConfig onEventConfig = new OnEventConfig();

	public interface OnEventTouch {
		public void OnProgress(int progress, Point posTouch);
	}

	private class OnEventConfig implements FileObserverCustom.OnEventFile {

		@Override
		public void onEventFileChange(boolean file_alternatif) {
			retrieveInfoNeedBlock(context);
		}

	}

	public GestionTouchKeyboard(Context _context, View _view,
			OnEventTouch _onEventTouch) {

		this.context = _context;
		this.viewRoot = _view;
		this.onEventTouch = _onEventTouch;
		density = this.context.getResources().getDisplayMetrics().density;
		// The bar is only created for a ViewGroup root. Every later use checks pb_touch for null,
		// so other roots still get listener callbacks.
		if (viewRoot instanceof ViewGroup) {

			ProgressBar progress = new ProgressBar(context, null,
					android.R.attr.progressBarStyleHorizontal);
			progress.setIndeterminate(false);
			progress.setProgressDrawable(context.getResources().getDrawable(
					R.drawable.progress_touch));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					context.getResources().getDimensionPixelSize(
							R.dimen.width_progress_touch), context
							.getResources().getDimensionPixelSize(
									R.dimen.height_bar_date_dp));
			((ViewGroup) viewRoot).addView(progress, params);
			viewRoot.getViewTreeObserver().addOnGlobalLayoutListener(
					new OnGlobalFirst());
		}
		if (fileObserverCustom == null) {
			String path_info = ManageDisk.getPathFile(context, "infos.txt",
					null, ManageDisk.TFolder.tfDefault);
			fileObserverCustom = new FileObserverCustom(path_info,
					onEventConfig, null);
			fileObserverCustom.startWatching();
		}
		retrieveInfoNeedBlock(context);
	}

	public void setListKey(List<Keyboard.Key> _keys) {
		this.listKeys = _keys;
	}

	/**
	 * Down time of the last gesture let through unblocked; -1 before any.
	 */
	private long lastTimeInvalid = -1;

	public boolean processTouch(MotionEvent _event) {

		boolean _block = false;
		isKeyNeedBlock = false;
		if (!needBlockTouch()) {
			// The key test runs only when the file flag is off. The first key containing the point
			// ends the search, whether or not its code is listed.
			if (listKeys != null) {
				for (Keyboard.Key key : listKeys) {
					if (key.isInside(Math.round(_event.getX()),
							Math.round(_event.getY()))) {
						// keyboard-specific key codes that always need the long touch
						if (key.codes[0] == -97
								|| key.codes[0] == -98
								|| key.codes[0] == -103
								|| key.codes[0] == -96
								|| key.codes[0] == -104) {
							isKeyNeedBlock = true;
						}
						break;
					}
				}
			}
		}
		// Events of one gesture share its down time. Once a gesture is let through, its later
		// events fail the > test and stay unblocked even if they move onto a listed key. Before
		// any event is saved, the time test is skipped.
		if (needBlockTouch()
				&& (motionEvent == null || _event.getDownTime() > lastTimeInvalid)) {

			retrievePbBar();
			if (_event != null) {
				_block = controleTouch(_event, true);
				if (this.motionEvent != null)
					this.motionEvent.recycle();
				this.motionEvent = MotionEvent.obtain(_event);
			}

		} else {
			// Passthrough clears any pending tick and the confirmed state, and tells the listener
			// to hide with progress 0 and a null point. It returns true.
			lastTimeInvalid = _event.getDownTime();
			handler.removeCallbacks(rControleTimeTouch);
			validTouch = false;
			if (onEventTouch != null)
				onEventTouch.OnProgress(0, null);
			_block = true;
		}

		return _block;
	}

	public boolean isValidTouch() {
		return this.validTouch;
	}

	private void retrievePbBar() {

		if (pb_touch == null && viewRoot instanceof ViewGroup) {
			ViewGroup conteneur = (ViewGroup) viewRoot;
			for (int i = 0; i < conteneur.getChildCount(); i++) {
				View v = conteneur.getChildAt(i);
				if (v instanceof ProgressBar) {
					pb_touch = (ProgressBar) v;
					conteneur.removeView(pb_touch);
					conteneur.addView(pb_touch, conteneur.getChildCount());
					pb_touch.setVisibility(View.GONE);
					break;
				}
			}
		}
	}

	private class RControleTimeTouch implements Runnable {

		@Override
		public void run() {

			try {
				if (canProgress) {
					controleTouch(motionEvent, false);
				}
			} catch (Exception e) {
				GestionLog.logError("GestionTouchKeyboard.RControleTimeTouch.run = "
						+ e.getMessage());
			}
		}
	}

	@SuppressWarnings("deprecation")
	private boolean controleTouch(MotionEvent _event, boolean _fromDispatch) {

		boolean block = validTouch;
		handler.removeCallbacks(rControleTimeTouch);
		// Raw coordinates drive the restart test, which, unlike GestionTouch, applies to timer
		// replays as well as dispatched events. View coordinates place the bar and locate keys.
		Point posTouch = new Point((int) _event.getRawX(),
				(int) _event.getRawY());
		Point posTouchDraw = new Point((int) _event.getX(), (int) _event.getY());
		if (isNewTouch(posTouch, lastPosTouch)
				&& _event.getAction() != MotionEvent.ACTION_UP
				&& _event.getAction() != MotionEvent.ACTION_CANCEL && !validTouch) {
			_event.setAction(MotionEvent.ACTION_DOWN);
		}
		if (_event.getAction() == MotionEvent.ACTION_DOWN) {

			if (!validTouch) {

				block = false;
				lastPosTouch = posTouch;
				lastPosTouchDraw = posTouchDraw;
				timeDown = System.currentTimeMillis();
				canProgress = true;
				lastProgress = -1;
				if (onEventTouch != null)
					onEventTouch.OnProgress(0, lastPosTouchDraw);
				if (pb_touch != null) {
					pb_touch.setProgress(0);
					pb_touch.setMax(100);
					preparePositionPbBar(_event);
					pb_touch.setVisibility(View.VISIBLE);
				}
				_event.setAction(MotionEvent.ACTION_MOVE);
				handler.postDelayed(rControleTimeTouch, 50);
				return block;

			} else {

				// After confirmation, the first down only clears timeDown, and later downs become
				// cancels; both return true.
				if (timeDown != 0) {
					timeDown = 0;
				} else
					_event.setAction(MotionEvent.ACTION_CANCEL);
			}
		} else if (_event.getAction() == MotionEvent.ACTION_UP
				|| _event.getAction() == MotionEvent.ACTION_CANCEL) {

			validTouch = false;
			canProgress = false;
			if (onEventTouch != null)
				onEventTouch.OnProgress(0, null);
			if (pb_touch != null) {
				pb_touch.setVisibility(View.GONE);
			}
			// A cancel only ends the hold; it is neither forwarded nor injected.
			if (_event.getAction() == MotionEvent.ACTION_CANCEL)
				return true;

			// The up is delivered through the root's customDispatchEvent when it is one of the two
			// custom views, else through dispatchTouchEvent. A copy is then injected as well.
			if (viewRoot instanceof CustomRelativeLayout) {
				((CustomRelativeLayout) viewRoot).customDispatchEvent(_event);
			} else {
				if (viewRoot instanceof CDIPKeyboardView) {
					((CDIPKeyboardView) viewRoot).customDispatchEvent(_event);
				} else {
					viewRoot.dispatchTouchEvent(_event);
				}
			}

			MotionEvent event1 = MotionEvent.obtain(_event);
			sendCustomTouch(event1);
			event1.recycle();
		} else if (canProgress && !validTouch) {

			preparePositionPbBar(_event);
			// Same wrap test as GestionTouch, but scaled to a fixed 100 whatever the bar's max.
			// For example, 320 ms gives 64 and 520 ms gives 4, which confirms the hold; the
			// listener receives each value.
			int currentTime = (int) ((System.currentTimeMillis() - timeDown)
					% TIME_TOUCH_VALID * 100 / TIME_TOUCH_VALID);
			if (onEventTouch != null)
				onEventTouch.OnProgress(currentTime, lastPosTouchDraw);
			if (pb_touch != null) {
				pb_touch.setProgress(currentTime);
			}
			if (currentTime >= lastProgress) {
				lastProgress = currentTime;
				handler.postDelayed(rControleTimeTouch, 50);
				return block;
			} else {
				if (onEventTouch != null)
					onEventTouch.OnProgress(0, lastPosTouchDraw);
				canProgress = false;
				if (pb_touch != null) {
					pb_touch.setVisibility(View.GONE);
				}
				lastProgress = -1;
			}
			validTouch = true;
			_event.setAction(MotionEvent.ACTION_DOWN);

			if (!_fromDispatch) {
				// On confirmation from a replay, presses the first key containing the hold's start
				// point, using its first code. With no key list or no soft keyboard instance, the
				// down goes to a custom root or is injected.
				if (listKeys != null
						&& CDIPSoftKeyboard.getCdipKeyboardSoft() != null) {
					for (Keyboard.Key key : listKeys) {
						if (key.isInside(Math.round(lastPosTouchDraw.x),
								Math.round(lastPosTouchDraw.y))) {
							CDIPSoftKeyboard.getCdipKeyboardSoft().onPress(
									key.codes[0]);
							break;
						}
					}
				} else {
					if (viewRoot instanceof CustomRelativeLayout) {
						((CustomRelativeLayout) viewRoot)
								.customDispatchEvent(_event);

					} else {
						if (viewRoot instanceof CDIPKeyboardView) {
							((CDIPKeyboardView) viewRoot)
									.customDispatchEvent(_event);
						} else {
							MotionEvent event1 = MotionEvent.obtain(_event);
							sendCustomTouch(event1);
							event1.recycle();
						}
					}
				}
			} else
				handler.postDelayed(rControleTimeTouch, 50);
			activeVibration();
		} else {
			return block;
		}

		return true;
	}

	/**
	 * True when either the file flag or this event's key flag is set.
	 */
	public boolean needBlockTouch() {

		return (needBlock || isKeyNeedBlock);
	}

	@SuppressWarnings("rawtypes")
	private boolean sendCustomTouch(MotionEvent event) {
		try {

			Object ExInput = null;
			Method getInstance;
			Method m_Add;
			Method m_sendToTop;

			// InputManager.getInstance and injectInputEvent are reached by reflection and invoked
			// with mode 0. Any exception from lookup, invocation or the injection itself is logged
			// and makes the method return false.
			getInstance = InputManager.class.getDeclaredMethod("getInstance");

			ExInput = getInstance.invoke(null);

			m_Add = MotionEvent.class.getDeclaredMethod("obtain");
			m_Add.setAccessible(true);

			m_sendToTop = InputManager.class.getMethod("injectInputEvent",
					new Class[] { InputEvent.class, int.class });
			event.setSource(0x00001002);
			m_sendToTop.invoke(ExInput, new Object[] { event, 0 });

		} catch (Exception e) {
			GestionLog.logError("GestionTouchKeyboard.sendcustomtouch = "
					+ e.getMessage());
			return false;
		}

		return true;
	}

	private void preparePositionPbBar(MotionEvent _event) {

		// Same centring and clamping as GestionTouch, skipped when no bar exists.
		if (pb_touch != null) {

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pb_touch
					.getLayoutParams();
			int x = (int) (_event.getX() - (pb_touch.getWidth() / 2));
			int y = (int) (_event.getY() - DISTANCE_POS_BAR * density - pb_touch
					.getHeight());
			params.setMargins(Math.min(Math.max(x, 0),
					viewRoot.getWidth() - pb_touch.getWidth()), Math.min(
					Math.max(y, 0), viewRoot.getHeight()
							- pb_touch.getHeight()), 0, 0);
			pb_touch.setLayoutParams(params);
		}
	}

	private boolean isNewTouch(Point _newTouch, Point _lastTouch) {

		double distance = Math.sqrt((_newTouch.x - _lastTouch.x)
				* (_newTouch.x - _lastTouch.x) + (_newTouch.y - _lastTouch.y)
				* (_newTouch.y - _lastTouch.y));
		// Compares raw screen distance against 50 dp, for example more than 150 px at density 3.
		return (distance > DISTANCE_MIN_MOVE * density);
	}

	private void activeVibration() {
		try {
			Object vib = context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vib != null) {
				Vibrator vibrator = (Vibrator) vib;
				if (vibrator.hasVibrator())
					vibrator.vibrate(200);
			}
		} catch (Exception e) {
			GestionLog.logError("GestionTouchKeyboard.activeVibration = "
					+ e.getMessage());
		}
	}

	private static void retrieveInfoNeedBlock(Context _context) {

		File file_conf = ManageDisk.getFile(_context, "infos.txt", null,
				ManageDisk.TFolder.tfDefault);
		String datas = FileHelper.getDatasFile(file_conf, _context);
		// The quoted | splits on the literal character; field index 11 equal to "1" turns blocking
		// on, and any shorter line turns it off.
		String[] data = datas.split(Pattern.quote("|"));
		if (data.length > 11)
			needBlock = data[11].equals("1");
		else
			needBlock = false;
	}

	// this listener is used to control creation of progressBar
	private class OnGlobalFirst implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		@SuppressWarnings("deprecation")
		public void onGlobalLayout() {
			// This listener stays registered, so it runs on every layout, but retrievePbBar
			// returns at once after the bar has been found.
			retrievePbBar();
		}
	}
}
