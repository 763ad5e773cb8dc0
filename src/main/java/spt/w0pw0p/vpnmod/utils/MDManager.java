package spt.w0pw0p.vpnmod.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.util.ArrayList;

import spt.w0pw0p.vpnlib.R;
import spt.w0pw0p.vpnmod.objects.About;
import spt.w0pw0p.vpnmod.objects.GridButton;

public class MDManager {
	private static final MDManager manager = new MDManager();
	private static final String[] TITLES = { "Notice", "Information", "Confirm" };
	private int themeId;

	public static MDManager getManager() {
		return manager;
	}

	public void setTheme(final int themeId) {
		this.themeId = themeId;
	}

	private MaterialDialog.Builder builder(final Context context, final int themeId) {
		return new MaterialDialog.Builder(context).theme(themeId == 1 ? Theme.DARK : Theme.LIGHT);
	}

	//An empty text means no such button
	private MaterialDialog.Builder buttons(final MaterialDialog.Builder builder, final String positive, final MaterialDialog.SingleButtonCallback positiveCallback,
										   final String negative, final MaterialDialog.SingleButtonCallback negativeCallback,
										   final String neutral, final MaterialDialog.SingleButtonCallback neutralCallback) {
		if (!positive.isEmpty()) {
			builder.positiveText(positive).onPositive(positiveCallback);
		}
		if (!negative.isEmpty()) {
			builder.negativeText(negative).onNegative(negativeCallback);
		}
		if (!neutral.isEmpty()) {
			builder.neutralText(neutral).onNeutral(neutralCallback);
		}
		return builder;
	}

	public MaterialDialog getErrorDialog(final Context context, final String message) {
		return builder(context, themeId).title("Error").content(message).positiveText("OK").build();
	}

	public MaterialDialog getDialog(final Context context, final String positive, final MaterialDialog.SingleButtonCallback positiveCallback,
									final String negative, final MaterialDialog.SingleButtonCallback negativeCallback,
									final String neutral, final MaterialDialog.SingleButtonCallback neutralCallback,
									final int type, final int themeId, final String content) {
		return buttons(builder(context, themeId).title(TITLES[type]).content(content),
					   positive, positiveCallback, negative, negativeCallback, neutral, neutralCallback).build();
	}

	public MaterialDialog getNoIconDialog(final Context context, final String positive, final MaterialDialog.SingleButtonCallback positiveCallback,
										  final String negative, final MaterialDialog.SingleButtonCallback negativeCallback,
										  final int themeId, final String title, final CharSequence body, final Drawable logo) {
		final View view = LayoutInflater.from(context).inflate(R.layout.dialog_no_icon, null);
		((ImageView) view.findViewById(R.id.logoImage)).setImageDrawable(logo);
		((TextView) view.findViewById(R.id.bodyMessage)).setText(body);
		return buttons(builder(context, themeId).title(title).customView(view, true),
					   positive, positiveCallback, negative, negativeCallback, "", null).build();
	}

	public MaterialDialog getAboutDialog(final Context context, final int themeId, final About about) {
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final TextView version = new TextView(context);
		version.setText(about.version);
		layout.addView(version);
		final ArrayList<GridButton> buttons = new ArrayList<>(about.buttons);
		buttons.addAll(about.extraButtons);
		for (final GridButton gridButton: buttons) {
			final Button button = new Button(context);
			button.setText(gridButton.text);
			button.setCompoundDrawablesWithIntrinsicBounds(0, gridButton.iconRes, 0, 0);
			button.setOnClickListener(gridButton.listener);
			layout.addView(button);
		}
		final MaterialDialog dialog = builder(context, themeId).title(about.appName).customView(layout, true).build();
		version.setTextColor(dialog.getTitleView().getCurrentTextColor());
		return dialog;
	}

	//Edits the custom payload, prefilled for host while none is saved
	public MaterialDialog getCustomFixedPayloadDialog(final Context context, final MaterialDialog.SingleButtonCallback cancelCallback, final int themeId, final String host) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String prefill = "http-proxy " + host + " 8080\nhttp-proxy-option CUSTOM-HEADER Host: " + host;
		return builder(context, themeId).title("Custom Payload").content(host).cancelable(false)
			.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)
			.input("Payload", prefs.getString("customPayload", prefill), new SaveCallback(prefs))
			.positiveText("Save").negativeText("Cancel").onNegative(cancelCallback).build();
	}

	static class SaveCallback implements MaterialDialog.InputCallback {
		@Override
		public void onInput(final MaterialDialog dialog, final CharSequence input) {
			prefs.edit().putString("customPayload", input.toString()).commit();
		}

		private final SharedPreferences prefs;

		SaveCallback(final SharedPreferences prefs) {
			this.prefs = prefs;
		}
	}
}
