/* Stand-in for the AIDE IDE's logcat reader, a host tool: it forwards the app's log to the IDE that built it.
 * No such IDE runs here, so there is nothing to forward to. */
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
	public static void onContext(final Context context, final String idePackage) {
	}
}
