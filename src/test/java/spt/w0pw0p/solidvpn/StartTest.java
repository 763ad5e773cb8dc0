/*
 * Checks a first run: preferences saved beforehand are restored after the bundled config is
 * extracted and the app restarts. Saved category 0, server 1 and network 1 select the second
 * premium server and the second network. Switching the category to 2 shows only the private
 * spinner and stores the choice.
 */
package spt.w0pw0p.solidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import spt.w0pw0p.vpnlib.R;
import spt.w0pw0p.vpnmod.views.NetworkSpinner;
import spt.w0pw0p.vpnmod.views.ServerSpinner;

public class StartTest extends AppTest {
	@Test
	public void firstRunExtractsTheBundledServersThenListsThemAndRestoresChoices() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userName", "ana").putInt("categoryChoice", 0)
			.putInt("serverChoice", 1).putInt("networkChoice", 1).commit();
		start();
		final ServerSpinner premium = activity.findViewById(R.id.spServers1);
		final ServerSpinner vip = activity.findViewById(R.id.spServers2);
		final ServerSpinner priv = activity.findViewById(R.id.spServers3);
		// The owner label is compared with the exact string the bundled config yields.
		assertEquals("405445414d434c4149524540", ((TextView) activity.findViewById(R.id.tvOwner)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLinearLayout5).getVisibility());
		// Premium holds two servers, and serverChoice 1 picks the second.
		assertEquals(2, premium.getAdapter().getCount());
		assertEquals("United States Premium", premium.getSelectedItemDetails().Name);
		assertEquals("Singapore VIP", vip.getSelectedItemDetails().Name);
		assertEquals("Philippines Private", priv.getSelectedItemDetails().Name);
		assertEquals("Promo Proxy", ((NetworkSpinner) activity.findViewById(R.id.spNetworks)).getSelectedItemDetails().Name);
		assertEquals("ana", ((EditText) activity.findViewById(R.id.etUsername)).getText().toString());

		((android.widget.Spinner) activity.findViewById(R.id.spCategories)).setSelection(2);
		idle();
		assertEquals(View.GONE, premium.getVisibility());
		assertEquals(View.VISIBLE, priv.getVisibility());
		// A new category selection is written back to categoryChoice.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("categoryChoice", 0));
	}
}
