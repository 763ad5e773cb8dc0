package spt.w0pw0p.solidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import spt.w0pw0p.vpnlib.LaunchVPN;
import spt.w0pw0p.vpnlib.R;
import spt.w0pw0p.vpnlib.core.OpenVPNService;
import spt.w0pw0p.vpnlib.core.ProfileManager;
import spt.w0pw0p.vpnlib.core.VpnStatus;

public class ConnectTest extends AppTest {
	private final ServerSocket proxy;
	/**
	 * A StringBuffer, because the proxy thread appends while the test thread reads.
	 */
	private final StringBuffer request = new StringBuffer();
	private OpenVPNService service;
	private OpenVPNService.LocalBinder engine;

	public ConnectTest() throws Exception {
		// Port 0 picks a free port on loopback with a backlog of 5; JUnit builds a new instance,
		// and so a new socket, for each test.
		proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
	}

	@After
	public void closeProxy() throws Exception {
		proxy.close();
	}

	//A loopback HTTP proxy that takes one CONNECT and holds it
	private void serveProxy() {
		new Thread(() -> {
			try (Socket client = proxy.accept()) {
				final BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				// Collects request header lines up to the blank line that ends them.
				for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
					request.append(line).append('\n');
				}
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				// Holds the tunnel open by draining input until the engine closes its side.
				while (in.read() >= 0) {
					//Held until the engine closes it
				}
			} catch (final Exception err) {
				//Closed
			}
		}).start();
	}

	//The engine that the app binds
	private void bindEngine() {
		service = Robolectric.buildService(OpenVPNService.class).create().get();
		engine = (OpenVPNService.LocalBinder) service.onBind(null);
		// The app's bindService to OpenVPNService now gets this binder, so engine.isUp reflects
		// what the app did.
		shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), engine);
	}

	private wVPNActivity startOnLoopback() throws Exception {
		// Two rewrite pairs: the server host becomes loopback, and the proxy address with its
		// fixed port 3128 becomes loopback with this test's proxy port.
		return startWith("sg1.example.net", "127.0.0.1", "\"proxy.example.net\", \"Port\": 3128", "\"127.0.0.1\", \"Port\": " + proxy.getLocalPort());
	}

	private void connect() throws Exception {
		// Waits until the background load leaves the button as an enabled CONNECT before typing
		// credentials.
		waitFor(() -> button().equals("CONNECT") && activity.findViewById(R.id.btnMain).isEnabled());
		((EditText) activity.findViewById(R.id.etUsername)).setText("ana");
		((EditText) activity.findViewById(R.id.etPassword)).setText("secret");
		activity.findViewById(R.id.btnMain).performClick();
		idle();
	}

	private String button() {
		return ((TextView) activity.findViewById(R.id.btnMain)).getText().toString();
	}

	//The host's part: the user consents to the VPN and Android starts the engine
	private String launchVPN() throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		final Intent launch = shadowOf(activity).getNextStartedActivity();
		assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
		final LaunchVPN launcher = Robolectric.buildActivity(LaunchVPN.class, launch).create().get();
		// Answers the consent activity that LaunchVPN started with RESULT_OK, as if the user
		// agreed.
		shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), Activity.RESULT_OK, null);
		final List<Intent> started = shadowOf((Application) app).getAllStartedServices();
		// The newest started service is taken, because intents from earlier connects stay in the
		// list.
		final Intent start = started.get(started.size() - 1);
		// Only tests that called bindEngine pass the start on to the engine; the others stop once
		// the config exists.
		if (service != null) {
			service.onStartCommand(start, 0, 1);
		}
		// The first profile's mConfig is the config text the app built.
		return ProfileManager.getInstance(app).getProfiles().iterator().next().mConfig;
	}

	@Test
	public void loginAndNetworkAreCheckedFirst() throws Exception {
		start();
		activity.findViewById(R.id.btnMain).performClick();
		idle();
		// Empty credentials are rejected before anything else.
		assertEquals("Please check authentication details \u26a0", text(dialog()));
		// With no active network, filled credentials still get the no-internet dialog, and no VPN
		// launch follows.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		connect();
		assertEquals("No internet connection detected", text(dialog()));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void connectsThroughTheProxyUntilDisconnectedAndTellsWhyItFails() throws Exception {
		bindEngine();
		startOnLoopback();
		serveProxy();
		connect();
		// The proxy port comes from the rewritten config, the Host header comes from the network's
		// payload, and the credentials are inlined in auth-user-pass.
		assertTrue(launchVPN().contains("remote 127.0.0.1 443\nhttp-proxy 127.0.0.1 " + proxy.getLocalPort()
			+ "\nhttp-proxy-option CUSTOM-HEADER Host: www.example.net\n<auth-user-pass>\nana\nsecret\n"));
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Connected successfully"));
		assertEquals("DISCONNECT", button());
		assertEquals("CONNECT 127.0.0.1:443 HTTP/1.1\nHost: www.example.net\n", request.toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.chart).getVisibility());

		activity.findViewById(R.id.btnMain).performClick();
		// The second click disconnects; the dialog shown meanwhile must close before the engine is
		// checked.
		waitFor(() -> !dialog().isShowing());
		assertFalse(engine.isUp());
		assertEquals("CONNECT", button());

		// With the proxy closed, the next connect fails; the engine logs Connection refused and
		// the button stays CONNECT.
		proxy.close();
		connect();
		launchVPN();
		waitFor(() -> VpnStatus.getLastCleanLogMessage(app).contains("Connection refused"));
		assertEquals("CONNECT", button());
	}

	@Test
	public void refusesUnknownHostsSniffersAndTorrents() throws Exception {
		start();
		((Spinner) activity.findViewById(R.id.spNetworks)).setSelection(1);
		connect();
		assertEquals("This network needs an active promo subscription. Continue?", text(dialog()));
		// The negative button cancels, and nothing is launched.
		dialog().getActionButton(DialogAction.NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		connect();
		dialog().getActionButton(DialogAction.POSITIVE).performClick();
		// Accepting goes on to the connect attempt, which ends in the host error dialog for this
		// network.
		waitFor(() -> text(dialog()).equals("There is an error on your host. Contact VPN Provider"));

		((Spinner) activity.findViewById(R.id.spNetworks)).setSelection(0);
		final PackageInfo installed = new PackageInfo();
		installed.packageName = "com.bittorrent.client";
		// With a torrent client package installed, connecting is refused.
		shadowOf(app.getPackageManager()).installPackage(installed);
		connect();
		waitFor(() -> text(dialog()).equals("Torrenting is only allowed at torrent servers."));

		installed.packageName = "com.guoshi.httpcanary";
		shadowOf(app.getPackageManager()).installPackage(installed);
		// The sniffer package gets an icon before the app builds its list of offending apps.
		shadowOf(app.getPackageManager()).setApplicationIcon(installed.packageName, new ColorDrawable());
		connect();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		final Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		// Picking the first entry of the list opens that app's details settings.
		assertEquals("package:com.guoshi.httpcanary", details.getDataString());
	}

	@Test
	public void customPayloadIsAskedForSavedAndUsed() throws Exception {
		startOnLoopback();
		final SwitchButton custom = activity.findViewById(R.id.cbxCustom);
		final TextView label = activity.findViewById(R.id.tvCustom);
		custom.setChecked(true);
		assertEquals("127.0.0.1", text(dialog()));
		dialog().getActionButton(DialogAction.NEGATIVE).performClick();
		// Cancelling turns the switch back off.
		assertFalse(custom.isChecked());
		assertEquals("Custom payload disabled", label.getText().toString());

		custom.setChecked(true);
		dialog().getInputEditText().setText("http-proxy 127.0.0.1 8080\nhttp-proxy-option CUSTOM-HEADER X-Custom: yes");
		dialog().getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals("Custom payload enabled", label.getText().toString());
		// A custom payload disables the network spinner, and the config takes the typed lines in
		// place of the network's Host header.
		assertFalse(activity.findViewById(R.id.spNetworks).isEnabled());
		connect();
		final String config = launchVPN();
		assertTrue(config.contains("remote 127.0.0.1 443\nhttp-proxy 127.0.0.1 8080\nhttp-proxy-option CUSTOM-HEADER X-Custom: yes\n"));
		assertFalse(config.contains("www.example.net"));
	}
}
