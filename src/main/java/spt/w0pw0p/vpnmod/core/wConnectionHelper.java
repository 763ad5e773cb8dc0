package spt.w0pw0p.vpnmod.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import spt.w0pw0p.vpnlib.LaunchVPN;
import spt.w0pw0p.vpnlib.VpnProfile;
import spt.w0pw0p.vpnlib.core.ProfileManager;
import spt.w0pw0p.vpnmod.objects.PayloadNew;
import spt.w0pw0p.vpnmod.objects.ServerWithID;
import spt.w0pw0p.vpnmod.objects.Sniffer;
import spt.w0pw0p.vpnmod.utils.FileHelper;

public class wConnectionHelper {
	//Network monitoring apps
	private static final String[] SNIFFERS = { "com.guoshi.httpcanary", "app.greyshirts.sslcapture", "com.minhui.networkcapture",
		"jp.co.taosoftware.android.packetcapture", "com.emanuelef.remote_capture" };
	private static final String[] TORRENTS = { "com.bittorrent.client", "com.utorrent.client", "org.proninyaroslav.libretorrent",
		"com.delphicoder.flud", "com.frostwire.android" };

	public interface wHelperResponse {
		void onFinished(int helper, Intent ovpnIntent, Intent loxIntent, ArrayList<Sniffer> items);
	}

	public static class wHelperAsync extends AsyncTask<Void, Void, Integer> {
		private final Context context;
		private final String profile;
		private final ServerWithID server;
		private final int selectedConfig;
		private final PayloadNew payload;
		private final wHelperResponse response;
		private final String key;
		private final ArrayList<Sniffer> sniffers = new ArrayList<>();
		private Intent ovpnIntent;

		public wHelperAsync(final Context context, final String profile, final ServerWithID server, final int selectedConfig,
							final PayloadNew payload, final wHelperResponse response, final String key) {
			this.context = context;
			this.profile = profile;
			this.server = server;
			this.selectedConfig = selectedConfig;
			this.payload = payload;
			this.response = response;
			this.key = key;
		}

		@Override
		protected Integer doInBackground(final Void... params) {
			final PackageManager pm = context.getPackageManager();
			for (final String name: SNIFFERS) {
				try {
					sniffers.add(new Sniffer(name, pm.getApplicationIcon(name)));
				} catch (final PackageManager.NameNotFoundException err) {
					//Not installed
				}
			}
			if (!sniffers.isEmpty()) {
				return 2;
			}
			for (final String name: TORRENTS) {
				try {
					pm.getPackageInfo(name, 0);
					if (!server.Torrent) {
						return 1;
					}
				} catch (final PackageManager.NameNotFoundException err) {
					//Not installed
				}
			}
			try {
				InetAddress.getByName(server.DomainOrIP);
			} catch (final UnknownHostException err) {
				return 3;
			}
			try {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final String ovpn = new ObjectMapper().readTree(FileHelper.getHelper().openFileFromAppDataFilesDir(context, "wConfig.w0p")).get("Ovpn").asText();
				String proxy = prefs.getString("customPayload", "") + "\n";
				if (!prefs.getBoolean("useCustom", false)) {
					proxy = "http-proxy " + payload.Proxy + " " + payload.Port + "\n";
					for (final String header: payload.Payload.split("\n")) {
						proxy += "http-proxy-option CUSTOM-HEADER " + header + "\n";
					}
				}
				final ProfileManager manager = ProfileManager.getInstance(context);
				final VpnProfile vpnProfile = manager.getProfiles().iterator().next();
				vpnProfile.mConfig = ovpn + profile + "remote " + server.DomainOrIP + " " + selectedConfig + "\n" + proxy
					+ "<auth-user-pass>\n" + prefs.getString("userName", "") + "\n" + prefs.getString("passWord", "") + "\n</auth-user-pass>\n";
				manager.saveProfile(vpnProfile);
				ovpnIntent = new Intent(context, LaunchVPN.class).putExtra(LaunchVPN.EXTRA_KEY, vpnProfile.getUUIDString());
			} catch (final Exception err) {
				Log.e("wConnectionHelper", err.toString());
			}
			return 0;
		}

		@Override
		protected void onPostExecute(final Integer helper) {
			response.onFinished(helper, ovpnIntent, null, sniffers);
		}
	}
}
