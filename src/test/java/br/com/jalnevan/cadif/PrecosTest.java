/*
 * Covers the price screens, the settings and the online price sync under Robolectric, with its own
 * copies of the host helpers instead of Hospedeiro's. servicos creates each service whose start is
 * queued unless its static isInstanceCreated says it still runs, and esperar polls the looper and
 * those starts until a condition holds or 30 s pass. carregar starts the product update and waits
 * until no update or price service runs, so each job test begins with the catalogue loaded. abrir
 * keeps the home controller so that fechar can close it.
 */
package br.com.jalnevan.cadif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Prices, settings, online price sync and the options menus (jobs 14, 15, 16, 24). */
@RunWith(CadifTestRunner.class)
public class PrecosTest {
	/**
	 * Set by abrir and by the no-catalogue test; fechar closes it only when set.
	 */
	ActivityController<MainActivity> home;

	@Before
	public void preparar() {
		// Logged in, with the link and update prompts marked as seen, so no dialog opens over
		// home.
		Session.logout();
		Session.logado = true;
		Session.avisadoVinculacao = true;
		Session.avisadoAtualizacao = true;
	}

	@After
	public void fechar() {
		if (home != null)
			home.pause().stop().destroy();
	}

	// ---- host's part (Hospedeiro creates each service only once per JVM; Android creates it again after it stops)

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("Global", Context.MODE_PRIVATE);
	}

	/** Creates each service started since the last call, unless it still runs (the timer service is left out). */
	@SuppressWarnings("unchecked")
	static void servicos() throws Exception {
		Intent i;
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			Class<?> cls = Class.forName(app().getPackageManager().resolveService(i, 0).serviceInfo.name);
			if (cls != VerificaPendenciasService.class && !(Boolean) cls.getMethod("isInstanceCreated").invoke(null))
				Robolectric.buildService((Class<? extends Service>) cls, i).create();
		}
	}

	static boolean esperar(Callable<Boolean> condicao) throws Exception {
		// Each round drains the main looper, creates queued services and tests the condition. A 50
		// ms pause follows each failed round, for at most 30 000 ms.
		for (long fim = System.currentTimeMillis() + 30000; System.currentTimeMillis() < fim; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			servicos();
			if (condicao.call())
				return true;
		}
		return false;
	}

	/** Until no update or price service runs and none waits to start. */
	static void aguardarServicos() throws Exception {
		// peekNextStartedService leaves the queue intact, so a start queued by the last running
		// service keeps the wait going.
		assertTrue(esperar(() -> !AtualizacoesService.isInstanceCreated() && !PrecosService.isInstanceCreated()
				&& shadowOf(app()).peekNextStartedService() == null));
	}

	static void carregar() throws Exception {
		app().startService(new Intent("INICIAR_ATUALIZACAO").setPackage(app().getPackageName()));
		aguardarServicos();
	}

	/**
	 * Drains the queue and returns each started action in order; the intents are consumed.
	 */
	static List<String> servicosIniciados() {
		List<String> acoes = new ArrayList<String>();
		Intent i;
		while ((i = shadowOf(app()).getNextStartedService()) != null)
			acoes.add(i.getAction());
		return acoes;
	}

	/**
	 * Runs the looper so the dialog appears, checks its title, presses the neutral button, then
	 * runs the looper again so the button's work is done.
	 */
	static void confirmar(String titulo) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(titulo, shadowOf(dialogo).getTitle());
		dialogo.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String texto(Activity a, int id) {
		// Non-breaking spaces become plain ones, so currency texts compare as "R$ 24,00".
		return ((TextView) a.findViewById(id)).getText().toString().replace('\u00A0', ' ');
	}

	static String notificacao() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the content text of notification id 1, the one every price-sync outcome is checked
		// on.
		return shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString();
	}

	static String servidor(String arquivo) throws Exception {
		// Reads a file under target/servidor as UTF-8.
		return new String(Files.readAllBytes(Paths.get("target/servidor", arquivo)), "UTF-8");
	}

	<T extends Activity> ActivityController<T> abrir(int botao, Class<T> tela) {
		// Stored in home so fechar closes it. The button's intent must name the expected screen
		// before that screen is built from it.
		home = Robolectric.buildActivity(MainActivity.class).setup();
		home.get().findViewById(botao).performClick();
		Intent it = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(tela.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(tela, it).setup();
	}

	/** Robolectric's getCurrentFocus answers only what a test sets; Android answers the focused view. */
	static void foco(Activity a) {
		// Hands Robolectric the view that really has focus; each test calls it before a save.
		shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
	}

	// ---- jobs

	@Test
	public void alteraOPrecoDeUmProdutoEPedeOEnvioAoSair() throws Exception {
		// CL201 sells at a wholesale price of 24,00 with 100%, i.e. 48,00. A manual 36,00 gives
		// (36 − 24) / 24 = 50%.
		carregar();
		prefs().edit().putInt("codCliente", 1001).commit();
		ActivityController<CadProdutosActivity> tela = abrir(R.id.btCadastroProdutos, CadProdutosActivity.class);
		CadProdutosActivity cad = tela.get();
		ListView lista = (ListView) cad.findViewById(R.id.lvProdutos);
		assertEquals(5, lista.getCount());
		assertEquals("BR101", texto(cad, R.id.tvCodigo));
		((EditText) cad.findViewById(R.id.edtSearch)).setText("colar");
		lista = (ListView) cad.findViewById(R.id.lvProdutos);
		assertEquals(2, lista.getCount());
		shadowOf(lista).performItemClick(0);
		assertEquals("CL201", texto(cad, R.id.tvCodigo));
		assertEquals("Corrente veneziana dourada", texto(cad, R.id.tvDescricaoResumida));
		assertEquals("R$ 24,00", texto(cad, R.id.tvPrecoAtacado));
		assertEquals("Automático (%)", texto(cad, R.id.tvPrecificacao));
		assertEquals("R$ 48,00", texto(cad, R.id.tvPrecoRevenda2));
		assertEquals("100%", texto(cad, R.id.tvPercentualLucro2));

		cad.findViewById(R.id.btAlterar).performClick();
		AlterarPrecoActivity alterar = Robolectric.buildActivity(AlterarPrecoActivity.class,
				shadowOf(cad).getNextStartedActivity()).setup().get();
		assertEquals("Alterar preço - CL201", alterar.getTitle());
		((Spinner) alterar.findViewById(R.id.spPrecificacao)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) alterar.findViewById(R.id.edtPrecoRevenda)).setText("36.00");
		foco(alterar);
		alterar.findViewById(R.id.btSalvar).performClick();
		confirmar("Confirmação");
		assertTrue(alterar.isFinishing());
		assertEquals("Registro salvo com sucesso!", ShadowToast.getTextOfLatestToast());

		// The pause/resume reloads the details from the database.
		tela.pause().resume();
		assertEquals("Manual", texto(cad, R.id.tvPrecificacao));
		assertEquals("R$ 36,00", texto(cad, R.id.tvPrecoRevenda2));
		assertEquals("50%", texto(cad, R.id.tvPercentualLucro2));
		// Empties the service queue, so the next read sees only what stopping the screen started.
		servicosIniciados();
		// Leaving the screen with PrecoAlterado set asks for ENVIAR_PRECOS, because a client is
		// linked.
		tela.pause().stop();
		assertTrue(prefs().getBoolean("PrecoAlterado", false));
		assertEquals("[ENVIAR_PRECOS]", servicosIniciados().toString());
	}

	/**
	 * Manual adjustment at 30% applied to all turns product 201 into 24 × 1,3 = 31,20. The flag is
	 * set, but no send starts without a linked client.
	 */
	@Test
	public void configuracoesAplicamOReajusteManualATodos() throws Exception {
		carregar();
		ConfigActivity cfg = abrir(R.id.btConfiguracoes, ConfigActivity.class).get();
		// The settings open with 100.0 and the automatic type.
		assertEquals("100.0", texto(cfg, R.id.edtPercentual));
		assertEquals("Reajuste automático (%)", ((Spinner) cfg.findViewById(R.id.spTipoReajuste)).getSelectedItem());

		((EditText) cfg.findViewById(R.id.edtPercentual)).setText("30");
		((Spinner) cfg.findViewById(R.id.spTipoReajuste)).setSelection(0);
		((CheckBox) cfg.findViewById(R.id.checkTodos)).setChecked(true);
		cfg.findViewById(R.id.btSalvar).performClick();
		assertEquals("Configurações alteradas com sucesso!", ShadowToast.getTextOfLatestToast());
		assertTrue(cfg.isFinishing());
		ConfiguracoesVO config = new ConfiguracoesDAO(app()).getConfig();
		assertEquals(30.0, config.getPercentualLucro(), 0.001);
		// Selection 0 of spTipoReajuste is stored as type 1.
		assertEquals(1, config.getTipoReajuste());
		ProdutosVO colar = new ProdutosDAO(app()).getProdutoByCod(201);
		assertEquals(1, colar.getTipoPrecificacao());
		assertEquals(31.2, colar.getPrecoRevenda(), 0.001);
		assertTrue(prefs().getBoolean("PrecoAlterado", false));
		assertFalse(servicosIniciados().contains("ENVIAR_PRECOS")); // no linked client
	}

	/**
	 * A local change is sent first. Then a device without changes receives the server's prices,
	 * and finally a client with no server file gets the same notice.
	 */
	@Test
	public void sincronizaOsPrecosComOCatalogoOnline() throws Exception {
		carregar();
		prefs().edit().putInt("codCliente", 1001).commit();
		ConfigActivity cfg = abrir(R.id.btConfiguracoes, ConfigActivity.class).get();
		((EditText) cfg.findViewById(R.id.edtPercentual)).setText("40");
		((CheckBox) cfg.findViewById(R.id.checkTodos)).setChecked(true);
		cfg.findViewById(R.id.btSalvar).performClick();
		aguardarServicos();

		String xml = servidor("htdocs/1001/precos.xml");
		for (String cod : new String[] { "101", "102", "201", "202", "301" })
			assertTrue(xml, xml.contains("<cod>" + cod + "</cod><percentuallucro>40.0</percentuallucro>"));
		String estado = servidor("estado.properties");
		String carimbo = prefs().getString("dataUltimoEnvioPrecos", "");
		// The send stamp has 14 characters and is the one the server records for client 1001.
		assertEquals(14, carimbo.length());
		assertTrue(estado, estado.contains("precos.1001=" + carimbo));
		assertTrue(estado, estado.contains("percentual.1001=40.0"));
		// A successful send clears PrecoAlterado.
		assertFalse(prefs().getBoolean("PrecoAlterado", true));
		assertEquals("Preços do Catálogo On-Line atualizados!", notificacao());

		// another device of the same client: no local change, so it takes the server's prices
		new DBHelper(app()).getDatabase().execSQL("update precos set percentuallucro = 5");
		ConfiguracoesVO dez = new ConfiguracoesVO();
		dez.setPercentualLucro(10);
		dez.setTipoReajuste(2);
		new ConfiguracoesDAO(app()).alterar(dez, false);
		prefs().edit().putString("dataUltimoEnvioPrecos", "0").commit();
		app().startService(new Intent("ENVIAR_PRECOS").setPackage(app().getPackageName()));
		aguardarServicos();
		assertEquals(40.0, new ProdutosDAO(app()).getProdutoByCod(202).getPercentualLucro(), 0.001);
		assertEquals(40.0, new ConfiguracoesDAO(app()).getConfig().getPercentualLucro(), 0.001);
		assertEquals(carimbo, prefs().getString("dataUltimoEnvioPrecos", ""));
		assertEquals("Preços do Catálogo On-Line atualizados!", notificacao());

		// a client who never sent prices: the server has no file, so there is nothing to receive
		prefs().edit().putInt("codCliente", 1002).commit();
		// Client 1002 never sent prices, yet the sync still ends with the same notice.
		app().startService(new Intent("ENVIAR_PRECOS").setPackage(app().getPackageName()));
		aguardarServicos();
		assertEquals("Preços do Catálogo On-Line atualizados!", notificacao());
	}

	/**
	 * Each menu item must start the screen paired with it, and the user-registration screen gets
	 * acao 1.
	 */
	@Test
	public void menuDeOpcoesLevaAondeUtilsManda() throws Exception {
		carregar();
		ActivityController<CadProdutosActivity> tela = abrir(R.id.btCadastroProdutos, CadProdutosActivity.class);
		int[] itens = { R.id.item_inicio, R.id.item_menu_produtos, R.id.item_pedidos, R.id.item_cadastro_clientes,
				R.id.item_meu_cadastro, R.id.item_cadastro_produtos };
		Class<?>[] telas = { MainActivity.class, GeraMenu.class, MenuPedidosActivity.class,
				CadastroClientesActivity.class, CadastroUsuarioActivity.class, CadProdutosActivity.class };
		for (int i = 0; i < itens.length; i++) {
			shadowOf(tela.get()).clickMenuItem(itens[i]);
			Intent it = shadowOf(tela.get()).getNextStartedActivity();
			assertEquals(telas[i].getName(), it.getComponent().getClassName());
			if (telas[i] == CadastroUsuarioActivity.class)
				assertEquals(1, it.getIntExtra("acao", 0));
		}
		Session.logout(); // nobody registered yet: the registration is offered first
		shadowOf(tela.get()).clickMenuItem(R.id.item_pedidos);
		shadowOf(Looper.getMainLooper()).idle();
		// Instead of the orders screen, a dialog titled Cadastro is shown.
		assertEquals("Cadastro", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	// ---- rules

	@Test
	public void semCatalogoATelaDePrecosAvisaEFecha() {
		home = Robolectric.buildActivity(MainActivity.class).setup();
		home.get().findViewById(R.id.btCadastroProdutos).performClick();
		// finish() in onCreate: Android goes straight to onDestroy
		CadProdutosActivity cad = Robolectric.buildActivity(CadProdutosActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).create().get();
		assertTrue(cad.isFinishing());
		assertEquals("Nenhum produto cadastrado! Faça a atualização de produtos.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void configuracoesPedemUmPercentualESalvamSemCatalogo() {
		// An empty percentage shows an Erro dialog and keeps the screen open.
		ConfigActivity cfg = abrir(R.id.btConfiguracoes, ConfigActivity.class).get();
		((EditText) cfg.findViewById(R.id.edtPercentual)).setText("");
		cfg.findViewById(R.id.btSalvar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Erro", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(cfg.isFinishing());

		// no prices yet: applying to all products is no error
		((EditText) cfg.findViewById(R.id.edtPercentual)).setText("30");
		((CheckBox) cfg.findViewById(R.id.checkTodos)).setChecked(true);
		cfg.findViewById(R.id.btSalvar).performClick();
		assertEquals("Configurações alteradas com sucesso!", ShadowToast.getTextOfLatestToast());
		assertTrue(cfg.isFinishing());
		assertEquals(30.0, new ConfiguracoesDAO(app()).getConfig().getPercentualLucro(), 0.001);
	}

	/**
	 * Product 101 has a wholesale price of 12,50, so 20% gives 15,00. A manual 30,00 gives (30 −
	 * 12,5) / 12,5 = 140%. Switching back to automatic shows 25,00 again, which is 12,50 plus
	 * 100%, not the 20% typed before.
	 */
	@Test
	public void umCampoRecalculaOOutroPelaPrecificacao() throws Exception {
		carregar();
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a phone: the spinner takes no focus
		AlterarPrecoActivity a = Robolectric.buildActivity(AlterarPrecoActivity.class,
				new Intent().putExtra("codProduto", 101)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		EditText preco = (EditText) a.findViewById(R.id.edtPrecoRevenda);
		EditText percentual = (EditText) a.findViewById(R.id.edtPercentualLucro);
		assertEquals("25.00", preco.getText().toString()); // 12.50 + 100%
		percentual.requestFocus();
		percentual.setText("20");
		assertEquals("15.00", preco.getText().toString());

		((Spinner) a.findViewById(R.id.spPrecificacao)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(percentual.isEnabled());
		preco.setText("30");
		assertEquals("140.00", percentual.getText().toString());
		((Spinner) a.findViewById(R.id.spPrecificacao)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("25.00", preco.getText().toString());

		((Spinner) a.findViewById(R.id.spPrecificacao)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// A manual 1500 is saved, and the reopened screen must save its own displayed value,
		// 1500.00, unchanged.
		preco.requestFocus();
		preco.setText("1500");
		foco(a);
		a.findViewById(R.id.btSalvar).performClick();
		confirmar("Confirmação");
		// reopened and saved again as it is shown
		a = Robolectric.buildActivity(AlterarPrecoActivity.class, new Intent().putExtra("codProduto", 101)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1500.00", texto(a, R.id.edtPrecoRevenda));
		foco(a);
		a.findViewById(R.id.btSalvar).performClick();
		confirmar("Confirmação");
		assertTrue(a.isFinishing());
		assertEquals(1500.0, new ProdutosDAO(app()).getProdutoByCod(101).getPrecoRevenda(), 0.001);
	}

	@Test
	public void alterarTodosPorPercentualOuManual() throws Exception {
		carregar();
		// AsyncTask work runs on the calling thread, so each update has finished when confirmar
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		CadProdutosActivity cad = abrir(R.id.btCadastroProdutos, CadProdutosActivity.class).get();
		cad.findViewById(R.id.btAlterar2).performClick();
		Intent it = shadowOf(cad).getNextStartedActivity();

		// With rb2, 20% and the settings box checked, product 102 becomes type 1 at 22,68 (a base
		// of 18,90 plus 20%), and the settings take 20.
		AlterarPrecosActivity todos = Robolectric.buildActivity(AlterarPrecosActivity.class, it).setup().get();
		((RadioButton) todos.findViewById(R.id.rb2)).setChecked(true);
		((EditText) todos.findViewById(R.id.edtPercentual)).setText("20");
		((CheckBox) todos.findViewById(R.id.checkAlterarConfig)).setChecked(true);
		foco(todos);
		todos.findViewById(R.id.btAlterar).performClick();
		confirmar("Confirmação");
		assertEquals("Alteração realizada com sucesso!", ShadowToast.getTextOfLatestToast());
		ProdutosVO brinco = new ProdutosDAO(app()).getProdutoByCod(102);
		assertEquals(1, brinco.getTipoPrecificacao());
		assertEquals(22.68, brinco.getPrecoRevenda(), 0.001);
		assertEquals(20.0, new ConfiguracoesDAO(app()).getConfig().getPercentualLucro(), 0.001);

		// Opened again from the same intent, the screen shows its defaults: 50% gives type 2 and
		// 18,90 × 1,5 = 28,35, while the settings keep 20.
		todos = Robolectric.buildActivity(AlterarPrecosActivity.class, it).setup().get();
		((EditText) todos.findViewById(R.id.edtPercentual)).setText("50");
		foco(todos);
		todos.findViewById(R.id.btAlterar).performClick();
		confirmar("Confirmação");
		brinco = new ProdutosDAO(app()).getProdutoByCod(102);
		assertEquals(2, brinco.getTipoPrecificacao());
		assertEquals(28.35, brinco.getPrecoRevenda(), 0.001);
		assertEquals(20.0, new ConfiguracoesDAO(app()).getConfig().getPercentualLucro(), 0.001);
		assertTrue(todos.isFinishing());

		new DBHelper(app()).getDatabase().execSQL("drop table precos"); // the update fails
		// The failure is reported by an Erro dialog.
		todos = Robolectric.buildActivity(AlterarPrecosActivity.class, it).setup().get();
		((EditText) todos.findViewById(R.id.edtPercentual)).setText("50");
		foco(todos);
		todos.findViewById(R.id.btAlterar).performClick();
		confirmar("Confirmação");
		assertEquals("Erro", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(todos.isFinishing()); // the error is shown on the open screen
	}
}
