/*
 * Creates a banner ad view, requests an ad and inserts the view at the top of a given layout
 * unless Ambiente.isPRO is true. Depending on a flag, the view is inserted either right away or
 * only after the ad has loaded, through a listener that reads isPRO at that later moment. Any
 * exception while creating or configuring the view is swallowed, so the layout is simply left
 * unchanged.
 */
package br.com.selretec.coletor.classes;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Anuncios {
	
	private final static String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private final static String HASHED_DEVICE_ID = "000000000000000";

	public Anuncios(){ //construtor vazio
	}	
	
	/**
	 * Defaults to waiting for the ad to load before inserting it.
	 */
	public static void addBannerTopo(final Context context, final LinearLayout layout, final AdView myAd){
		addBannerTopo(context, layout, myAd, true);
	}

	public static void addBannerTopo(final Context context, final LinearLayout layout, final AdView myAd, boolean bEscondeAntesDeCarregar){
    
		AdView novoAdView = null;
		// If construction throws, the view stays null and the method returns without touching the
		// layout.
		try{
			novoAdView = new AdView(context);
		}catch (Exception errAdMob){
			novoAdView = null;
		}
		if (novoAdView != null){
			try{
				novoAdView.setAdSize(AdSize.BANNER); //banner simples e menor
				novoAdView.setAdUnitId(AD_UNIT_ID); //id de identificação do bloco de anúncios
           
				//dispositivos de teste: emulador e um id fixo
				AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice(HASHED_DEVICE_ID).build();
				novoAdView.loadAd(adRequest); //carrega o anúncio
           
				// A final copy is needed because the anonymous listener captures it, and
				// novoAdView itself is reassigned.
				final AdView myAd2 = novoAdView;
           
				if (bEscondeAntesDeCarregar){
					// On a failed load nothing is inserted, since onAdFailedToLoad does nothing.
					novoAdView.setAdListener(new AdListener() { //adiciona um evento para executar quando o anúncio terminar de baixar
                		@Override
                		public void onAdLoaded() {
                			try{
                				if (Ambiente.isPRO==false){
	            					// Index 0 places the banner above every existing child.
	            					layout.addView(myAd2, 0); //adiciona o anúncio
	            					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                		 			layoutParams.setMargins(0, Funcoes.getDPs(10, context), 0, 0); //10dp em cima
                		 			myAd2.setLayoutParams(layoutParams);
                		 		}
                			}catch (Exception errAdListener){
                				
                			}
                		 }
                		 @Override
                		 public void onAdFailedToLoad(int errorCode) {
                		 
                		 }
            		});
				}else{
					// Here isPRO is read at call time rather than when the ad loads.
					if (Ambiente.isPRO==false){
        				layout.addView(myAd2, 0); //adiciona o anúncio
        				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            			layoutParams.setMargins(0, Funcoes.getDPs(10, context), 0, 0); //10dp em cima
            			myAd2.setLayoutParams(layoutParams);
            		}					
				}
			}catch (Exception errBannerTopo){
				
			}
		}
   }

}
