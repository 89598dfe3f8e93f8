package br.com.selretec.coletor.classes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import br.com.selretec.coletor.loja.LojaPRO;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Funcoes {
	
	private static ProgressDialog dlgAguarde = null; //mensagem de aguarde aberta
	
	public Funcoes(){ //construtor vazio
	}
	
	public static Date getDataAtual(){ //data e hora de agora
		return new Date();
	}
	
	public static String getHoraAtual(boolean bSemSegundos){ //hora atual, "HH:mm" ou "HH:mm:ss"
		return new SimpleDateFormat(bSemSegundos ? "HH:mm" : "HH:mm:ss", getLocale()).format(getDataAtual());
	}
	
	public static String dateToSQLFormat(Date data){ //data no formato do banco, "yyyy-MM-dd"
		return new SimpleDateFormat("yyyy-MM-dd", getLocale()).format(data);
	}
	
	public static String DataToStr2Casas(Date data){ //data para mostrar, "dd/MM/yy"
		return new SimpleDateFormat("dd/MM/yy", getLocale()).format(data);
	}
	
	public static Locale getLocale(){ //português do Brasil
		return new Locale("pt", "BR");
	}
	
	public static double strToDouble(String sValor){ //decimal separado por ponto, 0 se inválido
		try{
			return Double.parseDouble(sValor.trim());
		}catch (Exception e){
			return 0;
		}
	}
	
	public static double strToDoubleVirgula(String sValor){ //decimal separado por vírgula ("21,90"), 0 se inválido
		return strToDouble(sValor.replace(",", "."));
	}
	
	public static long strToLong(String sValor){ //0 se inválido
		try{
			return Long.parseLong(sValor.trim());
		}catch (Exception e){
			return 0;
		}
	}
	
	public static String LimitarStr(String sTexto, int iTamanho){ //corta o texto no tamanho máximo
		return sTexto.length() > iTamanho ? sTexto.substring(0, iTamanho) : sTexto;
	}
	
	public static String formataDecimal(double dValor){ //valor para mostrar, "1.234,50"
		return new DecimalFormat("#,##0.00", new DecimalFormatSymbols(getLocale())).format(dValor);
	}
	
	public static String formataDecimal3Casas(double dValor){ //quantidade para mostrar, "1.234,500"
		return new DecimalFormat("#,##0.000", new DecimalFormatSymbols(getLocale())).format(dValor);
	}
	
	public static String formataDecimal3CasasEdit(double dValor){ //quantidade para editar, "1234.500", lida de volta por strToDouble
		return new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.US)).format(dValor);
	}
	
	public static String removeAcentos(String sTexto){ //"Coleção" vira "Colecao"
		return Normalizer.normalize(sTexto, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
	
	public static int getDPs(int iDPs, Context ctx){ //dp em pixels
		return Math.round(iDPs * ctx.getResources().getDisplayMetrics().density);
	}
	
	public static View ScrollDialogo(View view, Context ctx){ //layout do diálogo com rolagem
		ScrollView scroll = new ScrollView(ctx);
		scroll.addView(view);
		return scroll;
	}
	
	public static String getVersaoAPP(Context ctx){ //versionName do manifesto
		try{
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		}catch (PackageManager.NameNotFoundException e){
			return "";
		}
	}
	
	public static void setMensagem(String sMensagem, Context ctx){
		Toast.makeText(ctx, sMensagem, Toast.LENGTH_LONG).show();
	}
	
	public static void execMostraMsgAguarde(Context ctx){
		dlgAguarde = ProgressDialog.show(ctx, "", "Aguarde...", true);
	}
	
	/**
	 * Called from worker threads too: Dialog.dismiss hands the work to the dialog's own thread.
	 */
	public static void execFecharAguarde(){
		if (dlgAguarde != null){
			dlgAguarde.dismiss();
			dlgAguarde = null;
		}
	}
	
	/**
	 * Devices with a menu key hide the overflow button of the action bar; clearing the cached
	 * sHasPermanentMenuKey makes the options menu always show it.
	 */
	public static void setMenuOpcoesSempreOn(Context ctx){
		try{
			ViewConfiguration config = ViewConfiguration.get(ctx);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		}catch (Exception e){
			
		}
	}
	
    /**
     * Returns false only for ActivityNotFoundException; any other exception from startActivity
     * reaches the caller.
     */
    public static boolean setChamaActivity(Intent aIntent, Context ctx) {
        boolean result = true;
        try {
        	ctx.startActivity(aIntent);
        } catch (ActivityNotFoundException e){
            result = false;
        }
        return result;
    }
	
	/**
	 * PRO licence: asks the store whether the PRO version was bought. Paid turns PRO on, takes the
	 * banner out of layout and reloads the options menu; unpaid leaves the flags false. bAvisar
	 * (menu "Obter PRO") tells the user the outcome.
	 */
	public static void verificaLiberacao(Context ctx, Activity act, boolean bAvisar, LinearLayout layout, AdView adview){
		if (LojaPRO.isComprado(ctx)){
			Ambiente.isLicencaOK = true;
			Ambiente.isPRO = true;
			for (int i = layout.getChildCount() - 1; i >= 0; i--){ //tira o anúncio
				if (layout.getChildAt(i) instanceof AdView) layout.removeViewAt(i);
			}
			act.invalidateOptionsMenu(); //menu principal_pro
			if (bAvisar) setMensagem("Versão PRO ativada!", ctx);
		}else if (bAvisar){
			setMensagem("Versão PRO não adquirida na loja.", ctx);
		}
	}

}
