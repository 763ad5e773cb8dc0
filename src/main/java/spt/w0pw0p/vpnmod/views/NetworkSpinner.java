/*
 * A spinner that lists PayloadNew items in the platform's plain item layouts, each row showing the
 * item's toString, and hands back the selected item typed.
 */
package spt.w0pw0p.vpnmod.views;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.List;

import spt.w0pw0p.vpnmod.objects.PayloadNew;

public class NetworkSpinner extends AppCompatSpinner {
	public NetworkSpinner(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItems(final List<PayloadNew> items) {
		final ArrayAdapter<PayloadNew> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
	}

	public PayloadNew getSelectedItemDetails() {
		// Gives null when nothing is selected, as after an empty list.
		return (PayloadNew) getSelectedItem();
	}
}
