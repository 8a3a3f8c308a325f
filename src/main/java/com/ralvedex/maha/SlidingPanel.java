/*
 * Linear layout that reads an animation duration from its styled attributes and loads a fade
 * animation when it is built.
 */
package com.ralvedex.maha;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int animationDuration = 300;
	private boolean open = false;
	private Animation animation = null;
	Animation.AnimationListener animationListener = new SlidingPanelAnimationListener(this);

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Get styled attributes
		TypedArray sp = context.obtainStyledAttributes(attrs, PanelStyleables.SlidingPanel, 0, 0);
		// Index 0 of the SlidingPanel styleable gives the duration, 300 when the attribute is
		// unset; recycle must follow so the TypedArray can be reused.
		animationDuration = sp.getInt(0, 300);
		sp.recycle();

		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Listener for the panel's animation. The panel never attaches it to the animation, so it
	 * has nothing to do.
	 */
	static class SlidingPanelAnimationListener implements Animation.AnimationListener {
		SlidingPanelAnimationListener(SlidingPanel panel) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
