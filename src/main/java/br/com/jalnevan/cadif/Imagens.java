/*
 * Loads a picture as a Drawable by file name. It tries a file in the app_fotos folder, then an
 * asset of the same name, then foto_nao_encontrada.jpg from app_fotos. lerImagem calls
 * doInBackground directly, so the load runs on the caller's thread rather than through execute().
 */
package br.com.jalnevan.cadif;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;

public class Imagens extends AsyncTask<Object, Void, Drawable> {

	private Context ctx;
	
	public Imagens (Context ctx) {
		this.ctx = ctx;
	}
	
	public Drawable lerImagem(String arquivo) {
		return doInBackground(arquivo);
	}

	private Drawable readImgFromFiles(String arquivo) {
		Drawable drawable = null;
		try {
			File arq = new File(ctx.getApplicationInfo().dataDir + "/app_fotos/",arquivo);
			if(arq.exists()) {
				drawable = Drawable.createFromPath(arq.toString());
			}
		} catch (Exception e) { }
		
		return drawable;
	}
	
	private Drawable readImgFromAssets(String arquivo) {
		Drawable drawable = null;
		try {
			InputStream is = ctx.getAssets().open(arquivo);
			drawable = Drawable.createFromStream(is, null);
			is.close();
		} catch (Exception e) { }
		return drawable;
	}

	@Override
	protected Drawable doInBackground(Object... params) {
		String arquivo = params[0].toString();
		
		Drawable drawable = readImgFromFiles(arquivo);
		// Each reader swallows any exception and returns null, which moves the search to the next
		// source. If the fallback file is also absent, the result is still null.
		if (drawable == null) {
			drawable = readImgFromAssets(arquivo);
			if (drawable == null) {
				drawable = readImgFromFiles("foto_nao_encontrada.jpg");
			}
		}
		return drawable;		
	}

}
