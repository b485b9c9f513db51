/*
 * Makes fresh 300 ms TranslateAnimations measured in fractions of the view's own size. Bars slide
 * in from their edge or out to it, and tabs slide sideways. Each call returns a new Animation, so
 * callers can start several at once.
 */
package com.lorvitec.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/** Slides for the browser's bars and tabs, each a new Animation. */
public class AnimationFactory {

	/**
	 * Milliseconds.
	 */
	private static final long DURATION = 300;
	private static final AnimationFactory instance = new AnimationFactory();

	public static AnimationFactory getInstance() {
		return instance;
	}

	/** Moves the view by fractions of its own size. */
	private Animation slide(float fromX, float toX, float fromY, float toY) {
		// Each value is relative to the view itself, so -1 on Y is one full height above its
		// place.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
				Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, fromY,
				Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(DURATION);
		return animation;
	}

	public Animation getTopBarShowAnimation() {
		return slide(0, 0, -1, 0);
	}

	public Animation getTopBarHideAnimation() {
		return slide(0, 0, 0, -1);
	}

	public Animation getBottomBarShowAnimation() {
		return slide(0, 0, 1, 0);
	}

	public Animation getBottomBarHideAnimation() {
		return slide(0, 0, 0, 1);
	}

	public Animation getPrevTabInAnimation() {
		// The previous tab comes in from the left while the current one leaves to the right; the
		// next-tab pair mirrors this.
		return slide(-1, 0, 0, 0);
	}

	public Animation getPrevTabOutAnimation() {
		return slide(0, 1, 0, 0);
	}

	public Animation getNextTabInAnimation() {
		return slide(1, 0, 0, 0);
	}

	public Animation getNextTabOutAnimation() {
		return slide(0, -1, 0, 0);
	}
}
