package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * The list of clients. Tapping one opens MenuClientesActivity (new, edit or delete); the list is
 * read again whenever the screen comes back, so it shows those changes.
 */
public class CadastroClientesActivity extends Activity {
	private ListView listClientes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cadastro_clientes);

		listClientes = (ListView) findViewById(R.id.listClientes);

		listClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> ad, View v, int position, long id) {
				ClientesVO cliente = (ClientesVO) listClientes.getItemAtPosition(position);
				Intent intent = new Intent(CadastroClientesActivity.this, MenuClientesActivity.class);
				intent.putExtra("id", cliente.getId());
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		preencherLista();
	}

	private void preencherLista() {
		ClientesDAO dao = new ClientesDAO(this);
		listClientes.setAdapter(new ClientesAdapter(this, dao.lista(""), 1));
	}

	public void incluir_Click(View v) {
		Intent intent = new Intent(this, CadastroClienteActivity.class);
		intent.putExtra("id", 0);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cadastro_clientes, menu);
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
