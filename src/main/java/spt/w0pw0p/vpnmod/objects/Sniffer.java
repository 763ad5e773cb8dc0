package spt.w0pw0p.vpnmod.objects;

import android.graphics.drawable.Drawable;

public class Sniffer {
	private final String packageName;
	private final Drawable icon;

	public Sniffer(final String packageName, final Drawable icon) {
		this.packageName = packageName;
		this.icon = icon;
	}

	public String getPackageName() {
		return packageName;
	}

	public Drawable getIcon() {
		return icon;
	}

	@Override
	public String toString() {
		return packageName;
	}
}
