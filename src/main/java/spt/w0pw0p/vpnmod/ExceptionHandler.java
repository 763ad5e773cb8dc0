package spt.w0pw0p.vpnmod;

import android.app.Activity;
import android.util.Log;

//Logs an uncaught exception, then hands it on to the handler that was there before
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Activity activity;
	private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

	public ExceptionHandler(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable err) {
		Log.e(activity.getLocalClassName(), "Uncaught exception on " + thread.getName(), err);
		if (previous != null) {
			previous.uncaughtException(thread, err);
		}
	}
}
