package spt.w0pw0p.vpnlib;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {
	private static final long serialVersionUID = 1L;

	public String mName;
	public String mConfig;
	private final UUID mUuid = UUID.randomUUID();

	public VpnProfile(final String name, final String config) {
		mName = name;
		mConfig = config;
	}

	public String getUUIDString() {
		return mUuid.toString();
	}
}
