package spt.w0pw0p.vpnlib.core;

public enum ConnectionStatus {
	LEVEL_CONNECTED,
	LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
	LEVEL_AUTH_FAILED,
	LEVEL_NOTCONNECTED
}
