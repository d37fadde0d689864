/*
 * Lets the user buy the product chosen on the product screen. The product code and the chosen
 * client and option are read from and written to static fields of ProdutosActivity, so that screen
 * and this one share one selection. onCreate loads the product's options and the client list into
 * two spinners, and each spinner's listener writes its pick back into those fields. Confirming, by
 * button or by Enter in the quantity box, checks the quantity, builds a sale item from the shared
 * fields and the product's resale price, inserts it, and closes the screen on success.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.List;

public class ComprarActivity extends Activity {
	private Spinner spClientes;
	private EditText txtQtde;
	private int cod;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comprar);
		
		// The product is read once here for display. confirmar reads codProdutoSelecionado again
		// when it saves.
		cod = ProdutosActivity.codProdutoSelecionado;		
		// Reset so an option left over from an earlier product is never saved. When this product
		// has no options the spinner never fires, and the item keeps option 0.
		ProdutosActivity.codOpcaoSelecionada = 0;
		
		//Buscando a listagem de opções desse produto
		OpcoesDAO opcoesDAO = new OpcoesDAO(this);
		final List<OpcoesVO> opcoes = opcoesDAO.lista(cod);
		
		//definindo o evento do txtQtde
		txtQtde = (EditText) findViewById(R.id.txtQtde);
		txtQtde.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// A matching event with Shift up runs confirmar and consumes the key. Any other
				// key returns false so the EditText still handles it.
				if ((keyCode == EditorInfo.IME_ACTION_SEARCH)
				    || (keyCode == EditorInfo.IME_ACTION_DONE)
				    || (event.getAction() == KeyEvent.ACTION_DOWN
				        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					
					if (!event.isShiftPressed()) {
						confirmar();
						return true;
					}
				}
				return false;
			}
		});
		
		//definindo o evento do spClientes
		spClientes = (Spinner) findViewById(R.id.spClientes);		
		preencherClientes();
		
		LinearLayout linearOpcoes = (LinearLayout) findViewById(R.id.linearOpcoes);
		// With no options the whole option row is hidden rather than showing an empty spinner.
		if (opcoes.size() == 0)
			linearOpcoes.setVisibility(View.GONE); 
		
		//exibindo o código do produto
		TextView txtCodigo = (TextView) findViewById(R.id.txtCodigo);
		ProdutosDAO produtosDAO = new ProdutosDAO(this);
		ProdutosVO produto = produtosDAO.getProdutoByCod(cod);
		txtCodigo.setText(getResources().getString(R.string.cod) + produto.getCodigo());
		
		//criando o spinner de opções
		Spinner spOpcoes = (Spinner) findViewById(R.id.spOpcoes);
		OpcoesAdapter opcoesAdapter = new OpcoesAdapter(this, opcoes, cod);
		spOpcoes.setAdapter(opcoesAdapter);
		
		spOpcoes.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				OpcoesVO opcao = opcoes.get(position);
				// Stores the option's own code, not the spinner position, so the code stays right
				// whatever order lista returns.
				ProdutosActivity.codOpcaoSelecionada = opcao.getCodigo();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);  
	    
	    // Request code 1 comes only from incluir_Click. resultCode is not checked, so even after a
	    // cancel the most recently registered client becomes the selection before the list is
	    // reloaded.
	    switch(requestCode) {
	    case (1) : 
	        ClientesDAO dao = new ClientesDAO(this);
	        ClientesVO ultimo = dao.getUltimoCadastrado();
	        //exibe o foco no último cliente cadastrado
	        ProdutosActivity.codClienteSelecionado = ultimo.getId();
	        preencherClientes();
	    }  
	    
	}	
	
	/**
	 * Opens client registration with id 0, and asks for a result so that onActivityResult can
	 * select the new client.
	 */
	public void incluir_Click(View v){
		Intent intent = new Intent(this, CadastroClienteActivity.class);
		intent.putExtra("id", 0);
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Rebuilds the client spinner from the full list, given by lista with an empty filter, and
	 * selects the client held in ProdutosActivity.codClienteSelecionado.
	 */
	private void preencherClientes(){
		List<ClientesVO> clientes;
		ClientesDAO clientesDAO = new ClientesDAO(this);
		clientes = clientesDAO.lista("");
		
		// Falls back to the first entry when the stored id is not in the list. For example, with
		// ids [7, 3, 9] and 3 stored the index is 1, but with 5 stored it stays 0.
		int clienteIndex = 0;
		for (int i=0; i<clientes.size(); i++){
			if (clientes.get(i).getId() == ProdutosActivity.codClienteSelecionado){
				clienteIndex = i;
				break;
			}
		}
		
		// A new adapter is built on every call, so a reload after registration also shows the new
		// client.
		ClientesAdapter clientesAdapter = new ClientesAdapter(this, clientes, 2);
		spClientes.setAdapter(clientesAdapter);
		spClientes.setSelection(clienteIndex);
		
		spClientes.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Read from the spinner's current adapter: a listener left from an earlier fill can be
				// called for a position of the new list.
				ClientesVO cliente = (ClientesVO) parentView.getItemAtPosition(position);
				ProdutosActivity.codClienteSelecionado = cliente.getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// Focus is moved to the spinner so the keyboard does not open on the quantity box.
		spClientes.setFocusable(true);
		spClientes.setFocusableInTouchMode(true);
		spClientes.requestFocus();
	}
	
	public void comprar_Click(View v){
		confirmar();
	}
	
	/**
	 * An empty or non-numeric quantity, or one at or below 0, only shows an error. Otherwise the item
	 * is inserted. On success the screen closes; on failure it stays open behind an error dialog.
	 */
	private void confirmar(){
		// The quantity is trimmed and passed through Utils.clearInjection before any check.
		String strQtde = Utils.clearInjection(txtQtde.getText().toString().trim());
		
		if (strQtde.length() == 0){
			txtQtde.setError(getResources().getString(R.string.msgVazio));
		} else {
			double qtde;
			try {
				qtde = Double.parseDouble(strQtde);
			} catch (NumberFormatException e) {
				// Text that is not a number is treated as 0, so it gets the same "positive value"
				// error as "0" or "-2". An input of "1.5" passes and is saved as 1.5.
				qtde = 0;
			}
			if (qtde <= 0){
				txtQtde.setError(getResources().getString(R.string.msgValorPositivo));
			} else {
				//recuperando o preço do produto
				ProdutosDAO produtosDAO = new ProdutosDAO(this);
				ProdutosVO produto = produtosDAO.getProdutoByCod(ProdutosActivity.codProdutoSelecionado);
				
				ItensVendasVO item = new ItensVendasVO();
				item.setCodCliente(ProdutosActivity.codClienteSelecionado);
				item.setCodProduto(ProdutosActivity.codProdutoSelecionado);
				item.setCodOpcao(ProdutosActivity.codOpcaoSelecionada);
				item.setQtde(qtde);
				// The price is copied at purchase time, so later price changes do not alter items
				// already saved.
				item.setPreco(produto.getPrecoRevenda());
				
				ItensVendasDAO dao = new ItensVendasDAO(this);
				EasyTracker easyTracker = EasyTracker.getInstance(this);
				// Each outcome is reported to analytics as event "Comprar" with the label
				// "Sucesso" or "Erro".
				if (dao.inserir(item)){
					easyTracker.send(MapBuilder.createEvent("Comprar","Comprar","Sucesso",null).build());
					Toast.makeText(this, getResources().getString(R.string.CompraSucesso), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					easyTracker.send(MapBuilder.createEvent("Comprar","Comprar","Erro",null).build());
					Mensagens msg = new Mensagens(this);
					msg.MsgOK(getResources().getString(R.string.erro), getResources().getString(R.string.CompraErro));
				}				
			}
		}
	}
	
	public void cancelar_Click(View v){
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.comprar, menu);
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees this screen's visible span.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
