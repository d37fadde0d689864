/*
 * Checks the user's email and password against a remote service and, on success, stores the
 * returned client code and moves on according to the "acao" extra. login_Click validates the
 * fields, builds a GET query with the encoded credentials and the profit percentage from the local
 * configuration, shows the waiting panel and hands the URL to the CriaLink task. The task fetches
 * the reply off the main thread. onPostExecute then signals h1 to restore the UI and interprets
 * the reply. The "codCliente" value written here goes into the "Global" preferences file.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoginImagemActivity extends Activity {
	// Hides the waiting panel and re-enables the buttons once the request finishes
	public Handler h1 = new Handler() { 
		public void handleMessage(Message msg) {
		        if (msg.what == 0) {
		        	LinearAguarde.setVisibility(View.GONE);
		        	btOK.setEnabled(true);
					btCancelar.setEnabled(true);
		        }
		    }
		};
	
	/**
	 * Read from the "acao" extra in onCreate. After a successful login, onPostExecute uses it to
	 * open DivulgarActivity ("gerarLink") or to return RESULT_OK to the caller
	 * ("transmitirVendas").
	 */
	private String acao = "";
	LinearLayout LinearAguarde;
	Button btOK;
	Button btCancelar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_imagem);
		LinearAguarde = (LinearLayout) findViewById(R.id.LinearAguarde);
		btOK =  (Button) findViewById(R.id.btOK);
		btCancelar =  (Button) findViewById(R.id.btCancelar);
		Bundle params = getIntent().getExtras();
		acao = params.getString("acao");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login_imagem, menu);
		return true;
	}

	public void cancelar_Click(View v) {
		finish();
	}
	
	public void login_Click(View v) {
		final Mensagens msg = new Mensagens(this);
		
		// Connectivity is checked first, so no field errors appear while offline.
		if (!Utils.isConnected(this)) {
			msg.MsgOK("Aviso!", getResources().getString(R.string.msgConexao));
		} else {
			EditText edtEmail;
			EditText edtSenha;
	    	String email;
	    	String senha;
	    	
			edtEmail = (EditText) findViewById(R.id.edtCidade);
			edtSenha = (EditText) findViewById(R.id.edtSenha);
						
			// Encoding happens before the empty checks. An empty field still encodes to an empty
			// string, so the length tests below still detect emptiness, while the email format
			// check uses the unencoded text.
			email = URLEncoder.encode(edtEmail.getText().toString().trim());
			senha = URLEncoder.encode(edtSenha.getText().toString().trim());
			
			ConfiguracoesDAO configdao = new ConfiguracoesDAO(this);
			ConfiguracoesVO config = configdao.getConfig();
			// The profit percentage from the stored configuration is sent along with the
			// credentials in the query.
			String percentual = String.valueOf(config.getPercentualLucro());
			
			if (email.trim().length() == 0) {
				edtEmail.setError("Este campo não pode ficar vazio!");
			} else if (!Utils.isValidEmail(edtEmail.getText().toString().trim())) {
				edtEmail.setError("Este não parece ser um email válido!");
			} else if (senha.trim().length() == 0) {
				edtSenha.setError("Este campo não pode ficar vazio!");
			} else {
				StringBuilder strURL = new StringBuilder();
				
				strURL.append("http://www.catalogo-online.example/cadif/android/criar_link.asp?");
				strURL.append("login=");
				strURL.append(email);
				strURL.append("&senha=");
				strURL.append(senha);
				strURL.append("&percentual=");
				strURL.append(percentual);
				
				// The buttons stay disabled until h1 receives message 0, so a second tap cannot
				// start another request while one is running.
				LinearAguarde.setVisibility(View.VISIBLE);
				btOK.setEnabled(false);
				btCancelar.setEnabled(false);
				
				try {
		    		CriaLink criaLink = new CriaLink();
		    		criaLink.execute(strURL.toString());
		    	}catch ( Exception e ){
					  Log.e( "Envio de email", e.getMessage() );
				} 
			}
		}
	}

	/**
	 * Runs the GET on a background thread and returns the whole response body, or "0" when
	 * anything throws.
	 */
	private class CriaLink extends AsyncTask<String, Void, String> {
	    @Override
	    protected String doInBackground(String... url) {
	    	String output = "";
	        DefaultHttpClient httpClient = new DefaultHttpClient(); 
	        HttpGet httpGet = new HttpGet(url[0]);
	        
	    	try {
	        	HttpResponse httpResponse = httpClient.execute(httpGet);
	    		InputStream inputStream = null;
	    		String result = "";
	    		
				inputStream = httpResponse.getEntity().getContent();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream) );
				String bufferedStrChunk = null;
	 
				// readLine drops line breaks, so a multi-line reply is joined into one string.
				while((bufferedStrChunk = bufferedReader.readLine()) != null){
					result += bufferedStrChunk;
				}
				bufferedReader.close();
					
				return result;
			} catch (Exception e) {
				output = "0";
				e.printStackTrace();
			} finally {
				// Runs on both the success and failure paths, after the body has been read.
				httpClient.getConnectionManager().shutdown();
			}
			return output;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	// Sent first, so the waiting panel disappears and the buttons come back for every
	    	// reply, including codes that show nothing else.
	    	h1.sendEmptyMessage(0);
			Mensagens msg = new Mensagens(LoginImagemActivity.this);
			// Response format: "<return code>-<client code>"
			String[] retorno = result.split("-");
			
			// A bare "0" is the task's failure marker and gets the generic system error. A reply
			// such as "0-..." splits to code "0" and is reported as not found.
			if (!result.equals("0")) {
				String codRetorno = retorno[0];
				
				if (codRetorno.equals("0")) {
					msg.MsgOK("Erro", "Não foi localizado nenhum cadastro com os dados informados!" +
							" Tente novamente com outros dados ou faça seu cadastro na Loja Exemplo.");
				} else if (codRetorno.equals("1")) { 
					msg.MsgOK("Erro", "Ocorreu um erro ao tentar localizar seu cadastro! Tente novamente.");
				} else if (codRetorno.equals("2")) {
					try {
						// Example: reply "2-345" splits to {"2", "345"} and 345 is stored. A
						// missing second part or a non-numeric code throws and lands in the catch
						// below.
						String codCliente = retorno[1];
						SharedPreferences settings = getSharedPreferences("Global", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						
				    	editor.putInt("codCliente", Integer.parseInt(codCliente));
				    	boolean sucesso = editor.commit();
				    	
				    	// The price-sending service is started only after the client code has been
				    	// committed.
				    	if (sucesso) {
				    		startService(new Intent("ENVIAR_PRECOS").setPackage(getPackageName()));
				    		
					    	Toast.makeText(LoginImagemActivity.this, 
									"Dados corretos! Link criado com sucesso! Agora você já pode divulgar seu " +
									"catálogo online para os(as) amigos(as).", Toast.LENGTH_LONG).show();
					    	
					    	// Any other acao value just closes the screen without a result.
					    	if (acao.equals("gerarLink")) {
								Intent i = new Intent(LoginImagemActivity.this, DivulgarActivity.class);
								startActivity(i);
					    	} else if (acao.equals("transmitirVendas")) {
					    		Intent intent = new Intent();
								// An empty Intent is enough to carry RESULT_OK back to the
								// activity that started this one for a result.
								setResult(RESULT_OK, intent);
					    	}
					    	finish();	
				    	} else
				    		msg.MsgOK("Erro", "Houve um erro ao tentar gravar seu código de cliente.\nTente novamente.");
					} catch (Exception e) {
						msg.MsgOK("Erro", "Houve um erro ao tentar gravar seu código de cliente: " + e.getMessage() + ".\nTente novamente.");
					}
				}
			} else
				msg.MsgOK("Erro", "Houve um erro no sistema.\nTente novamente.");
	    }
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
