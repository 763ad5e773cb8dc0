package spt.w0pw0p.vpnlib.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class VpnStatus {
	private static final List<StateListener> listeners = new ArrayList<>();
	private static final List<String> logLines = new ArrayList<>();
	private static String lastMessage = "";

	public interface StateListener {
		void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

		void setConnectedVPN(String uuid);
	}

	public static synchronized void addStateListener(final StateListener listener) {
		listeners.add(listener);
	}

	public static synchronized void removeStateListener(final StateListener listener) {
		listeners.remove(listener);
	}

	public static synchronized void logInfo(final String message) {
		logLines.add(message);
	}

	public static synchronized List<String> getLogLines() {
		return new ArrayList<>(logLines);
	}

	public static synchronized void updateStateString(final String state, final String message, final ConnectionStatus level) {
		lastMessage = message;
		logInfo(state + ": " + message);
		for (final StateListener listener: new ArrayList<>(listeners)) {
			listener.updateState(state, message, 0, level);
		}
	}

	public static synchronized void setConnectedVPN(final String uuid) {
		for (final StateListener listener: new ArrayList<>(listeners)) {
			listener.setConnectedVPN(uuid);
		}
	}

	public static synchronized String getLastCleanLogMessage(final Context context) {
		return lastMessage;
	}
}
