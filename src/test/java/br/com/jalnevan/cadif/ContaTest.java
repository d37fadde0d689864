/*
 * Checks linking the app to an online-catalogue account, and the screens that need that link:
 * publicity emails, suggestions and help. Tests open screens either from home buttons or directly
 * with an intent, type through AcessoTest's helpers, and wait with esperar or esperarDialogo while
 * the network reply comes back. The linked client is read through Session.getCodCliente, or set up
 * front by writing codCliente to the shared preferences. semConexao removes the network to reach
 * the offline branches, and what the app sends by email is checked through AcessoTest.saida.
 */
package br.com.jalnevan.cadif;

import static br.com.jalnevan.cadif.Hospedeiro.abrir;
import static br.com.jalnevan.cadif.AcessoTest.clicar;
import static br.com.jalnevan.cadif.AcessoTest.dialogo;
import static br.com.jalnevan.cadif.AcessoTest.digitar;
import static br.com.jalnevan.cadif.AcessoTest.erro;
import static br.com.jalnevan.cadif.AcessoTest.esperar;
import static br.com.jalnevan.cadif.AcessoTest.esperarDialogo;
import static br.com.jalnevan.cadif.AcessoTest.prefs;
import static br.com.jalnevan.cadif.AcessoTest.saida;
import static br.com.jalnevan.cadif.AcessoTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Linking the online catalogue, publicity, suggestions and help (jobs 20, 21, 22, 23). */
@RunWith(CadifTestRunner.class)
public class ContaTest {
	/**
	 * Each test gets its own application from Robolectric, and the started-service queue read
	 * below belongs to it.
	 */
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by home, so fechar tears down the home screen only when a test opened it.
	 */
	ActivityController<MainActivity> inicio;

	@Before
	public void limpar() {
		// Each test starts logged out, with the link prompt marked as already seen so home opens
		// no link dialog, and with AcessoTest.HOJE stored as the last update date.
		Session.logout();
		Session.avisadoVinculacao = true;
		prefs().putString("dataUltimaAtualizacao", AcessoTest.HOJE).commit();
	}

	@After
	public void fechar() {
		if (inicio != null)
			inicio.pause().stop().destroy();
	}

	MainActivity home() {
		inicio = Robolectric.buildActivity(MainActivity.class).setup();
		return inicio.get();
	}

	/**
	 * Drains the started-service queue up to the first intent with the given action. Starts queued
	 * before it are consumed and lost; later ones stay queued.
	 */
	boolean iniciouServico(String acao) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (acao.equals(i.getAction()))
				return true;
		return false;
	}

	/**
	 * A null active network makes the app treat the device as offline.
	 */
	void semConexao() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * Without a link, Divulgar first explains linking and then opens the login screen. A valid
	 * account links the app as client 1001, starts ENVIAR_PRECOS and goes on to DivulgarActivity.
	 */
	@Test
	public void divulgarSemVinculoVinculaEAbreODivulgar() throws Exception {
		MainActivity home = home();
		clicar(home, R.id.btDivulgar);
		MsgVinculacaoActivity msg = abrir(MsgVinculacaoActivity.class, shadowOf(home).getNextStartedActivity());
		assertEquals(app.getString(R.string.VinculacaoImagem), texto(msg, R.id.txtMsgVinculacao));
		clicar(msg, R.id.btOK);
		assertTrue(msg.isFinishing());
		final LoginImagemActivity login = abrir(LoginImagemActivity.class, shadowOf(msg).getNextStartedActivity());
		assertEquals(app.getString(R.string.VinculacaoImagem5), texto(login, R.id.txtMsgVinculacao));
		// The email goes into the field with id edtCidade, and its errors below are read from that
		// field too.
		digitar(login, R.id.edtCidade, "maria.souza@example.com");
		digitar(login, R.id.edtSenha, "flor2013");
		login.findViewById(R.id.btOK).performClick();
		// The button stays disabled while the request runs.
		assertFalse(login.findViewById(R.id.btOK).isEnabled());
		// The login screen finishes only once the server's reply has been handled.
		esperar(() -> login.isFinishing());
		assertEquals(1001, Session.getCodCliente(app));
		assertTrue(iniciouServico("ENVIAR_PRECOS"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Dados corretos! Link criado com sucesso!"));
		assertEquals(DivulgarActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Every check here is local until the last two: field errors show no dialog, and only a
	 * complete, well-formed entry reaches the server.
	 */
	@Test
	public void vinculoRecusaCamposVaziosEmailInvalidoEContaDesconhecida() throws Exception {
		final LoginImagemActivity login = abrir(LoginImagemActivity.class,
				new Intent(app, LoginImagemActivity.class).putExtra("acao", "gerarLink"));
		clicar(login, R.id.btOK);
		assertEquals("Este campo não pode ficar vazio!", erro(login, R.id.edtCidade).toString());
		digitar(login, R.id.edtCidade, "maria.souza");
		digitar(login, R.id.edtSenha, "flor2013");
		clicar(login, R.id.btOK);
		assertEquals("Este não parece ser um email válido!", erro(login, R.id.edtCidade).toString());
		digitar(login, R.id.edtCidade, "maria.souza@example.com");
		digitar(login, R.id.edtSenha, "");
		clicar(login, R.id.btOK);
		assertEquals("Este campo não pode ficar vazio!", erro(login, R.id.edtSenha).toString());
		assertNull(dialogo());
		digitar(login, R.id.edtSenha, "lua12345");
		// The unknown account's reply arrives asynchronously as a dialog. Afterwards the button is
		// enabled again and nothing is linked.
		esperarDialogo(() -> clicar(login, R.id.btOK));
		assertTrue(dialogo().startsWith("Não foi localizado nenhum cadastro com os dados informados!"));
		assertTrue(login.findViewById(R.id.btOK).isEnabled());
		assertEquals(0, Session.getCodCliente(app));
		assertFalse(login.isFinishing());
		// With no network, the same click is answered at once with the connection message.
		semConexao();
		clicar(login, R.id.btOK);
		assertEquals(app.getString(R.string.msgConexao), dialogo());
	}

	/**
	 * When the sales transmission asks for the link, the login screen returns RESULT_OK to the
	 * sales screen and starts nothing itself.
	 */
	@Test
	public void vinculoPedidoNaTransmissaoVoltaComOK() throws Exception {
		MsgVinculacaoActivity msg = abrir(MsgVinculacaoActivity.class,
				new Intent(app, MsgVinculacaoActivity.class).putExtra("acao", "transmitirVendas"));
		assertEquals(app.getString(R.string.VinculacaoImagem4), texto(msg, R.id.txtMsgVinculacao));
		clicar(msg, R.id.btOK);
		Intent i = shadowOf(msg).getNextStartedActivity();
		// the linking screen's result goes on to the sales screen that asked for it
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		final LoginImagemActivity login = abrir(LoginImagemActivity.class, i);
		digitar(login, R.id.edtCidade, "ana.lima@example.com");
		digitar(login, R.id.edtSenha, "lua12345");
		clicar(login, R.id.btOK);
		esperar(() -> login.isFinishing());
		// ana.lima is client 1002.
		assertEquals(1002, Session.getCodCliente(app));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/**
	 * With client 1001 linked, Divulgar opens directly and shows the catalogue address ending in
	 * the client's code.
	 */
	@Test
	public void divulgarEnviaOEnderecoDoCatalogo() throws Exception {
		prefs().putInt("codCliente", 1001).commit();
		MainActivity home = home();
		clicar(home, R.id.btDivulgar);
		final DivulgarActivity div = abrir(DivulgarActivity.class, shadowOf(home).getNextStartedActivity());
		assertEquals("www.catalogo.example/1001", texto(div, R.id.txtMsgVinculacao));
		digitar(div, R.id.edtNome, "Joana");
		digitar(div, R.id.edtEmail, "joana@example.com");
		// The waiting panel must be visible right after the click, before the reply is handled, so
		// this check runs inside esperarDialogo.
		esperarDialogo(() -> {
			div.findViewById(R.id.btEnviar).performClick();
			assertEquals(View.VISIBLE, div.findViewById(R.id.LinearAguarde).getVisibility());
		});
		assertEquals("O email foi enviado com sucesso!\nVocê pode divulgar novamente para outra pessoa.", dialogo());
		// After a successful send both fields are cleared for the next person.
		assertEquals("", texto(div, R.id.edtNome) + texto(div, R.id.edtEmail));
		assertTrue(div.findViewById(R.id.btEnviar).isEnabled());
		// The email sent names the recipient and puts the linked client's name in the subject.
		assertTrue(saida().contains("Para: joana@example.com\nAssunto: Maria Souza indica o catálogo de folheados\nOlá Joana,"));
	}

	/**
	 * Client 9999 makes the server fail the send, and with no client linked the screen refuses to
	 * open.
	 */
	@Test
	public void divulgarVerificaCamposEAvisaErroDoServidor() throws Exception {
		prefs().putInt("codCliente", 9999).commit();
		final DivulgarActivity div = abrir(DivulgarActivity.class, new Intent(app, DivulgarActivity.class));
		// Each step gives a name, an email and the expected dialog. A single space counts as an
		// empty email.
		String[][] passos = { { "", "", "O Campo \"Nome\" é de preenchimento obrigatório!" },
				{ "Joana", " ", "O Campo \"Email\" é de preenchimento obrigatório!" },
				{ "Joana", "joana@", "Email inválido! Verifique." } };
		for (String[] p : passos) {
			digitar(div, R.id.edtNome, p[0]);
			digitar(div, R.id.edtEmail, p[1]);
			clicar(div, R.id.btEnviar);
			assertEquals(p[2], dialogo());
		}
		digitar(div, R.id.edtEmail, "joana@example.com");
		esperarDialogo(() -> clicar(div, R.id.btEnviar));
		assertEquals("Houve um erro no servidor para o envio do email.\nTente novamente.", dialogo());
		// The typed name survives the server error.
		assertEquals("Joana", texto(div, R.id.edtNome));

		prefs().putInt("codCliente", 0).commit();
		Activity semVinculo = abrir(DivulgarActivity.class, new Intent(app, DivulgarActivity.class));
		assertEquals("Houve um erro! Tente novamente", ShadowToast.getTextOfLatestToast());
		// Opening with codCliente 0 shows a toast and finishes at once.
		assertTrue(semVinculo.isFinishing());
	}

	@Test
	public void sugestaoEnviadaAgradeceEFecha() throws Exception {
		prefs().putInt("codCliente", 1002).commit();
		MainActivity home = home();
		clicar(home, R.id.btSugestoes);
		final SugestoesActivity sug = abrir(SugestoesActivity.class, shadowOf(home).getNextStartedActivity());
		clicar(sug, R.id.btEnviar);
		assertEquals(app.getString(R.string.msgSugestaoObrigatorio), dialogo());
		digitar(sug, R.id.edtSugestao, "Mais fotos dos brincos, por favor");
		clicar(sug, R.id.btEnviar);
		esperar(() -> sug.isFinishing());
		assertEquals(app.getString(R.string.sucesso_sugestao), ShadowToast.getTextOfLatestToast());
		// The server receives the client's code followed by the suggestion text.
		assertTrue(saida().contains("Sugestão do cliente 1002\nMais fotos dos brincos, por favor\n"));
	}

	@Test
	public void sugestaoSemConexaoOuRecusadaPeloServidor() throws Exception {
		final SugestoesActivity sug = abrir(SugestoesActivity.class, new Intent(app, SugestoesActivity.class));
		// quotes are cleared after the text is trimmed: what reaches the server is blank
		digitar(sug, R.id.edtSugestao, "' '");
		// The blank text is still sent and refused. The screen stays open, the button is enabled
		// again and the waiting panel is gone.
		esperarDialogo(() -> clicar(sug, R.id.btEnviar));
		assertEquals(app.getString(R.string.msgErroServidor), dialogo());
		assertFalse(sug.isFinishing());
		assertTrue(sug.findViewById(R.id.btEnviar).isEnabled());
		assertEquals(View.GONE, sug.findViewById(R.id.LinearAguarde).getVisibility());

		semConexao();
		clicar(sug, R.id.btEnviar);
		assertEquals(app.getString(R.string.msgConexao), dialogo());
		// Home checks the connection itself: the Sugestões button shows the message and starts
		// nothing.
		MainActivity home = home();
		clicar(home, R.id.btSugestoes);
		assertEquals(app.getString(R.string.msgConexao), dialogo());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void ajudaAbreComLoginEMostraOTexto() {
		// Help is reached from home while logged in, by the item labelled Ajuda, and its menu
		// leads back to MainActivity.
		Session.logado = true;
		MainActivity home = home();
		clicar(home, "Ajuda");
		HelpActivity ajuda = abrir(HelpActivity.class, shadowOf(home).getNextStartedActivity());
		assertEquals("Ajuda", ajuda.getTitle().toString());
		assertTrue(Hospedeiro.descrever(ajuda).contains("Sugestões: envie sua sugestão ao fornecedor."));
		shadowOf(ajuda).clickMenuItem(R.id.item_inicio);
		assertEquals(MainActivity.class.getName(), shadowOf(ajuda).getNextStartedActivity().getComponent().getClassName());
	}
}
