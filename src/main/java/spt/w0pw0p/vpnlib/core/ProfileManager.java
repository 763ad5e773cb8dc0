package spt.w0pw0p.vpnlib.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;

import spt.w0pw0p.vpnlib.VpnProfile;

public class ProfileManager {
	private static ProfileManager instance;
	private final LinkedHashMap<String, VpnProfile> profiles = new LinkedHashMap<>();
	private final File dir;

	private ProfileManager(final File dir) {
		this.dir = dir;
		for (final File f: dir.listFiles()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
				final VpnProfile p = (VpnProfile) in.readObject();
				profiles.put(p.getUUIDString(), p);
			} catch (final Exception err) {
				Log.e("ProfileManager", err.toString());
			}
		}
	}

	public static synchronized ProfileManager getInstance(final Context context) {
		final File dir = context.getDir("profiles", Context.MODE_PRIVATE);
		if (instance == null || !instance.dir.equals(dir)) {
			instance = new ProfileManager(dir);
		}
		return instance;
	}

	//Null while none is stored
	public Collection<VpnProfile> getProfiles() {
		return profiles.isEmpty() ? null : profiles.values();
	}

	public VpnProfile get(final String uuid) {
		return profiles.get(uuid);
	}

	public void saveProfile(final VpnProfile profile) {
		profiles.put(profile.getUUIDString(), profile);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, profile.getUUIDString())))) {
			out.writeObject(profile);
		} catch (final Exception err) {
			Log.e("ProfileManager", err.toString());
		}
	}
}
