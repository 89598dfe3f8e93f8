package br.com.selretec.coletor.classes;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.webkit.WebView;

public class Ambiente {
	
	public static boolean isPRO = false; //define se está em versão PRO
	public static boolean isCliente = false; //define se será utilizada a versão cliente
	public static boolean isLicencaOK = false; //define se a licença PRO está ativada e em dia
	
	public static Activity act = null; //Activity principal
	
	public static boolean isIngles = false; //idioma do dispositivo
	
	/**
	 * Set by Dados after its first existence check so later instances skip it; Dados.setLimparBase
	 * clears it again after deleting the file.
	 */
	public static boolean isDBJaVerificado = false;
	
	/**
	 * Captured once at class load; every folder path below is built from this value and does not
	 * follow later storage changes.
	 */
	public static String PastaSD = Environment.getExternalStorageDirectory()+"/";
	
	public static String PastaAppSD = PastaSD+"ColetorDados/"; //pasta raiz no SD
	public static String PastaAppBkpSD = PastaSD+"ColetorDados/Backup/"; //pasta backup no SD
	public static String PastaAppBkpInternal = PastaSD+"ColetorDados/Backup/"; //pasta backup interno
	public static String PastaAppSDExp = PastaSD+"ColetorDados/Coletas/"; //pasta exportação no SD
	public static String PastaAppSDImp = PastaSD+"ColetorDados/Cargas/"; //pasta importação no SD
	
	public static Context ctx = null; //Context
	
	private static boolean IsFileExplorerListaBackup = true; //usado para definir para qual lista vai a pasta do explorador
	
	private static boolean IsFileExplorerListaXMLImp = false; //usado para definir para qual lista vai a pasta do explorador
	
	public static WebView webTelas = null;
	
	public Ambiente(){ //construtor vazio
		
	}	
	
	/**
	 * The two list flags are always switched as a pair, so exactly one is true; the backup list is
	 * the starting state.
	 */
	public static void setFileExplorerListaBackup(){
		IsFileExplorerListaBackup = true;
		IsFileExplorerListaXMLImp = false;
	}
	
	public static boolean isFileExplorerListaBackup(){
		return IsFileExplorerListaBackup;
	}

	public static void setFileExplorerListaXMLImp(){ //usado para importar XML's de cargas
		IsFileExplorerListaBackup = false;
		IsFileExplorerListaXMLImp = true;
	}
	
	public static boolean isFileExplorerListaXMLImp(){
		return IsFileExplorerListaXMLImp;
	}

}
