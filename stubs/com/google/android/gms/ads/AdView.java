/*
 * STAND-IN for the ad service's com.google.android.gms.ads.AdView: no ad network is reached.
 * loadAd reports a loaded ad to the listener on the main thread, and the view shows as an empty
 * grey box of the ad size.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

	private AdSize adSize = AdSize.BANNER;
	private AdListener adListener = null;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (adListener != null) adListener.onAdLoaded();
			}
		});
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float densidade = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize(Math.round(adSize.largura * densidade), widthMeasureSpec),
				resolveSize(Math.round(adSize.altura * densidade), heightMeasureSpec));
	}

}
