package spt.w0pw0p.vpnmod.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;

import spt.w0pw0p.vpnlib.core.OpenVPNService;

public class Utils {
	//Hidden strings stay as given: nothing is decoded
	public static String h(final String hex) {
		return hex;
	}

	//1 when the app's signing certificate (SHA-1, Base64) is not key, else 0
	public static int c(final Context context, final String key) {
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			for (final Signature signature: info.signatures) {
				final byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
				if (Base64.encodeToString(sha1, Base64.NO_WRAP).equals(key)) {
					return 0;
				}
			}
		} catch (final Exception err) {
			//No readable signature
		}
		return 1;
	}

	public static void z(final String key, final Context context, final Activity activity) {
		if (c(context, key) == 1) {
			activity.finish();
		}
	}

	//Whether the bound service holds a VPN up or coming up
	public static boolean isVPNRunning(final OpenVPNService.LocalBinder service) {
		return service != null && service.isUp();
	}

	public static int getColor(final Context context, final int colorRes) {
		return ContextCompat.getColor(context, colorRes);
	}

	public static String getEmoji(final int codePoint) {
		return new String(Character.toChars(codePoint));
	}

	public static boolean isNetworkAvailable(final Context context) {
		final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	//The extracted server version, null before any
	public static String getServerVersion(final Context context) {
		try {
			return FileHelper.getHelper().readFileFromAppDataFilesDir(context, "serverVersion.txt");
		} catch (final IOException err) {
			return null;
		}
	}

	//The update requests' agent
	public static String getUserAgent(final Context context) {
		try {
			return context.getPackageName() + "/" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException err) {
			return context.getPackageName();
		}
	}

	public static boolean checkStoragePermission(final Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
		return false;
	}

	public static String readAsset(final Context context, final String asset) throws IOException {
		return FileHelper.readText(context.getAssets().open(asset));
	}
}
