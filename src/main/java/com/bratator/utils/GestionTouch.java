/*
 * Turns touches on a root view into hold-to-confirm touches. While blocking is on, a touch must
 * stay near one spot for about half a second, shown by a progress bar drawn above the finger,
 * before it is passed on as a touch-down. processTouch feeds each blocked event to controleTouch
 * and keeps a copy, and a main-thread Runnable replays that copy every 50 ms to advance the bar
 * until the hold is confirmed. Whether blocking is on comes from a static flag read from infos.txt
 * and reloaded by a shared file observer when that file changes.
 */
package com.bratator.utils;

import android.content.Context;
import android.graphics.Point;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bratator.FacilotabS.R;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.components.CustomRelativeLayout;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

public class GestionTouch {

	private View viewRoot;
	private float density;
	private Context context;
	private OnDispatch onEventDispatch = null;

	/**
	 * Last progress value drawn for the current hold, or -1 when none has been drawn; a value
	 * lower than this marks the wrap that confirms the hold.
	 */
	private int lastProgress;
	private boolean canProgress;
	/**
	 * Start time of the current hold. After confirmation, the next down clears it to 0, so a later
	 * down is rewritten as a cancel.
	 */
	private long timeDown;
	private ProgressBar pb_touch;

	/**
	 * In dp, scaled by density in isNewTouch, so with density 2 a move must exceed 100 px to count
	 * as a new touch.
	 */
	private final int DISTANCE_MIN_MOVE = 50;
	private final int TIME_TOUCH_VALID = 500; // 500 ms
	private Handler handler = new Handler(Looper.getMainLooper());
	private RControleTimeTouch rControleTimeTouch = new RControleTimeTouch();
	/**
	 * Copy of the last blocked event, replayed by rControleTimeTouch; it is recycled before each
	 * replacement.
	 */
	private MotionEvent motionEvent = null;
	private Point lastPosTouch = new Point(0, 0);
	private boolean validTouch = false;
	private boolean forceNormal = false;
	private List<Keyboard.Key> listKeys = null;
	/**
	 * Static, so the listener and the observer come from the first instance and are shared; the
	 * listener keeps that first instance's context.
	 */
	private static OnEventConfig onEventConfig;
	private static FileObserverCustom fileObserverCustom;
	public static final int DISTANCE_POS_BAR = 50;
	private static boolean needBlock;

	public interface OnDispatch {
		public void onDispatchTouchEvent(MotionEvent event);
	}

	private static class OnEventConfig implements FileObserverCustom.OnEventFile {

		private Context ctx;

		public OnEventConfig(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public void onEventFileChange(boolean is_alternative_file) {
			retrieveInfoNeedBlock(ctx);
		}

	}

	public GestionTouch(Context context, View view, OnDispatch doEventDispatch) {

		if (onEventConfig == null)
			onEventConfig = new OnEventConfig(context);
		this.onEventDispatch = doEventDispatch;
		this.context = context;
		this.viewRoot = view;
		ProgressBar progress = new ProgressBar(this.context, null,
				android.R.attr.progressBarStyleHorizontal);
		progress.setIndeterminate(false);
		progress.setProgressDrawable(this.context.getResources().getDrawable(
				R.drawable.progress_touch, this.context.getTheme()));
		density = this.context.getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				this.context.getResources().getDimensionPixelSize(
						R.dimen.width_progress_touch),
				this.context.getResources().getDimensionPixelSize(
						R.dimen.height_bar_date_dp));
		((ViewGroup) viewRoot).addView(progress, params);
		viewRoot.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalFirst());
		// Created only once for the static field, so later instances reuse the first observer.
		if (fileObserverCustom == null) {
			String path_info = ManageDisk.getPathFile(this.context, "infos.txt",
					null, ManageDisk.TFolder.tfDefault);
			fileObserverCustom = new FileObserverCustom(path_info,
					onEventConfig, null);
			fileObserverCustom.setEnableWatching(true);
		}
		// Reads the flag now, so a new instance starts with the current setting rather than
		// waiting for a file change.
		retrieveInfoNeedBlock(this.context);
	}

	public boolean processTouch(MotionEvent event) {
		return processTouch(event, false);
	}

	public boolean processTouch(MotionEvent event, boolean forceNoTouch) {

		boolean block = false;
		boolean result = true;
		// && binds tighter than ||, so forceNoTouch blocks regardless of forceNormal, while the
		// file flag blocks only when forceNormal is false.
		if (forceNoTouch || needBlockTouch() && !forceNormal) {
			block = true;
		}
		if (block) {
			retrievePbBar();
			if (event != null) {
				// controleTouch may rewrite the action before the copy is taken. After a first
				// down, the saved copy is therefore a move, and the timer's replays reach the
				// progress branch.
				result = controleTouch(event, true);
				if (this.motionEvent != null)
					this.motionEvent.recycle();
				this.motionEvent = MotionEvent.obtain(event);
			}
		}

		return result;
	}

	public void setListKey(List<Keyboard.Key> keys) {
		this.listKeys = keys;
	}

	public boolean isForceNormal() {
		return forceNormal;
	}

	public void setForceNormal(boolean forceNormal) {
		this.forceNormal = forceNormal;
	}

	public boolean isValidTouch() {
		return this.validTouch;
	}

	/**
	 * Takes the first ProgressBar child and re-adds it last so it draws above its siblings, then
	 * hides it; once found it is kept, so later calls do nothing.
	 */
	private void retrievePbBar() {

		if (pb_touch == null) {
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
				GestionLog.logError("GestionTouch.RControleTimeTouch.run = "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Returns false when a hold starts and validTouch while it is filling. Returns true after an
	 * up or cancel, after confirmation, or for a down once confirmed. Only timer replays
	 * (fromDispatch false) pass a confirmed touch on.
	 */
	private boolean controleTouch(MotionEvent event, boolean fromDispatch) {

		boolean block = validTouch;
		// Drops any pending tick so at most one is queued; the paths that keep the hold going post
		// a fresh one.
		handler.removeCallbacks(rControleTimeTouch);
		Point posTouch = new Point((int) event.getX(), (int) event.getY());
		// A dispatched move farther than the minimum distance from where the hold began, before
		// confirmation, restarts the hold at the new point.
		if (fromDispatch && isNewTouch(posTouch, lastPosTouch)
				&& event.getAction() != MotionEvent.ACTION_UP
				&& event.getAction() != MotionEvent.ACTION_CANCEL && !validTouch) {
			event.setAction(MotionEvent.ACTION_DOWN);
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			if (!validTouch) {
				block = false;
				lastPosTouch = new Point((int) event.getX(), (int) event.getY());
				timeDown = System.currentTimeMillis();
				canProgress = true;
				lastProgress = -1;
				pb_touch.setProgress(0);
				pb_touch.setMax(100);
				preparePositionPbBar(event);
				pb_touch.setVisibility(View.VISIBLE);
				event.setAction(MotionEvent.ACTION_MOVE);
				handler.postDelayed(rControleTimeTouch, 50);
				return block;

			} else {

				// After confirmation, the first down only clears timeDown, and every further down
				// is rewritten as a cancel; both return true.
				if (timeDown != 0) {
					timeDown = 0;
				} else
					event.setAction(MotionEvent.ACTION_CANCEL);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {

			validTouch = false;
			canProgress = false;
			pb_touch.setVisibility(View.GONE);

		} else if (canProgress && !validTouch) {

			if (fromDispatch)
				preparePositionPbBar(event);
			// Elapsed time modulo 500 ms, scaled to the bar's max. With max 100, 320 ms gives 64;
			// at 520 ms it wraps to 4, below lastProgress, which confirms the hold.
			int currentTime = (int) ((System.currentTimeMillis() - timeDown)
					% TIME_TOUCH_VALID * pb_touch.getMax() / TIME_TOUCH_VALID);
			pb_touch.setProgress(currentTime);
			if (currentTime >= lastProgress) {
				lastProgress = currentTime;
				handler.postDelayed(rControleTimeTouch, 50);
				return block;
			} else {
				canProgress = false;
				pb_touch.setVisibility(View.GONE);
				lastProgress = -1;
			}
			validTouch = true;
			event.setAction(MotionEvent.ACTION_DOWN);
			if (!fromDispatch) {
				// With a CustomRelativeLayout root and forceNormal off, the rewritten down goes
				// through customDispatchEvent. Otherwise a fresh down at the same point goes to
				// the OnDispatch listener.
				if (viewRoot instanceof CustomRelativeLayout) {
					if (forceNormal) {
						MotionEvent event1 = MotionEvent.obtain(event);
						sendCustomTouch(event1);
						event1.recycle();
					} else
						((CustomRelativeLayout) viewRoot)
								.customDispatchEvent(event);
				} else {
					MotionEvent event1 = MotionEvent.obtain(event);
					sendCustomTouch(event1);
					event1.recycle();
				}
			}
			activeVibration();
		} else {
			return block;
		}

		return true;
	}

	public boolean needBlockTouch() {

		boolean need = false;
		need = needBlock;
		return need;
	}

	// sends a synthetic touch-down at the event position to the dispatch
	// listener, with source touchscreen.
	private boolean sendCustomTouch(MotionEvent event) {
		try {

			// Uses a new down time and an event time 100 ms later; only the position and meta
			// state come from the given event. Returns false only if building or dispatching
			// throws.
			MotionEvent event1 = MotionEvent.obtain(SystemClock.uptimeMillis(),
					SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN,
					event.getX(), event.getY(), event.getMetaState());
			event1.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			if (onEventDispatch != null)
				onEventDispatch.onDispatchTouchEvent(event1);
		} catch (Exception e) {
			GestionLog.logError("GestionTouch.sendcustomtouch = "
					+ e.getMessage());
			return false;
		}

		return true;
	}

	private void preparePositionPbBar(MotionEvent event) {

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pb_touch
				.getLayoutParams();
		// Centres the bar on the finger with its bottom 50 dp above it, clamped inside the root.
		// With density 2, a touch at (30, 300) and a 200x20 bar, x = -70 clamps to 0 and y = 300 -
		// 100 - 20 = 180.
		int x = (int) (event.getX() - (pb_touch.getWidth() / 2));
		int y = (int) (event.getY() - DISTANCE_POS_BAR * density - pb_touch
				.getHeight());
		params.setMargins(Math.min(
				Math.max(x, 0),
				viewRoot.getWidth() - pb_touch.getWidth()), Math.min(
				Math.max(y, 0),
				viewRoot.getHeight() - pb_touch.getHeight()), 0, 0);
		pb_touch.setLayoutParams(params);
	}

	private boolean isNewTouch(Point newTouch, Point lastTouch) {

		double distance = Math.sqrt((newTouch.x - lastTouch.x)
				* (newTouch.x - lastTouch.x) + (newTouch.y - lastTouch.y)
				* (newTouch.y - lastTouch.y));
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
			GestionLog.logError("GestionTouch.activeVibration = "
					+ e.getMessage());
		}
	}

	private static void retrieveInfoNeedBlock(Context context) {

		File file_conf = new File(ManageDisk.getPathFile(context, "infos.txt",
				null, ManageDisk.TFolder.tfDefault));
		String datas = FileHelper.getDatasFile(file_conf, context);

		// Pattern.quote is needed because a bare | is regex alternation and would split between
		// every character. The flag is field index 11, so fewer than 12 fields turns blocking off.
		String[] data = datas.split(Pattern.quote("|"));
		if (data.length > 11)
			needBlock = data[11].equals("1");
		else
			needBlock = false;
	}

	// this listener is used to control creation of progressBar
	private class OnGlobalFirst implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			// Removed after the first layout pass, by which time the bar added in the constructor
			// is attached and can be found.
			viewRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			retrievePbBar();
		}
	}
}
