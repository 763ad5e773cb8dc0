/*
 * Saves whether the log window shows at start under the "showlogwindow" key, applying the edit
 * asynchronously.
 */
package spt.w0pw0p.vpnmod.utils;

import android.content.SharedPreferences;

public class VPNPrefs {
	public static void toggleLogWindowOnStart(final SharedPreferences.Editor editor, final boolean show) {
		editor.putBoolean("showlogwindow", show).apply();
	}
}
