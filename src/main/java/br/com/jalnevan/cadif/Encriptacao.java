package br.com.jalnevan.cadif;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Decodes the FTP password handed out by tipo.asp?acao=getP: the server sends the Base64 of the
 * UTF-8 bytes of the password written backwards.
 */
public class Encriptacao {

	public static String decripta(String texto) throws UnsupportedEncodingException {
		String invertido = new String(Base64.decode(texto.trim(), Base64.DEFAULT), "UTF-8");

		return new StringBuilder(invertido).reverse().toString();
	}
}
