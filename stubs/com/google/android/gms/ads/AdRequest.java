/*
 * STAND-IN for the ad service's com.google.android.gms.ads.AdRequest: the request that AdView
 * loads. No ad network is reached, so the test devices it names change nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulador";

	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}

}
