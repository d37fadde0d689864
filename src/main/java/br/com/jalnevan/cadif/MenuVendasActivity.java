/*
 * Shows the action menu for one sale or for the sales list and reports the chosen action back to
 * the screen that started it. onCreate reads the sale code, paid flag and mode ("acao") from the
 * intent extras. The mode picks one of four menu string arrays and, together with the tapped
 * position, which private method runs. Most actions only set a distinct result code and finish,
 * leaving the work to the caller. Cancelling and the paid checkbox change the database first, and
 * sorting opens MenuClassificarActivity and forwards its RESULT_OK. The selected sale is read from
 * the static VendasActivity.itemVenda, which must be set before this screen opens.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

public class MenuVendasActivity extends Activity {
	/**
	 * The sale that the paid checkbox and the cancel action work on; it stays 0 when the extras
	 * carry no "codigo".
	 */
	private int codVenda; 
	private boolean pago;
	private Mensagens msg;
	/**
	 * Menu mode, 0 to 4. The initial 1 is always replaced in onCreate, and a missing "acao" extra
	 * reads as 0.
	 */
	private int acao = 1;
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_menu_vendas);
		
		msg = new Mensagens(this);
		
		// The starting intent must carry extras. Code and paid flag are read only when "codigo" is
		// non-zero; otherwise pago stays false and the box shows unchecked.
		Bundle extras = getIntent().getExtras();
    	
    	if(extras.getInt("codigo") !=0){
	    	codVenda = extras.getInt("codigo");
	    	pago = extras.getBoolean("pago");
    	}
    	
    	acao = extras.getInt("acao");		

    	CheckBox checkPago = (CheckBox) findViewById(R.id.checkPago);
    	checkPago.setChecked(pago);
    	
    	checkPago.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ItensVendasDAO dao = new ItensVendasDAO(MenuVendasActivity.this);
					// The database is updated first. Only on success is the in-memory sale synced
					// and result 1234 returned. On failure the screen stays open with an error,
					// and the box keeps its toggled state.
					if(dao.setPago(codVenda, checkPago.isChecked())){
						VendasActivity.itemVenda.setPago(checkPago.isChecked());
						
						Intent resultData = new Intent();					
						setResult(1234, resultData);
						finish();					
					}else{
						Mensagens msg = new Mensagens(MenuVendasActivity.this);
			    		msg.MsgOK(getResources().getString(R.string.erro), getResources().getString(R.string.ErroAlteraRegistro));
					}				
			}			
		});
    	
    	ListView listMenuVendas;

		listMenuVendas = (ListView)findViewById(R.id.listMenuVendas); 
		        
        String[] values = null;
		
        // Each mode shows its own list. In modes 0 to 2 the second entry gets the product code
        // appended, so with code 42 it reads "<entry> (42)". Modes 3 and 4 also hide
        // linearConsiderarPago.
        if(acao==0){
        	values = getResources().getStringArray(R.array.list_menu_vendas);
        	values[1] =  values[1] + " (" + VendasActivity.itemVenda.getCodigoProduto() + ")";
        }else if((acao==1 || acao==2)){
        	values = getResources().getStringArray(R.array.list_menu_vendas1);
        	values[1] =  values[1] + " (" + VendasActivity.itemVenda.getCodigoProduto() + ")";
        }else if (acao==3){
        	values = getResources().getStringArray(R.array.list_menu_vendas2);
        	LinearLayout linearConsiderarPago = (LinearLayout)findViewById(R.id.linearConsiderarPago);
    		linearConsiderarPago.setVisibility(View.GONE);
    	}else if (acao == 4){
    		values = getResources().getStringArray(R.array.list_menu_vendas3);
    		LinearLayout linearConsiderarPago = (LinearLayout)findViewById(R.id.linearConsiderarPago);
    		linearConsiderarPago.setVisibility(View.GONE);
    	}
        
        ArrayAdapter<String> ad = new MenuGenericoAdapter(this, values);
	    listMenuVendas.setAdapter(ad);
        
      listMenuVendas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  	      @Override
  	      public void onItemClick(AdapterView<?> ad, View v, int position, long id) {
  	    	// The action of each position depends on which menu list is shown for "acao"
  	    	if (position == 0){   
	    		if(acao == 0 || acao == 1 || acao==2){
	    			exibirDetalhes();
	    		}else if(acao==3 || acao == 4){
	    			cancelarSelecionadas();
	    		}
	    	}else if(position == 1){
	    		if(acao==0||acao == 1||acao==2){
	        		cancelarVenda();
	        	}else if(acao == 3 || acao == 4){
	        		classificar();
	        	}	    		
	    	}else if (position == 2){   
	        	if(acao == 0){
	        		classificar();
	        	}else if(acao==1||acao==2){
	        		classificar();
	        	}else if(acao == 3){
	        		irNaoTransmitidas();
	        	}else if(acao == 4){
	        		transmitir();
	        	}
	        }else if (position == 3){   
	        	if(acao == 0){
	        		irNaoTransmitidas();
	        	}else if(acao==1||acao==2){
	        		transmitir();
	        	}else if(acao == 3){
	        		fechar();
	        	}else if(acao == 4){
	        		irTransmitidas();
	        	}
	        }else if (position == 4){   
	        	if(acao == 0){
	        		fechar();
	        	}else if(acao==1||acao==2){
	        		Intent resultData = new Intent();					
    				setResult(121, resultData);
    				finish();
	        	}else if(acao == 4){
	        		fechar();
	        	}
	        }else if (position == 5){   
	        	if(acao==1||acao==2){
	        		irTransmitidas();
	        	}
	        }else if (position == 6) {
	        	if(acao == 1 || acao == 2){
	        		fechar();
	        	}
	        }
	    }
  	});

	}
	
	/**
	 * Returns result 8 with an empty intent and closes. irTransmitidas and irNaoTransmitidas below
	 * do the same with 6 and 7, after first setting VendasActivity's filtered client code to 0.
	 */
	private void fechar(){
		Intent resultData = new Intent();					
		setResult(8, resultData);
		finish();	
	}
	
	private void irTransmitidas(){
		Intent resultData = new Intent();
		VendasActivity.setCodClienteFiltrado(0);
		setResult(6, resultData);
		finish();
	}
	
	private void irNaoTransmitidas(){
		Intent resultData = new Intent();
		VendasActivity.setCodClienteFiltrado(0);
		setResult(7, resultData);
		finish();	
	}
	
	private void considerarNaoTransmitida(){
		ItensVendasDAO dao = new ItensVendasDAO(this);
		if(dao.setNaoTransmitido(codVenda)){
			Intent resultData = new Intent();					
			setResult(21, resultData);
			finish();		
		}else{
			msg.MsgOK(getResources().getString(R.string.erro), getResources().getString(R.string.ErroSetNaoTransmitido));
		}		
	}
	
	private void considerarSelecionadasNaoTransmitidas(){
		Intent resultData = new Intent();					
		setResult(178, resultData);
		finish();		
	}
		
	/**
	 * Opens the sort menu for a result. Modes 0 and 3 pass acao 0 to it, and every other mode
	 * passes 1. Its answer arrives in onActivityResult under request code 1.
	 */
	private void classificar(){
		Intent intent = new Intent(this,MenuClassificarActivity.class);
			
		if(acao == 0 || acao == 3 ){
			intent.putExtra("acao", 0);
		}else{
			intent.putExtra("acao", 1);
		}
		
		startActivityForResult(intent, 1);
	}
	
	private void transmitir(){
		Intent resultData = new Intent();					
		setResult(321, resultData);
		finish();		
	}
	
	private void exibirDetalhes(){
		Intent resultData = new Intent();					
		setResult(123, resultData);
		finish();	
	}	
	
	/**
	 * Builds a confirmation text from the product code, the option name when present and the
	 * client name. The sale is deleted only inside the listener passed as the confirm action.
	 */
	private void  cancelarVenda(){
		String opcao = "";
		
		// The option part ", name " is added only when the sale has an option name; otherwise the
		// text goes straight from the product code to ", ".
		if(VendasActivity.itemVenda.getNomeOpcao() != null){
			opcao = ", " + VendasActivity.itemVenda.getNomeOpcao() + " ";
		}		
		
		String mensagem = getResources().getString(R.string.confirmaCancelaVenda1)+ " " +
		                  VendasActivity.itemVenda.getCodigoProduto() + opcao + ", " + getResources().getString(R.string.confirmaCancelaVenda2) + " "
		                  + VendasActivity.itemVenda.getNomeCliente() + "?" + getResources().getString(R.string.confirmaCancelaVenda3);
		
		msg.MsgOkCancelListener(getResources().getString(R.string.Confirmacao), mensagem, new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
				ItensVendasDAO dao = new ItensVendasDAO(MenuVendasActivity.this);
				// Deletes the sale by codVenda. Result 12 and finish happen only on success;
				// otherwise an error dialog leaves the menu open.
				if(dao.deletar(codVenda)){
					Intent resultData = new Intent();					
					setResult(12, resultData);
					finish();
				}else{
					msg.MsgOK(getResources().getString(R.string.erro), getResources().getString(R.string.ErroCancelaVenda));
				}				
			}				
		});		
	}	
	
	private void  cancelarSelecionadas(){
		Intent resultData = new Intent();					
		setResult(158, resultData);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	    super.onActivityResult(requestCode, resultCode, data);

	    // Only request 1, the sort menu, is handled. A RESULT_OK from it is passed on as RESULT_OK
	    // and closes this menu, while any other result leaves it open.
	    switch (requestCode) {

	        case (1) :

	            if (resultCode == Activity.RESULT_OK) {

	                Intent resultData = new Intent();					
					setResult(Activity.RESULT_OK, resultData);
					finish();
	            }

	        break;
	  }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_vendas, menu);
		return true;
	}
	
	/******************* GOOGLE ANALYTICS ****************************/
	
	@Override
	public void onStart() {
	   super.onStart();
	   
	   // Start the analytics tracking
	   EasyTracker.getInstance(this).activityStart(this);
	}
		
		@Override
		public void onStop() {
		   super.onStop();
		   
		   // Stop the analytics tracking
		   EasyTracker.getInstance(this).activityStop(this);
		}
		
		/**********************************************************************/
	
}
