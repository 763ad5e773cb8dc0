package spt.w0pw0p.vpnmod.objects;

import android.view.View;

public class GridButton {
	public final String text;
	public final int iconRes;
	public final View.OnClickListener listener;

	public GridButton(final String text, final int iconRes, final View.OnClickListener listener) {
		this.text = text;
		this.iconRes = iconRes;
		this.listener = listener;
	}
}
