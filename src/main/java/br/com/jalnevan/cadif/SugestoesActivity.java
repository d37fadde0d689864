/*
 * Sends a free-text suggestion, tagged with the stored client code, to the server as a form POST.
 * ok_Click checks connectivity and non-empty text, shows the wait panel, disables both buttons and
 * starts the Enviar AsyncTask. Enviar posts in the background, joins the reply into one string
 * and, back on the UI thread, sends message 0 to h1 to restore the form. It then maps the reply to
 * an error dialog, or on "1" to message 1, which toasts and closes the screen.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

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

public class SugestoesActivity extends Activity {
	LinearLayout linearAguarde;
	private Button btEnviar, btSair;
	private EditText edtSugestao;
	/**
	 * Read once in onCreate and sent as codcliente; it is 0 when no client code was stored.
	 */
	private int Codimagemfolheados; //recebe o codigo do cliente
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sugestoes);
	
		Codimagemfolheados =  Session.getCodCliente(this);
		
		//Associando os componentes com o Layout
		linearAguarde = (LinearLayout) findViewById(R.id.LinearAguarde); 
		btEnviar = (Button)findViewById(R.id.btEnviar);
		btSair = (Button)findViewById(R.id.btSair);
		edtSugestao = (EditText)findViewById(R.id.edtSugestao);
		
		
		//Inicializando os componentes
		linearAguarde.setVisibility(View.GONE);
	}

	
	public void ok_Click(View v){
		// The text is trimmed before the emptiness check, so input that is only spaces is rejected
		// as missing.
		String sugestao = Utils.clearInjection(edtSugestao.getText().toString().trim());
		Mensagens msg = new Mensagens(this);
		
		// Connectivity is checked first, so an offline user sees the connection message even when
		// the text is also empty.
		if(!Utils.isConnected(this)){	
			msg.MsgOK(getResources().getString(R.string.alerta), getResources().getString(R.string.msgConexao));
		}else if(sugestao.length() == 0){
			msg.MsgOK(getResources().getString(R.string.alerta), getResources().getString(R.string.msgSugestaoObrigatorio));
		}else{
			
			//mostra o progress
			linearAguarde.setVisibility(View.VISIBLE);
			// Both buttons stay disabled while the request is in flight, so a second send cannot
			// start. Only h1 message 0, sent after the task finishes, enables them again.
			btEnviar.setEnabled(false);
			btSair.setEnabled(false);
			
			try{
				Enviar task = new Enviar();
	            task.execute(new String[] { sugestao }); //Este execute chama o doInBackground
	         }catch(Exception e){
	        	Log.e("Divulgar", e.getMessage());
	         }
		
		}
	}
		
	
	
	public void cancelar_Click(View v){
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sugestoes, menu);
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
	
		
	private class Enviar extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {			
			// Runs on a background thread and reads the outer activity's client code, which was
			// set in onCreate before any send could start.
			String codJalneVan = String.valueOf(Codimagemfolheados);
			String sugestao = params[0];
			String retorno = "";
			
			//Parte de conexao com servidor
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://www.cadif-server.example/cadif/android/sugestao.asp");
			
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("codcliente", codJalneVan));
			nameValuePairs.add(new BasicNameValuePair("sugestao", sugestao));

			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				//conecta
				HttpResponse response = httpClient.execute(httppost);
				
				//Obtem a resposta
				InputStream content = response.getEntity().getContent();
				
				//Le o objeto enviado como resposta
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				// Lines are joined without separators, so a body of "1" followed by a line break
				// still equals "1" in onPostExecute.
				String s = "";
				while((s = buffer.readLine()) != null){
					retorno += s;
				}
				buffer.close();
				
			}catch (Exception e) {
				// Any failure in encoding, sending or reading becomes "-1", which onPostExecute
				// reports as a system error rather than a server error.
				retorno = "-1"; //-1 = erro de sistema
	            e.printStackTrace();
	        } 
			// The catch does not return, so the connection manager is shut down after both success
			// and failure.
			httpClient.getConnectionManager().shutdown();
			
			return retorno;
		}	
		
		@Override 
		protected void onPostExecute(String retorno) {
			Mensagens msg = new Mensagens(SugestoesActivity.this);
			// Message 0 goes out before the reply is inspected, so the wait panel hides and the
			// buttons return for every outcome. On success message 1 follows and closes the
			// activity.
			h1.sendEmptyMessage(0);	 //some com o progress
		
			if (retorno.equals("-1")){ //-1 = erro de sistema
				msg.MsgOK(getResources().getString(R.string.erro), getResources().getString(R.string.msgErroSistema));
			}else if (retorno.equals("0")){ //0 = erro do servidor
				msg.MsgOK(getResources().getString(R.string.erro), getResources().getString(R.string.msgErroServidor));
			}else if (retorno.equals("1")){ //1 = Sucesso
				h1.sendEmptyMessage(1); 
			}
			else{
				// Any other reply, including an empty body, gets the same server-error message as
				// "0".
				msg.MsgOK(getResources().getString(R.string.erro), getResources().getString(R.string.msgErroServidor));
			}
			
			
		}	 
	} 
	
	/**
	 * Built on the main thread, so its messages run there and may touch the views: 0 restores the
	 * form, 1 toasts success and finishes.
	 */
	public Handler h1=new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				linearAguarde.setVisibility(View.GONE);
				btEnviar.setEnabled(true);
				btSair.setEnabled(true);
			}
			if(msg.what == 1){
				Toast.makeText(SugestoesActivity.this, getResources().getString(R.string.sucesso_sugestao), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};
	
}
