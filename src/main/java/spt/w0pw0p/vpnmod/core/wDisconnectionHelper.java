package spt.w0pw0p.vpnmod.core;

import android.content.Context;
import android.os.AsyncTask;

import spt.w0pw0p.vpnlib.core.OpenVPNService;

public class wDisconnectionHelper {
	public interface wHelperResponse {
		void onDisconnectResponse(boolean response);
	}

	//Stops the VPN through the bound service, then answers
	public static class wHelperAsync extends AsyncTask<Void, Void, Boolean> {
		private final OpenVPNService.LocalBinder serviceOA;
		private final wHelperResponse response;

		public wHelperAsync(final Context context, final OpenVPNService.LocalBinder serviceOA, final wHelperResponse response) {
			this.serviceOA = serviceOA;
			this.response = response;
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			return serviceOA != null && serviceOA.stopVPN();
		}

		@Override
		protected void onPostExecute(final Boolean stopped) {
			response.onDisconnectResponse(stopped);
		}
	}
}
