package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a text to Android's share chooser. Without setText, the text publicises the reseller's
 * online catalogue, as DivulgarActivity shows it.
 */
public class Compartilhar {
	private Context ctx;
	private String texto;

	public Compartilhar(Context ctx) {
		this.ctx = ctx;
		this.texto = "Conheça os mais lindos folheados do mercado.\nhttp://www.catalogo.example/" + Session.getCodCliente(ctx);
	}

	public void setText(String texto) {
		this.texto = texto;
	}

	public void compartilhe() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, texto);

		Intent chooser = Intent.createChooser(intent, "Compartilhar via");
		if (!(ctx instanceof Activity))
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		ctx.startActivity(chooser);
	}
}
