/*
 * Lets the logged-in client email its catalog address to another person. onCreate reads the client
 * code from Session and closes the screen when it is zero; enviar_Click validates name and email,
 * locks the form and starts the Divulgar task. The task posts client code, name and email to a web
 * service, then onPostExecute shows a result dialog, records an analytics event and drives handler
 * h1 to unlock the form and, on success, clear it. The options menu navigates to other screens
 * through Utils.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DivulgarActivity extends Activity {
    
	private int Codimagemfolheados;
	private EditText edtNome;
	private EditText edtEmail;
	private String url;
	
	private LinearLayout LinearAguarde;
	private Button btEnviar;
	private Button btSair;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_divulgar);
		
		// Recupera código
        Codimagemfolheados	= Session.getCodCliente(this);
		// A client code of zero shows a toast and closes the screen; finish only schedules the
		// close, so the rest of onCreate still runs.
		if (Codimagemfolheados != 0){
			// The shown address is built from the client code and kept in the url field.
			url = "www.catalogo.example/"+String.valueOf(Codimagemfolheados);
			TextView txtUrl = (TextView) findViewById(R.id.txtMsgVinculacao);
			txtUrl.setText(Html.fromHtml(url));	
		}else{
		    Toast.makeText(this, "Houve um erro! Tente novamente", Toast.LENGTH_LONG).show();
			finish();
		}
		
		// Inicia a tela
		edtNome = (EditText) findViewById(R.id.edtNome);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		LinearAguarde = (LinearLayout) findViewById(R.id.LinearAguarde);
		btEnviar = (Button) findViewById(R.id.btEnviar);
		btSair = (Button) findViewById(R.id.btSair);
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	public void cancelar_Click(View v)
	{
		finish();
	}

	public void enviar_Click(View v) {
		
		// Both fields are trimmed and then cleaned, and the checks below run on the cleaned
		// values, so a value that cleaning reduces to nothing is reported as missing.
		String nome = edtNome.getText().toString().trim();
		String email = edtEmail.getText().toString().trim();				
 
		// limpa
        email = Utils.clearInjection(email);
        nome = Utils.clearInjection(nome);
				
		// Checks stop at the first failure, in this order: connection, empty name, empty email,
		// then email format, each with its own warning.
		Mensagens msg = new Mensagens(DivulgarActivity.this);
		
		// Verirfica se tem conexão com a Internet
		if (!Utils.isConnected(this)){
			msg.MsgOK("Aviso!",getResources().getString(R.string.msgConexao));
        }else if (nome.length() == 0){
			msg.MsgOK("Aviso!","O Campo \"Nome\" é de preenchimento obrigatório!");
		}else if (email.length() == 0){
			msg.MsgOK("Aviso!","O Campo \"Email\" é de preenchimento obrigatório!");
		}else if (!Utils.isValidEmail(email)){
			msg.MsgOK("Aviso!","Email inválido! Verifique.");			
		}else{

		    // The wait panel shows and both buttons are disabled before the task starts, so a
		    // second send cannot start meanwhile; h1 message 0 undoes this.
		    LinearAguarde.setVisibility(View.VISIBLE);
			btEnviar.setEnabled(false);
			btSair.setEnabled(false);
		
			// Enviar
			try 
			{
				Divulgar d = new Divulgar();
				// Arguments are positional: doInBackground reads params[0] as the name and
				// params[1] as the email.
				d.execute(nome,email);
			} catch (Exception e) {
				Log.e("Divulgar", e.getMessage());
			}
		}
		
	}
	
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.divulgar, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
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
		
		// Every item, matched or not, still falls through to the superclass, whose return value is
		// passed on.
		return super.onOptionsItemSelected(item);
		
	}
	
	public void compartilhar_Click(View v)
	{
		Compartilhar c = new Compartilhar(this);
		c.compartilhe();		
	}

	// Enviar
	private class Divulgar extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			// The client code is read here on the background thread; it was set once in onCreate.
			String codimagemfolheados = String.valueOf(Codimagemfolheados);
			String nome = params[0];
			String email = params[1];
			
			String retorno = "";
		    DefaultHttpClient httpclient = new DefaultHttpClient();
		    InputStream is = null;
		    
		    HttpPost httppost = new HttpPost("http://www.catalogo.example/cadif/android/divulgar_catalogo.asp");
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);	     
	        nameValuePairs.add(new BasicNameValuePair("codcliente", codimagemfolheados));
	        nameValuePairs.add(new BasicNameValuePair("nome", nome));
	        nameValuePairs.add(new BasicNameValuePair("email", email));
	         
		    try
		    {
		    	// The three values go as a URL-encoded form body with the keys codcliente, nome
		    	// and email.
		    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    	HttpResponse response = httpclient.execute(httppost);
		    	   
		    	// Prepara as instâncias de retorno
			    is = response.getEntity().getContent();
			    
			    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		        String line = "";
		        while ((line = reader.readLine()) != null) 
		        {
		        	retorno += line;		            
		        }		        
		        reader.close();
			} 
		    catch (Exception e) 
		    {
		    	// Any failure in encoding, sending or reading yields -1, which onPostExecute maps
		    	// to the system error dialog and event.
		    	retorno = "-1";
		    	e.printStackTrace();		    	
		    }
		    httpclient.getConnectionManager().shutdown();
		    
		    return retorno;				
		}

		@Override
		protected void onPostExecute(final String result) {
			
			Mensagens msg = new Mensagens(DivulgarActivity.this);
 			EasyTracker easyTracker = EasyTracker.getInstance(DivulgarActivity.this);
 
				// Message 0 is sent for every outcome, so the wait panel hides and the buttons
				// return whether the send worked or not.
				h1.sendEmptyMessage(0);
				
				// Only the reply 1 counts as success; 0 and any other text are both reported as
				// server errors with the same event label.
				if (result.equals("-1")){
					msg.MsgOK("Erro", "Houve um erro no sistema.\nTente novamente.");
					easyTracker.send(MapBuilder.createEvent("DivulgarCatalogo", "Enviar", "ErroSistema", null).build());
				}else if (result.equals("0")){
					msg.MsgOK("Erro", "Houve um erro no servidor para o envio do email.\nTente novamente.");
					easyTracker.send(MapBuilder.createEvent("DivulgarCatalogo", "Enviar", "ErroServidor", null).build());
				}else if (result.equals("1")){
					msg.MsgOK("Sucesso!", "O email foi enviado com sucesso!\nVocê pode divulgar novamente para outra pessoa.");
					easyTracker.send(MapBuilder.createEvent("DivulgarCatalogo", "Enviar", "Sucesso", null).build());
					// Fields are cleared only on success, so a failed attempt keeps what the user
					// typed for a retry.
					h1.sendEmptyMessage(1);
				}else{
					msg.MsgOK("Erro", "Houve um erro no servidor para o envio do email.\nTente novamente.");
					easyTracker.send(MapBuilder.createEvent("DivulgarCatalogo", "Enviar", "ErroServidor", null).build());
				}
							
		}
		
	}  // Fim da classe
	
	// Manipulador de mensagens da tela
	public Handler h1 = new Handler() { 
		public void handleMessage (Message msg) {
			// The two checks are separate, so each message does one step; success sends 0 and then
			// 1, which are handled in that order.
			if (msg.what == 0) {
				LinearAguarde.setVisibility(View.GONE);
				btEnviar.setEnabled(true);
				btSair.setEnabled(true);
			}
			
			if (msg.what == 1){
				edtNome.setText("");
				edtEmail.setText("");							
				// Focus returns to the name field so another recipient can be entered right away.
				edtNome.requestFocus();
			}
			
		}
	};
	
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
