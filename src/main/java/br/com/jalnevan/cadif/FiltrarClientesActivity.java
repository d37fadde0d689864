/*
 * Lets the user pick one client to filter sales by, or tick a checkbox meaning all clients. The
 * choice goes back through VendasActivity's static filter code, not through the result Intent. A
 * code of 0 means no client filter, and any other value is the chosen client's id. Both paths set
 * RESULT_OK with an empty Intent and finish, so the caller must read
 * VendasActivity.getCodClienteFiltrado() once the result arrives.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

public class FiltrarClientesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filtrar_clientes);
		
		final ListView listClientes = (ListView) findViewById(R.id.listClientes);
		ClientesDAO dao = new ClientesDAO(this);
		ListAdapter ad = new ClientesAdapter2(this,dao.lista(""));
		listClientes.setAdapter(ad);
		
		final CheckBox checkTodos = (CheckBox) findViewById(R.id.checkTodos);
		// Ticked only when no client filter is active, that is, when the stored code is 0.
		checkTodos.setChecked(VendasActivity.getCodClienteFiltrado()==0);
		
		listClientes.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> ad, View v, int position, long id) {
				checkTodos.setChecked(false);
				ClientesVO cliente = (ClientesVO) listClientes.getItemAtPosition(position);
				VendasActivity.setCodClienteFiltrado(cliente.getId());
				
				Intent resultData = new Intent();
				setResult(Activity.RESULT_OK, resultData);
				finish();
			}
		});
		
		checkTodos.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forced to checked even if the tap just unticked it, since choosing "all" always
				// ends with the filter cleared.
				checkTodos.setChecked(true);
				VendasActivity.setCodClienteFiltrado(0);				
				
				Intent resultData = new Intent();
				setResult(Activity.RESULT_OK, resultData);
				finish();
			}
		});
		
	}

}
