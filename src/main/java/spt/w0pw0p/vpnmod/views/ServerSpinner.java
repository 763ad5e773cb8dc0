/*
 * A spinner of ServerWithID entries whose collapsed view and drop-down rows both get a left
 * drawable, looked up by the entry's Flag name among the app's drawables when flags are on. The
 * selected entry comes back typed.
 */
package spt.w0pw0p.vpnmod.views;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import spt.w0pw0p.vpnmod.objects.ServerWithID;

public class ServerSpinner extends AppCompatSpinner {
	public ServerSpinner(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	//Names, with each server's flag drawable when flags are on
	public void setItems(final List<ServerWithID> items, final boolean flags) {
		final ArrayAdapter<ServerWithID> adapter = new ArrayAdapter<ServerWithID>(getContext(), android.R.layout.simple_spinner_item, items) {
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				// The cast holds because simple_spinner_item and its drop-down layout are a lone
				// TextView.
				return flag((TextView) super.getView(position, convertView, parent), position);
			}

			@Override
			public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
				return flag((TextView) super.getDropDownView(position, convertView, parent), position);
			}

			private View flag(final TextView view, final int position) {
				// getIdentifier gives 0 for a name with no such drawable, and 0 clears the
				// drawable. So an unknown flag, or flags off, leaves plain text. The lookup is
				// repeated each time a row is bound.
				final int flag = flags ? getResources().getIdentifier(getItem(position).Flag, "drawable", getContext().getPackageName()) : 0;
				// Set on every bind, because a recycled row view can still hold another server's
				// flag.
				view.setCompoundDrawablesWithIntrinsicBounds(flag, 0, 0, 0);
				return view;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
	}

	public ServerWithID getSelectedItemDetails() {
		return (ServerWithID) getSelectedItem();
	}
}
