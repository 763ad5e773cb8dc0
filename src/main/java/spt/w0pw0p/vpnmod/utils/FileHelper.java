package spt.w0pw0p.vpnmod.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import spt.w0pw0p.vpnlib.VpnProfile;
import spt.w0pw0p.vpnlib.core.ProfileManager;

public class FileHelper {
	private static final String CONFIG_ENTRY = "files/wConfig.w0p";
	private static final FileHelper helper = new FileHelper();

	public static FileHelper getHelper() {
		return helper;
	}

	public String getAppDataPath(final Context context) {
		return context.getApplicationInfo().dataDir;
	}

	public String getAppDataFilesPath(final Context context) {
		return context.getFilesDir().getPath();
	}

	public InputStream openFileFromAppDataFilesDir(final Context context, final String name) throws IOException {
		return new FileInputStream(new File(getAppDataFilesPath(context), name));
	}

	public String readFileFromAppDataFilesDir(final Context context, final String name) throws IOException {
		return readText(openFileFromAppDataFilesDir(context, name)).trim();
	}

	//A whole stream's text
	static String readText(final InputStream in) {
		try (Scanner scanner = new Scanner(in, "UTF-8")) {
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}

	//Copy the bundled update to data/name, then unzip it into the data dir
	public boolean extractServersFromRawRes(final Context context, final int rawId, final String name) {
		final File copy = new File(getAppDataPath(context), name);
		try (InputStream in = context.getResources().openRawResource(rawId)) {
			copy(in, new FileOutputStream(copy));
			return copyFromExternalPath(context, copy.getPath(), getAppDataPath(context));
		} catch (final IOException | Resources.NotFoundException err) {
			Log.e("FileHelper", err.toString());
			return false;
		}
	}

	//Import the bundled update's Ovpn as the VPN profile
	public boolean extractConfigOnlyFromRawRes(final Context context, final ObjectMapper mapper, final int rawId, final String name) {
		try (ZipInputStream zip = new ZipInputStream(context.getResources().openRawResource(rawId))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (entry.getName().equals(CONFIG_ENTRY)) {
					final String ovpn = mapper.readTree(zip).get("Ovpn").asText();
					ProfileManager.getInstance(context).saveProfile(new VpnProfile(name, ovpn));
					return true;
				}
			}
		} catch (final IOException err) {
			Log.e("FileHelper", err.toString());
		}
		return false;
	}

	//Unzip an update into the data dir; false when it is not an update
	public boolean copyFromExternalPath(final Context context, final String path, final String dataPath) {
		try (ZipFile zip = new ZipFile(path)) {
			if (zip.getEntry(CONFIG_ENTRY) == null) {
				return false;
			}
			for (final ZipEntry entry: Collections.list(zip.entries())) {
				final File out = new File(dataPath, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					copy(zip.getInputStream(entry), new FileOutputStream(out));
				}
			}
			return true;
		} catch (final IOException err) {
			Log.e("FileHelper", err.toString());
			return false;
		}
	}

	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		try (OutputStream o = out) {
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				o.write(buffer, 0, n);
			}
		}
	}
}
