/* Stand-in for the BottomBar library (not served): see BottomBar. */
package com.roughike.bottombar;

public interface OnTabSelectListener {
	void onTabSelected(int tabId);
}
