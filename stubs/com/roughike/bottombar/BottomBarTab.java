/* Stand-in for the BottomBar library (not served): one tab, its title as its word. */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class BottomBarTab extends TextView {
	public BottomBarTab(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}
}
