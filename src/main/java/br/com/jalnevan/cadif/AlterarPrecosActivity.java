/*
 * Applies one percentage to all products at once. The radio buttons set the pricing type in
 * tipoPrecificacao: rb1 or no selection gives 2, rb2 gives 1. Once the field holds a digit and the
 * user confirms, the AlterarTodos task reads the percentage and checkbox, calls
 * ProdutosDAO.alterarTodos off the UI thread and reports "1" or "0" to onPostExecute, which closes
 * the screen on success or shows an error dialog.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

public class AlterarPrecosActivity extends Activity {

	RadioButton rb1, rb2;
	EditText edtPercentual;
	/**
	 * Set by confirmaAlteracao before the task starts and read by the task in the background.
	 */
	int tipoPrecificacao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alterar_precos);

		rb1 = (RadioButton) findViewById(R.id.rb1);
		rb2 = (RadioButton) findViewById(R.id.rb2);
		
		edtPercentual = (EditText) findViewById(R.id.edtPercentual);
		
		edtPercentual.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((keyCode == EditorInfo.IME_ACTION_SEARCH 
						|| keyCode == EditorInfo.IME_ACTION_DONE
						|| (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER )))
						&&  !event.isShiftPressed()) {

					// Enter or an IME action without Shift opens the same confirmation as the
					// button; true consumes the key.
					confirmaAlteracao();
					return true;
				}

				return false;
			}
		});
		
	}

	private void confirmaAlteracao(){
		Mensagens msg = new Mensagens(this);

		String mensagem = "";

		// The message is built first but shown only if the field passes the digit check below.
		if(rb1.isChecked()){
			tipoPrecificacao = 2;
			mensagem = "Deseja alterar percentual de lucro de todos os produtos para " + edtPercentual.getText().toString() + "%?\n"  +
					"Quando houver alteração de preço de algum produto no fornecedor, seu sistema aplicará automaticamente o reajuste neste produto, de acordo com este percentual.\n" +
					"Deseja prosseguir?";
		} else {
			if(rb2.isChecked()){
				tipoPrecificacao = 1;
				mensagem = "Deseja alterar o percentual de lucro de todos os produtos para " + edtPercentual.getText().toString() + "%, aplicando reajuste manual?\n" +
						"Com o reajuste manual, quando houver alteração de preço de algum produto no fornecedor, você deverá realizar o reajuste manualmente deste produto.\n" +
						"Deseja prosseguir?";
			} else {
				// With neither radio button checked the automatic type is used, as for rb1.
				tipoPrecificacao = 2;
				mensagem = "Deseja alterar o percentual de lucro de todos os produtos para " + edtPercentual.getText().toString() + "%?\n" +
						"Quando houver alteração de preço de algum produto no fornecedor, seu sistema aplicará automaticamente o reajuste neste produto, de acordo com este percentual.\n" +
						"Deseja prosseguir?";
			}
		}

		// Se estiver em branco ou sem número (só "-" ou "."), mostra mensagem de erro
		if(!edtPercentual.getText().toString().matches(".*\\d.*")){
			edtPercentual.setError("O campo \"Percentual a ser aplicado\" é de preenchimento obrigatório!");
		} else {
			msg.MsgOkCancelListener("Confirmação", mensagem, new DialogInterface.OnClickListener() {

				// The screen stays open until the update ends: onPostExecute closes it on success
				// and shows the error on it otherwise.
				public void onClick(DialogInterface dialog, int which) {
					// A new task per confirmation, since an AsyncTask runs only once;
					// doInBackground ignores its argument.
					AlterarTodos task = new AlterarTodos();
					task.execute("");
				}
			});
		}
	}

	public void alterar_Click(View v){
		confirmaAlteracao();
	}

	private class AlterarTodos extends AsyncTask<Object, Void, String> {
		protected String doInBackground(Object... obj) {
			ProdutosDAO dao = new ProdutosDAO(AlterarPrecosActivity.this);
			// Parses the text as it stands when the task runs.
			double percentual = Double.parseDouble(edtPercentual.getText().toString());
			CheckBox checkAlterarConfig = (CheckBox) findViewById(R.id.checkAlterarConfig);
			boolean AlterarConfig = checkAlterarConfig.isChecked();
			String s;
			
			// The DAO's boolean is mapped to "1" or "0" for onPostExecute, which runs on the UI
			// thread.
			if(dao.alterarTodos(tipoPrecificacao, percentual, AlterarConfig)){
				// The change flag on CadProdutosActivity is set only when the update succeeded.
				CadProdutosActivity.setAlterado(true);
				s = "1";
			} else {
				s = "0";
			}
			return s;
		}
		
		@Override
		protected void onPostExecute(final String result) {

			Mensagens msg = new Mensagens(AlterarPrecosActivity.this);

			if(result.equals("1")){ // Se conseguiu alterar
				Toast.makeText(AlterarPrecosActivity.this, "Alteração realizada com sucesso!", Toast.LENGTH_SHORT).show();
				fechar();
			} else {
				msg.MsgOK("Erro", "Houve um erro no envio da mensagem.\nTente novamente.");
			}

		}
	}
	
	public void cancelar_Click(View v){
		fechar();
	}

	private void fechar(){
		// Hides the keyboard before finishing, while a view still has focus to supply a window
		// token.
		hideKeyBoard();
		finish();
	}
	
	private void hideKeyBoard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
