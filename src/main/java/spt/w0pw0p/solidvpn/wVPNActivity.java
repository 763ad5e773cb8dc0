/*
 * Main screen of a VPN client. It loads server lists and network payloads from config files, lets
 * the user pick a category, server and network and enter credentials, then hands these to
 * connection helper tasks and follows the connection through VpnStatus callbacks. onCreate looks
 * up the views in initVariables before anything else touches them. It also re-extracts the bundled
 * server pack and restarts the process when the stored server version is missing or too old, or
 * the config cannot be read. Helper tasks report back through onFinished, onDisconnectResponse and
 * onUpdateResponse, which switch on the integer ids each task was created with. Shared state is
 * the saved-choice preference keys, the progress dialogs and the startup flag, which swallows the
 * first bottom-bar tab event.
 */
package spt.w0pw0p.solidvpn;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.github.mikephil.charting.charts.LineChart;
import com.kyleduo.switchbutton.SwitchButton;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.varunest.sparkbutton.SparkButton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import spt.w0pw0p.vpnlib.R;
import spt.w0pw0p.vpnlib.VpnProfile;
import spt.w0pw0p.vpnlib.core.ConnectionStatus;
import spt.w0pw0p.vpnlib.core.ProfileManager;
import spt.w0pw0p.vpnlib.core.VpnStatus;
import spt.w0pw0p.vpnmod.ExceptionHandler;
import spt.w0pw0p.vpnmod.activities.wFileSelect;
import spt.w0pw0p.vpnmod.activities.wVPNBaseActivity;
import spt.w0pw0p.vpnmod.core.wConnectionHelper;
import spt.w0pw0p.vpnmod.core.wDisconnectionHelper;
import spt.w0pw0p.vpnmod.core.wUpdateChecker;
import spt.w0pw0p.vpnmod.interfaces.UpdateResponse;
import spt.w0pw0p.vpnmod.objects.About;
import spt.w0pw0p.vpnmod.objects.GridButton;
import spt.w0pw0p.vpnmod.objects.PayloadNew;
import spt.w0pw0p.vpnmod.objects.ServerWithID;
import spt.w0pw0p.vpnmod.objects.Sniffer;
import spt.w0pw0p.vpnmod.utils.DataRepository;
import spt.w0pw0p.vpnmod.utils.FileHelper;
import spt.w0pw0p.vpnmod.utils.GraphHelper;
import spt.w0pw0p.vpnmod.utils.IntentFactory;
import spt.w0pw0p.vpnmod.utils.MDManager;
import spt.w0pw0p.vpnmod.utils.Utils;
import spt.w0pw0p.vpnmod.utils.VPNPrefs;
import spt.w0pw0p.vpnmod.views.EasyFlipView;
import spt.w0pw0p.vpnmod.views.NetworkSpinner;
import spt.w0pw0p.vpnmod.views.ServerSpinner;

/**
 * Implements the VpnStatus listener and the three helper response interfaces, so the connection,
 * disconnection and update tasks all report into this one activity; VpnStatus updates are reposted
 * to the UI thread before any view is touched.
 */
public class wVPNActivity extends wVPNBaseActivity implements VpnStatus.StateListener, UpdateResponse,
		wConnectionHelper.wHelperResponse,
		wDisconnectionHelper.wHelperResponse {
	/**
	 * Lowest accepted server-pack version, compared as a plain integer with the number read from
	 * serverVersion.txt in onCreate; a lower stored value triggers re-extraction of the bundled
	 * pack and a restart.
	 */
	private static final int DEFAULT_SERVER_VERSION = 20180403;

	/**
	 * Read only by AnnouncementsRunnable, which builds a URL from it and starts the announcement
	 * check with update id 1.
	 */
	private static String UPDATE_LINK_NEWS = "bejf8tjwk10gkkc";
	/**
	 * Source for the online server-update check started from SimpleListCallback with update id 0;
	 * the reply is compared by its Version field in onUpdateResponse.
	 */
	private static String UPDATE_LINK_VPN = "https://pastebin.com/raw/example";
	/**
	 * Passed unchanged to every wConnectionHelper.wHelperAsync that connect creates.
	 */
	private static final String HELPER_KEY = "h+tIB1cg6F1xTALKQ2jIQqM8TtS0OMTtc/1G+qsOBQfkpnykO2gT+1LhvknIEhgPNS+f9XYHdIBZmnlf2QicCLxldCAY5gV/9hjBdj2JHQKURLMt3Pb0Uer8kC6pGfn7";
	/**
	 * Name of the server pack inside the raw resource returned by getUpdateId(); every recovery
	 * path in onCreate and initVariables extracts this file and then restarts the app.
	 */
	private static final String UPDATE_FILENAME = "HarliesVpn.w0p";
	/**
	 * Passed to Utils.z in onCreate and to Utils.c in onStart and onResume.
	 */
	private static final String CHECK_KEY = "tzRcz8Zjcxt6mTAgzAkbg2fyPY8=";

	/**
	 * Built in initVariables for mLineChart; started when the connection reaches LEVEL_CONNECTED
	 * and stopped on disconnect response, auth failure or LEVEL_NOTCONNECTED.
	 */
	GraphHelper mGraphHelper;
	/**
	 * Connect progress dialog (id 0), built in onCreate and rebuilt in connect if null;
	 * ConnectionStateRunnable updates its text with the latest log line and dismisses it on a
	 * final state.
	 */
	MaterialDialog mProgressDialog;
	/**
	 * Created once by disconnect, reused on later calls, and dismissed in onDisconnectResponse.
	 */
	MaterialDialog mDisconnectDialog;
	/**
	 * Progress dialogs of the online checks (ids 3, 2 and 4 in getProgressDialog);
	 * onUpdateResponse dismisses the one that matches the reply or failure id.
	 */
	MaterialDialog mServerUpdates;
	MaterialDialog mDurationDialog;
	MaterialDialog mServerStatus;
	/**
	 * Holds the About dialog opened by getAbout, so its grid-button listeners can dismiss it
	 * before acting.
	 */
	MaterialDialog mCurrentDialog;
	/**
	 * Looked up from mBottomBar in initVariables and used as focus targets by the intro tour in
	 * IntroClickListener.
	 */
	BottomBarTab mLogsTab;
	BottomBarTab mAboutTab;
	BottomBarTab mAccountTab;
	BottomBarTab mExitTab;
	/**
	 * Connection task built in connect; it runs at once, or later from ContinueCallback after the
	 * payload notice, and is cleared in onDisconnectResponse so the next connect builds a fresh
	 * one.
	 */
	wConnectionHelper.wHelperAsync wAsync;
	/**
	 * Disconnection task built on each disconnect call and cleared in onDisconnectResponse.
	 */
	wDisconnectionHelper.wHelperAsync wAsyncDC;
	AppCompatButton mBTNMain;
	EditText mUsername;
	EditText mPassword;
	AppCompatSpinner mSPCategories;
	ServerSpinner mSPServers1;
	ServerSpinner mSPServers2;
	ServerSpinner mSPServers3;
	NetworkSpinner mSPNetworks;
	LinearLayout mCategories;
	BottomBar mBottomBar;
	SwitchButton mCBXCustom;
	SparkButton mBTNFacebook;
	SparkButton mBTNSwitch1;
	SparkButton mBTNSwitch2;
	TextView mTVCustom;
	EasyFlipView mEFVBannerGraph;
	LineChart mLineChart;

	String serverName;
	/**
	 * Colour for the graph line and the exit dialog buttons, read once in initVariables;
	 * disableColor is read there too.
	 */
	int baseColor;
	int disableColor;
	/**
	 * One editor is kept for the activity's life: listeners commit single keys right away, while
	 * connect batches several keys with apply.
	 */
	SharedPreferences mSharedPreferences;
	SharedPreferences.Editor mSharedPreferencesEditor;
	/**
	 * True until the first bottom-bar tab event; that event, from either the select or the
	 * reselect listener, only clears the flag instead of opening a dialog.
	 */
	boolean startup = true;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);

		// Installed before the rest of setup so an exception thrown later in onCreate, on a thread
		// without its own handler, reaches ExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.vpn_main);

		// Both strings go through Utils.h; only the third call's return value is used, as the
		// tvOwner text.
		String tag = "56504e50696e617320666f7220416e64726f69642069732062726f75676874";
		String tag_message = "746f20796f7520627920773070773070206f662053505465616d";

		Utils.h(tag);
		Utils.h(tag_message);
		((TextView) findViewById(R.id.tvOwner)).setText(Utils.h("405445414d434c4149524540"));
		Utils.z(CHECK_KEY, this, this);

		// initVariables must run before the listeners and loadData below, which dereference the
		// view fields it assigns.
		setContext(this);
		init();
		doBindService();
		initVariables();

		//Setup MaterialDialog
		setThemeId(0);//Theme Default
		setLogoId(R.drawable.logo);//Logo Id
		setUpdateId(R.raw.update);//Update Id

		//Shared Properties
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Committing or applying through this editor writes to the default shared preferences read
		// back in loadData.
		mSharedPreferencesEditor = mSharedPreferences.edit();
		VPNPrefs.toggleLogWindowOnStart(mSharedPreferencesEditor, false);

		//Initialize MaterialDialog
		MDManager.getManager().setTheme(getThemeId());

		// Stays 0 when the read or parse fails. Example: the file is missing, the catch extracts
		// the pack, and if extraction returns false serverVersion is still 0; 0 < 20180403, so
		// extraction is tried again below.
		int serverVersion = 0;

		try {
			serverVersion = Integer.valueOf(FileHelper.getHelper().readFileFromAppDataFilesDir(this, "serverVersion.txt"));
		} catch (final Exception err) {
			// restartApp ends the process with System.exit, so when extraction succeeds nothing
			// after this call runs.
			if (FileHelper.getHelper().extractServersFromRawRes(this, getUpdateId(), UPDATE_FILENAME)) {
				restartApp(this);
			}
		}

		// Example: a stored 20180101 is below 20180403, so the pack is extracted again; an equal
		// or newer value skips this block.
		if (serverVersion < DEFAULT_SERVER_VERSION) {
			if (FileHelper.getHelper().extractServersFromRawRes(this, getUpdateId(), UPDATE_FILENAME)) {
				restartApp(this);
			}
		}

		// A config that readConfig rejects is replaced the same way; if every extraction returns
		// false, setup continues with whatever was loaded.
		if (!readConfig("wConfig.w0p")) {
			if (FileHelper.getHelper().extractServersFromRawRes(this, getUpdateId(), UPDATE_FILENAME)) {
				restartApp(this);
			}
		}

		//TabSelect Event
		mBottomBar.setOnTabSelectListener(new TabSelectListener());

		//TabReselect Event
		mBottomBar.setOnTabReselectListener(new TabReselectListener());

		//Connect Button Event
		mBTNMain.setOnClickListener(new ConnectClickListener());

		//CBX Custom Event
		mCBXCustom.setOnCheckedChangeListener(new CustomCheckedListener());

		// Positions 0, 1 and 2 of mSPCategories choose mSPServers1, 2 and 3 in switchCategory,
		// loadData, connect and showCustomDialog, so this order must stay in step with those
		// switches.
		String[] categoryNames = { "Premium", "VIP", "Private" };
		setCategoryNames(categoryNames);

		//Spinner Servers
		mSPCategories.setAdapter(getCategoriesAdapter());
		mSPCategories.setOnItemSelectedListener(new CategorySelectedListener());

		//Load latest saved data
		int serverChoice = mSharedPreferences.getInt("serverChoice", 0);

		// With categories off, only mSPServers1 is filled, from the combined list; with categories
		// on, each spinner gets its own list and the category panel is made visible.
		if (!getGuiOptionsCategories()) {
			//Servers 1
			mSPServers1.setItems(getServers(), getGuiOptionsFlags());
			mSPServers1.setOnItemSelectedListener(new ServerSelectedListener());
		} else {
			//Servers 1
			mSPServers1.setItems(getServers1(), getGuiOptionsFlags());
			mSPServers1.setOnItemSelectedListener(new Server1SelectedListener());

			//Servers 2
			mSPServers2.setItems(getServers2(), getGuiOptionsFlags());
			mSPServers2.setOnItemSelectedListener(new Server2SelectedListener());

			//Servers 3
			mSPServers3.setItems(getServers3(), getGuiOptionsFlags());
			mSPServers3.setOnItemSelectedListener(new Server3SelectedListener());

			//Load category panel
			mCategories.setVisibility(View.VISIBLE);
		}

		//Networks
		mSPNetworks.setItems(getPayloads());
		mSPNetworks.setOnItemSelectedListener(new NetworkSelectedListener());

		//Facebook Button
		mBTNFacebook.setOnClickListener(new FacebookClickListener());

		mBTNSwitch1.setOnClickListener(new Switch1ClickListener());

		mBTNSwitch2.setOnClickListener(new Switch2ClickListener());

		// checkWidgets first sets the enabled states and the button label from whether the service
		// is already running; loadData then restores the saved selections and credentials.
		checkWidgets();
		loadData(serverChoice);

		// Registered here and removed in onDestroy; updateState reposts each change to the UI
		// thread.
		VpnStatus.addStateListener(this);
		mProgressDialog = getProgressDialog(0);
		// Flips the banner view once, 100 ms after being posted to the flip view.
		mEFVBannerGraph.postDelayed(new FlipBannerRunnable(), 100);
	}

	/**
	 * Maps each bottom-bar tab to a dialog, opened 500 ms later through a Handler on the thread
	 * that created it, here the UI thread; the first event after start only clears startup.
	 */
	class TabSelectListener implements OnTabSelectListener {
		//OnTabSelect
		@Override
		public void onTabSelected(final int tabId) {
			switch (tabId) {
				case R.id.bb_menu_update:
				if (startup) {
					startup = false;
				} else {
					new Handler().postDelayed(new UpdateRunnable(), 500);
				}
				break;
				case R.id.bb_menu_logs:
				if (startup) {
					startup = false;
				} else {
					new Handler().postDelayed(new LogsRunnable(), 500);
				}
				break;
				case R.id.bb_menu_account:
				if (startup) {
					startup = false;
				} else {
					new Handler().postDelayed(new AccountRunnable(), 500);
				}
				break;
				case R.id.bb_menu_about:
				if (startup) {
					startup = false;
				} else {
					new Handler().postDelayed(new AboutRunnable(), 500);
				}
				break;
				case R.id.bb_menu_exit:
				if (startup) {
					startup = false;
				} else {
					new Handler().postDelayed(new ExitRunnable(), 500);
				}
				break;
				default:
				break;
			}
		}

		/**
		 * These runnables hold no state and just call back into the activity once the delay ends.
		 */
		class UpdateRunnable implements Runnable {
			@Override
			public void run() {
				showServerUpdates();
			}
		}
		class LogsRunnable implements Runnable {
			@Override
			public void run() {
				showLogs();
			}
		}
		class AccountRunnable implements Runnable {
			@Override
			public void run() {
				getDuration();
			}
		}
		class AboutRunnable implements Runnable {
			@Override
			public void run() {
				getAbout();
			}
		}
		class ExitRunnable implements Runnable {
			@Override
			public void run() {
				showExitDialog();
			}
		}
	}

	/**
	 * Same mapping as TabSelectListener, so tapping the tab that is already selected opens its
	 * dialog again; both listeners share the startup flag.
	 */
	class TabReselectListener implements OnTabReselectListener {
		//OnTabReselect
		@Override
		public void onTabReSelected(final int tabId) {
			switch (tabId) {
				case R.id.bb_menu_update:
				if (startup) {
					startup = false;
				} else {
					new Handler().postDelayed(new UpdateRunnable(), 500);
				}
				break;
				case R.id.bb_menu_logs:
				if (startup) {
					startup = false;
				} else {
					new Handler().postDelayed(new LogsRunnable(), 500);
				}
				break;
				case R.id.bb_menu_account:
				if (startup) {
					startup = false;
				} else {
					new Handler().postDelayed(new AccountRunnable(), 500);
				}
				break;
				case R.id.bb_menu_about:
				if (startup) {
					startup = false;
				} else {
					new Handler().postDelayed(new AboutRunnable(), 500);
				}
				break;
				case R.id.bb_menu_exit:
				if (startup) {
					startup = false;
				} else {
					new Handler().postDelayed(new ExitRunnable(), 500);
				}
				break;
				default:
				break;
			}
		}

		class UpdateRunnable implements Runnable {
			@Override
			public void run() {
				showServerUpdates();
			}
		}
		class LogsRunnable implements Runnable {
			@Override
			public void run() {
				showLogs();
			}
		}
		class AccountRunnable implements Runnable {
			@Override
			public void run() {
				getDuration();
			}
		}
		class AboutRunnable implements Runnable {
			@Override
			public void run() {
				getAbout();
			}
		}
		class ExitRunnable implements Runnable {
			@Override
			public void run() {
				showExitDialog();
			}
		}
	}

	/**
	 * Chooses the action by the button's current label. The label is set before connect or
	 * disconnect so that their failure paths, which call checkWidgets, set the final label; status
	 * 1 marks a connection in progress and 0 a stopped one.
	 */
	class ConnectClickListener implements View.OnClickListener {
		//OnClick
		@Override
		public void onClick(final View view) {
			if (mBTNMain.getText().toString() == "CONNECT") {
				mBTNMain.setText("DISCONNECT");
				connect();
				DataRepository.getDataRepo().setVPNStatus(1);
				checkWidgets();
			} else {
				mBTNMain.setText("CONNECT");
				disconnect();
				DataRepository.getDataRepo().setVPNStatus(0);
				checkWidgets();
			}
		}
	}

	/**
	 * Turning the switch on locks the network spinner and opens the custom payload dialog; turning
	 * it off unlocks the spinner. The state is committed at once under useCustom, which loadData
	 * and connect read.
	 */
	class CustomCheckedListener implements CompoundButton.OnCheckedChangeListener {
		//OnCheckedChanged
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			if (isChecked) {
				mSPNetworks.setEnabled(false);
				mTVCustom.setText("Custom payload enabled");
				showCustomDialog();
			} else {
				mSPNetworks.setEnabled(true);
				mTVCustom.setText("Custom payload disabled");
			}
			mSharedPreferencesEditor.putBoolean("useCustom", isChecked).commit();
		}
	}

	/**
	 * Saves the category and shows its server spinner; serverChoice is not reset, so the saved
	 * position is later applied to whichever list the new category uses.
	 */
	class CategorySelectedListener implements AdapterView.OnItemSelectedListener {
		//OnCategory
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			//Save Selected
			mSharedPreferencesEditor.putInt("categoryChoice", position).commit();

			//Switch Category
			if (getGuiOptionsCategories()) {
				switchCategory(position);
			}
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {}
	}

	/**
	 * All four server listeners write the same serverChoice key, so only the position last
	 * selected in any category is kept; loadData applies it to the spinner of the saved category
	 * and falls back to 0 when it is out of range.
	 */
	class ServerSelectedListener implements AdapterView.OnItemSelectedListener {
		//OnServer
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			//Save Selected
			mSharedPreferencesEditor.putInt("serverChoice", position).commit();
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {}
	}

	class Server1SelectedListener implements AdapterView.OnItemSelectedListener {
		//OnServer1
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			//Save Selected
			mSharedPreferencesEditor.putInt("serverChoice", position).commit();
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {}
	}

	class Server2SelectedListener implements AdapterView.OnItemSelectedListener {
		//OnServer2
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			//Save Selected
			mSharedPreferencesEditor.putInt("serverChoice", position).commit();
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {}
	}

	class Server3SelectedListener implements AdapterView.OnItemSelectedListener {
		//OnServer3
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			//Save Selected
			mSharedPreferencesEditor.putInt("serverChoice", position).commit();
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {}
	}

	/**
	 * The saved position indexes the payload list; connect also uses it directly with
	 * getPayloads().
	 */
	class NetworkSelectedListener implements AdapterView.OnItemSelectedListener {
		//OnNetwork
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			//Save Selected
			mSharedPreferencesEditor.putInt("networkChoice", position).commit();
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {}
	}

	/**
	 * Plays the button animation, then opens the page 1000 ms later so the animation can run
	 * before the browser takes over.
	 */
	class FacebookClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Calling findViewById on the clicked view returns that view itself when its id
			// matches, so btn is the button that was tapped.
			SparkButton btn = view.findViewById(R.id.fb_button);
			btn.playAnimation();
			btn.postDelayed(new OpenFacebookRunnable(), 1000);
		}

		class OpenFacebookRunnable implements Runnable {
			@Override
			public void run() {
				startActivity(IntentFactory.getOpenUrlIntent("https://m.facebook.com/example.page/"));
			}
		}
	}

	/**
	 * Both switch listeners flip the same EasyFlipView 500 ms after their animation starts, so
	 * either button toggles between the banner and the graph.
	 */
	class Switch1ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			SparkButton btn = view.findViewById(R.id.switch_button);
			btn.playAnimation();
			btn.postDelayed(new FlipRunnable(), 500);
		}

		class FlipRunnable implements Runnable {
			@Override
			public void run() {
				mEFVBannerGraph.flipTheView();
			}
		}
	}

	class Switch2ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			SparkButton btn = view.findViewById(R.id.switch_button1);
			btn.playAnimation();
			btn.postDelayed(new FlipRunnable(), 500);
		}

		class FlipRunnable implements Runnable {
			@Override
			public void run() {
				mEFVBannerGraph.flipTheView();
			}
		}
	}

	class FlipBannerRunnable implements Runnable {
		@Override
		public void run() {
			mEFVBannerGraph.flipTheView();
		}
	}

	/**
	 * Shows exactly one of the three server spinners for positions 0 to 2; any other position
	 * leaves visibility as it was. Always returns true.
	 */
	private boolean switchCategory(final int position) {
		switch (position) {
			case 0:
			//Show controls for servers1
			mSPServers1.setVisibility(View.VISIBLE);
			mSPServers2.setVisibility(View.GONE);
			mSPServers3.setVisibility(View.GONE);
			break;
			case 1:
			//Show controls for servers2
			mSPServers1.setVisibility(View.GONE);
			mSPServers2.setVisibility(View.VISIBLE);
			mSPServers3.setVisibility(View.GONE);
			break;
			case 2:
			//Show controls for servers3
			mSPServers1.setVisibility(View.GONE);
			mSPServers2.setVisibility(View.GONE);
			mSPServers3.setVisibility(View.VISIBLE);
			break;
			default:
			break;
		}
		return true;
	}

	private void setCurrentDialog(final MaterialDialog def) {
		mCurrentDialog = def;
	}

	private MaterialDialog getCurrentDialog() {
		return mCurrentDialog;
	}

	/**
	 * Builds a new non-cancelable indeterminate dialog on every call for ids 0 to 4 and returns
	 * null for any other id. Id 0 offers Stop and View Logs, id 1 has no buttons, and ids 2 to 4
	 * have a Minimize button that only dismisses the dialog while the check goes on.
	 */
	private MaterialDialog getProgressDialog(final int id) {
		MaterialDialog def = null;
		switch (id) {
			case 0:
			def = new MaterialDialog.Builder(this)
				.content("Please wait...")
				.progress(true, 0)
				.progressIndeterminateStyle(false)
				.cancelable(false)
				.positiveText("Stop")
				.neutralText("View Logs")
				.onPositive(new ProgressStopCallback())
				.onNeutral(new ProgressLogsCallback())
				.build();
			break;
			case 1:
			def = new MaterialDialog.Builder(this)
				.content("Disconnecting...")
				.progress(true, 0)
				.progressIndeterminateStyle(false)
				.cancelable(false)
				.build();
			break;
			case 2:
			def = new MaterialDialog.Builder(this)
				.content("Checking duration.\nPlease wait...")
				.progress(true, 0)
				.progressIndeterminateStyle(false)
				.cancelable(false)
				.positiveText("Minimize")
				.onPositive(new DurationMinimizeCallback())
				.build();
			break;
			case 3:
			def = new MaterialDialog.Builder(this)
				.content("Checking server updates.\nPlease wait...")
				.progress(true, 0)
				.progressIndeterminateStyle(false)
				.cancelable(false)
				.positiveText("Minimize")
				.onPositive(new UpdatesMinimizeCallback())
				.build();
			break;
			case 4:
			def = new MaterialDialog.Builder(this)
				.content("Checking server status.\nPlease wait...")
				.progress(true, 0)
				.progressIndeterminateStyle(false)
				.cancelable(false)
				.positiveText("Minimize")
				.onPositive(new StatusMinimizeCallback())
				.build();
			break;
			default:
			def = null;
			break;
		}
		return def;
	}

	/**
	 * Restores saved credentials and selections. Each saved index falls back to 0 when it is not
	 * below the adapter count, e.g. serverChoice 7 against 5 servers selects position 0. Restoring
	 * useCustom as true can fire CustomCheckedListener, which then opens the custom payload dialog
	 * at start.
	 */
	private void loadData(final int serverChoice) {
		//Load login details if none returns empty
		mUsername.setText(mSharedPreferences.getString("userName", ""));
		mPassword.setText(mSharedPreferences.getString("passWord", ""));

		if (!getGuiOptionsCategories()) {
			//Load server details to spinner
			int valueServer = serverChoice;

			if (valueServer >= mSPServers1.getAdapter().getCount()) {
				valueServer = 0;
			}

			//Select server position
			mSPServers1.setSelection(valueServer);
		} else {
			//Load category details to spinner
			int valueCategory = mSharedPreferences.getInt("categoryChoice", 0);
			mSPCategories.setSelection(valueCategory);

			// Only the spinner of the restored category gets the saved server position; the other
			// two keep their default selection.
			switch (mSPCategories.getSelectedItemPosition()) {
				case 0:
				int valueServer1 = serverChoice;

				if (valueServer1 >= mSPServers1.getAdapter().getCount()) {
					valueServer1 = 0;
				}

				//Select server position
				mSPServers1.setSelection(valueServer1);
				break;
				case 1:
				int valueServer2 = serverChoice;

				if (valueServer2 >= mSPServers2.getAdapter().getCount()) {
					valueServer2 = 0;
				}

				//Select server position
				mSPServers2.setSelection(valueServer2);
				break;
				case 2:
				int valueServer3 = serverChoice;

				if (valueServer3 >= mSPServers3.getAdapter().getCount()) {
					valueServer3 = 0;
				}

				//Select server position
				mSPServers3.setSelection(valueServer3);
				break;
			}
		}

		//Load network details to spinner
		int valueNetwork = mSharedPreferences.getInt("networkChoice", 0);

		if (valueNetwork >= mSPNetworks.getAdapter().getCount()) {
			valueNetwork = 0;
		}

		//Select network position
		mSPNetworks.setSelection(valueNetwork);

		//Check customized
		mCBXCustom.setChecked(mSharedPreferences.getBoolean("useCustom", false));

		if (mCBXCustom.isChecked()) {
			mTVCustom.setText("Custom payload enabled");
		} else {
			mTVCustom.setText("Custom payload disabled");
		}
	}

	/**
	 * Derives every enabled state and the button label from whether the VPN service reports
	 * running, not from the DataRepository status. While running, all inputs are locked; while
	 * stopped, the network spinner stays locked if the custom payload switch is on.
	 */
	public void checkWidgets() {
		if (Utils.isVPNRunning(getServiceOA())) {
			mBTNMain.setText("DISCONNECT");
			mSPCategories.setEnabled(false);
			mSPServers1.setEnabled(false);
			mSPServers2.setEnabled(false);
			mSPServers3.setEnabled(false);
			mUsername.setEnabled(false);
			mPassword.setEnabled(false);
			mCBXCustom.setEnabled(false);
			mSPNetworks.setEnabled(false);
			mTVCustom.setText("Custom payload disabled");
			if (mCBXCustom.isChecked()) {
				mTVCustom.setText("Custom payload enabled");
			} else {
				mTVCustom.setText("Custom payload disabled");
			}
		} else {
			mBTNMain.setText("CONNECT");
			mSPCategories.setEnabled(true);
			mSPServers1.setEnabled(true);
			mSPServers2.setEnabled(true);
			mSPServers3.setEnabled(true);
			mUsername.setEnabled(true);
			mPassword.setEnabled(true);
			mCBXCustom.setEnabled(true);
			if (mCBXCustom.isChecked()) {
				mSPNetworks.setEnabled(false);
				mTVCustom.setText("Custom payload enabled");
			} else {
				mSPNetworks.setEnabled(true);
				mTVCustom.setText("Custom payload disabled");
			}
		}
	}

	/**
	 * Starts the account-duration check with update id 2; the reply reaches onUpdateResponse case
	 * 2, or case 5 with result_id 2 on failure, and both paths dismiss mDurationDialog. Any
	 * exception from building the URL or starting the task shows an error dialog instead.
	 */
	public void getDuration() {
		try {
			final URL url = new URL(getDurationLink());
			new wUpdateChecker(this, getObjectMapper(), url, "", this, 2, true).execute();
			mDurationDialog = getProgressDialog(2);
			mDurationDialog.show();
		} catch (final Exception err) {
			MDManager.getManager().getErrorDialog(this, "An error has occurred.\n" + err.toString()).show();
		}
	}

	/**
	 * Both fields are URL-encoded as UTF-8, so a password a&b becomes a%26b and cannot split the
	 * query string.
	 */
	private String getDurationLink() throws UnsupportedEncodingException {
		String mUser = mUsername.getText().toString();
		String mPass = mPassword.getText().toString();
		return "https://accounts.example/duration.php?username=" + URLEncoder.encode(mUser, "utf-8") + "&password=" + URLEncoder.encode(mPass, "utf-8");
	}

	/**
	 * Assigns every view field and must run before any listener or loadData. It also repeats the
	 * server-pack recovery: when Utils.getServerVersion returns null, the bundled pack is
	 * extracted and the app restarts.
	 */
	public void initVariables() {
		baseColor = Utils.getColor(this, R.color.grey_900);
		disableColor = Utils.getColor(this, R.color.grey_700);

		mBTNMain = findViewById(R.id.btnMain);
		mCategories = findViewById(R.id.mainLinearLayout5);
		mSPCategories = findViewById(R.id.spCategories);
		mSPServers1 = findViewById(R.id.spServers1);
		mSPServers2 = findViewById(R.id.spServers2);
		mSPServers3 = findViewById(R.id.spServers3);
		mSPNetworks = findViewById(R.id.spNetworks);
		mUsername = findViewById(R.id.etUsername);
		mPassword = findViewById(R.id.etPassword);
		mBottomBar = findViewById(R.id.bottomBar);
		mCBXCustom = findViewById(R.id.cbxCustom);
		mBTNFacebook = findViewById(R.id.fb_button);
		mBTNSwitch1 = findViewById(R.id.switch_button);
		mBTNSwitch2 = findViewById(R.id.switch_button1);
		mTVCustom = findViewById(R.id.tvCustom);
		mEFVBannerGraph = findViewById(R.id.efvBannerGraph);
		mLineChart = findViewById(R.id.chart);

		// Menu Tabs
		mLogsTab = mBottomBar.getTabWithId(R.id.bb_menu_logs);
		mAboutTab = mBottomBar.getTabWithId(R.id.bb_menu_about);
		mExitTab = mBottomBar.getTabWithId(R.id.bb_menu_exit);

		if (Utils.getServerVersion(this) == null) {
			if (FileHelper.getHelper().extractServersFromRawRes(this, getUpdateId(), UPDATE_FILENAME)) {
				restartApp(this);
			}
		}

		// Takes baseColor, so the colour fields must be set above before this builder runs.
		mGraphHelper = GraphHelper.getHelper().with(this).color(baseColor).chart(mLineChart).theme(0);

		DataRepository.getDataRepo().setContext(this);
	}

	/**
	 * Validates credentials and connectivity, picks the server from the spinner of the active
	 * category, saves all choices and starts the connection task. Each failure path resets status
	 * to 0 and calls checkWidgets, which restores the label that ConnectClickListener had already
	 * set to DISCONNECT.
	 */
	public void connect() {
		// Extra directives appended to the profile text; each ends with a newline so they stay on
		// separate lines.
		final String pingtimer = "mute-replay-warnings\n" + "mute 3\n" + "tun-mtu 1500\n" + "resolv-retry infinite\n" + "keepalive 1 180\n" + "tun-mtu-extra 32\n" + "reneg-sec 86400\n" + "ping-timer-rem\n";
		String mUser = mUsername.getText().toString();
		String mPass = mPassword.getText().toString();
		// Fixed at 443 in this method and passed to the helper as the selected config.
		int selectedConfig = 443;
		
		int position = mSPServers1.getSelectedItemPosition();
		int payload = mSPNetworks.getSelectedItemPosition();
		int category = mSPCategories.getSelectedItemPosition();
		boolean isCustom = mCBXCustom.isChecked();

		// Defaults to the first server spinner, the only one filled when categories are off; the
		// switch below replaces it by category.
		ServerWithID mServer = mSPServers1.getSelectedItemDetails();
		PayloadNew mPayload = mSPNetworks.getSelectedItemDetails();

		if (getGuiOptionsCategories()) {
			switch (category) {
				case 0:
				mServer = mSPServers1.getSelectedItemDetails();
				position = mSPServers1.getSelectedItemPosition();
				break;
				case 1:
				mServer = mSPServers2.getSelectedItemDetails();
				position = mSPServers2.getSelectedItemPosition();
				break;
				case 2:
				mServer = mSPServers3.getSelectedItemDetails();
				position = mSPServers3.getSelectedItemPosition();
				break;
			}
		}

		// Credentials made only of spaces count as empty; disconnect still runs so any running
		// tunnel is torn down before the error appears.
		if (mUser.trim().equals("") || mPass.trim().equals("")) {
			disconnect();
			DataRepository.getDataRepo().setVPNStatus(0);
			checkWidgets();
			MDManager.getManager().getErrorDialog(this, "Please check authentication details " + Utils.getEmoji(9888)).show();
		} else {
			//Check for connectivity
			if (Utils.isNetworkAvailable(this)) {
				VpnProfile mProfile = null;

				final ProfileManager vpl = ProfileManager.getInstance(this);
				final Collection<VpnProfile> profiles = vpl.getProfiles();
				// When there are no profiles, the config is extracted from the bundled pack, and
				// getProfiles is then called again for the loop below.
				if (profiles == null) {
					FileHelper.getHelper().extractConfigOnlyFromRawRes(this, getObjectMapper(), getUpdateId(), UPDATE_FILENAME);
				}

				// The loop keeps the last profile returned, so with several profiles the final one
				// in iteration order is the one checked.
				for (VpnProfile p: vpl.getProfiles()) {
					mProfile = p;
				}

				if (mProfile != null) {
					//Save Server
					mSharedPreferencesEditor.putString("userName", mUser);
					mSharedPreferencesEditor.putString("passWord", mPass);
					mSharedPreferencesEditor.putInt("serverChoice", position);
					mSharedPreferencesEditor.putInt("networkChoice", payload);
					mSharedPreferencesEditor.putInt("categoryChoice", category);
					mSharedPreferencesEditor.putBoolean("useCustom", isCustom);
					// apply writes in the background, unlike the commit calls in the listeners,
					// because nothing here ends the process right after.
					mSharedPreferencesEditor.apply();

					//Extra config directives
					String profile = "";
					profile += pingtimer;

					wAsync = new wConnectionHelper.wHelperAsync(this, profile, mServer, selectedConfig, mPayload, this, HELPER_KEY);

					if (mProgressDialog == null) {
						mProgressDialog = getProgressDialog(0);
					}

					// A custom payload skips the payload notice. Otherwise a payload with ShowText
					// set shows its Text first, and the task starts from ContinueCallback or is
					// dropped by CancelCallback.
					if (isCustom) {
						wAsync.execute();
						mProgressDialog.setContent("Preparing...");
						mProgressDialog.show();
					} else {
						// payload is the network spinner position used directly as an index into
						// getPayloads(), so the spinner and that list must hold the same items in
						// the same order.
						if (getPayloads().get(payload).ShowText) {
							MDManager.getManager().getDialog(this, "Continue", new ContinueCallback(), "Cancel", new CancelCallback(),
															 "", null, 2, getThemeId(), getPayloads().get(payload).Text).show();
						} else {
							wAsync.execute();
							mProgressDialog.setContent("Preparing...");
							mProgressDialog.show();
						}
					}
				} else {
					disconnect();
					DataRepository.getDataRepo().setVPNStatus(0);
					checkWidgets();
					MDManager.getManager().getErrorDialog(this, "Error on VPN Config").show();
				}
			} else {
				DataRepository.getDataRepo().setVPNStatus(0);
				checkWidgets();
				MDManager.getManager().getErrorDialog(this, "No internet connection detected").show();
			}
		}
	}

	/**
	 * Runs the wAsync built by connect, so that field must not be replaced or cleared between the
	 * notice and the tap.
	 */
	class ContinueCallback implements MaterialDialog.SingleButtonCallback {
		@Override
		public void onClick(final MaterialDialog dialog, final DialogAction which) {
			wAsync.execute();
			mProgressDialog.setContent("Preparing...");
			mProgressDialog.show();
		}
	}

	class CancelCallback implements MaterialDialog.SingleButtonCallback {
		@Override
		public void onClick(final MaterialDialog dialog, final DialogAction which) {
			disconnect();
			DataRepository.getDataRepo().setVPNStatus(0);
			checkWidgets();
		}
	}
	
	/**
	 * Disables the main button until onDisconnectResponse enables it again, which blocks repeated
	 * taps while the task runs.
	 */
	public void disconnect() {
		mBTNMain.setEnabled(false);
		mBTNMain.setText("Disconnecting...");
		wAsyncDC = new wDisconnectionHelper.wHelperAsync(this, getServiceOA(), this);
		wAsyncDC.execute();
		if (mDisconnectDialog == null) {
			mDisconnectDialog = getProgressDialog(1);
		}
		mDisconnectDialog.show();
	}

	/**
	 * Request code 0 is the one onActivityResult matches to read the picked file path.
	 */
	private void startImport() {
		final Intent i = new Intent(this, wFileSelect.class);
		startActivityForResult(i, 0);
	}

	/**
	 * Starts the announcement check 5000 ms after being called.
	 */
	private void getAnnouncements() {
		new Handler().postDelayed(new AnnouncementsRunnable(this), 5000);
	}

	class AnnouncementsRunnable implements Runnable {
		@Override
		public void run() {
			try {
				final URL url = new URL(UPDATE_LINK_NEWS);
				// Update id 1 routes the reply to the announcement case of onUpdateResponse.
				new wUpdateChecker(activity, getObjectMapper(), url, Utils.getUserAgent(activity), activity, 1, true).execute();
			} catch (MalformedURLException err) {
				MDManager.getManager().getErrorDialog(activity, "An error has occurred.\n" + err.toString()).show();
			}
		}

		private final wVPNActivity activity;

		AnnouncementsRunnable(final wVPNActivity activity) {
			//get context by "this"
			this.activity = activity;
		}
	}

	/**
	 * Builds the About dialog with four grid buttons and an empty extra list, and stores it as the
	 * current dialog so each button listener can dismiss it before acting.
	 */
	public void getAbout() {
		final ArrayList<GridButton> buttons = new ArrayList<>();
		final ArrayList<GridButton> extraButtons = new ArrayList<>();
		final View.OnClickListener updatesListener = new ShowUpdatesClickListener();
		final View.OnClickListener changelogsListener = new ChangelogsClickListener();
		final View.OnClickListener playStoreListener = new PlayStoreClickListener(this);
		final View.OnClickListener licensesListener = new LicensesClickListener(this);
		final View.OnClickListener contactListener = new ContactClickListener();
		final View.OnClickListener introListener = new IntroClickListener(this);

		// The version label comes from getConfigVersion.
		final String version = "Version " + getConfigVersion();
		final String appName = getResources().getString(apps.royaltyvpn.com.R.string.app);

		buttons.add(new GridButton("Changelogs", R.drawable.ic_clipboard_text, changelogsListener));
		buttons.add(new GridButton("Open Sources", R.drawable.ic_message_text, licensesListener));
		buttons.add(new GridButton("Contact us on FB", R.drawable.ic_earth, contactListener));
		buttons.add(new GridButton("Introduce this app", R.drawable.ic_book_open, introListener));

		final About about = new About(appName, version, buttons, extraButtons);
		final MaterialDialog aboutDialog = MDManager.getManager().getAboutDialog(this, 1, about);
		setCurrentDialog(aboutDialog);
		aboutDialog.show();
	}

	class ShowUpdatesClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			getCurrentDialog().dismiss();
			showServerUpdates();
		}
	}

	class ChangelogsClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			getCurrentDialog().dismiss();
			showChangeLogs("wConfig.w0p");
		}
	}

	class PlayStoreClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			getCurrentDialog().dismiss();
			startActivity(IntentFactory.PlayStore.getAppIntent(context, context.getPackageName()));
		}

		private final Context context;

		PlayStoreClickListener(final Context context) {
			//get context by "this"
			this.context = context;
		}
	}

	class LicensesClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			getCurrentDialog().dismiss();
			try {
				final String mFile = "licenses.txt";
				final String mText = Utils.readAsset(context, mFile);
				MDManager.getManager().getNoIconDialog(context, "Ok", null, "", null, getThemeId(), "Licenses", Html.fromHtml(mText), getLogo()).show();
			} catch (IOException err) {
				Log.e("wVPNActivity", err.toString());
			}
		}

		private final Context context;

		LicensesClickListener(final Context context) {
			//get context by "this"
			this.context = context;
		}
	}

	class ContactClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			getCurrentDialog().dismiss();
			startActivity(IntentFactory.getOpenUrlIntent("https://m.me/example.user"));
		}
	}

	/**
	 * Queues a tour of nine highlighted views shown one after another, from the page button down
	 * to the exit tab; the three tab steps keep the library's default title placement.
	 */
	class IntroClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			getCurrentDialog().dismiss();

			final FancyShowCaseQueue introduction = new FancyShowCaseQueue()
				.add(new FancyShowCaseView.Builder(hostActivity)
				     .focusOn(mBTNFacebook)
					 .title("Click to goto the facebook group page.")
					 .focusShape(FocusShape.ROUNDED_RECTANGLE)
					 .titleStyle(0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
					 .build())
				.add(new FancyShowCaseView.Builder(hostActivity)
					 .focusOn(mSPServers1)
					 .title("Select your preferred server here.")
					 .focusShape(FocusShape.ROUNDED_RECTANGLE)
					 .titleStyle(0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
					 .build())
				.add(new FancyShowCaseView.Builder(hostActivity)
					 .focusOn(mSPNetworks)
					 .title("Select your preferred network here.")
					 .focusShape(FocusShape.ROUNDED_RECTANGLE)
					 .titleStyle(0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
					 .build())
				.add(new FancyShowCaseView.Builder(hostActivity)
					 .focusOn(mUsername)
					 .title("Enter your vpn username here before connecting...")
					 .focusShape(FocusShape.ROUNDED_RECTANGLE)
					 .titleStyle(0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
					 .build())
				.add(new FancyShowCaseView.Builder(hostActivity)
					 .focusOn(mPassword)
					 .title("Enter your vpn password here before connecting...")
					 .focusShape(FocusShape.ROUNDED_RECTANGLE)
					 .titleStyle(0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
					 .build())
				.add(new FancyShowCaseView.Builder(hostActivity)
					 .focusOn(mBTNMain)
					 .title("Connect thru this button.")
					 .focusShape(FocusShape.ROUNDED_RECTANGLE)
					 .titleStyle(0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
					 .build())
				.add(new FancyShowCaseView.Builder(hostActivity)
					 .focusOn(mLogsTab)
					 .title("View vpn logs using this button.")
					 .focusShape(FocusShape.ROUNDED_RECTANGLE)
					 .build())
				.add(new FancyShowCaseView.Builder(hostActivity)
					 .focusOn(mAboutTab)
					 .title("View app details using this button.")
					 .focusShape(FocusShape.ROUNDED_RECTANGLE)
					 .build())
				.add(new FancyShowCaseView.Builder(hostActivity)
					 .focusOn(mExitTab)
					 .title("Exit the app using this button. Note that this button will disconnect the vpn")
					 .focusShape(FocusShape.ROUNDED_RECTANGLE)
					 .build());

			introduction.show();
		}

		private final Activity hostActivity;

		IntroClickListener(final Activity hostActivity) {
			//get context by "this"
			this.hostActivity = hostActivity;
		}
	}

	/**
	 * Reads the stored config file as JSON and shows its Changelogs field as HTML at a 14 sp body
	 * size; a read or parse failure is only logged.
	 */
	private void showChangeLogs(final String filename) {
		try {
			final JsonNode update = getObjectMapper().readTree(FileHelper.getHelper().openFileFromAppDataFilesDir(this, filename));
			final MaterialDialog dw = MDManager.getManager().getNoIconDialog(this, "Ok", null, "", null, getThemeId(), "Changelogs", Html.fromHtml(update.get("Changelogs").asText()), getLogo());
			((TextView) dw.getCustomView().findViewById(R.id.bodyMessage)).setTextSize(14);
			dw.show();
		} catch (final IOException err) {
			Log.e("wVPNActivity", err.toString());
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick Yes or No; button colours are applied
	 * in an OnShowListener once the dialog is shown.
	 */
	private void showExitDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?");
		builder.setCancelable(false);
		builder.setNegativeButton(
			"No", new NoExitListener());
		builder.setPositiveButton(
			"Yes", new YesExitListener());

		//Show Dialog
		final AlertDialog exitDialog = builder.create();
		exitDialog.setOnShowListener(new ExitDialogShowListener(exitDialog));
		exitDialog.show();
	}

	/**
	 * Closing the dialog is the whole effect of No.
	 */
	class NoExitListener implements AlertDialog.OnClickListener
    {
        @Override
        public void onClick(final DialogInterface dialog, final int which) { 
			//Leave Empty
        }
    }

	/**
	 * Errors from disconnect are logged and ignored so exit always goes ahead; System.exit(0) ends
	 * the whole process right after finish.
	 */
	class YesExitListener implements AlertDialog.OnClickListener
    {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            try {
				disconnect();
            } catch (final Exception err) {
                Log.e("Stopping VPN", err.toString());
            }
            finish();
			System.exit(0);
        }
    }

	class ExitDialogShowListener implements AlertDialog.OnShowListener {
		@Override
		public void onShow(final DialogInterface dialogInterface) {
			exitDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(baseColor);
			exitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(baseColor);
		}

		private final AlertDialog exitDialog;

		public ExitDialogShowListener(final AlertDialog exitDialog) {
			this.exitDialog = exitDialog;
		}
	}

	/**
	 * Picks the server of the active category, as connect does, and passes its DomainOrIP to the
	 * fixed-payload dialog.
	 */
	private void showCustomDialog() {
		ServerWithID mServer = mSPServers1.getSelectedItemDetails();
		if (getGuiOptionsCategories()) {
			switch (mSPCategories.getSelectedItemPosition()) {
				case 0:
				mServer = mSPServers1.getSelectedItemDetails();
				break;
				case 1:
				mServer = mSPServers2.getSelectedItemDetails();
				break;
				case 2:
				mServer = mSPServers3.getSelectedItemDetails();
				break;
			}
		}
		MDManager.getManager().getCustomFixedPayloadDialog(this, new CustomDialogCallback(), getThemeId(), mServer.DomainOrIP).show();
	}

	/**
	 * When the dialog invokes this callback with the switch on, the switch is turned off; that
	 * runs CustomCheckedListener again, which unlocks the network spinner and commits useCustom as
	 * false.
	 */
	class CustomDialogCallback implements MaterialDialog.SingleButtonCallback {
		@Override
		public void onClick(final MaterialDialog dialog, final DialogAction which) {
			if (mCBXCustom.isChecked()) {
				mCBXCustom.setChecked(false);
				mTVCustom.setText("Custom payload disabled");
			}
		}
	}

	/**
	 * Offers Online (index 0) and Offline (index 1) update sources, handled by SimpleListCallback.
	 */
	private void showServerUpdates() {
		final MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new SimpleListCallback(this));
		adapter.add(new MaterialSimpleListItem.Builder(this).content("Online").icon(R.drawable.ic_web_black).build());
		adapter.add(new MaterialSimpleListItem.Builder(this).content("Offline").icon(R.drawable.ic_zip_box_black).build());

		new MaterialDialog.Builder(this)
			.title("Server Updates")
			.adapter(adapter, null)
			.show();
	}

	/**
	 * Index 0 starts the online check as update id 0 and shows its progress dialog. Index 1
	 * imports a file only when Utils.checkStoragePermission returns true; otherwise the list stays
	 * open, and onRequestPermissionsResult starts the import after any granted result.
	 */
	class SimpleListCallback implements MaterialSimpleListAdapter.Callback {
		@Override
		public void onMaterialListItemSelected(final MaterialDialog materialDialog, final int index, final MaterialSimpleListItem item) {
			switch (index) {
				case 0:
				try {
					final URL url = new URL(UPDATE_LINK_VPN);
					new wUpdateChecker(activity.getApplicationContext(), getObjectMapper(), url, Utils.getUserAgent(activity), activity, 0, true).execute();
					mServerUpdates = getProgressDialog(3);
					mServerUpdates.show();
					materialDialog.dismiss();
				} catch (final MalformedURLException exc) {
					MDManager.getManager().getErrorDialog(activity, "An error has occurred.\n" + exc.toString()).show();
				}
				break;
				case 1:
				if (Utils.checkStoragePermission(activity)) {
					startImport();
					materialDialog.dismiss();
				}
				break;
			}
		}

		private final wVPNActivity activity;

		SimpleListCallback(final wVPNActivity activity) {
			//get context by "this"
			this.activity = activity;
		}
	}

	/**
	 * Sends the user to the home screen in a new task instead of finishing, so this activity stays
	 * alive.
	 */
	public void minimizeApp() {
		final Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		startActivity(startMain);
    }

	/**
	 * Schedules this activity to start 1000 ms later through AlarmManager, then finishes and ends
	 * the process, so the new process starts with the freshly extracted files. FLAG_CANCEL_CURRENT
	 * replaces any pending restart with the same request code.
	 */
	private void restartApp(final Context context) {
		final int mPendingIntentId = 123456;
		final PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, new Intent(context, wVPNActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
		final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// RTC does not wake the device, so on a sleeping device the restart fires when it next
		// wakes.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);

		finish();
		System.exit(0);
	}

	/**
	 * Undoes the binding and listener registration done in onCreate, so VpnStatus no longer calls
	 * into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
		VpnStatus.removeStateListener(this);
	}

	/**
	 * Result of the connection helper, switched on helper. Case 0 carries the intents to start,
	 * cases 1 and 3 are refusals shown as errors, and case 2 lists monitoring apps that were
	 * found. Every non-success path disconnects and resets status to 0.
	 */
	@Override
	public void onFinished(final int helper, final Intent ovpnIntent, final Intent loxIntent, final ArrayList<Sniffer> items) {
		switch (helper) {
			case 0:
			// The first intent starts as an activity and the second, if present, as a service; a
			// null first intent counts as failure.
			if (ovpnIntent != null) {
				startActivity(ovpnIntent);
				if (loxIntent != null) {
					startService(loxIntent);
				}
			} else {
				disconnect();
				DataRepository.getDataRepo().setVPNStatus(0);
				checkWidgets();
				MDManager.getManager().getErrorDialog(this, "An error has occured. Please contact app developer.").show();
			}
			break;
			case 1:
			disconnect();
			DataRepository.getDataRepo().setVPNStatus(0);
			checkWidgets();
			MDManager.getManager().getErrorDialog(this, "Torrenting is only allowed at torrent servers.").show();
			break;
			case 2:
			//Disconnect profile
			disconnect();
			DataRepository.getDataRepo().setVPNStatus(0);
			checkWidgets();

			//Uninstall sniffers
			final ArrayAdapter<Sniffer> adapter = new SnifferAdapter(this, android.R.layout.select_dialog_item, android.R.id.text1, items, items);
			// An empty list shows nothing beyond the disconnect.
			if (items.size() > 0) {
				new AlertDialog.Builder(this)
					.setTitle("Uninstall Sniffers")
					.setAdapter(adapter, new SnifferClickListener(items))
					.show();
				showToast("We have detected that you are using network monitoring apps. Please uninstall by clicking on it below.");
			}
			break;
			case 3:
			disconnect();
			DataRepository.getDataRepo().setVPNStatus(0);
			checkWidgets();
			MDManager.getManager().getErrorDialog(this, "There is an error on your host. Contact VPN Provider").show();
			break;
		}
	}

	/**
	 * Opens the system app-details screen for the tapped package; which indexes the same list the
	 * adapter displays.
	 */
	class SnifferClickListener implements DialogInterface.OnClickListener    {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            final Intent mNetIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            mNetIntent.setData(Uri.parse("package:" + items.get(which).getPackageName()));
            startActivity(mNetIntent);
        }

		private final ArrayList<Sniffer> items;

		SnifferClickListener(final ArrayList<Sniffer> items) {
			this.items = items;
		}
    }

	class SnifferAdapter extends ArrayAdapter<Sniffer> {
		private final ArrayList<Sniffer> items;

        SnifferAdapter(final Context context, final int resource, final int textViewResourceId, final List<Sniffer> objects, final ArrayList<Sniffer> items) {
            super(context, resource, textViewResourceId, objects);
			this.items = items;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Get the Item from ListView
            View view = super.getView(position, convertView, parent);

            //Add margin between image and text (support various screen density)
            final int drawablePadding = (int) (5 * wVPNActivity.this.getResources().getDisplayMetrics().density + 0.5f);

            final TextView textView = view.findViewById(android.R.id.text1);
            textView.setCompoundDrawablesWithIntrinsicBounds(items.get(position).getIcon(), null, null, null);
            textView.setCompoundDrawablePadding(drawablePadding);
            return view;
        }
    }

	/**
	 * Completes a disconnect: it enables the main button again, closes its dialog, flips the
	 * banner view, stops the graph and drops both task references so the next connect builds new
	 * ones. The response flag is not read.
	 */
	@Override
	public void onDisconnectResponse(boolean response) {
		mBTNMain.setEnabled(true);
		mBTNMain.setText("CONNECT");
		if (mDisconnectDialog != null) {
			mDisconnectDialog.dismiss();
		}
		// Each call toggles the flip view, whichever side is currently showing.
		mEFVBannerGraph.flipTheView();
		mGraphHelper.stop();
		wAsync = null;
		wAsyncDC = null;
	}

	@Override
	public void setConnectedVPN(String uuid) {
	}

	/**
	 * Switches on the id given to wUpdateChecker: 0 for server updates, 1 for announcements, 2 for
	 * account duration, and 5 for a failure whose result_id names the check that failed.
	 */
	@Override
	public void onUpdateResponse(JsonNode result, String message, final int id, final int result_id) {
		switch (id) {
			case 0:
			if (mServerUpdates != null) {
				mServerUpdates.dismiss();
			}
			// Example: a remote Version of 1.2 against a config version of 1.1 offers the update;
			// an equal or lower remote version reports that none is available.
			if (result.get("Version").asDouble() > getConfigVersion()) {
				//Show Updates
				MDManager.getManager().getDialog(this, "Update", new UpdateConfirmCallback(this, result), "Cancel", new UpdateCancelCallback(), "",
												 null, 2, getThemeId(), "New updates detected.\nApp will restart after update.").show();
			} else {
				MDManager.getManager().getDialog(this, "OK", null, "", null, "", null, 1, getThemeId(), "No Updates Available.").show();
			}
			break;
			case 1:
			// Shown only when the remote Version is above the stored announcementVersion, which
			// defaults to 1; pressing Ok stores that version, so each announcement appears once.
			if (result.get("Version").asInt() > mSharedPreferences.getInt("announcementVersion", 1)) {
				final MaterialDialog dw = MDManager.getManager().getNoIconDialog(this, "Ok", new AnnouncementCallback(result), "", null, getThemeId(), "Announcement!",
																				 Html.fromHtml(result.get("Announcement").asText()), getLogo());
				((TextView) dw.getCustomView().findViewById(R.id.bodyMessage)).setTextSize(14);
				dw.show();
			}
			break;
			case 2:
			if (mDurationDialog != null) {
				mDurationDialog.dismiss();
			}

			// Jackson's asText renders a JSON null as the text null, so this matches a reply whose
			// three duration fields are all null.
			if (result.get("premium").asText().equals("null") && result.get("vip").asText().equals("null") && result.get("private").asText().equals("null")) {

				showToast("Wrong username or password.");

			} else {

				final Long premium = result.get("premium").asLong();
				final Long vip = result.get("vip").asLong();
				final Long priv = result.get("private").asLong();

				// Seconds are split into days, hours and minutes by subtracting the larger units,
				// e.g. 90061 s gives 1 day, 25 − 24 = 1 hour and 1501 − 1500 = 1 minute.
				final int pd = (int) TimeUnit.SECONDS.toDays(premium);
				final long ph = TimeUnit.SECONDS.toHours(premium) - (pd * 24);
				final long pm = TimeUnit.SECONDS.toMinutes(premium) - (TimeUnit.SECONDS.toHours(premium) * 60);

				final int vd = (int) TimeUnit.SECONDS.toDays(vip);
				final long vh = TimeUnit.SECONDS.toHours(vip) - (vd * 24);
				final long vm = TimeUnit.SECONDS.toMinutes(vip) - (TimeUnit.SECONDS.toHours(vip) * 60);

				final int prid = (int) TimeUnit.SECONDS.toDays(priv);
				final long prih = TimeUnit.SECONDS.toHours(priv) - (prid * 24);
				final long prim = TimeUnit.SECONDS.toMinutes(priv) - (TimeUnit.SECONDS.toHours(priv) * 60);

				//Sections with no time left are left out
				final String premiumText = premium == 0 ? "" :
					"<strong>Premium</strong><br>Days: " + String.valueOf(pd) + "<br>" + "Hours: " + String.valueOf(ph) + "<br>" + "Minutes: " + String.valueOf(pm);
				final String vipText = vip == 0 ? "" :
					"<strong>VIP</strong><br>Days: " + String.valueOf(vd) + "<br>" + "Hours: " + String.valueOf(vh) + "<br>" + "Minutes: " + String.valueOf(vm);
				final String privateText = priv == 0 ? "" :
					"<strong>Private</strong><br>Days: " + String.valueOf(prid) + "<br>" + "Hours: " + String.valueOf(prih) + "<br>" + "Minutes: " + String.valueOf(prim);

				// Empty sections still leave their separating line breaks in the HTML.
				final MaterialDialog dw = MDManager.getManager().getNoIconDialog(this, "Ok", null, "", null, 0, "Account Duration",
					Html.fromHtml(premiumText + "<br><br>" + vipText + "<br><br>" + privateText), getLogo());
				dw.show();
			}
			break;
			// Closes the progress dialog of the check named by result_id and toasts the message;
			// the toast appears only when that dialog field is set.
			case 5:
			switch (result_id) {
				case 0:
				if (mServerUpdates != null) {
					mServerUpdates.dismiss();
					showToast(message);
				}
				break;
				case 2:
				if (mDurationDialog != null) {
					mDurationDialog.dismiss();
					showToast(message);
				}
				break;
				case 3:
				if (mServerStatus != null) {
					mServerStatus.dismiss();
					showToast(message);
				}
				break;
			}
			break;
		}
	}

	/**
	 * Minimize only dismisses the progress dialog; the check keeps running, and onUpdateResponse
	 * still handles its reply.
	 */
	class StatusMinimizeCallback implements MaterialDialog.SingleButtonCallback {
		@Override
		public void onClick(MaterialDialog dialog, DialogAction which) {
			dialog.dismiss();
		}
	}

	class UpdatesMinimizeCallback implements MaterialDialog.SingleButtonCallback {
		@Override
		public void onClick(MaterialDialog dialog, DialogAction which) {
			dialog.dismiss();
		}
	}

	class DurationMinimizeCallback implements MaterialDialog.SingleButtonCallback {
		@Override
		public void onClick(MaterialDialog dialog, DialogAction which) {
			dialog.dismiss();
		}
	}

	/**
	 * Writes the downloaded JSON over the stored config file with pretty printing, sets
	 * newlyUpdated and restarts the app; a write failure shows an error dialog and skips the
	 * restart.
	 */
	class UpdateConfirmCallback implements MaterialDialog.SingleButtonCallback {
		@Override
		public void onClick(final MaterialDialog dialog, final DialogAction which) {
			final ObjectWriter writer = getObjectMapper().writer(new DefaultPrettyPrinter());
			try {
				final File out = new File(FileHelper.getHelper().getAppDataFilesPath(context) + "/wConfig.w0p");
				writer.writeValue(out, json);
				// commit writes synchronously, so the flag reaches disk before restartApp ends the
				// process; apply could lose it.
				mSharedPreferencesEditor.putBoolean("newlyUpdated", true).commit();
				restartApp(context);
			} catch (final IOException e) {
				MDManager.getManager().getErrorDialog(context, "An error has occurred.\n" + e.toString()).show();
			}
		}

		private final Context context;
		private final JsonNode json;

		UpdateConfirmCallback(final Context context, final JsonNode json) {
			//get context by "this"
			this.context = context;
			this.json = json;
		}
    }

	class UpdateCancelCallback implements MaterialDialog.SingleButtonCallback {
		@Override
		public void onClick(final MaterialDialog dialog, final DialogAction which) {
			//Don't do anything
		}
    }

	/**
	 * Stores the announcement's Version when Ok is pressed, which stops onUpdateResponse from
	 * showing the same announcement again.
	 */
	class AnnouncementCallback implements MaterialDialog.SingleButtonCallback {
		@Override
		public void onClick(final MaterialDialog dialog, final DialogAction which) {
			mSharedPreferencesEditor.putInt("announcementVersion", json.get("Version").asInt()).commit();
		}

		private final JsonNode json;

		AnnouncementCallback(final JsonNode json) {
			this.json = json;
		}
    }

	/**
	 * Stop in the connect progress dialog starts the disconnect task.
	 */
	class ProgressStopCallback implements MaterialDialog.SingleButtonCallback {
		@Override
		public void onClick(final MaterialDialog dialog, final DialogAction which) {
			disconnect();
		}
	}

	class ProgressLogsCallback implements MaterialDialog.SingleButtonCallback {
		@Override
		public void onClick(final MaterialDialog dialog, final DialogAction which) {
			showLogs();
		}
	}

	/**
	 * Any granted first result starts the file import, whatever the request code.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Log.v("wVPNActivity", "Permission: " + permissions[0] + "was "+ grantResults[0]);
			startImport();
		}
	}

	/**
	 * Accepts only the file picker (request code 0) with an OK result and data; once the picked
	 * file is copied into the app data directory, a restart is offered.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
			final String filePath = data.getStringExtra("RESULT_PATH");

			if (FileHelper.getHelper().copyFromExternalPath(this, filePath, FileHelper.getHelper().getAppDataPath(this))) {
				//Ask Restart
				MDManager.getManager().getDialog(this, "Restart", new RestartCallback(this), "Cancel", null, "", null,
												 0, getThemeId(), "Restart is required for updates to take effect.").show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The level is captured and handled on the UI thread; the other parameters are not used.
	 */
	@Override
	public void updateState(final String state, final String logmessage, final int localizedResId, final ConnectionStatus level) {
		runOnUiThread(new ConnectionStateRunnable(this, level));
	}

	/**
	 * Maps connection levels to the UI. Connected shows success, starts the graph and flips to it;
	 * not-connected resets the UI; auth failure also disconnects; any other level counts as still
	 * connecting. Status values set here are 0 stopped, 1 in progress and 2 connected.
	 */
	class ConnectionStateRunnable implements Runnable {
		@Override
		public void run() {
			if (mProgressDialog != null) {
				// On every state change the connect dialog's text becomes the latest cleaned log
				// message.
				mProgressDialog.setContent(VpnStatus.getLastCleanLogMessage(activity));
			}
			
			if (level == ConnectionStatus.LEVEL_CONNECTED) {
				mBTNMain.setText("DISCONNECT");
				DataRepository.getDataRepo().setVPNStatus(2);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				showToast("Connected successfully. Enjoy! " + Utils.getEmoji(128522));
				checkWidgets();
				mGraphHelper.start();
				mEFVBannerGraph.flipTheView();
			} else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
				mBTNMain.setText("CONNECT");
				DataRepository.getDataRepo().setVPNStatus(0);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				checkWidgets();
				mGraphHelper.stop();
			} else if (level == ConnectionStatus.LEVEL_AUTH_FAILED) {
				disconnect();
				mBTNMain.setText("CONNECT");
				DataRepository.getDataRepo().setVPNStatus(0);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				checkWidgets();
				showToast("Authentication failed. " + Utils.getEmoji(9888) + "\nPlease check account details.");
				mGraphHelper.stop();
			} else {
				mBTNMain.setText("DISCONNECT");
				DataRepository.getDataRepo().setVPNStatus(1);
				checkWidgets();
			}
		}

		private final wVPNActivity activity;
		private final ConnectionStatus level;

		ConnectionStateRunnable(final wVPNActivity activity, final ConnectionStatus level) {
			//get context by "this"
			this.activity = activity;
			this.level = level;
		}
	}

	/**
	 * Sets newlyUpdated and restarts; commit writes synchronously, so the flag is saved before
	 * System.exit in restartApp.
	 */
	class RestartCallback implements MaterialDialog.SingleButtonCallback {

		@Override
		public void onClick(final MaterialDialog dw, final DialogAction which) {
			//Save newly updated status
			mSharedPreferencesEditor.putBoolean("newlyUpdated", true).commit();
			restartApp(context);
		}

		private final Context context;

		RestartCallback(final Context context) {
			//get context by "this"
			this.context = context;
		}
	}

	/**
	 * If Utils.c returns 1, the activity finishes and the process exits; otherwise the widgets are
	 * refreshed to the service state, which may have changed while the screen was away.
	 */
	@Override
	public void onStart() {
		super.onStart();
		final int secure = Utils.c(this, CHECK_KEY);
		if (secure == 1) {
			finish();
			System.exit(0);
		}
		checkWidgets();
	}

	/**
	 * Same check and refresh as onStart, repeated each time the activity comes to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		final int secure = Utils.c(this, CHECK_KEY);
		if (secure == 1) {
			finish();
			System.exit(0);
		}
		checkWidgets();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Back never finishes the activity; it moves to the home screen, so quitting from the UI goes
	 * through the Exit tab.
	 */
	@Override
	public void onBackPressed() {
		showToast(getAppName() + " will be running on background.\nPlease press Exit button on app to exit.");
        minimizeApp();
    }
}
