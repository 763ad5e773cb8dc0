/* Stand-in for SparkButton (not served): a button whose playAnimation() makes it pop. */
package com.varunest.sparkbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SparkButton extends Button {
	public SparkButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Scale-up only; the library also draws sparks.
	 */
	public void playAnimation() {
		setScaleX(0.6f);
		setScaleY(0.6f);
		animate().scaleX(1f).scaleY(1f).setDuration(300).start();
	}
}
