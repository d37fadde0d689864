/*
 * Login screen that checks the typed credentials against the locally stored user through
 * UsuariosDAO. On success it returns RESULT_OK to its caller and opens the screen chosen by the
 * requestCode extra. It can open a reset-registration screen, and it closes itself when that
 * screen reports RESULT_OK. For password recovery, after the user confirms, an AsyncTask sends the
 * stored name, email, password and login as URL-encoded query parameters of an HTTP GET. A message
 * then reports whether the server body was "1". Activity start and stop are reported to an
 * analytics tracker.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoginActivity extends Activity {
	/**
	 * Read from the launching intent's extras; it stays 0 when absent, and then direcionar opens
	 * nothing.
	 */
	private int requestCode = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	requestCode = extras.getInt("requestCode");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }
    
    public void cancelar_Click(View v) {
    	finish();
    }
    
    public void login_Click(View v) {
    	// R.id.edtCidade is the view this screen reads the login from.
    	EditText edtLogin = (EditText) findViewById(R.id.edtCidade);
    	EditText edtSenha = (EditText) findViewById(R.id.edtSenha);
    	UsuariosVO usuario = new UsuariosVO();
    	// Trimmed, so input made only of spaces counts as empty and sets the field error below.
    	usuario.setLogin(edtLogin.getText().toString().trim());
    	usuario.setSenha(edtSenha.getText().toString().trim());
    	if (usuario.getLogin().length() == 0) {
    		edtLogin.setError("Por favor, preencha o campo \"Login\".");
    	} else if (usuario.getSenha().length() == 0) {
    		edtSenha.setError("Por favor, preencha o campo \"Senha\".");
    	} else {
    		UsuariosDAO dao = new UsuariosDAO(this);
    		// On success the caller gets RESULT_OK with an empty intent, and the screen for
    		// requestCode is started.
    		if (dao.logar(usuario)) {
    			Intent resultData = new Intent();
    			setResult(RESULT_OK, resultData);
    			finish();
    			direcionar(requestCode);
    		} else {
    			new Mensagens(this).MsgOK("Erro", "Login incorreto");
    		}
    	}
    }
    
    /**
     * 1 opens client registration, 2 product registration, and 3 user registration with acao 1 in
     * its extras; any other code does nothing.
     */
    private void direcionar(int requestCode) {
    	switch (requestCode) {
        case 1:
            Utils.go(this, CadastroClientesActivity.class, false);
            break;
        case 2:
            Utils.go(this, CadProdutosActivity.class, false);
            break;
        case 3:
            Intent cadUser = new Intent(LoginActivity.this, CadastroUsuarioActivity.class);
            cadUser.putExtra("acao", 1);
            startActivity(cadUser);
            break;	
        }
    }
    
    public void resetarCadastro_Click(View v) {
    	Intent resetar_cadastro = new Intent(this, ResetarCadastroActivity.class);
    	// Request code 1 here is the one matched in onActivityResult; it is separate from the
    	// requestCode field read from the extras.
    	startActivityForResult(resetar_cadastro, 1);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       // A RESULT_OK from the reset screen closes login as well, so the user does not land back on
       // it.
       if(requestCode == 1) {
    	   if(resultCode == RESULT_OK){      
    		  finish();
    	   }
       }
    }
    
    public void esqueciSenha_Click(View v) {
    	Mensagens msg = new Mensagens(this);
    	UsuariosDAO dao = new UsuariosDAO(this);
    	// Recovery uses the locally stored registration, not what was typed in the fields.
    	UsuariosVO usuario = dao.getCadastro();
    	// Each value is URL-encoded once for the query string; email is decoded back for the
    	// dialog text and again inside the task.
    	final String email = URLEncoder.encode(usuario.getEmail());
    	final String nome = URLEncoder.encode(usuario.getNome());
    	final String senha = URLEncoder.encode(usuario.getSenha());
    	final String login = URLEncoder.encode(usuario.getLogin());
    	
    	String mensagem = "Será enviado um email para o endereço " + URLDecoder.decode(email) + ", contendo os dados para a realização de seu login.\nDeseja prosseguir?";
    	
    	// Without a connection only a warning is shown, and no confirmation or request follows.
    	if (Utils.isConnected(this)) {
    		msg.MsgOkCancelListener("Confirmação", mensagem, new DialogInterface.OnClickListener()
    	    {	
    	        public void onClick(DialogInterface dialog, int which)
    	        {
    	        	StringBuilder strURL = new StringBuilder();
    	    		strURL.append("http://www.vendas.example/cadif/android/enviar_senha.asp?");
    	    		strURL.append("nome=");
    	    		strURL.append(nome);
    	    		strURL.append("&email=");
    	    		strURL.append(email);
    	    		strURL.append("&senha=");
    	    		strURL.append(senha);
    	    		strURL.append("&login=");
    	    		strURL.append(login);
    	    		
    	    		// Faz o envio via thread
    	    		try {
    	        		EnviaSenha task = new EnviaSenha();
    	        		// The second argument is the encoded email, kept so the result message can
    	        		// show it.
    	        		task.execute(new String[] {strURL.toString(), email} );
    	        	} catch (Exception e) {
    	        		Log.e("Envio de email", e.getMessage());
    	        	}
    	        } });
    	} else {
    		msg.MsgOK("Aviso!", getResources().getString(R.string.msgConexao));
    	}
    }
    
    /**
     * Runs the GET off the main thread; the email set in doInBackground is read in onPostExecute
     * once the task has finished.
     */
    private class EnviaSenha extends AsyncTask<String, Void, String> {
    	private String email = "";
    	
		protected String doInBackground(String... args) {
			String url = args[0];
			email = URLDecoder.decode(args[1]);
			String result = "";
			
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			InputStream inputStream = null;
	        try {
	            HttpResponse response = client.execute(httpGet);        
	            HttpEntity entity = response.getEntity();

	            inputStream = entity.getContent();

	            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	            String line = null;
	            // Lines are joined without separators, so a body of "1" plus a newline still
	            // compares equal to "1".
	            while ((line = reader.readLine()) != null) {
	                result += line;
	            }
	            reader.close();
	        } catch (Exception e) {
	        	// Any network or read failure becomes "0", which onPostExecute treats as an error
	        	// like any reply other than "1".
	        	result = "0";
	        	e.printStackTrace();
	        }         
	        // Outside the try, so the connection manager is shut down on both the success and
	        // failure paths.
	        client.getConnectionManager().shutdown();
	        
	        return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			Mensagens msg = new Mensagens(LoginActivity.this);
			// Only the exact body "1" counts as the email having been sent.
			if (result.equals("1")) {
				msg.MsgOK("Informação", "Mensagem enviada com sucesso!\nVerifique em seu email (" + email + ") os dados de seu login.");
			} else {
				msg.MsgOK("Erro", "Houve um erro no envio da mensagem.\nTente novamente.");
			}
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
