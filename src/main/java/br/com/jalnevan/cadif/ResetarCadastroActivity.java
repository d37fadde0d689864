/*
 * Lets the user clear their registration by typing a code that must equal the current date as an
 * eight-digit year-month-day string. An empty or wrong code shows an error on the field. A correct
 * one runs the DAO reset, returns RESULT_OK and closes the screen, and a failed reset opens an
 * error dialog. Both buttons reach their handlers through the View parameter, as layout click
 * handlers.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ResetarCadastroActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetar_cadastro);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.resetar_cadastro, menu);
		return true;
	}

	public void resetarCadastro_Click(View v){
		// The expected code is built from the device clock in the default time zone each time the
		// button is pressed, so it changes at local midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String currentDate = sdf.format(new Date()); 
		UsuariosDAO dao = new UsuariosDAO(this);
		EditText edtResetCadastro = (EditText) findViewById(R.id.edtResetCadastro);
		String codigo = edtResetCadastro.getText().toString().trim();
		
		if(codigo.length() == 0){
			edtResetCadastro.requestFocus();
			edtResetCadastro.setError("Preencha o campo com o código fornecido!");
		}else if(!codigo.equals(currentDate)){
			edtResetCadastro.requestFocus();
			edtResetCadastro.setError("Código preenchido incorretamente!\nTente novamente.");
		}else{
			
			// The reset runs only after both checks pass. On success an empty Intent is returned
			// with RESULT_OK, which a caller that started this screen for a result receives before
			// it finishes.
			if(dao.resetarCadastro()){
				Toast.makeText(this, "Cadastro resetado!\nAgora você pode realizar seu cadastro novamente.", Toast.LENGTH_LONG).show();
				Intent resultData = new Intent(); 
		        setResult(Activity.RESULT_OK, resultData); 
				finish();
			}else{
				Mensagens msg = new Mensagens(this);
				msg.MsgOK("Erro", "Houve um erro ao resetar o cadastro! Tente novamente.");
			}
		}
	}
	
	public void cancelar_Click(View v){
		finish();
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
