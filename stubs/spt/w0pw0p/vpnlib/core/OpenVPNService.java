/* Stand-in for the OpenVPN engine and Android's tunnel (a host program and a device): it reads the profile's
 * remote and http-proxy lines and opens a TCP connection to the remote, or to the proxy with a CONNECT request
 * and the CUSTOM-HEADER lines, and reports what the socket did. No tunnel is made. Its binder tells whether
 * it is up and stops it. */
package spt.w0pw0p.vpnlib.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import spt.w0pw0p.vpnlib.LaunchVPN;
import spt.w0pw0p.vpnlib.VpnProfile;

public class OpenVPNService extends VpnService implements Runnable {
	private final IBinder binder = new LocalBinder();
	private VpnProfile profile;
	private Socket socket;

	public class LocalBinder extends Binder {
		public boolean isUp() {
			return socket != null;
		}

		public boolean stopVPN() {
			return stop();
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		stop();
		profile = ProfileManager.getInstance(this).get(intent.getStringExtra(LaunchVPN.EXTRA_KEY));
		socket = new Socket();
		new Thread(this).start();
		return START_NOT_STICKY;
	}

	private synchronized boolean stop() {
		if (socket == null) {
			return false;
		}
		try {
			socket.close();
		} catch (final IOException err) {
			VpnStatus.logInfo(err.toString());
		}
		socket = null;
		VpnStatus.updateStateString("NOPROCESS", "Disconnected", ConnectionStatus.LEVEL_NOTCONNECTED);
		return true;
	}

	@Override
	public void run() {
		final Socket s = socket;
		String remote = null;
		String proxy = null;
		String headers = "";
		for (final String line: profile.mConfig.split("\n")) {
			final String[] words = line.trim().split(" ", 3);
			if (words[0].equals("remote")) {
				remote = words[1] + ":" + words[2];
			} else if (words[0].equals("http-proxy")) {
				proxy = words[1] + ":" + words[2];
			} else if (words[0].equals("http-proxy-option") && words[1].equals("CUSTOM-HEADER")) {
				headers += words[2] + "\r\n";
			}
		}
		final String target = proxy != null ? proxy : remote;
		VpnStatus.updateStateString("CONNECTING", "Connecting to " + target, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
		try {
			final int colon = target.lastIndexOf(':');
			s.connect(new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1))), 10000);
			final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			if (proxy != null) {
				final OutputStream out = s.getOutputStream();
				out.write(("CONNECT " + remote + " HTTP/1.1\r\n" + headers + "\r\n").getBytes("ISO-8859-1"));
				out.flush();
				final String status = in.readLine();
				if (status == null || !status.matches("HTTP/1\\.[01] 2\\d\\d.*")) {
					throw new IOException("Proxy answered: " + status);
				}
				while (!in.readLine().isEmpty()) {
					//Skip the proxy's headers
				}
			}
			VpnStatus.updateStateString("CONNECTED", "Connected to " + remote, ConnectionStatus.LEVEL_CONNECTED);
			VpnStatus.setConnectedVPN(profile.getUUIDString());
			while (in.read() >= 0) {
				//Hold the connection until either side closes it
			}
			throw new IOException("Connection closed by the server");
		} catch (final Exception err) {
			synchronized (this) {
				if (socket != s) {
					return;
				}
				socket = null;
			}
			VpnStatus.updateStateString("NOPROCESS", "Not connected: " + err.getMessage(), ConnectionStatus.LEVEL_NOTCONNECTED);
		}
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}
}
