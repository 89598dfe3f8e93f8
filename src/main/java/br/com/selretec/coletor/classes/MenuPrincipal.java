/*
 * Dispatches a selected options-menu item by its id: it opens a local ERP settings page in the
 * shared WebView, opens the app's store listing for rating, starts the PRO license check, or
 * shares an invitation text. It reads shared state from Ambiente (webTelas, act, isCliente,
 * isIngles), so those must be set before a menu click; an unmatched id does nothing.
 */
package br.com.selretec.coletor.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.selretec.coletor.R;

import com.google.android.gms.ads.AdView;

public class MenuPrincipal {
	
	public MenuPrincipal(){ //construtor vazio
	}

	@SuppressLint({ "NewApi", "InlinedApi" }) 
	public static void setExecutarMenu(MenuItem item, Context ctx, LinearLayout layout, AdView adview){
		int id = item.getItemId();
		if (id == R.id.menuIntegracaoERP) {
			// Without the shared WebView there is nowhere to load the page, so only a toast is
			// shown.
			if (Ambiente.webTelas==null){
				Toast.makeText(ctx, "Falha ao acessar opção.", Toast.LENGTH_LONG).show();
	    	}else{
	    		if (Ambiente.act!=null){
	    			Ambiente.act.setTitle("Config. ERP");
	    			Ambiente.act.getActionBar().setTitle("Config. ERP");
	    		}
	    		if (Ambiente.isCliente){
	    			Ambiente.webTelas.loadUrl("file:///android_asset/cliversion.html"); //carrega a URL			
	    		}else{
	    			Ambiente.webTelas.loadUrl("file:///android_asset/cliversion.html"); //carrega a URL			
	    		}
			}
			return;
		}else if (id == R.id.menuClassificar){
			//nova Activity externa
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        String appPKG = ctx.getPackageName();
	        // Tries the store app's market scheme first, then the web listing, and shows a toast
	        // only if both fail to start.
	        intent.setData(Uri.parse("market://details?id=" + appPKG));
	        if (!Funcoes.setChamaActivity(intent, ctx)) { //metodo que retorna true ou false se abriu a Activity ou nao
	            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPKG));
	            if (!Funcoes.setChamaActivity(intent, ctx)) { //metodo que retorna true ou false se abriu a Activity ou nao
	                Toast.makeText(ctx, Ambiente.isIngles?"Can't access Google Play.":"Não foi possível acessar a Google Play.", Toast.LENGTH_LONG).show();
	            }
	        }
		}else if (id==R.id.menuObterPRO){
			Funcoes.verificaLiberacao(ctx, Ambiente.act, true, layout, adview);
		}else if (id==R.id.menuIndicar){
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Conheça o "+ ctx.getString(R.string.strNomeApp) +". Baixe: "+ Consts.URL_PLAY); //mensagem
			sendIntent.setType("text/plain");
			// The chooser asks the user to pick a sharing app, titled in the device language.
			ctx.startActivity(Intent.createChooser(sendIntent, Ambiente.isIngles?"Share with friends":"Indicar a amigos"));
		}
	}

}
