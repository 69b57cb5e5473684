/*
 * Holds one shared pair of 500 ms fade-in and fade-out alpha animations; the static fields stay
 * null until an instance is built, and each construction replaces both.
 */
package id.koki.helper;

import android.view.animation.AlphaAnimation;

public class Animations
	{
	private static final int FADE_IN = 500;
	private static final int FADE_OUT = 500;

	public static AlphaAnimation fadeInAnim;
	public static AlphaAnimation fadeOutAnim;

	public Animations()
		{
		fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
		fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
		fadeInAnim.setDuration(FADE_IN);
		fadeOutAnim.setDuration(FADE_OUT);
		}
	}
