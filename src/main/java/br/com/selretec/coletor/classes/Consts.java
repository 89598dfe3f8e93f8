/*
 * Holds the app link appended to the share text in the main menu.
 */
package br.com.selretec.coletor.classes;

public class Consts {

	public static String URL_PLAY = "http://studio.example/?app=coletor";
	
	public Consts(){ //construtor vazio
		
	}

}
