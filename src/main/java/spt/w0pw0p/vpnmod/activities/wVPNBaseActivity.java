package spt.w0pw0p.vpnmod.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import spt.w0pw0p.vpnlib.core.OpenVPNService;
import spt.w0pw0p.vpnlib.core.VpnStatus;
import spt.w0pw0p.vpnmod.objects.PayloadNew;
import spt.w0pw0p.vpnmod.objects.ServerWithID;
import spt.w0pw0p.vpnmod.utils.FileHelper;

public class wVPNBaseActivity extends AppCompatActivity {
	private Context context;
	private ObjectMapper mapper;
	private OpenVPNService.LocalBinder serviceOA;
	private boolean bound;
	private int themeId;
	private int logoId;
	private int updateId;
	private String[] categoryNames;
	private boolean categories;
	private boolean flags;
	private double configVersion;
	private ArrayList<ServerWithID> servers = new ArrayList<>();
	private ArrayList<PayloadNew> payloads = new ArrayList<>();

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			serviceOA = (OpenVPNService.LocalBinder) service;
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceOA = null;
		}
	};

	public void setContext(final Context context) {
		this.context = context;
	}

	public void init() {
		mapper = new ObjectMapper();
	}

	public ObjectMapper getObjectMapper() {
		return mapper;
	}

	public void doBindService() {
		bound = bindService(new Intent(context, OpenVPNService.class), connection, Context.BIND_AUTO_CREATE);
	}

	public void doUnbindService() {
		if (bound) {
			unbindService(connection);
			bound = false;
		}
	}

	public OpenVPNService.LocalBinder getServiceOA() {
		return serviceOA;
	}

	public void setThemeId(final int themeId) {
		this.themeId = themeId;
	}

	public int getThemeId() {
		return themeId;
	}

	public void setLogoId(final int logoId) {
		this.logoId = logoId;
	}

	public Drawable getLogo() {
		return ContextCompat.getDrawable(context, logoId);
	}

	public void setUpdateId(final int updateId) {
		this.updateId = updateId;
	}

	public int getUpdateId() {
		return updateId;
	}

	//Parse files/name; false when missing or unreadable
	public boolean readConfig(final String name) {
		try {
			final JsonNode config = mapper.readTree(FileHelper.getHelper().openFileFromAppDataFilesDir(context, name));
			configVersion = config.get("Version").asDouble();
			categories = config.get("GuiOptions").get("Categories").asBoolean();
			flags = config.get("GuiOptions").get("Flags").asBoolean();
			servers = mapper.convertValue(config.get("Servers"), new TypeReference<ArrayList<ServerWithID>>() {});
			payloads = mapper.convertValue(config.get("Payloads"), new TypeReference<ArrayList<PayloadNew>>() {});
			return true;
		} catch (final Exception err) {
			return false;
		}
	}

	public void setCategoryNames(final String[] categoryNames) {
		this.categoryNames = categoryNames;
	}

	public ArrayAdapter<String> getCategoriesAdapter() {
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, categoryNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	public boolean getGuiOptionsCategories() {
		return categories;
	}

	public boolean getGuiOptionsFlags() {
		return flags;
	}

	public double getConfigVersion() {
		return configVersion;
	}

	public ArrayList<ServerWithID> getServers() {
		return servers;
	}

	public ArrayList<ServerWithID> getServers1() {
		return getServers(0);
	}

	public ArrayList<ServerWithID> getServers2() {
		return getServers(1);
	}

	public ArrayList<ServerWithID> getServers3() {
		return getServers(2);
	}

	private ArrayList<ServerWithID> getServers(final int category) {
		final ArrayList<ServerWithID> list = new ArrayList<>();
		for (final ServerWithID server: servers) {
			if (server.Category == category) {
				list.add(server);
			}
		}
		return list;
	}

	public ArrayList<PayloadNew> getPayloads() {
		return payloads;
	}

	public void showToast(final String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public void showLogs() {
		new MaterialDialog.Builder(context).title("Logs").content(TextUtils.join("\n", VpnStatus.getLogLines())).positiveText("OK").show();
	}

	public String getAppName() {
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}
}
