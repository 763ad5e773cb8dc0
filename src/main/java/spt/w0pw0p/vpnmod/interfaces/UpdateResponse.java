package spt.w0pw0p.vpnmod.interfaces;

import com.fasterxml.jackson.databind.JsonNode;

public interface UpdateResponse {
	void onUpdateResponse(JsonNode result, String message, int id, int result_id);
}
