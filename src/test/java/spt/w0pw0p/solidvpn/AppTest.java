/*
 * Base for Robolectric tests that drive wVPNActivity end to end. The first create extracts the
 * bundled config and ends in System.exit, which exits() traps with a security manager. The intent
 * saved in the restart alarm then launches the activity that the tests use. Each launch detaches
 * the previous activity's VpnStatus listener, and the main looper is advanced by hand. Helpers
 * read the latest MaterialDialog's text.
 */
package spt.w0pw0p.solidvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import spt.w0pw0p.vpnlib.R;
import spt.w0pw0p.vpnlib.core.VpnStatus;

//Starts the app as Android does, behind the signature check that onStart holds
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	final Context app = RuntimeEnvironment.getApplication();
	wVPNActivity activity;

	@After
	public void tearDown() {
		// VpnStatus is reached statically, so a listener left registered here would go on getting
		// status calls in later tests.
		VpnStatus.removeStateListener(activity);
	}

	//Runs what ends in System.exit with the exit trapped, and checks that it exited
	static void exits(final Runnable run) {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(final Permission perm) {}

			@Override
			public void checkExit(final int status) {
				throw new SecurityException("exit");
			}
		});
		Throwable err = null;
		try {
			run.run();
		} catch (final Throwable t) {
			err = t;
		} finally {
			System.setSecurityManager(null);
		}
		// Unwraps to the root cause, because the exit may arrive wrapped in other exceptions from
		// the activity controller.
		while (err != null && err.getCause() != null) {
			err = err.getCause();
		}
		// A normal return leaves err null, and the assertion fails.
		assertTrue("no exit: " + err, err instanceof SecurityException && err.getMessage().equals("exit"));
	}

	//First run: the bundled update is extracted and the app restarts
	wVPNActivity start() {
		exits(() -> Robolectric.buildActivity(wVPNActivity.class).create());
		return restart();
	}

	//What the restart alarm starts
	wVPNActivity restart() {
		final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Takes the PendingIntent of the next scheduled alarm and the intent saved in it; if the
		// first run scheduled no alarm, this throws.
		return launch(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
	}

	wVPNActivity launch(final Intent intent) {
		VpnStatus.removeStateListener(activity);
		// visible() attaches the window so that views can be clicked and measured.
		activity = Robolectric.buildActivity(wVPNActivity.class, intent).create().visible().get();
		idle();
		return activity;
	}

	//Rewrites the extracted config (pairs of what and with what), then starts the app on it
	wVPNActivity startWith(final String... replace) throws Exception {
		start();
		final File config = new File(app.getFilesDir(), "wConfig.w0p");
		String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		for (int i = 0; i < replace.length; i += 2) {
			// Pairs are applied in order, so a later pair sees the text after earlier
			// replacements; an odd count throws on the last index.
			text = text.replace(replace[i], replace[i + 1]);
		}
		Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return launch(new Intent(app, wVPNActivity.class));
	}

	static void idle() {
		// Advances the paused main looper by one second, running the delayed tasks due in that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	//Waits for background work and what it posts to the main thread
	static void waitFor(final BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times 10 ms, about ten seconds, draining the main looper each time so
		// that posted results land.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static MaterialDialog dialog() {
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	//A dialog's text: its content, or the body of a custom view
	static String text(final MaterialDialog dialog) {
		// Custom-view dialogs keep their text in bodyMessage; the others use the content view.
		final TextView body = dialog.getCustomView() == null ? dialog.getContentView() : (TextView) dialog.getCustomView().findViewById(R.id.bodyMessage);
		return body.getText().toString();
	}
}
