/* Stand-in for the VPN engine's launcher (the OpenVPN engine is a host program): it asks Android for VPN
 * consent, then starts OpenVPNService with the profile's UUID. */
package spt.w0pw0p.vpnlib;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import spt.w0pw0p.vpnlib.core.ConnectionStatus;
import spt.w0pw0p.vpnlib.core.OpenVPNService;
import spt.w0pw0p.vpnlib.core.VpnStatus;

public class LaunchVPN extends Activity {
	public static final String EXTRA_KEY = "spt.w0pw0p.vpnlib.profileUUID";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent consent = VpnService.prepare(this);
		if (consent == null) {
			onActivityResult(0, RESULT_OK, null);
		} else {
			startActivityForResult(consent, 0);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {
			startService(new Intent(this, OpenVPNService.class).putExtra(EXTRA_KEY, getIntent().getStringExtra(EXTRA_KEY)));
		} else {
			VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "VPN permission was not given", ConnectionStatus.LEVEL_NOTCONNECTED);
		}
		finish();
	}
}
