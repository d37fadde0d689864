/*
 * Lists menu entries from MenuDAO. Picking one opens ProdutosActivity with that entry's parametros
 * string and closes this screen. The animation flag links the item click to onPause: leaving
 * through a list pick turns it off, so no slide-out transition is set. Any other exit, such as the
 * close button or back, still plays it. The options menu jumps to other screens through Utils
 * helpers.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class GeraMenu extends Activity {

	/**
	 * Cleared just before finish() after a list pick and read in onPause to decide on the
	 * transition.
	 */
	private boolean animation = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geramenu);
        
        MenuDAO dao = new MenuDAO(this);
        final ListView listview = (ListView) findViewById(R.id.listItens);
        ListAdapter ad = new MenuAdapter(this,dao.lista(0));
        listview.setAdapter(ad);
        
		listview.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> ad, View v, int position, long id) {
				MenuVO menu = (MenuVO) listview.getItemAtPosition(position);
				Intent intent = new Intent(GeraMenu.this, ProdutosActivity.class);
				intent.putExtra("parametros", menu.getParametros());
				startActivity(intent);
				animation = false;
				finish();				
			}
		});	
        
        
    }
    
    public void fechar_Click(View v) {
    	finish();
    }

    @Override
    public void onPause() {
    	super.onPause();
    	// Applies slide_out_left as both the entering and the exiting animation.
    	if (animation) overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_left); 
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gera_menu, menu);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		switch (item.getItemId()) {
		
			case R.id.item_inicio:
				Utils.goInicio(this);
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
		
		// Reached for every item, handled or not, so the superclass result is always what gets
		// returned.
		return super.onOptionsItemSelected(item);
	}	
    
}
