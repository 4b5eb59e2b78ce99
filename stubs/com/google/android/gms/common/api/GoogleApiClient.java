package com.google.android.gms.common.api;

/**
 * STAND-IN for Google Play services' API client: only whether it is connected, which GameHelper
 * (stand-in) sets.
 */
public class GoogleApiClient {
	public boolean connected = false;

	public boolean isConnected() {
		return connected;
	}
}
