package spt.w0pw0p.vpnmod.utils;

import android.content.Context;
import android.preference.PreferenceManager;

//Keeps the VPN status (0 idle, 1 connecting, 2 connected) in the default preferences
public class DataRepository {
	private static final DataRepository repo = new DataRepository();
	private Context context;

	public static DataRepository getDataRepo() {
		return repo;
	}

	public void setContext(final Context context) {
		this.context = context.getApplicationContext();
	}

	public void setVPNStatus(final int status) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("vpnStatus", status).apply();
	}
}
