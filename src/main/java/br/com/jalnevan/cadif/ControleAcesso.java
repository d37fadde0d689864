/*
 * Sends the user to the right screen before a protected feature is used. A registered user goes to
 * login, and an unregistered one is offered registration. A user whose account is linked to a
 * client code goes to the sharing screen, and one without a link gets the linking message.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public class ControleAcesso extends Activity{
	private Context ctx;
	
	public ControleAcesso(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * A requestCode of 0 starts login without a result. Any other value starts it for a result,
	 * which needs ctx to be an Activity, because it is cast to one.
	 */
	public void verificaCadastro(final int requestCode){
		UsuariosDAO dao = new UsuariosDAO(ctx);
		Mensagens msg = new Mensagens(ctx);
		
		if (dao.possuiUsuario()){
			Intent intent = new Intent(ctx, LoginActivity.class);
			if (requestCode != 0){
				((Activity)ctx).startActivityForResult(intent, requestCode);
			} else {
				ctx.startActivity(intent);	
			}
		} else {
			String mensagem = "Você ainda não se cadastrou no aplicativo. Para acessar o recurso que você "
					+ "deseja é necessário se cadastrar. Deseja realizar o cadastro agora?";
			// Only the OK button gets a listener, and it opens user registration with acao 0.
			// Choosing cancel opens nothing.
			msg.MsgOkCancelListener("Cadastro",mensagem,
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						intent = new Intent(ctx, CadastroUsuarioActivity.class);
						intent.putExtra("acao", 0);
						ctx.startActivity(intent);
					}
				}	
			);
		}
	}
	
	public void verificaVinculoCadastral(){
		int codCliente = Session.getCodCliente(ctx);
		
		// A client code of 0 means the account is not linked. The linking message is told, through
		// acao "gerarLink", which action was asked for.
		if (codCliente == 0){
			Intent msgVinculacao = new Intent(ctx, MsgVinculacaoActivity.class);
			msgVinculacao.putExtra("acao", "gerarLink");
			ctx.startActivity(msgVinculacao);			
		} else {
			Intent gerarLink = new Intent(ctx, DivulgarActivity.class);
			ctx.startActivity(gerarLink);
		}
	}
}
