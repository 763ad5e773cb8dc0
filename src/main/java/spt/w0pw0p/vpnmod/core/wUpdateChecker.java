package spt.w0pw0p.vpnmod.core;

import android.content.Context;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import spt.w0pw0p.vpnmod.interfaces.UpdateResponse;

//GETs url and answers its JSON as job id; on failure, when reportErrors, answers id 5 with the failed job as result_id
public class wUpdateChecker extends AsyncTask<Void, Void, JsonNode> {
	private final ObjectMapper mapper;
	private final URL url;
	private final String agent;
	private final UpdateResponse response;
	private final int id;
	private final boolean reportErrors;
	private String message;

	public wUpdateChecker(final Context context, final ObjectMapper mapper, final URL url, final String agent, final UpdateResponse response,
						  final int id, final boolean reportErrors) {
		this.mapper = mapper;
		this.url = url;
		this.agent = agent;
		this.response = response;
		this.id = id;
		this.reportErrors = reportErrors;
	}

	@Override
	protected JsonNode doInBackground(final Void... params) {
		try {
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (!agent.isEmpty()) {
				connection.setRequestProperty("User-Agent", agent);
			}
			try (InputStream in = connection.getInputStream()) {
				return mapper.readTree(in);
			} finally {
				connection.disconnect();
			}
		} catch (final Exception err) {
			message = err.toString();
			return null;
		}
	}

	@Override
	protected void onPostExecute(final JsonNode result) {
		if (result != null) {
			response.onUpdateResponse(result, null, id, 0);
		} else if (reportErrors) {
			response.onUpdateResponse(null, message, 5, id);
		}
	}
}
