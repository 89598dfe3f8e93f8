/*
 * STAND-IN for the app store's purchase check of the PRO version: store billing is not served
 * here. It always answers unpaid; only a test's own call to setComprado may change that.
 */
package br.com.selretec.coletor.loja;

import android.content.Context;

public class LojaPRO {

	private static boolean bComprado = false; //resposta da loja

	public static boolean isComprado(Context ctx){ //a versão PRO foi comprada?
		return bComprado;
	}

	public static void setComprado(boolean bPago){ //só para testes
		bComprado = bPago;
	}

}
