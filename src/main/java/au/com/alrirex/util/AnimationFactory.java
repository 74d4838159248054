package au.com.alrirex.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Animations of the schedule: the day table slides sideways when the day changes, and the
 * timeline and the to-do list swap with a vertical slide and fade when the view mode changes.
 * Each call returns a new Animation.
 */
public class AnimationFactory {

	private static final long SLIDE_MS = 300;

	private static Animation slide(float fromX, float toX, boolean in) {
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		a.setDuration(SLIDE_MS);
		a.setInterpolator(in ? new DecelerateInterpolator() : new AccelerateInterpolator());
		return a;
	}

	private static Animation swap(float fromY, float toY, boolean in) {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY));
		set.addAnimation(in ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f));
		set.setDuration(SLIDE_MS);
		set.setInterpolator(in ? new DecelerateInterpolator() : new AccelerateInterpolator());
		return set;
	}

	public static Animation slideOutToLeft() {
		return slide(0f, -1f, false);
	}

	public static Animation slideOutToRight() {
		return slide(0f, 1f, false);
	}

	public static Animation slideInFromRight() {
		return slide(1f, 0f, true);
	}

	public static Animation slideInFromLeft() {
		return slide(-1f, 0f, true);
	}

	/** The timeline comes down from above while the to-do list leaves downwards. */
	public static Animation timelineIn() {
		return swap(-0.2f, 0f, true);
	}

	public static Animation timelineOut() {
		return swap(0f, -0.2f, false);
	}

	public static Animation toDoIn() {
		return swap(0.2f, 0f, true);
	}

	public static Animation toDoOut() {
		return swap(0f, 0.2f, false);
	}
}
