/*
 * Offers three actions on one client, whose id arrives as the "id" extra: open the client form
 * with id 0, open it for this client, or delete the client after confirmation. The client is
 * loaded in onCreate only to put its name into the confirmation text. RESULT_OK goes back to the
 * caller only when the deletion succeeds. The two form options instead start
 * CadastroClienteActivity and close this menu.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class MenuClientesActivity extends Activity {
	/**
	 * The click handler's own id parameter shadows this field, hence the explicit
	 * MenuClientesActivity.this.id below.
	 */
	private int id = 0;
	private ClientesVO cliente;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_clientes);
		
		Bundle params = getIntent().getExtras();
		id = params.getInt("id");
		
		ClientesDAO clientesDAO = new ClientesDAO(this);
		cliente = clientesDAO.consultar(id);
		
		ListView listMenuClientes = (ListView) findViewById(R.id.listMenuClientes);
		String[] values = getResources().getStringArray(R.array.list_menu_clientes);

		ArrayAdapter<String> ad = new MenuGenericoAdapter(this, values);

		listMenuClientes.setAdapter(ad);
		
		listMenuClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView ad, View v, int position, long id) {
				if (position == 0) {
					Intent intent = new Intent(MenuClientesActivity.this, CadastroClienteActivity.class);
			        // Passes 0 instead of the current client's id.
			        intent.putExtra("id", 0);
			        startActivity(intent);
			        finish();
				} else if (position == 1) {
					Intent intent = new Intent(MenuClientesActivity.this, CadastroClienteActivity.class);
			        intent.putExtra("id", MenuClientesActivity.this.id);
			        startActivity(intent);
			        finish();
				} else if (position == 2) {
					deletar();
				}
			}
		});
	}
	
	private void deletar() {
		final Mensagens msg = new Mensagens(MenuClientesActivity.this);
		// The #NOME# placeholder in the confirmation text is replaced with the loaded client's
		// name.
		msg.MsgOkCancelListener(getResources().getString(R.string.Confirmacao), 
				getResources().getString(R.string.DeletarCliente).replace("#NOME#", cliente.getNome()),
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A fresh ClientesVO carrying only the id is what clientesDao.deletar receives.
				ClientesVO cliente = new ClientesVO();
				cliente.setId(MenuClientesActivity.this.id);
				
				// The client's sales are removed before the client itself
				ItensVendasDAO itensVendasDao = new ItensVendasDAO(MenuClientesActivity.this);
				// Here id resolves to the activity field, because onClick has no parameter of that
				// name.
				itensVendasDao.deletarVendasCliente(id);
				
				ClientesDAO clientesDao = new ClientesDAO(MenuClientesActivity.this);
				boolean sucesso = clientesDao.deletar(cliente);
				if (sucesso) {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					
					Toast.makeText(MenuClientesActivity.this, getResources().getString(R.string.CadastroCanceladoSucesso), Toast.LENGTH_SHORT).show();
					
					finish();
				} else {
					msg.MsgOK(getResources().getString(R.string.alerta), getResources().getString(R.string.CadastroCanceladoErro));
				}
			}
	    });
	}
}
