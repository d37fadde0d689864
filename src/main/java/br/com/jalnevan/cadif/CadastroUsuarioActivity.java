/*
 * Shows a user registration form that either creates a new local user record or edits the stored
 * one, chosen by the integer "acao" extra of the launching intent (0 creates, 1 loads and edits).
 * cadastrarUsuario_Click validates the six fields in a fixed order, stops at the first failing
 * check, then saves through UsuariosDAO and sends an analytics event for the outcome. When the
 * session holds a nonzero client code, a copy button is shown; copiarDadosImg_click starts the
 * CopiaDados background task to fetch that client's data over HTTP, and its onPostExecute hides
 * the wait panel through handler h1 and fills the form from the reply.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CadastroUsuarioActivity extends Activity {
	/**
	 * Looked up once in onCreate and shared by the click handlers and by CopiaDados.onPostExecute,
	 * which writes into them after the download.
	 */
	private EditText edtNome, edtEmail, edtEmail2, edtLogin, edtSenha, edtSenha2;
	/**
	 * acao selects create (0) or edit (1) in cadastrarUsuario_Click; any other value passes
	 * validation but saves nothing. codCliente comes from Session, enables the copy button and
	 * becomes the id query parameter.
	 */
	private int acao, codCliente;
	/**
	 * Wait panel shown before the download starts and hidden by h1 when it finishes.
	 */
	private LinearLayout LinearAguarde;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cadastro_usuario);

		codCliente = Session.getCodCliente(this);

		edtNome = (EditText) findViewById(R.id.edtNome);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtEmail2 = (EditText) findViewById(R.id.edtEndereco);
		edtLogin = (EditText) findViewById(R.id.edtCidade);
		edtSenha = (EditText) findViewById(R.id.edtSenha);
		edtSenha2 = (EditText) findViewById(R.id.edtSenha2);

		// The activity must be started with an "acao" extra, because the extras bundle is read
		// without a check.
		acao = getIntent().getExtras().getInt("acao");

		// In edit mode the stored user fills both copies of email and password, so the match
		// checks in cadastrarUsuario_Click pass until the user changes one of them.
		if (acao == 1) {
			UsuariosDAO dao = new UsuariosDAO(this);
			UsuariosVO usuario = dao.getCadastro();

			edtNome.setText(usuario.getNome());
			edtEmail.setText(usuario.getEmail());
			edtEmail2.setText(usuario.getEmail());
			edtLogin.setText(usuario.getLogin());
			edtSenha.setText(usuario.getSenha());
			edtSenha2.setText(usuario.getSenha());
		}

		LinearAguarde = (LinearLayout) findViewById(R.id.LinearAguarde);

		// Zero is taken as no client code, and the copy button then keeps its layout state.
		if (codCliente != 0) {
			Button btCopiarDadosImg = (Button) findViewById(R.id.btCopiarDadosImg);

			btCopiarDadosImg.setVisibility(View.VISIBLE);
		}
	}

	public void copiarDadosImg_click(View v) {
		// Connectivity is checked before the request is built, so no task starts offline.
		if (!Utils.isConnected(this)) {
			Mensagens msg = new Mensagens(this);
			msg.MsgOK("Aviso!",
					getResources().getString(R.string.msgConexao));
			return;
		}

		StringBuilder strURL = new StringBuilder();
		strURL.append("https://app.example/android/copiar_dados.asp?");
		// For example, codCliente 42 yields a query ending in "?id=42".
		strURL.append("id=").append(codCliente);
		
        // Shown before execute so it covers the whole request; onPostExecute hides it through h1.
        LinearAguarde.setVisibility(View.VISIBLE);

		try {
			CopiaDados task = new CopiaDados();
			// An AsyncTask instance may run only once, so each click builds a new task.
			task.execute(new String[] { strURL.toString() });
		} catch (Exception e) {
			Log.e("Copiar Dados", e.getMessage());
		}
	}

	public void cancelar_Click(View v) {
		finish();
	}

	/**
	 * Checks run top to bottom and only the first failure is reported, with focus on its field; an
	 * empty name plus a bad email reports only the name. Lengths are counted after trim, so a
	 * login typed as " abcd " has four characters and fails the five-character minimum.
	 */
	public void cadastrarUsuario_Click(View v) {
		Mensagens msg = new Mensagens(CadastroUsuarioActivity.this);
		UsuariosVO usuario = new UsuariosVO();

		String nome = edtNome.getText().toString().trim();
		String email = edtEmail.getText().toString().trim();
		String email2 = edtEmail2.getText().toString().trim();
		String login = edtLogin.getText().toString().trim();
		String senha = edtSenha.getText().toString().trim();
		String senha2 = edtSenha2.getText().toString().trim();

		if (nome.length() == 0) {
			edtNome.requestFocus();
			msg.MsgOK("Erro", "O campo Nome deve ser preenchido!");
		} else if (email.length() == 0) {
			edtEmail.requestFocus();
			msg.MsgOK("Erro", "O campo \"Email\" deve ser preenchido!");
		} else if (!Utils.isValidEmail(email)) {
			edtEmail.requestFocus();
			msg.MsgOK("Erro", "Email preenchido incorretamente! Verifique!");
		} else if (email2.length() == 0) {
			edtEmail2.requestFocus();
			msg.MsgOK("Erro",
					"O campo \"Redigite o Email\" deve ser preenchido!");
		} else if (login.length() == 0) {
			edtLogin.requestFocus();
			msg.MsgOK("Erro", "O campo \"Login\" deve ser preenchido!");
		} else if (login.length() < 5) {
			edtLogin.requestFocus();
			msg.MsgOK("Erro",
					"O campo \"Login\" deve ter pelo menos 5 caracteres!");
		} else if (senha.length() == 0) {
			edtSenha.requestFocus();
			msg.MsgOK("Erro", "O campo \"Senha\" deve ser preenchido!");
		} else if (senha.length() < 5) {
			edtSenha.requestFocus();
			msg.MsgOK("Erro",
					"O campo \"Senha\" deve ter pelo menos 5 caracteres!");
		} else if (senha2.length() == 0) {
			edtSenha2.requestFocus();
			msg.MsgOK("Erro",
					"O campo \"Redigite a Senha\" deve ser preenchido!");
		} else if (!email.equals(email2)) {
			edtEmail2.requestFocus();
			msg.MsgOK("Erro",
					"O email redigitado não confere com o valor digitado no campo \"Email\"!");
		} else if (!senha.equals(senha2)) {
			edtSenha2.requestFocus();
			msg.MsgOK(
					"Erro",
					"A senha redigitada não confere com o valor digitado no campo \"Senha\"!");
		} else {
			// Only the trimmed values are stored; the retyped copies serve just the match checks.
			usuario.setNome(nome);
			usuario.setEmail(email);
			usuario.setLogin(login);
			usuario.setSenha(senha);

			UsuariosDAO dao = new UsuariosDAO(CadastroUsuarioActivity.this);
			EasyTracker easyTracker = EasyTracker
					.getInstance(CadastroUsuarioActivity.this);

			// On success the activity closes; on failure it stays open with the typed values so
			// the user can retry.
			if (acao == 0) {
				if (dao.cadastrar(usuario)) {
					easyTracker.send(MapBuilder.createEvent("CadastroUsuario",
							"Cadastrar", "Cadastrado", null).build());

					Toast.makeText(this,
							"Cadastro realizado com sucesso!",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					easyTracker.send(MapBuilder.createEvent("CadastroUsuario",
							"Cadastrar", "Erro", null).build());
					msg.MsgOK("Erro",
							"Houve um erro no cadastro!\nTente novamente!");
				}
			} else if (acao == 1) {
				if (dao.alterar(usuario)) {
					easyTracker.send(MapBuilder.createEvent("CadastroUsuario",
							"Alterar", "Alterado", null).build());
					Toast.makeText(this,
							"Cadastro alterado com sucesso!",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					easyTracker.send(MapBuilder.createEvent("CadastroUsuario",
							"Alterar", "Erro", null).build());
					msg.MsgOK(
							"Erro",
							"Houve um erro na alteração do cadastro!\nTente novamente!");
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cadastro_usuario, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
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
		case R.id.item_cadastro_produtos:
			Utils.goCadastroProdutos(this);
			break;
		}
		// Every item, including the ones handled above, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// activityStart here and activityStop in onStop are paired so analytics can track the
		// activity's visible period.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Built when the activity is constructed; message 0 hides the wait panel and any other code is
	 * ignored.
	 */
	public Handler h1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LinearAguarde.setVisibility(View.GONE);
			}
		}
	};

	private class CopiaDados extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Only the first URL passed to execute is used.
			String url = params[0];

			String response = "";

			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);

			try {
				HttpResponse execute = client.execute(httpGet);
				InputStream content = execute.getEntity().getContent();

				// The body is decoded as ISO-8859-1 and its lines are joined with no separator, so
				// line breaks in the reply are dropped.
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(content, "ISO-8859-1"));
				String s = "";
				while ((s = buffer.readLine()) != null) {
					response += s;
				}
				buffer.close();
			} catch (Exception e) {
				// Any network or read failure becomes the string "0", which onPostExecute reports
				// as a system error.
				response = "0";
				e.printStackTrace();
			}
			// Placed after the try so the connection manager is shut down on both the success and
			// the failure path.
			client.getConnectionManager().shutdown();
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// The wait panel is hidden first, whatever the result.
			h1.sendEmptyMessage(0);

			final Mensagens msg = new Mensagens(CadastroUsuarioActivity.this);

			// The separator is a regular expression in which each dot matches any character; limit
			// -1 keeps trailing empty fields.
			String[] retorno = result.split("-...-...-", -1);
			// A bare "0" is the failure marker from doInBackground; otherwise field 0 is a status
			// code: 0 no record, 1 lookup error, 2 success with name, email and password in fields
			// 1 to 3. Any other code shows nothing.
			if (!result.equals("0")) {
				String codRetorno = retorno[0];

				if (codRetorno.equals("0")) {
					msg.MsgOK(
							"Erro",
							"Não foi localizado nenhum cadastro! Entre em contato com a Loja Exemplo e verifique se seu cadastro ainda está ativo.");
				} else if (codRetorno.equals("1")) {
					msg.MsgOK("Erro",
							"Ocorreu um erro ao tentar localizar seu cadastro! Tente novamente.");
				} else if (codRetorno.equals("2")) {
					// A code 2 reply with fewer than four fields throws here and ends in the catch
					// below, which shows the exception message.
					try {
						String nome = URLDecoder.decode(retorno[1]);
						String email = URLDecoder.decode(retorno[2]);
						String senha = URLDecoder.decode(retorno[3]);
						edtNome.setText(nome);
						edtEmail.setText(email);
						edtEmail2.setText(email);
						// The reply carries no login, so edtLogin keeps its current text.
						edtSenha.setText(senha);
						edtSenha2.setText(senha);

						Toast.makeText(CadastroUsuarioActivity.this,
								"Dados copiados com sucesso!", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						msg.MsgOK(
								"Erro",
								"Houve um erro ao recuperar os dados: "
										+ e.getMessage() + ".\nTente novamente.");
					}
				}
			} else {
				msg.MsgOK("Erro",
						"Houve um erro no sistema.\nTente novamente.");
			}
		}
	}

}
