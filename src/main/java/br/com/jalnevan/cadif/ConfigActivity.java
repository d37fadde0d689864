/*
 * Edits the stored profit percentage and price adjustment type. The settings are loaded into the
 * form on create and written back on save. A save can also apply them to every price. After a
 * successful save a price change is recorded, and the price-sending service may be started before
 * the screen closes.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

public class ConfigActivity extends Activity {
	private Spinner spTipoReajuste;
	private EditText edtPercentual;
	private CheckBox checkTodos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		
		ConfiguracoesDAO dao = new ConfiguracoesDAO(this);
		ConfiguracoesVO config = dao.getConfig();
		
		spTipoReajuste = (Spinner) findViewById(R.id.spTipoReajuste);
		edtPercentual = (EditText) findViewById(R.id.edtPercentual);
		checkTodos = (CheckBox) findViewById(R.id.checkTodos);
		
		edtPercentual.setText(String.valueOf(config.getPercentualLucro()));
		
		//Adicionando a referência do tipo de reajuste
		switch (config.getTipoReajuste()){
		case 1: spTipoReajuste.setSelection(0); break;	
		case 2: spTipoReajuste.setSelection(1); break;
		default: break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.config, menu);
		return true;
	}
	
	public void cancelar_Click(View v){
		finish();
	}
	
	public void salvar_Click(View v){
		ConfiguracoesDAO dao = new ConfiguracoesDAO(this);
		ConfiguracoesVO config = new ConfiguracoesVO();
		Mensagens msg = new Mensagens(this);
		
		// When checked, the new settings are applied to every row in precos as well as to the
		// settings row.
		boolean todos = checkTodos.isChecked();
		
		// An empty or non-numeric field shows a message and saves nothing.
		try {
			config.setPercentualLucro(Double.parseDouble(edtPercentual.getText().toString()));
		} catch (NumberFormatException e) {
			msg.MsgOK("Erro", "Informe um percentual de lucro válido!");
			return;
		}
		
		// The reverse of the mapping in onCreate. Any other position leaves the new settings
		// object's type at 0.
		switch (spTipoReajuste.getSelectedItemPosition()){
			case 0: config.setTipoReajuste(1); break;
			case 1: config.setTipoReajuste(2); break;
			default: break;
		}
		
		if (dao.alterar(config,todos)){
			Toast.makeText(this, "Configurações alteradas com sucesso!", Toast.LENGTH_LONG).show();
			
			PrecosDAO precosDAO = new PrecosDAO(this);
			// The price change is recorded whether or not the service below is started.
			precosDAO.gravarAlteracaoPreco(true);
			
			// The service is started only when the device is online, the service is not already
			// running and a client code is linked. The intent names an action and is limited to
			// this app's package by setPackage.
			if (Utils.isConnected(this) && !PrecosService.isInstanceCreated() && Session.getCodCliente(this) != 0){
				Intent intentPreco = new Intent("ENVIAR_PRECOS").setPackage(getPackageName());
				startService(intentPreco);
			}
			
			finish();
		} else {
			msg.MsgOK("Erro", "Houve um erro na alteração das configurações! Tente novamente.");
		}
		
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
