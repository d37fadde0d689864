/*
 * Starts a product purchase: it records the chosen product, then opens ComprarActivity only when
 * the session is logged in and at least one client exists, and otherwise asks ControleAcesso to
 * check registration. While AtualizacoesService has a live instance, it only shows a wait message.
 */
package br.com.jalnevan.cadif;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public class Comprar {
	private Context ctx;

	public Comprar(Context ctx) {
		this.ctx = ctx;
	}

	public void comprarProduto(int codProduto) {
		ControleAcesso controleAcesso;
		Intent intent;

		if (!AtualizacoesService.isInstanceCreated()) {
			controleAcesso = new ControleAcesso(ctx);
			// Stored in a static field before any branch, so it is set even when the purchase
			// screen does not open.
			ProdutosActivity.codProdutoSelecionado = codProduto;

			if (Session.logado) {
				// With no clients, haClientes shows a dialog instead and the purchase screen is
				// not opened.
				if (haClientes()) {
					intent = new Intent(ctx, ComprarActivity.class);
					ctx.startActivity(intent);

				}
			} else
				controleAcesso.verificaCadastro(1);
		} else {
			Mensagens msg = new Mensagens(ctx);
			msg.MsgOK(ctx.getResources().getString(R.string.informacao),
					ctx.getResources()
							.getString(R.string.msgAguardeAtualizacao));
		}
	}

	public boolean haClientes() {
		boolean existe;
		ClientesDAO dao = new ClientesDAO(ctx);

		existe = dao.haRegistros();

		if (!existe) {
			Mensagens msg = new Mensagens(ctx);
			String titulo = ctx.getResources().getString(R.string.informacao);
			String mensagem = ctx.getResources().getString(
					R.string.SemClientesCadastrados);

			// Confirming opens the client form with id 0; the method returns false at once without
			// waiting for the dialog.
			msg.MsgOkCancelListener(
				titulo, 
				mensagem, 
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ctx, CadastroClienteActivity.class);
						intent.putExtra("id", 0);
						ctx.startActivity(intent);
					}
				
			});
		}

		return existe;
	}

}
