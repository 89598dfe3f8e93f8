/*
 * STAND-IN for the ad service's com.google.android.gms.ads.AdSize: a banner's size in dp.
 */
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	final int largura;
	final int altura;

	private AdSize(int largura, int altura) {
		this.largura = largura;
		this.altura = altura;
	}

}
