package spt.w0pw0p.vpnmod.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentFactory {
	public static Intent getOpenUrlIntent(final String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	public static class PlayStore {
		public static Intent getAppIntent(final Context context, final String packageName) {
			return getOpenUrlIntent("market://details?id=" + packageName);
		}
	}
}
