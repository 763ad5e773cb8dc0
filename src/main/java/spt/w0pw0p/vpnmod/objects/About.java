package spt.w0pw0p.vpnmod.objects;

import java.util.ArrayList;

public class About {
	public final String appName;
	public final String version;
	public final ArrayList<GridButton> buttons;
	public final ArrayList<GridButton> extraButtons;

	public About(final String appName, final String version, final ArrayList<GridButton> buttons, final ArrayList<GridButton> extraButtons) {
		this.appName = appName;
		this.version = version;
		this.buttons = buttons;
		this.extraButtons = extraButtons;
	}
}
