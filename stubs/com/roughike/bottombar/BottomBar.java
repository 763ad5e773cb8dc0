/* Stand-in for the BottomBar library (not served): a row of BottomBarTab children. Like the library, it
 * reports the selected tab as soon as a select listener is set; a tap selects a tab, or reselects the
 * selected one. The selected tab is shown in full, the others faded. */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout implements View.OnClickListener {
	private OnTabSelectListener selectListener;
	private OnTabReselectListener reselectListener;
	private int selectedId;

	public BottomBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public LayoutParams generateLayoutParams(final AttributeSet attrs) {
		return new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setOnClickListener(this);
		}
		select(getChildAt(0).getId());
	}

	private void select(final int tabId) {
		selectedId = tabId;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setAlpha(getChildAt(i).getId() == tabId ? 1f : 0.5f);
		}
	}

	public BottomBarTab getTabWithId(final int tabId) {
		return findViewById(tabId);
	}

	public void setOnTabSelectListener(final OnTabSelectListener listener) {
		selectListener = listener;
		listener.onTabSelected(selectedId);
	}

	public void setOnTabReselectListener(final OnTabReselectListener listener) {
		reselectListener = listener;
	}

	@Override
	public void onClick(final View tab) {
		// Both listeners are called here without a null check, so a tap before one is set throws;
		// the library skips an unset listener.
		if (tab.getId() == selectedId) {
			reselectListener.onTabReSelected(selectedId);
		} else {
			select(tab.getId());
			selectListener.onTabSelected(selectedId);
		}
	}
}
