/*
 * Shows a list of sort options. On a tap it writes the chosen order into the static
 * VendasActivity.order and returns RESULT_OK, so the value is already in place when control goes
 * back to the caller.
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

public class MenuClassificarActivity extends Activity {
	int acao = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_classificar);
		
		Bundle params = getIntent().getExtras();
		acao = params.getInt("acao");
		
		ListView listMenuClassificar = (ListView) findViewById(R.id.listMenuClassificar);
		String[] values;
		// Any nonzero acao from the extras selects list_menu_classificar; 0 selects
		// list_menu_classificar2.
		if (acao != 0) {
			values = getResources().getStringArray(R.array.list_menu_classificar);
		} else {
			values = getResources().getStringArray(R.array.list_menu_classificar2);
		}

		ArrayAdapter<String> ad = new MenuGenericoAdapter(this, values);

		listMenuClassificar.setAdapter(ad);
		
		listMenuClassificar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> ad, View v, int position, long id) {
				// Rows map one-to-one to order values 1 to 5; for example, tapping the third row
				// (position 2) sets order 3. A row past the fifth leaves the previous order
				// unchanged but still returns RESULT_OK.
				if (position == 0) {
					VendasActivity.order = 1;
				} else if (position == 1) {
					VendasActivity.order = 2;
				} else if (position == 2) {
					VendasActivity.order = 3;
				} else if (position == 3) {
					VendasActivity.order = 4;
				} else if (position == 4) {
					VendasActivity.order = 5;
				}
				
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_classficar, menu);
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
