package br.com.jalnevan.cadif;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Help screen: how to use each function of the home screen (text in activity_help).
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_inicio:
			Utils.goInicio(this);
			break;
		case R.id.item_menu_produtos:
			Utils.goMenuProdutos(this);
			break;
		case R.id.item_pedidos:
			Utils.goPedidos(this);
			break;
		case R.id.item_cadastro_clientes:
			Utils.goCadastroClientes(this);
			break;
		case R.id.item_meu_cadastro:
			Utils.goMeuCadastro(this);
			break;
		case R.id.item_cadastro_produtos:
			Utils.goCadastroProdutos(this);
			break;
		}
		return super.onOptionsItemSelected(item);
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
