/*
 * STAND-IN for the ad service's com.google.android.gms.ads.AdListener (the ad SDK is not served
 * here): the events that AdView reports.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

}
