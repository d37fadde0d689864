/*
 * Wraps AlertDialog.Builder into one-call dialogs with a title, a message and an OK button,
 * optionally with a Cancelar button. Callers pass their Activity as the context that hosts the
 * dialog.
 */
package br.com.jalnevan.cadif;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Mensagens {
	private Context ctx;
		
	public Mensagens(Context context) {
		ctx = context;
	}
	
	public void MsgOK(String titulo, String mensagem) {
		AlertDialog.Builder dialogo = new AlertDialog.Builder(ctx);
		
		dialogo.setTitle(titulo);
		dialogo.setMessage(mensagem);
		// A null listener means OK only dismisses the dialog.
		dialogo.setNeutralButton("OK", null);
		dialogo.show();
	}
	
	public void MsgOKListener(String titulo, String mensagem, DialogInterface.OnClickListener listenerOK) {
    	AlertDialog.Builder dialogo = new AlertDialog.Builder(ctx);
    	
		dialogo.setTitle(titulo);
		dialogo.setMessage(mensagem);
	    dialogo.setNeutralButton("OK", listenerOK);
	    dialogo.show();
	}
	
	public void MsgOkCancelListener(String titulo, String mensagem, DialogInterface.OnClickListener listenerOK) {
    	AlertDialog.Builder dialogo = new AlertDialog.Builder(ctx);
    	
		dialogo.setTitle(titulo);
		dialogo.setMessage(mensagem);
		// Cancelar has no listener, so only OK runs the caller's action.
		dialogo.setNegativeButton("Cancelar", null);
	    dialogo.setNeutralButton("OK", listenerOK);
	    dialogo.show();
	}
}
