/*
 * Drives the purchase, sales-list and sales-transmission screens end to end under Robolectric,
 * against the app's local database and a server whose state the tests read from files under
 * target/servidor. Each test starts from limpar, which resets the static session, sort order,
 * client filters and linked client, and stores today's date as the last catalogue update. Tests
 * that need products first run the update service through carregarCatalogo. Screens are opened
 * with Hospedeiro.abrir and user actions are performed on their views. Robolectric only records
 * started activities and services, so each child screen's result is handed back by hand with
 * receiveResult, and services are built by servico. The helpers sql, consulta and venda write and
 * read rows directly, so assertions can check what the screens stored.
 */
package br.com.jalnevan.cadif;

import static br.com.jalnevan.cadif.Hospedeiro.abrir;
import static br.com.jalnevan.cadif.Hospedeiro.idle;
import static br.com.jalnevan.cadif.Hospedeiro.vincular;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Purchase, the sales list and the transmission of sales (jobs 11 to 13). */
@RunWith(CadifTestRunner.class)
public class VendasTest {
	/**
	 * Static so that fechar can tear down the main screen opened by abrirHome; it stays null in
	 * tests that never open it.
	 */
	static ActivityController<MainActivity> home;

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void limpar() {
		// The session is logged out and then only the logged-in flag is set again, so no earlier
		// test's session data carries over.
		Session.logout();
		Session.logado = true;
		// These statics outlive a test; resetting the sort order and both client filters keeps an
		// earlier test's choice from changing which sales a list shows, or their order.
		VendasActivity.order = 1;
		VendasActivity.setCodClienteFiltrado(0);
		ProdutosActivity.codClienteSelecionado = 0;
		// Every test starts linked to client 1001; the transmission tests relink to 0 or 9999 to
		// reach the linking screens or a failed order.
		vincular(1001);
		// Stores today's date in yyyyMMdd form as the last catalogue update.
		ctx().getSharedPreferences("Global", 0).edit()
				.putString("dataUltimaAtualizacao", new SimpleDateFormat("yyyyMMdd").format(new Date())).commit();
	}

	@After
	public void fechar() {
		// The home screen is destroyed here, because the static field would otherwise hand it to
		// the next test.
		if (home != null)
			home.pause().stop().destroy();
		home = null;
	}

	// ---- what the user does, and the host's part (Robolectric only records started services)

	static void esperar(Callable<Boolean> condicao) throws Exception {
		// Polls every 50 ms for up to 30 s. The sleep is the loop's update step, so the first
		// check runs at once, and idle runs before each check so that work posted to the main
		// looper can make the condition true.
		for (long fim = System.currentTimeMillis() + 30000; System.currentTimeMillis() < fim; Thread.sleep(50)) {
			idle();
			if (condicao.call())
				return;
		}
		// Reached only when the deadline passes without the condition ever holding.
		throw new AssertionError("tempo esgotado");
	}

	/**
	 * Creates, afresh, the started services of this class (the others are dropped). Hospedeiro keeps
	 * one controller per service for the whole JVM, so a later test's start would reach an old one.
	 */
	static void servico(Class<? extends Service> classe) {
		Intent it;
		// Drains the whole queue of started services, so intents for any other class are
		// discarded. resolveService maps each intent, which may carry only an action, to the
		// component that handles it.
		while ((it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (ctx().getPackageManager().resolveService(it, 0).serviceInfo.name.equals(classe.getName()))
				Robolectric.buildService(classe, it).create().startCommand(0, 1);
	}

	static void carregarCatalogo() throws Exception {
		// The service is started by action name alone; setPackage keeps the intent inside this app
		// so that it resolves.
		ctx().startService(new Intent("INICIAR_ATUALIZACAO").setPackage(ctx().getPackageName()));
		servico(AtualizacoesService.class);
		// The catalogue counts as loaded once the update service instance is gone.
		esperar(() -> !AtualizacoesService.isInstanceCreated());
	}

	static MainActivity abrirHome() {
		// setup runs create, start and resume, so the returned screen is already resumed.
		home = Robolectric.buildActivity(MainActivity.class).setup();
		return home.get();
	}

	static void clicarLinha(ListView lista, int posicao) {
		// A fresh row view is taken from the adapter because the list isn't laid out; idle then
		// lets the work posted by the click run.
		lista.performItemClick(lista.getAdapter().getView(posicao, null, lista), posicao, lista.getItemIdAtPosition(posicao));
		idle();
	}

	static ListView lista(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	static String texto(Activity a, int id) {
		return texto(a.getWindow().getDecorView(), id);
	}

	static String texto(View v, int id) {
		// Non-breaking spaces become plain ones, so expected strings such as "R$ 303,00" can be
		// written with ordinary spaces.
		return ((TextView) v.findViewById(id)).getText().toString().replace('\u00a0', ' ');
	}

	static void confirmar(String mensagem) {
		// Checks the latest dialog's message, then presses its neutral button, which is the one
		// these confirmations are answered with.
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mensagem, shadowOf(dialogo).getMessage().toString());
		dialogo.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
	}

	static String codigos(VendasActivity v) {
		ListView l = lista(v, R.id.listVendas);
		// Product codes are joined in display order with single spaces; an empty list gives an
		// empty string.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < l.getCount(); i++)
			s.append(i == 0 ? "" : " ").append(((ItensVendasVO) l.getItemAtPosition(i)).getCodigoProduto());
		return s.toString();
	}

	// ---- data

	static void sql(String sql, Object... args) {
		// Each call opens and closes its own connection, so every statement is written before the
		// next screen reads the database.
		SQLiteDatabase db = new DBHelper(ctx()).getDatabase();
		db.execSQL(sql, args);
		db.close();
	}

	static String consulta(String sql, String... args) {
		SQLiteDatabase db = new DBHelper(ctx()).getDatabase();
		Cursor c = db.rawQuery(sql, args);
		// Only the first column of the first row is read; callers must ask for a query that
		// returns at least one row.
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		db.close();
		return s;
	}

	static int inteiro(String sql) {
		return Integer.parseInt(consulta(sql));
	}

	static int cliente(String nome) {
		// Registers through ClientesDAO, as the app itself does, and returns the highest id, which
		// is the new client's as long as ids grow with each insert.
		ClientesVO c = new ClientesVO();
		c.setNome(nome);
		c.setPessoa("Física");
		assertTrue(new ClientesDAO(ctx()).cadastrar(c));
		return inteiro("select max(_id) from clientes");
	}

	static int venda(int cliente, int produto, int opcao, double qtde, double preco, String data, int pedido) {
		// Every sale starts unpaid. A pedido of 0 puts it in the acao 1 list and a nonzero one in
		// the acao 0 list, as cadaAcaoListaSuasVendas shows.
		sql("insert into itensvendas (codcliente, codproduto, codopcao, qtde, preco, pago, data, codpedido) values (?,?,?,?,?,0,?,?)",
				cliente, produto, opcao, qtde, preco, data, pedido);
		return inteiro("select max(_id) from itensvendas");
	}

	// ---- job 11: purchase

	@Test
	public void compraPeloBotaoDoProduto() throws Exception {
		carregarCatalogo();
		// The keyword search fills the product list that comprar scans by code.
		ProdutosActivity produtos = abrir(ProdutosActivity.class,
				new Intent(ctx(), ProdutosActivity.class).putExtra("palavraChave", "folhead"));
		comprar(produtos, 301);
		// With no client registered yet, buying only shows a message; once it is confirmed, the
		// next screen started carries id 0.
		confirmar(ctx().getString(R.string.SemClientesCadastrados));
		assertEquals(0, shadowOf(produtos).getNextStartedActivity().getIntExtra("id", -1));

		cliente("Maria");
		// The second client registered is the one later expected at spinner position 0, so the
		// spinner doesn't follow insertion order.
		int ana = cliente("Ana");
		comprar(produtos, 301);
		ComprarActivity compra = abrir(ComprarActivity.class, shadowOf(produtos).getNextStartedActivity());
		assertEquals("Cód.: PL301", texto(compra, R.id.txtCodigo));
		assertEquals(View.VISIBLE, compra.findViewById(R.id.linearOpcoes).getVisibility());
		EditText qtde = (EditText) compra.findViewById(R.id.txtQtde);
		compra.findViewById(R.id.btComprar).performClick();
		// An empty quantity is rejected first, with its own message.
		assertEquals("Este campo não pode ficar vazio!", qtde.getError().toString());
		// "." and "2,5" both get the same error as zero.
		for (String s : new String[] {".", "2,5"}) {
			qtde.setText(s);
			// The error is cleared before each click, so the assertion sees only the error that
			// this click set.
			qtde.setError(null);
			compra.findViewById(R.id.btComprar).performClick();
			assertEquals("A quantidade deve ser maior que zero!", qtde.getError().toString());
		}
		qtde.setText("0");
		compra.findViewById(R.id.btComprar).performClick();
		assertEquals("A quantidade deve ser maior que zero!", qtde.getError().toString());

		// "+" registers a client, who is then the one selected
		compra.findViewById(R.id.btIncluir).performClick();
		// The form is only recorded as started, so it is opened by hand and its result delivered
		// back to the purchase screen under the same intent.
		Intent novo = shadowOf(compra).getNextStartedActivityForResult().intent;
		CadastroClienteActivity form = abrir(CadastroClienteActivity.class, novo);
		((EditText) form.findViewById(R.id.edtNome)).setText("Zilda");
		form.findViewById(R.id.btSalvar).performClick();
		shadowOf(compra).receiveResult(novo, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		idle();
		Spinner clientes = (Spinner) compra.findViewById(R.id.spClientes);
		assertEquals("Zilda", ((ClientesVO) clientes.getSelectedItem()).getNome());

		// Position 0 picks the second registered client, and option position 2 is read back below
		// as option name "G".
		clientes.setSelection(0);
		((Spinner) compra.findViewById(R.id.spOpcoes)).setSelection(2);
		// idle lets the spinners' selection listeners run before buying.
		idle();
		qtde.setText("2");
		compra.findViewById(R.id.btComprar).performClick();
		assertEquals("Compra registrada com sucesso!", ShadowToast.getTextOfLatestToast());
		assertTrue(compra.isFinishing());
		// Only one sale exists, so index 0 is the purchase just made.
		List<ItensVendasVO> vendas = new ItensVendasDAO(ctx()).lista(1, 1, 0);
		assertEquals(1, vendas.size());
		ItensVendasVO venda = vendas.get(0);
		assertEquals(ana, venda.getCodCliente());
		assertEquals("G", venda.getNomeOpcao());
		assertEquals(2, venda.getQtde(), 0);
		// The stored price is the product's resale price; the screen takes no price input.
		assertEquals(new ProdutosDAO(ctx()).getProdutoByCod(301).getPrecoRevenda(), venda.getPreco(), 0.001);

		// A product without options hides the options row and leaves the static selected option at
		// 0.
		comprar(produtos, 101);
		compra = abrir(ComprarActivity.class, shadowOf(produtos).getNextStartedActivity());
		assertEquals(View.GONE, compra.findViewById(R.id.linearOpcoes).getVisibility());
		assertEquals(0, ProdutosActivity.codOpcaoSelecionada);
	}

	static void comprar(ProdutosActivity produtos, int cod) {
		// Every row whose product code matches gets its buy button clicked on a fresh row view; a
		// code that isn't listed clicks nothing.
		ListView l = lista(produtos, R.id.listSubItens);
		for (int i = 0; i < l.getCount(); i++)
			if (((ProdutosVO) l.getItemAtPosition(i)).getCod() == cod)
				l.getAdapter().getView(i, null, l).findViewById(R.id.btComprar).performClick();
		idle();
	}

	// ---- job 12: the sales list

	@Test
	public void listaDeVendasDoMenuDePedidos() throws Exception {
		carregarCatalogo();
		int maria = cliente("Maria"), ana = cliente("Ana");
		// The total works out as 2×25 + 5×37.8 + 1×64 = 50 + 189 + 64 = 303, the value asserted
		// below.
		venda(maria, 101, 0, 2, 25, "2024-01-10", 0);
		venda(ana, 102, 0, 5, 37.8, "2024-01-05", 0);
		venda(maria, 301, 2, 1, 64, "2024-01-07", 0);
		MainActivity inicio = abrirHome();
		inicio.findViewById(R.id.btPedidos).performClick();
		MenuPedidosActivity menu = abrir(MenuPedidosActivity.class, shadowOf(inicio).getNextStartedActivity());
		// The first entry of the orders menu opens the sales list with acao 1, the not-transmitted
		// list.
		clicarLinha(lista(menu, R.id.listMenuPedidos), 0);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("acao", -1));
		VendasActivity v = abrir(VendasActivity.class, intent);
		assertEquals("Vendas não transmitidas", v.getTitle().toString());
		// The rows come out by product code rather than by date, the same order the first sort
		// entry gives in cadaOrdemDoMenuClassificar.
		assertEquals("BR101 BR102 PL301", codigos(v));
		assertEquals("Qtde. Vendas: 3/Valor Total: R$ 303,00", texto(v, R.id.txtTotais));

		// Select-all checks every row, as the loop then verifies.
		v.findViewById(R.id.cbSelecionarTudo).performClick();
		for (int i = 0; i < 3; i++)
			assertTrue(((ItensVendasVO) lista(v, R.id.listVendas).getItemAtPosition(i)).isChecked());

		v.findViewById(R.id.btFiltrarClientes).performClick();
		Intent filtro = shadowOf(v).getNextStartedActivityForResult().intent;
		FiltrarClientesActivity filtrar = abrir(FiltrarClientesActivity.class, filtro);
		// The "all" box starts checked because limpar reset the client filter to 0.
		assertTrue(((CheckBox) filtrar.findViewById(R.id.checkTodos)).isChecked());
		// Clicking the first client row filters to that client; its name then labels the filter
		// button.
		clicarLinha(lista(filtrar, R.id.listClientes), 0);
		shadowOf(v).receiveResult(filtro, shadowOf(filtrar).getResultCode(), null);
		idle();
		assertEquals("Ana", texto(v, R.id.btFiltrarClientes));
		assertEquals("BR102", codigos(v));
		// Only that client's sale remains: 5 × 37.8 = 189.
		assertEquals("Qtde. Vendas: 1/Valor Total: R$ 189,00", texto(v, R.id.txtTotais));

		clicarLinha(lista(v, R.id.listVendas), 0);
		Intent det = shadowOf(v).getNextStartedActivityForResult().intent;
		DetalhesVendaActivity detalhes = abrir(DetalhesVendaActivity.class, det);
		assertEquals("Ana", texto(detalhes, R.id.txtNomeCliente));
		assertEquals("R$ 189,00", texto(detalhes, R.id.txtTotal));
		assertEquals("Não pago", texto(detalhes, R.id.txtPago));
		// menu_Click is called with a null view; the result it leaves, once passed to the list,
		// makes the list open its sales menu with the same acao.
		detalhes.menu_Click(null);
		shadowOf(v).receiveResult(det, shadowOf(detalhes).getResultCode(), null);
		Intent m = shadowOf(v).getNextStartedActivityForResult().intent;
		assertEquals(1, m.getIntExtra("acao", -1));
		MenuVendasActivity opcoes = abrir(MenuVendasActivity.class, m);
		// Ticking "paid" takes effect only when the menu's result reaches the list, which then
		// marks both the row and the stored sale as paid.
		opcoes.findViewById(R.id.checkPago).performClick();
		shadowOf(v).receiveResult(m, shadowOf(opcoes).getResultCode(), null);
		assertTrue(((ItensVendasVO) lista(v, R.id.listVendas).getItemAtPosition(0)).isPago());
		assertEquals(1, inteiro("select pago from itensvendas where codproduto = 102"));
	}

	@Test
	public void cadaAcaoListaSuasVendas() throws Exception {
		carregarCatalogo();
		int c = cliente("Maria");
		// The order row that the first sale's nonzero pedido refers to.
		sql("insert into pedidos (codpedido) values ('5001')");
		venda(c, 101, 0, 1, 25, "2024-01-01", 1);
		venda(c, 102, 0, 1, 37.8, "2024-01-01", 0);
		int esgotado = venda(c, 201, 0, 1, 48, "2024-01-01", 0);
		sql("update itensvendas set resposta = 2 where _id = ?", esgotado);
		// The three lists split the sales: acao 0 holds those in an order, acao 1 those without
		// one, and acao 2 those with an alert response, so the sale with resposta 2 appears in
		// both 1 and 2.
		String[] esperado = {"BR101", "BR102 CL201", "CL201"};
		String[] titulos = {"Vendas transmitidas", "Vendas não transmitidas", "Vendas com alerta"};
		for (int acao = 0; acao < 3; acao++) {
			VendasActivity v = abrir(VendasActivity.class, new Intent(ctx(), VendasActivity.class).putExtra("acao", acao));
			assertEquals(titulos[acao], v.getTitle().toString());
			assertEquals(esperado[acao], codigos(v));
		}
	}

	@Test
	public void cadaOrdemDoMenuClassificar() throws Exception {
		carregarCatalogo();
		int bia = cliente("Bia"), ana = cliente("Ana");
		// Three orders let the sales differ by order as well as by client, date and code, so each
		// of the five sort entries yields a distinct order.
		sql("insert into pedidos (codpedido) values ('5001'), ('5002'), ('5003')");
		venda(bia, 201, 0, 1, 48, "2024-01-03", 2);
		venda(ana, 101, 0, 1, 25, "2024-01-05", 3);
		venda(ana, 301, 1, 1, 64, "2024-01-01", 1);
		venda(bia, 102, 0, 1, 37.8, "2024-01-02", 3);
		String[] esperado = {"BR101 BR102 CL201 PL301", "PL301 BR102 CL201 BR101", "PL301 BR101 BR102 CL201",
				"BR101 PL301 BR102 CL201", "PL301 CL201 BR101 BR102"};
		VendasActivity v = abrir(VendasActivity.class, new Intent(ctx(), VendasActivity.class).putExtra("acao", 0));
		// Each pass goes list, menu, its second entry, sort screen, and then hands the results
		// back innermost first so that the list re-sorts.
		for (int posicao = 0; posicao < 5; posicao++) {
			v.abrirMenu(null);
			Intent m = shadowOf(v).getNextStartedActivityForResult().intent;
			MenuVendasActivity menu = abrir(MenuVendasActivity.class, m);
			clicarLinha(lista(menu, R.id.listMenuVendas), 1);
			Intent cl = shadowOf(menu).getNextStartedActivityForResult().intent;
			MenuClassificarActivity classificar = abrir(MenuClassificarActivity.class, cl);
			assertEquals(5, lista(classificar, R.id.listMenuClassificar).getCount());
			clicarLinha(lista(classificar, R.id.listMenuClassificar), posicao);
			// The sort result must reach the menu before the menu's own result goes to the list.
			shadowOf(menu).receiveResult(cl, shadowOf(classificar).getResultCode(), null);
			shadowOf(v).receiveResult(m, shadowOf(menu).getResultCode(), null);
			assertEquals(esperado[posicao], codigos(v));
		}
	}

	/** What each entry of MenuVendasActivity does, per acao: a result code, a dialog or the sort screen. */
	static String entrada(int acao, int posicao) {
		// The menu reads the static selected sale, so a sale holding only a product code is set
		// before each menu opens.
		ItensVendasVO item = new ItensVendasVO();
		item.setCodigoProduto("BR101");
		VendasActivity.itemVenda = item;
		MenuVendasActivity menu = abrir(MenuVendasActivity.class, new Intent(ctx(), MenuVendasActivity.class)
				.putExtra("acao", acao).putExtra("codigo", acao < 3 ? 7 : 0));
		// The latest dialog before the click, so that a dialog opened by the click can be told
		// apart from it.
		AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
		ListView l = lista(menu, R.id.listMenuVendas);
		// Entries past the menu's end give "-", which lets each expected row also prove the menu's
		// length.
		if (posicao >= l.getCount())
			return "-";
		clicarLinha(l, posicao);
		// Outcomes are checked in order: a started screen, then a new dialog, then a finishing
		// menu's result code; anything else is "nada".
		Intent aberta = shadowOf(menu).getNextStartedActivity();
		if (aberta != null)
			return "classificar" + aberta.getIntExtra("acao", -1);
		if (ShadowAlertDialog.getLatestAlertDialog() != antes)
			return "confirmar";
		return menu.isFinishing() ? String.valueOf(shadowOf(menu).getResultCode()) : "nada";
	}

	@Test
	public void cadaEntradaDoMenuDeVendasPorAcao() {
		// One row per acao, each ending in "-" so an extra entry would fail the test.
		String[][] esperado = {
				{"123", "confirmar", "classificar0", "7", "8", "-"},
				{"123", "confirmar", "classificar1", "321", "121", "6", "8", "-"},
				{"123", "confirmar", "classificar1", "321", "121", "6", "8", "-"},
				{"158", "classificar0", "7", "8", "-"},
				{"158", "classificar1", "321", "6", "8", "-"}};
		for (int acao = 0; acao < esperado.length; acao++)
			for (int posicao = 0; posicao < esperado[acao].length; posicao++)
				assertEquals("acao " + acao + ", entrada " + posicao, esperado[acao][posicao], entrada(acao, posicao));
	}

	@Test
	public void cancelaUmaEAsSelecionadasEAtualizaOTotal() throws Exception {
		carregarCatalogo();
		int c = cliente("Maria");
		// The total works out as 2×25 + 1.5×37.8 + 1×59.8 = 50 + 56.7 + 59.8 = 166.50.
		venda(c, 101, 0, 2, 25, "2024-01-01", 0);
		venda(c, 102, 0, 1.5, 37.8, "2024-01-01", 0);
		venda(c, 202, 0, 1, 59.8, "2024-01-01", 0);
		VendasActivity v = abrir(VendasActivity.class, new Intent(ctx(), VendasActivity.class).putExtra("acao", 1));
		assertEquals("Qtde. Vendas: 3/Valor Total: R$ 166,50", texto(v, R.id.txtTotais));
		ListView l = lista(v, R.id.listVendas);
		// A long click on the first row opens the menu for that single sale, whose second entry
		// cancels it.
		l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
		Intent m = shadowOf(v).getNextStartedActivityForResult().intent;
		MenuVendasActivity menu = abrir(MenuVendasActivity.class, m);
		clicarLinha(lista(menu, R.id.listMenuVendas), 1);
		// Here the confirmation appears on the menu and names the product and client; it is
		// answered before the menu's result returns to the list.
		confirmar("Deseja realmente cancelar a venda do produto BR101, para o(a) cliente Maria?"
				+ "\nEsta operação não poderá ser desfeita.");
		shadowOf(v).receiveResult(m, shadowOf(menu).getResultCode(), null);
		assertEquals("BR102 CL202", codigos(v));
		// After the first sale is gone: 166.50 − 50 = 116.50.
		assertEquals("Qtde. Vendas: 2/Valor Total: R$ 116,50", texto(v, R.id.txtTotais));

		v.findViewById(R.id.cbSelecionarTudo).performClick();
		v.abrirMenu(null);
		m = shadowOf(v).getNextStartedActivityForResult().intent;
		menu = abrir(MenuVendasActivity.class, m);
		// With every row selected, the first entry cancels; this time the confirmation appears on
		// the list after the result comes back.
		clicarLinha(lista(menu, R.id.listMenuVendas), 0);
		shadowOf(v).receiveResult(m, shadowOf(menu).getResultCode(), null);
		confirmar("Deseja realmente cancelar as vendas selecionadas?");
		assertEquals("", codigos(v));
		assertEquals(0, inteiro("select count(*) from itensvendas"));
		assertEquals("Qtde. Vendas: 0/Valor Total: R$ 0,00", texto(v, R.id.txtTotais));
		// With no rows left, the empty-list panel is shown.
		assertEquals(View.VISIBLE, v.findViewById(R.id.linearNenhumaVenda).getVisibility());

		v.abrirMenu(null);
		m = shadowOf(v).getNextStartedActivityForResult().intent;
		menu = abrir(MenuVendasActivity.class, m);
		// The fourth entry makes the list start the acao 0 list and finish itself.
		clicarLinha(lista(menu, R.id.listMenuVendas), 3);
		shadowOf(v).receiveResult(m, shadowOf(menu).getResultCode(), null);
		assertEquals(0, shadowOf(v).getNextStartedActivity().getIntExtra("acao", -1));
		assertTrue(v.isFinishing());
	}

	@Test
	public void listaDeVendasQueNaoAbreDevolveNull() {
		// Without the table the DAO's query can't run, and lista returns null rather than
		// throwing.
		sql("drop table itensvendas");
		assertNull(new ItensVendasDAO(ctx()).lista(1, 1, 0));
	}

	@Test
	public void telaDeVendasFechadaDeixaDeOuvirAsMarcacoes() throws Exception {
		carregarCatalogo();
		venda(cliente("Maria"), 101, 0, 1, 25, "2024-01-01", 0);
		// A first list is fully destroyed before the second opens; a tick on the second must not
		// reach the destroyed screen's select-all box.
		ActivityController<VendasActivity> transmitidas = Robolectric.buildActivity(VendasActivity.class,
				new Intent(ctx(), VendasActivity.class).putExtra("acao", 0)).setup();
		transmitidas.pause().stop().destroy();
		VendasActivity v = abrir(VendasActivity.class, new Intent(ctx(), VendasActivity.class).putExtra("acao", 1));
		ListView l = lista(v, R.id.listVendas);
		// Ticking the only row makes every row checked, so select-all becomes checked too.
		l.getAdapter().getView(0, null, l).findViewById(R.id.linearCheck).performClick();
		idle();
		assertTrue(((CheckBox) v.findViewById(R.id.cbSelecionarTudo)).isChecked());
		assertFalse(((CheckBox) transmitidas.get().findViewById(R.id.cbSelecionarTudo)).isChecked());
	}

	// ---- job 13: transmission

	/** Selects every sale, chooses "Transmitir" in the screen's menu; linked, the user confirms. */
	static void pedirTransmissao(VendasActivity v) {
		v.findViewById(R.id.cbSelecionarTudo).performClick();
		v.abrirMenu(null);
		Intent m = shadowOf(v).getNextStartedActivityForResult().intent;
		MenuVendasActivity menu = abrir(MenuVendasActivity.class, m);
		// The third entry is Transmitir; once its result returns, the list either asks for
		// confirmation or, when unlinked, starts the linking screens.
		clicarLinha(lista(menu, R.id.listMenuVendas), 2);
		shadowOf(v).receiveResult(m, shadowOf(menu).getResultCode(), null);
	}

	/**
	 * The last progress screen, kept so a test can read its final status after it has closed.
	 */
	static ProgressActivity progresso;

	/** Confirms, runs the service to its end, closes the progress window; returns what DialogoActivity says, the other screens opened. */
	static String transmitir(VendasActivity v, List<Intent> abertas) throws Exception {
		// Empties the queue of started activities, so only those started by this transmission are
		// collected at the end.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		confirmar(ctx().getString(R.string.ConfirmaTransmitir));
		ActivityController<ProgressActivity> janela = Robolectric.buildActivity(ProgressActivity.class,
				shadowOf(v).getNextStartedActivity()).setup();
		progresso = janela.get();
		assertTrue(v.isFinishing());
		servico(TransmitirVendasService.class);
		// Transmission is over once the service instance is gone and the progress screen has
		// finished itself.
		esperar(() -> !TransmitirVendasService.isInstanceCreated() && janela.get().isFinishing());
		janela.pause().stop().destroy();
		String mensagem = null;
		Intent a;
		// If several DialogoActivity intents were started, the last one's message wins; other
		// screens go to abertas in start order.
		while ((a = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (a.getComponent().getClassName().equals(DialogoActivity.class.getName()))
				mensagem = texto(abrir(DialogoActivity.class, a), R.id.txtDialogMensagem);
			else
				abertas.add(a);
		return mensagem;
	}

	static String notificacao() {
		NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the text of notification 1 from the standard "android.text" extra.
		return shadowOf(nm).getNotification(1).extras.getCharSequence("android.text").toString();
	}

	static boolean pedidoAberto() throws Exception {
		// An open-order entry for client 1001 in the server's state file changes which closing
		// instruction the dialog shows.
		return new String(Files.readAllBytes(new File("target/servidor/estado.properties").toPath())).contains("pedido.aberto.1001=");
	}

	@Test
	public void transmiteDepoisDeVincularEGuardaCadaResposta() throws Exception {
		carregarCatalogo();
		// Unlinked, so that transmission first goes through the linking screens.
		vincular(0);
		int c = cliente("Maria");
		// Six sales, each meant to draw a different server answer, as the esperado rows below
		// record.
		int ok = venda(c, 101, 0, 2, 25, "2024-01-01", 0);
		int pouco = venda(c, 102, 0, 5, 37.8, "2024-01-02", 0);
		int esgotado = venda(c, 201, 0, 1, 48, "2024-01-03", 0);
		int primeira = venda(c, 301, 2, 1, 64, "2024-01-04", 0);
		int repetida = venda(c, 301, 2, 2, 64, "2024-01-05", 0);
		int fracao = venda(c, 202, 0, 0.4, 59.8, "2024-01-06", 0);
		// Read before transmitting, because after this transmission the client has an open order.
		boolean aberto = pedidoAberto();
		VendasActivity v = abrir(VendasActivity.class, new Intent(ctx(), VendasActivity.class).putExtra("acao", 1));
		pedirTransmissao(v);

		// no linked client: the linking screens first, then transmission resumes on their OK
		Intent vinc = shadowOf(v).getNextStartedActivityForResult().intent;
		assertEquals("transmitirVendas", vinc.getStringExtra("acao"));
		MsgVinculacaoActivity msg = abrir(MsgVinculacaoActivity.class, vinc);
		assertEquals(ctx().getString(R.string.VinculacaoImagem4), texto(msg, R.id.txtMsgVinculacao));
		msg.findViewById(R.id.btOK).performClick();
		Intent login = shadowOf(msg).getNextStartedActivity();
		// FORWARD_RESULT lets the login screen's result skip the message screen and go straight to
		// the list.
		assertTrue("o resultado do login volta às vendas", (login.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		LoginImagemActivity li = abrir(LoginImagemActivity.class, login);
		((EditText) li.findViewById(R.id.edtCidade)).setText("maria.souza@example.com");
		((EditText) li.findViewById(R.id.edtSenha)).setText("flor2013");
		li.findViewById(R.id.btOK).performClick();
		// Login finishes only after its work is done, so the test waits for that.
		esperar(li::isFinishing);
		assertEquals(1001, Session.getCodCliente(ctx()));
		// The login's result comes back under the linking request, which resumes the transmission.
		shadowOf(v).receiveResult(vinc, shadowOf(li).getResultCode(), null);

		List<Intent> abertas = new ArrayList<Intent>();
		String mensagem = transmitir(v, abertas);
		assertEquals("Transmissão concluída!\n" + ctx().getString(R.string.msgItensNaoInseridos) + "\n"
				+ ctx().getString(aberto ? R.string.InstrucaoFinalizacao2 : R.string.InstrucaoFinalizacao), mensagem);
		assertEquals("Transmissão concluída!", notificacao());
		// The first other screen started is the alert list, acao 2.
		Intent alertas = abertas.get(0);
		assertEquals(2, alertas.getIntExtra("acao", -1));

		// erro, resposta, retqtde and the order, as the server answered each item
		int[][] esperado = {{ok, 0, 0, 2, 1}, {pouco, 0, 1, 3, 0}, {esgotado, 0, 2, 0, 0}, {primeira, 0, 0, 1, 1},
				{repetida, 0, 4, 3, 0}, {fracao, 2, 0, 0, 0}};
		for (int[] e : esperado)
			assertEquals("venda " + e[0], e[1] + " " + e[2] + " " + e[3] + " " + e[4], consulta(
					"select erro || ' ' || resposta || ' ' || retqtde || ' ' || (codpedido > 0) from itensvendas where _id = ?",
					String.valueOf(e[0])));
		// The server writes its mail to outbox.txt; the order mail goes to the address entered at
		// login.
		String outbox = new String(Files.readAllBytes(new File("target/servidor/outbox.txt").toPath()));
		assertTrue(outbox.contains("Para: maria.souza@example.com\nAssunto: Pedido "));

		// the refused ones are listed with their alert text
		VendasActivity comAlerta = abrir(VendasActivity.class, alertas);
		// Only the four refused or changed sales are listed, in code order; the accepted ones are
		// absent.
		assertEquals("BR102 CL201 CL202 PL301", codigos(comAlerta));
		String[] textos = {"Estoque insuficiente: foram incluídas no pedido somente 3 unidade(s).",
				"Produto esgotado: a venda não foi incluída no pedido.",
				"Quantidade inválida: a venda não foi incluída no pedido.",
				"O produto já constava no pedido: a quantidade foi somada, total de 3 unidade(s)."};
		ListView l = lista(comAlerta, R.id.listVendas);
		for (int i = 0; i < textos.length; i++) {
			// Each row's fifth menu entry shows that sale's alert text; the texts follow the row
			// order above.
			l.getOnItemLongClickListener().onItemLongClick(l, null, i, i);
			Intent m = shadowOf(comAlerta).getNextStartedActivityForResult().intent;
			MenuVendasActivity menu = abrir(MenuVendasActivity.class, m);
			clicarLinha(lista(menu, R.id.listMenuVendas), 4);
			shadowOf(comAlerta).receiveResult(m, shadowOf(menu).getResultCode(), null);
			assertEquals(textos[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void transmissaoDistingueAsRespostasDoPedido() throws Exception {
		carregarCatalogo();
		int c = cliente("Maria");

		// an unknown client: the order isn't created and the sales stay as they were
		vincular(9999);
		venda(c, 201, 0, 1, 48, "2024-01-01", 0);
		VendasActivity v = abrir(VendasActivity.class, new Intent(ctx(), VendasActivity.class).putExtra("acao", 1));
		pedirTransmissao(v);
		List<Intent> abertas = new ArrayList<Intent>();
		assertEquals(ctx().getString(R.string.ErroCriacaoPedido), transmitir(v, abertas));
		assertEquals("Houve um erro na transmissão das vendas.", notificacao());
		// resposta stays 0, so no answer was stored for the sale.
		assertEquals(0, inteiro("select resposta from itensvendas"));
		// The first run's progress screen, checked after the second run.
		ProgressActivity fechada = progresso;

		// nothing accepted: the alert list opens
		vincular(1001);
		v = abrir(VendasActivity.class, new Intent(ctx(), VendasActivity.class).putExtra("acao", 1));
		pedirTransmissao(v);
		abertas.clear();
		// Linked again, the order is created, but the only sale, which drew resposta 2 in earlier
		// tests, is not accepted.
		assertEquals(ctx().getString(R.string.msgNenhumItemInserido), transmitir(v, abertas));
		// The closed progress screen still shows the status it reached when creating the order
		// failed.
		assertEquals("Criando o pedido no servidor...", texto(fechada, R.id.txtStatusTransmissao));
		assertEquals(2, abertas.get(0).getIntExtra("acao", -1));

		// the client's order is open now: the next sales join it
		sql("delete from itensvendas");
		venda(c, 202, 0, 1, 59.8, "2024-01-01", 0);
		v = abrir(VendasActivity.class, new Intent(ctx(), VendasActivity.class).putExtra("acao", 1));
		pedirTransmissao(v);
		abertas.clear();
		// With nothing refused, no screen besides the dialog opens, and the instruction for an
		// already open order is shown.
		assertEquals("Transmissão concluída!\n" + ctx().getString(R.string.InstrucaoFinalizacao2), transmitir(v, abertas));
		assertEquals(0, abertas.size());
		Properties estado = new Properties();
		estado.load(new FileInputStream("target/servidor/estado.properties"));
		// The sale's stored order code equals the open order the server recorded, and no sale is
		// left without an order.
		assertEquals(estado.getProperty("pedido.aberto.1001"), new ItensVendasDAO(ctx()).lista(1, 0, 0).get(0).getCodigoPedido());
		assertEquals(0, inteiro("select count(*) from itensvendas where codpedido = 0"));
	}
}
