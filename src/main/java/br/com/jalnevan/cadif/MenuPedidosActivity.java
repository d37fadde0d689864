/*
 * Shows the orders menu and opens VendasActivity in one of two modes chosen by the tapped row,
 * closing itself in every case.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

public class MenuPedidosActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_pedidos);
		
		ListView listMenuPedidos = (ListView) findViewById(R.id.listMenuPedidos);
		String[] values = getResources().getStringArray(R.array.list_menu_pedidos);

		// The rows come from the list_menu_pedidos string array, rendered by MenuGenericoAdapter.
		ArrayAdapter<String> ad = new MenuGenericoAdapter(this, values);

		listMenuPedidos.setAdapter(ad);
		
		listMenuPedidos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView ad, View v, int position, long id) {
				// The first row passes acao 1 in the extras and the second passes acao 0.
				if (position == 0) {
					Intent intent = new Intent(MenuPedidosActivity.this, VendasActivity.class);
					intent.putExtra("acao", 1);
			        startActivity(intent);
			        finish();
				} else if (position == 1) { 
					Intent intent = new Intent(MenuPedidosActivity.this, VendasActivity.class);
					intent.putExtra("acao", 0);
			        startActivity(intent);
			        finish();
				}
				
				// Reached for any position, so tapping a row beyond the second closes the menu
				// without opening anything.
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_pedidos, menu);
		return true;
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
