/*
 * Links a ScrollView to a pair of up and down image buttons. Each scroll change shows or hides a
 * button depending on whether the view is at the top or the bottom. Dragging on a button scrolls
 * the view by SHIFT pixels for each move event. Only the four-argument constructor wires the
 * behaviour; the no-argument one leaves every field null.
 */
package com.bratator.FacilotabS.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

public class NavigateTextView {
	private ImageButton imgBtnUp, imgBtnDown;
	private ScrollView scrlView;
	private TextView txtView;
	/**
	 * The step is in pixels, applied once per ACTION_MOVE event, not per touch.
	 */
	private final int SHIFT = 20;

	public NavigateTextView() {
	}

	public NavigateTextView(TextView pTxtView, ScrollView pScrlView,
			ImageButton pImgBtnUp, ImageButton pImgBtnDown) {
		setElements(pTxtView, pScrlView, pImgBtnUp, pImgBtnDown);
	}

	private void setElements(TextView pTxtView, ScrollView pScrlView,
			ImageButton pImgBtnUp, ImageButton pImgBtnDown) {
		imgBtnUp = pImgBtnUp;
		imgBtnDown = pImgBtnDown;
		scrlView = pScrlView;
		txtView = pTxtView;
		prepareActionElements();
	}

	private void prepareActionElements() {
		scrlView.getViewTreeObserver().addOnScrollChangedListener(
				new ViewTreeObserver.OnScrollChangedListener() {

					@Override
					public void onScrollChanged() {
						int scrollY = scrlView.getScrollY(); // For ScrollView
						int scrollHeight = scrlView.getHeight(); // For ScrollView

						View child = scrlView.getChildAt(0);

						// The first child's measured height is the full scrollable content height.
						int scrollViewHeight = child.getMeasuredHeight();

						if (scrollY == 0) {
							imgBtnUp.setVisibility(View.INVISIBLE);
						} else {
							imgBtnUp.setVisibility(View.VISIBLE);
						}
						// The bottom is detected by exact equality. For example, scrollY 300 plus
						// height 500 equals a child height of 800, which hides the down button.
						if ((scrollY + scrollHeight) == scrollViewHeight) {
							imgBtnDown.setVisibility(View.INVISIBLE);
						} else {
							imgBtnDown.setVisibility(View.VISIBLE);
						}

					}
				});

		// The listener fires only on scroll changes, so the up button starts hidden to match the
		// initial top position.
		imgBtnUp.setVisibility(View.INVISIBLE);

		imgBtnUp.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					scrlView.smoothScrollBy(0, -SHIFT);
					return true;
				}

				// Actions other than a move return false, so the button's own touch handling still
				// receives them.
				return false;
			}
		});

		imgBtnDown.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					scrlView.smoothScrollBy(0, SHIFT);
					return true;
				}

				return false;
			}
		});

		// The TextView content is replaced with a fixed string each time the elements are wired.
		txtView.setText("testtesttesttesttesttesttesttesttesttesttesttesttesttest");

	}

}
