/*
 * Robolectric tests of the access flow: first registration, the order of the form's checks, login
 * and logout from home, where each protected button leads after login, the forgotten-password
 * mail, the reset code, and copying one's own data from the server. Tests usually store a user
 * straight through UsuariosDAO, click views and dialog buttons, run the looper with idle, wait for
 * network replies with esperar, and hand results between screens with receiveResult.
 */
package br.com.jalnevan.cadif;

import static br.com.jalnevan.cadif.Hospedeiro.abrir;
import static br.com.jalnevan.cadif.Hospedeiro.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration, login/logout, forgotten password, reset and my registration (jobs 7, 8, 9). */
@RunWith(CadifTestRunner.class)
public class AcessoTest {
	/**
	 * Today's date as yyyyMMdd. It marks the stored last-update date as today, and it is also the
	 * code the reset screen must accept.
	 */
	static final String HOJE = new SimpleDateFormat("yyyyMMdd").format(new Date());
	ActivityController<MainActivity> inicio;

	/**
	 * Every test starts logged out, with avisadoVinculacao set and today's date under
	 * dataUltimaAtualizacao in the Global preferences, so no state left by an earlier test carries
	 * over.
	 */
	@Before
	public void limpar() {
		Session.logout();
		Session.avisadoVinculacao = true;
		prefs().putString("dataUltimaAtualizacao", HOJE).commit();
	}

	/**
	 * Only tests that built home through home() have a controller to take down.
	 */
	@After
	public void fechar() {
		if (inicio != null)
			inicio.pause().stop().destroy();
	}

	static android.content.SharedPreferences.Editor prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Global", 0).edit();
	}

	MainActivity home() {
		inicio = Robolectric.buildActivity(MainActivity.class).setup();
		return inicio.get();
	}

	/** Lets the main looper run until cond holds (network replies come back through it). */
	static void esperar(Callable<Boolean> cond) throws Exception {
		// Polls every 50 ms for at most 30 s, running the looper each time. If cond still fails,
		// the assertion message shows the current dialog text so the actual reply is visible.
		long fim = System.currentTimeMillis() + 30000;
		while (!cond.call() && System.currentTimeMillis() < fim) {
			Thread.sleep(50);
			idle();
		}
		assertTrue("diálogo: " + dialogo(), cond.call());
	}

	/** Does what the user does and waits for the dialog that the reply brings. */
	static void esperarDialogo(Runnable acao) throws Exception {
		// The dialog showing before the action is remembered, so the wait ends only when a
		// different dialog becomes the latest. An action that shows no dialog fails after the
		// timeout.
		final AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
		acao.run();
		esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != antes);
	}

	static void clicar(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static void clicar(Activity a, String texto) {
		ArrayList<View> v = new ArrayList<View>();
		// Matches visible text or content description and clicks the first hit; when nothing
		// matches, v.get(0) throws.
		a.getWindow().getDecorView().findViewsWithText(v, texto,
				View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		v.get(0).performClick();
		idle();
	}

	static void ok() {
		// The confirmations pressed in these tests all use the neutral button of the latest
		// dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
	}

	static String dialogo() {
		// Returns null when no dialog has been shown yet, so messages can be compared directly.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void digitar(Activity a, int id, String texto) {
		((EditText) a.findViewById(id)).setText(texto);
	}

	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static CharSequence erro(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getError();
	}

	static String saida() throws Exception {
		// The forgotten-password test looks for the sent mail's text in this file.
		return new String(Files.readAllBytes(Paths.get("target/servidor/outbox.txt")), "UTF-8");
	}

	static void cadastrarMaria() {
		UsuariosVO u = new UsuariosVO();
		u.setNome("Maria Souza");
		u.setEmail("maria.souza@example.com");
		u.setLogin("maria.souza");
		u.setSenha("flor2013");
		// The user is stored without the form, and nobody is logged in afterwards.
		assertTrue(new UsuariosDAO(RuntimeEnvironment.getApplication()).cadastrar(u));
	}

	static int icone(Activity home) {
		return shadowOf(((ImageButton) home.findViewById(R.id.btLogin)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void semUsuarioOBotaoPedeCadastroEOFormularioGrava() {
		MainActivity home = home();
		clicar(home, R.id.btCadastroProdutos);
		// With no stored user, a protected button first asks for registration. OK then opens the
		// registration screen with acao 0, empty fields and the copy button hidden.
		assertTrue(dialogo().startsWith("Você ainda não se cadastrou no aplicativo."));
		ok();
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals(0, i.getIntExtra("acao", -1));
		CadastroUsuarioActivity cad = abrir(CadastroUsuarioActivity.class, i);
		assertEquals("", texto(cad, R.id.edtNome));
		assertEquals(View.GONE, cad.findViewById(R.id.btCopiarDadosImg).getVisibility());
		digitar(cad, R.id.edtNome, "Maria Souza");
		digitar(cad, R.id.edtEmail, "maria.souza@example.com");
		digitar(cad, R.id.edtEndereco, "maria.souza@example.com");
		// edtEndereco holds the retyped email and edtCidade the login. The stored login shows that
		// the surrounding spaces are dropped.
		digitar(cad, R.id.edtCidade, " maria.souza ");
		digitar(cad, R.id.edtSenha, "flor2013");
		digitar(cad, R.id.edtSenha2, "flor2013");
		clicar(cad, R.id.btSalvar);
		assertEquals("Cadastro realizado com sucesso!", ShadowToast.getTextOfLatestToast());
		assertTrue(cad.isFinishing());
		UsuariosVO u = new UsuariosDAO(cad).getCadastro();
		assertEquals("maria.souza", u.getLogin());
		assertEquals("flor2013", u.getSenha());
		// Registering does not log the user in.
		assertFalse(Session.logado);
	}

	@Test
	public void regrasDoCadastroNaOrdem() {
		CadastroUsuarioActivity cad = abrir(CadastroUsuarioActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CadastroUsuarioActivity.class).putExtra("acao", 0));
		// Each step fills in only what the previous message asked for, so the expected messages
		// fix the order of the checks. "   " counting as empty and "1234 " as too short show that
		// values are trimmed before they are checked.
		Object[][] passos = {
				{ R.id.edtNome, "   ", "O campo Nome deve ser preenchido!" },
				{ R.id.edtNome, "Ana", "O campo \"Email\" deve ser preenchido!" },
				{ R.id.edtEmail, "ana.lima", "Email preenchido incorretamente! Verifique!" },
				{ R.id.edtEmail, "ana@x.com", "O campo \"Redigite o Email\" deve ser preenchido!" },
				{ R.id.edtEndereco, "ana@y.com", "O campo \"Login\" deve ser preenchido!" },
				{ R.id.edtCidade, "ana ", "O campo \"Login\" deve ter pelo menos 5 caracteres!" },
				{ R.id.edtCidade, "anali", "O campo \"Senha\" deve ser preenchido!" },
				{ R.id.edtSenha, "1234 ", "O campo \"Senha\" deve ter pelo menos 5 caracteres!" },
				{ R.id.edtSenha, "12345", "O campo \"Redigite a Senha\" deve ser preenchido!" },
				{ R.id.edtSenha2, "54321", "O email redigitado não confere com o valor digitado no campo \"Email\"!" },
				{ R.id.edtEndereco, "ana@x.com", "A senha redigitada não confere com o valor digitado no campo \"Senha\"!" } };
		// The last two steps show that the email pair is compared before the password pair. No
		// step passes every check, so nothing is saved.
		for (Object[] p : passos) {
			digitar(cad, (Integer) p[0], (String) p[1]);
			clicar(cad, R.id.btSalvar);
			assertEquals(p[2], dialogo());
		}
		assertFalse(cad.isFinishing());
		assertFalse(new UsuariosDAO(cad).possuiUsuario());
	}

	@Test
	public void loginLevaAoPedidoELogoutTrocaOIcone() {
		cadastrarMaria();
		MainActivity home = home();
		assertEquals(R.drawable.login, icone(home));
		clicar(home, R.id.btCadastroClientes);
		// From home, the clients button starts LoginActivity for a result with request code 5.
		IntentForResult r = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(5, r.requestCode);
		LoginActivity login = abrir(LoginActivity.class, r.intent);
		clicar(login, R.id.btOK);
		// An empty login and then an empty password are flagged as field errors, one at a time,
		// before any lookup.
		assertEquals("Por favor, preencha o campo \"Login\".", erro(login, R.id.edtCidade).toString());
		digitar(login, R.id.edtCidade, "maria.souza");
		clicar(login, R.id.btOK);
		assertEquals("Por favor, preencha o campo \"Senha\".", erro(login, R.id.edtSenha).toString());
		digitar(login, R.id.edtSenha, "flor2012");
		clicar(login, R.id.btOK);
		// A wrong password shows a dialog and leaves both the session and the login screen as they
		// were.
		assertEquals("Login incorreto", dialogo());
		assertFalse(Session.logado || login.isFinishing());
		digitar(login, R.id.edtSenha, "flor2013");
		clicar(login, R.id.btOK);
		assertTrue(Session.logado && login.isFinishing());
		assertEquals("Maria Souza", Session.usuario.getNome());
		// The login result is handed back to home by hand, and only then does home open the
		// clients screen.
		shadowOf(home).receiveResult(r.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals(CadastroClientesActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// The logout icon is checked only after home is paused and resumed.
		inicio.pause().resume();
		assertEquals(R.drawable.logout, icone(home));

		clicar(home, R.id.btLogin);
		assertEquals("Deseja realmente efetuar logout agora?", dialogo());
		// Confirming the logout ends the session and switches the icon back at once. The next
		// click on the same button goes to the login screen again.
		ok();
		assertFalse(Session.logado);
		assertEquals(R.drawable.login, icone(home));
		clicar(home, R.id.btLogin);
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cadaBotaoSegueAposOLogin() {
		cadastrarMaria();
		MainActivity home = home();
		// Each row gives the button (an id, or its text for Ajuda), the request code home uses for
		// the login screen, and the screen expected after a successful login.
		Object[][] botoes = { { R.id.btMeuCadastro, 1, CadastroUsuarioActivity.class },
				{ R.id.btConfiguracoes, 2, ConfigActivity.class }, { R.id.btCadastroProdutos, 3, CadProdutosActivity.class },
				{ R.id.btCadastroClientes, 5, CadastroClientesActivity.class }, { R.id.btPedidos, 6, MenuPedidosActivity.class },
				{ "Ajuda", 7, HelpActivity.class } };
		for (Object[] b : botoes) {
			for (int resultado : new int[] { Activity.RESULT_CANCELED, Activity.RESULT_OK }) {
				if (b[0] instanceof String)
					clicar(home, (String) b[0]);
				else
					clicar(home, (Integer) b[0]);
				IntentForResult r = shadowOf(home).getNextStartedActivityForResult();
				assertEquals(LoginActivity.class.getName(), r.intent.getComponent().getClassName());
				// The queue is cleared so the login intent is not mistaken for the screen opened
				// after the result.
				shadowOf(home).clearNextStartedActivities();
				assertEquals(b[1], r.requestCode);
				shadowOf(home).receiveResult(r.intent, resultado, new Intent());
				Intent aberta = shadowOf(home).getNextStartedActivity();
				// A cancelled login opens nothing, while RESULT_OK opens the row's screen.
				if (resultado == Activity.RESULT_CANCELED)
					assertNull(aberta);
				else
					assertEquals(((Class<?>) b[2]).getName(), aberta.getComponent().getClassName());
			}
		}
	}

	@Test
	public void esqueciASenhaEnviaOsDadosPorEmail() throws Exception {
		cadastrarMaria();
		LoginActivity login = abrir(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		clicar(login, "Esqueci minha senha");
		// The confirmation names the stored email. OK sends the request, and the success dialog
		// arrives with the network reply.
		assertTrue(dialogo().startsWith("Será enviado um email para o endereço maria.souza@example.com,"));
		esperarDialogo(() -> ok());
		assertEquals("Mensagem enviada com sucesso!\nVerifique em seu email (maria.souza@example.com) os dados de seu login.",
				dialogo());
		assertTrue(saida().contains("Para: maria.souza@example.com\nAssunto: Seus dados de acesso ao CADIF\n"
				+ "Olá Maria Souza,\nlogin: maria.souza\nsenha: flor2013"));
	}

	@Test
	public void resetarComOCodigoDeHojeApagaOUsuario() {
		cadastrarMaria();
		LoginActivity login = abrir(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		clicar(login, "Resetar cadastro");
		IntentForResult r = shadowOf(login).getNextStartedActivityForResult();
		ResetarCadastroActivity reset = abrir(ResetarCadastroActivity.class, r.intent);
		clicar(reset, R.id.btOK);
		assertEquals("Preencha o campo com o código fornecido!", erro(reset, R.id.edtResetCadastro).toString());
		// A code other than today's date is refused and the user is kept. HOJE is then accepted.
		digitar(reset, R.id.edtResetCadastro, "20130101");
		clicar(reset, R.id.btOK);
		assertEquals("Código preenchido incorretamente!\nTente novamente.", erro(reset, R.id.edtResetCadastro).toString());
		assertTrue(new UsuariosDAO(reset).possuiUsuario());
		digitar(reset, R.id.edtResetCadastro, HOJE);
		clicar(reset, R.id.btOK);
		assertEquals("Cadastro resetado!\nAgora você pode realizar seu cadastro novamente.", ShadowToast.getTextOfLatestToast());
		assertFalse(new UsuariosDAO(reset).possuiUsuario());
		assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
		shadowOf(login).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(reset).getResultIntent());
		assertTrue(login.isFinishing());
	}

	@Test
	public void meuCadastroMostraCopiaDoServidorEGrava() throws Exception {
		UsuariosVO u = new UsuariosVO();
		u.setNome("M");
		u.setEmail("m@x.com");
		u.setLogin("msouza");
		u.setSenha("antiga");
		new UsuariosDAO(RuntimeEnvironment.getApplication()).cadastrar(u);
		// The session is marked logged in without going through logar. Saving later fills
		// Session.usuario, as alterar does for a logged-in user.
		Session.logado = true;
		// codCliente selects which server record the copy button fetches.
		prefs().putInt("codCliente", 1001).commit();
		MainActivity home = home();
		clicar(home, R.id.btMeuCadastro);
		final CadastroUsuarioActivity cad = abrir(CadastroUsuarioActivity.class, shadowOf(home).getNextStartedActivity());
		// The form opens with the stored user, and the email and the password each appear in both
		// of their fields.
		assertEquals("M|m@x.com|m@x.com|msouza|antiga|antiga", campos(cad));
		cad.findViewById(R.id.btCopiarDadosImg).performClick();
		// A waiting panel shows while the copy runs and is hidden once the success toast appears.
		assertEquals(View.VISIBLE, cad.findViewById(R.id.LinearAguarde).getVisibility());
		esperar(() -> "Dados copiados com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, cad.findViewById(R.id.LinearAguarde).getVisibility());
		// The copy replaces name, email and password but keeps the local login.
		assertEquals("Maria Souza|maria.souza@example.com|maria.souza@example.com|msouza|flor2013|flor2013", campos(cad));
		clicar(cad, R.id.btSalvar);
		assertEquals("Cadastro alterado com sucesso!", ShadowToast.getTextOfLatestToast());
		assertEquals("Maria Souza", new UsuariosDAO(cad).getCadastro().getNome());
		assertEquals("flor2013", Session.usuario.getSenha());
	}

	static String campos(Activity a) {
		// Joins name, email, retyped email, login, password and retyped password with "|".
		String s = texto(a, R.id.edtNome);
		for (int id : new int[] { R.id.edtEmail, R.id.edtEndereco, R.id.edtCidade, R.id.edtSenha, R.id.edtSenha2 })
			s += "|" + texto(a, id);
		return s;
	}

	@Test
	public void copiaDistingueCadastroNaoEncontradoEErroDeBusca() throws Exception {
		cadastrarMaria();
		// One codCliente the server does not know and one that makes the search fail, each with
		// its own message.
		String[][] casos = { { "9999", "Não foi localizado nenhum cadastro! Entre em contato com a Loja Exemplo e verifique se seu cadastro ainda está ativo." },
				{ "-1", "Ocorreu um erro ao tentar localizar seu cadastro! Tente novamente." } };
		for (String[] c : casos) {
			prefs().putInt("codCliente", Integer.parseInt(c[0])).commit();
			final CadastroUsuarioActivity cad = abrir(CadastroUsuarioActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), CadastroUsuarioActivity.class).putExtra("acao", 1));
			esperarDialogo(() -> clicar(cad, R.id.btCopiarDadosImg));
			assertEquals(c[1], dialogo());
			// In both cases the form keeps the locally stored user's data.
			assertEquals("Maria Souza", texto(cad, R.id.edtNome));
		}
	}
}
