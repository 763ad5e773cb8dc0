/*
 * Tests the bottom-bar menu: online and offline server updates, account duration, about, logs and
 * exit, plus the banner buttons and back. A static loopback HttpServer answers with whatever
 * serve() last set and records the path, query and User-Agent in asked. A process-wide URL handler
 * sends every https URL to that server. Update flows end in a trapped exit and a restart through
 * the alarm, after which the first premium server's name shows that the new config was applied.
 */
package spt.w0pw0p.solidvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.toptas.fancyshowcase.FancyShowCaseView;
import spt.w0pw0p.vpnlib.R;
import spt.w0pw0p.vpnlib.core.VpnStatus;
import spt.w0pw0p.vpnmod.activities.wFileSelect;
import spt.w0pw0p.vpnmod.views.ServerSpinner;

public class MenuTest extends AppTest {
	/**
	 * Static, because the URL stream handler factory can be set only once per JVM, so one server
	 * serves every test.
	 */
	private static HttpServer server;
	private static String answer;
	private static int status;
	private static String asked;

	//The code's https addresses are served on loopback
	static {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				// Path and query plus User-Agent, so that tests can check what the app asked for.
				asked = exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
				final byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
			// Null for other protocols keeps their default handlers; https requests are replayed
			// over plain http on loopback, and getFile keeps path and query.
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(final URL url) throws IOException {
					return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile()).openConnection();
				}
			});
		} catch (final IOException err) {
			throw new IllegalStateException(err);
		}
	}

	private void serve(final int code, final String json) {
		status = code;
		answer = json;
	}

	private void tab(final int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	//Picks an item of the list dialog
	private static void pick(final int index) {
		final RecyclerView list = dialog().getRecyclerView();
		// The list is laid out by hand at 480 by 480 so that its rows exist as children; without a
		// layout, getChildAt finds none.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 480);
		list.getChildAt(index).performClick();
		idle();
	}

	private static boolean shown(final String content) {
		// Searches every dialog that was shown, because a progress dialog may already be replaced
		// by its result when checked.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof MaterialDialog && text((MaterialDialog) d).equals(content));
	}

	private String config() throws IOException {
		return new String(Files.readAllBytes(new File(app.getFilesDir(), "wConfig.w0p").toPath()), StandardCharsets.UTF_8);
	}

	private String firstPremium() {
		return ((ServerSpinner) activity.findViewById(R.id.spServers1)).getSelectedItemDetails().Name;
	}

	@Test
	public void onlineUpdateReplacesTheServersWhenNewer() throws Exception {
		start();
		// Serves the current config with a higher Version and a renamed server, so the app sees it
		// as newer.
		serve(200, config().replace("\"Version\": 1.0", "\"Version\": 2.0").replace("Singapore Premium", "Tokyo Premium"));
		tab(R.id.bb_menu_update);
		assertEquals("Server Updates", dialog().getTitleView().getText().toString());
		pick(0);
		assertTrue(shown("Checking server updates.\nPlease wait..."));
		waitFor(() -> text(dialog()).equals("New updates detected.\nApp will restart after update."));
		// The request path carries the current version, 1.0.
		assertEquals("/raw/example apps.royaltyvpn.com/1.0", asked);
		// Accepting the update restarts the app through an exit.
		exits(() -> dialog().getActionButton(DialogAction.POSITIVE).performClick());
		restart();
		assertEquals("Tokyo Premium", firstPremium());

		tab(R.id.bb_menu_update);
		pick(0);
		// The same version a second time gives no update.
		waitFor(() -> text(dialog()).equals("No Updates Available."));
		serve(500, "");
		tab(R.id.bb_menu_update);
		pick(0);
		waitFor(() -> !dialog().isShowing());
		// HTTP 500 closes the progress dialog and shows a toast with the status code.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("500"));
	}

	@Test
	public void accountDurationShowsWhatIsLeft() throws Exception {
		start();
		((EditText) activity.findViewById(R.id.etUsername)).setText("ana");
		((EditText) activity.findViewById(R.id.etPassword)).setText("p w");
		// Seconds per category: 90061 is 86400 + 3600 + 60 + 1, so 1 day, 1 hour, 1 minute; 3600
		// is one hour; vip at 0 is left out of the text.
		serve(200, "{\"premium\": 90061, \"vip\": 0, \"private\": 3600}");
		tab(R.id.bb_menu_account);
		assertTrue(shown("Checking duration.\nPlease wait..."));
		waitFor(() -> dialog().getTitleView().getText().toString().equals("Account Duration"));
		// Credentials go in the query string, form-encoded, so the space becomes +.
		assertTrue(asked.startsWith("/duration.php?username=ana&password=p+w "));
		final String left = text(dialog());
		assertTrue(left, left.contains("Premium\nDays: 1\nHours: 1\nMinutes: 1") && left.contains("Private\nDays: 0\nHours: 1\nMinutes: 0"));
		assertFalse(left.contains("VIP"));

		// The string "null" in every field means a wrong login.
		serve(200, "{\"premium\": \"null\", \"vip\": \"null\", \"private\": \"null\"}");
		tab(R.id.bb_menu_account);
		waitFor(() -> "Wrong username or password.".equals(ShadowToast.getTextOfLatestToast()));
		serve(500, "");
		tab(R.id.bb_menu_account);
		waitFor(() -> ShadowToast.getTextOfLatestToast().contains("500") && !dialog().isShowing());
	}

	@Test
	public void offlineUpdateImportsAPickedFile() throws Exception {
		start();
		final File update = new File(Environment.getExternalStorageDirectory(), "servers.w0p");
		// The update file is a zip whose files/wConfig.w0p entry carries the new config.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(update))) {
			zip.putNextEntry(new ZipEntry("files/wConfig.w0p"));
			zip.write(config().replace("Singapore Premium", "Manila Premium").getBytes(StandardCharsets.UTF_8));
		}
		// A .w0p file that is not a zip, used to check that it is ignored.
		final File notUpdate = new File(Environment.getExternalStorageDirectory(), "notes.w0p");
		Files.write(notUpdate.toPath(), "notes".getBytes(StandardCharsets.UTF_8));

		tab(R.id.bb_menu_update);
		pick(1);
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// The permission result is delivered by hand with request code 1, which opens wFileSelect.
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		final wFileSelect picker = Robolectric.buildActivity(wFileSelect.class, shadowOf(activity).getNextStartedActivityForResult().intent).create().get();
		final ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		// The picker lists both .w0p files.
		assertEquals(2, files.getCount());

		final Object shown = ShadowDialog.getLatestDialog();
		activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", notUpdate.getPath()));
		// Handing back the file that is not a zip shows no new dialog.
		assertTrue(shown == ShadowDialog.getLatestDialog());
		// The list order is not fixed, so the update's position is looked up first.
		final int position = files.getItemAtPosition(0).equals(update.getPath()) ? 0 : 1;
		files.performItemClick(null, position, position);
		// The picker's own result is passed back to the activity.
		activity.onActivityResult(0, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("Restart is required for updates to take effect.", text(dialog()));
		exits(() -> dialog().getActionButton(DialogAction.POSITIVE).performClick());
		restart();
		assertEquals("Manila Premium", firstPremium());
	}

	private void about(final String button) {
		tab(R.id.bb_menu_about);
		final ViewGroup layout = (ViewGroup) dialog().getCustomView();
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof Button && ((Button) layout.getChildAt(i)).getText().toString().equals(button)) {
				layout.getChildAt(i).performClick();
			}
		}
		idle();
	}

	@Test
	public void aboutShowsTheAppAndItsFourButtons() throws Exception {
		start();
		tab(R.id.bb_menu_about);
		assertEquals("SolidVPN", dialog().getTitleView().getText().toString());
		// The first child of the custom view is the version line.
		assertEquals("Version 1.0", ((TextView) ((ViewGroup) dialog().getCustomView()).getChildAt(0)).getText().toString());
		about("Changelogs");
		assertTrue(text(dialog()).contains("First release"));
		about("Open Sources");
		assertTrue(text(dialog()).contains("Material Dialogs"));
		about("Contact us on FB");
		assertEquals("https://m.me/example.user", shadowOf(activity).getNextStartedActivity().getDataString());
		about("Introduce this app");
		final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// Each FancyShowCaseView attaches as the decor's last child; clicking one removes it and
		// shows the next.
		final FancyShowCaseView first = (FancyShowCaseView) decor.getChildAt(decor.getChildCount() - 1);
		assertEquals("Click to goto the facebook group page.", ((TextView) first.getChildAt(0)).getText().toString());
		first.performClick();
		final FancyShowCaseView second = (FancyShowCaseView) decor.getChildAt(decor.getChildCount() - 1);
		assertEquals("Select your preferred server here.", ((TextView) second.getChildAt(0)).getText().toString());
		assertTrue(first.getParent() == null);
	}

	@Test
	public void logsListTheVpnLog() {
		start();
		VpnStatus.logInfo("engine line");
		tab(R.id.bb_menu_logs);
		assertEquals("Logs", dialog().getTitleView().getText().toString());
		assertTrue(text(dialog()).contains("engine line"));
	}

	@Test
	public void exitAsksFirstAndNoStays() {
		start();
		tab(R.id.bb_menu_exit);
		// The exit prompt is a support AlertDialog, not a MaterialDialog.
		final AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to exit?", ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(exit.isShowing());
	}

	@Test
	public void bannerButtonsAndBack() {
		start();
		final View graph = activity.findViewById(R.id.chart);
		activity.findViewById(R.id.fb_button).performClick();
		idle();
		assertEquals("https://m.facebook.com/example.page/", shadowOf(activity).getNextStartedActivity().getDataString());
		// The chart's parent starts hidden; switch_button shows it and switch_button1 hides it.
		assertEquals(View.GONE, ((View) graph.getParent()).getVisibility());
		activity.findViewById(R.id.switch_button).performClick();
		idle();
		assertEquals(View.VISIBLE, ((View) graph.getParent()).getVisibility());
		activity.findViewById(R.id.switch_button1).performClick();
		idle();
		assertEquals(View.GONE, ((View) graph.getParent()).getVisibility());

		activity.onBackPressed();
		assertEquals("SolidVPN will be running on background.\nPlease press Exit button on app to exit.", ShadowToast.getTextOfLatestToast());
		// Back sends the user to the home screen, with a toast, in place of closing the app.
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
