/*
 * Exercises the catalogue screens under Robolectric: the category menu, product lists with their
 * prices and filters, search, the detail screen with related products and an enlarged photo, stock
 * lookups against the server, and sharing links. Each test starts logged out with a freshly loaded
 * catalogue from Hospedeiro. Helpers open screens from intents and read back what the rows and
 * dialogs show, so assertions compare visible text. The ProdutosDAO tests call the data layer
 * directly to pin down filter order, titles and pricing by type.
 */
package br.com.jalnevan.cadif;

import static br.com.jalnevan.cadif.Hospedeiro.abrir;
import static br.com.jalnevan.cadif.Hospedeiro.idle;
import static br.com.jalnevan.cadif.Hospedeiro.vincular;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import org.robolectric.shadows.ShadowDialog;

/** Catalogue menu, product lists, search, product detail, enlarged photo, stock and sharing. */
@RunWith(CadifTestRunner.class)
public class CatalogoTest {
	/**
	 * Kept only when a test opens the home screen, so fechar can tear it down.
	 */
	private ActivityController<MainActivity> home;

	@Before
	public void preparar() throws Exception {
		Session.logout();
		Session.avisadoVinculacao = true;
		// Loads the five-product catalogue that every test below relies on.
		Hospedeiro.carregarCatalogo();
	}

	@After
	public void fechar() throws Exception {
		if (home != null)
			home.pause().stop().destroy();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Opens the product list for a "category-type-finish" string; for example "1-1-1" gives the
	 * same title as getActivityTitle("1", "1", "1", null).
	 */
	private static ProdutosActivity lista(String parametros) {
		return abrir(ProdutosActivity.class, new Intent(app(), ProdutosActivity.class).putExtra("parametros", parametros));
	}

	private static String texto(View tela, int id) {
		return ((TextView) tela.findViewById(id)).getText().toString();
	}

	/** "codigo preço" of each row the list shows. */
	private static String linhas(ProdutosActivity tela) {
		ListView lv = (ListView) tela.findViewById(R.id.listSubItens);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View linha = lv.getAdapter().getView(i, null, lv);
			s.append(i > 0 ? ", " : "").append(texto(linha, R.id.txtCodigo)).append(' ').append(texto(linha, R.id.txtPreco));
		}
		// Currency formatting puts a non-breaking space after "R$", replaced here so expected
		// strings can use an ordinary space.
		return s.toString().replace('\u00a0', ' ');
	}

	/**
	 * Product codigos joined by single spaces, in the order the DAO returned them.
	 */
	private static String codigos(List<ProdutosVO> produtos) {
		StringBuilder s = new StringBuilder();
		for (ProdutosVO p : produtos)
			s.append(s.length() > 0 ? " " : "").append(p.getCodigo());
		return s.toString();
	}

	/**
	 * Clicks a list row and opens the detail screen from the intent that click started.
	 */
	private static ProdutoActivity detalhe(ProdutosActivity lista, int linha) {
		shadowOf((ListView) lista.findViewById(R.id.listSubItens)).performItemClick(linha);
		return abrir(ProdutoActivity.class, shadowOf(lista).getNextStartedActivity());
	}

	/**
	 * Sharing goes through a chooser; this unwraps the inner ACTION_SEND intent and returns its
	 * text.
	 */
	private static String compartilhado(Activity tela) {
		Intent chooser = shadowOf(tela).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		return envio.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The shown views whose text or description is the given word. */
	private static ArrayList<View> visiveis(View raiz, String texto) {
		ArrayList<View> achadas = new ArrayList<View>();
		raiz.findViewsWithText(achadas, texto, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return achadas;
	}

	/** Opens the stock screen for a product and waits for the reply or an error message. */
	private static DisponibilidadeActivity disponibilidade(int cod) throws Exception {
		// The dialog shown before opening is kept so an older dialog isn't taken for this screen's
		// reply.
		final AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
		final DisponibilidadeActivity tela = abrir(DisponibilidadeActivity.class,
				new Intent(app(), DisponibilidadeActivity.class).putExtra("codProduto", cod));
		// Done once the content panel appears or a new dialog shows; a true result is required, so
		// a timeout fails the test.
		assertTrue(Hospedeiro.esperar(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return tela.findViewById(R.id.linearConteudo).getVisibility() == View.VISIBLE || (d != antes && d.isShowing());
			}
		}));
		return tela;
	}

	/**
	 * Expects the failure case: content stays hidden and an "Erro" dialog gives the message
	 * returned.
	 */
	private static String erroDisponibilidade(int cod) throws Exception {
		DisponibilidadeActivity tela = disponibilidade(cod);
		assertEquals(View.GONE, tela.findViewById(R.id.linearConteudo).getVisibility());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Erro", shadowOf(d).getTitle());
		return shadowOf(d).getMessage().toString();
	}

	/**
	 * The home menu opens the category list; picking an indented entry passes its three codes,
	 * closes the menu and lists that entry's single product.
	 */
	@Test
	public void menuDaInicioListaEntradasEAbreProdutosDaEscolhida() {
		// Today's date as the last update date before the home screen opens.
		app().getSharedPreferences("Global", Context.MODE_PRIVATE).edit()
				.putString("dataUltimaAtualizacao", new SimpleDateFormat("yyyyMMdd").format(new Date())).commit();
		home = Robolectric.buildActivity(MainActivity.class).setup();
		visiveis(home.get().getWindow().getDecorView(), app().getString(R.string.menu_produtos)).get(0).performClick();
		GeraMenu menu = abrir(GeraMenu.class, shadowOf(home.get()).getNextStartedActivity());

		ListView lv = (ListView) menu.findViewById(R.id.listItens);
		assertEquals(5, lv.getAdapter().getCount());
		View brincos = lv.getAdapter().getView(0, null, lv), argolas = lv.getAdapter().getView(1, null, lv);
		assertEquals("Brincos", texto(brincos, R.id.txtItem));
		assertEquals("Argolas douradas", texto(argolas, R.id.txtItem));
		// A sub-entry sits further right than its parent through larger left padding.
		assertTrue(argolas.findViewById(R.id.RelativeItemMenu).getPaddingLeft() > brincos.findViewById(R.id.RelativeItemMenu).getPaddingLeft());

		shadowOf(lv).performItemClick(1);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals("1-1-1", intent.getStringExtra("parametros"));
		assertTrue(menu.isFinishing());
		ProdutosActivity produtos = abrir(ProdutosActivity.class, intent);
		assertEquals("Brincos - Argolas - Folheados a ouro", produtos.getTitle());
		assertEquals("1 produtos encontrados", texto(produtos.getWindow().getDecorView(), R.id.txtRegistros));
		assertEquals("BR101 R$ 25,00", linhas(produtos));
	}

	/**
	 * An entry with no products shows a count of zero and a notice whose OK button closes the
	 * list.
	 */
	@Test
	public void entradaSemProdutosAvisaEFechaNoOK() {
		ProdutosActivity produtos = lista("3-1-0");
		assertEquals("0 produtos encontrados", texto(produtos.getWindow().getDecorView(), R.id.txtRegistros));
		AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(aviso).getMessage().toString().startsWith("Nenhum produto encontrado"));
		aviso.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(produtos.isFinishing());
	}

	/**
	 * Search refuses fewer than three letters and keeps the dialog open; with a valid word it
	 * closes and opens the result list, newest code first.
	 */
	@Test
	public void buscaPedeTresLetrasEAbreOResultado() {
		ProdutosActivity produtos = lista("2-0-0");
		produtos.findViewById(R.id.imgBuscar).performClick();
		idle();
		Dialog busca = ShadowDialog.getLatestDialog();
		EditText palavra = (EditText) busca.findViewById(R.id.edtTextoBusca);

		palavra.setText("ab");
		busca.findViewById(R.id.btMenuProdutos).performClick();
		idle();
		assertEquals("É necessário digitar uma palavra com pelo menos 3 caracteres!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(busca.isShowing());
		assertNull(shadowOf(produtos).getNextStartedActivity());

		palavra.setText("argola");
		busca.findViewById(R.id.btMenuProdutos).performClick();
		idle();
		assertFalse(busca.isShowing());
		ProdutosActivity resultado = abrir(ProdutosActivity.class, shadowOf(produtos).getNextStartedActivity());
		assertEquals("Resultado da busca por \"argola\"", resultado.getTitle());
		assertEquals("BR102 R$ 37,80, BR101 R$ 25,00", linhas(resultado));

		// The bar's buttons: home over the stack, the catalogue menu, back.
		resultado.findViewById(R.id.imgInicio).performClick();
		// Home is reached with FLAG_ACTIVITY_CLEAR_TOP, so the screens above it are cleared rather
		// than stacked again.
		Intent inicio = shadowOf(resultado).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), inicio.getComponent().getClassName());
		assertTrue((inicio.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		resultado.findViewById(R.id.imgProdutos).performClick();
		assertEquals(GeraMenu.class.getName(), shadowOf(resultado).getNextStartedActivity().getComponent().getClassName());
		resultado.findViewById(R.id.imgVoltar).performClick();
		assertTrue(resultado.isFinishing());
	}

	/**
	 * The detail screen for the first row hides "Anterior"; stepping next to CL202 hides
	 * "Próximo", hides the options text and shows previous, and its related list, photo, stock and
	 * share act on CL202.
	 */
	@Test
	public void detalheNavegaNaListaMostraOpcoesRelacionadosEFoto() {
		// Linking customer 1001 is what makes the share link available.
		vincular(1001);
		ProdutoActivity produto = detalhe(lista("3-0-0"), 0);
		assertEquals("Pulseiras", produto.getTitle());
		View tela = produto.getWindow().getDecorView();
		assertEquals("PL301", texto(tela, R.id.txtCodigo));
		assertEquals("Pulseira bracelete rígida folheada a ouro 18k", texto(tela, R.id.txtDescricao));
		assertEquals("6 cm", texto(tela, R.id.txtDimensoes));
		assertEquals("P, M, G", texto(tela, R.id.txtOpcoes));
		assertEquals("R$ 64,00", texto(tela, R.id.txtPreco).replace('\u00a0', ' '));
		assertNotNull(((ImageView) produto.findViewById(R.id.imgFigura)).getDrawable());
		assertTrue(visiveis(tela, "Anterior").isEmpty());

		produto.findViewById(R.id.imgNext).performClick();
		assertEquals("CL202", texto(tela, R.id.txtCodigo));
		assertEquals(View.GONE, produto.findViewById(R.id.txtOpcoes).getVisibility());
		assertTrue(visiveis(tela, "Próximo").isEmpty());
		assertTrue(produto.findViewById(R.id.imgPrevious).isShown());

		// Related products unfold on the button; a row opens that product.
		assertEquals("Produtos relacionados (1)", texto(tela, R.id.btShowRelacionados));
		produto.findViewById(R.id.btShowRelacionados).performClick();
		LinearLayout relacionados = (LinearLayout) produto.findViewById(R.id.lRelacionados);
		assertTrue(relacionados.isShown());
		assertEquals("CL201", texto(relacionados.getChildAt(0), R.id.txtCodigo2));
		relacionados.getChildAt(0).performClick();
		ProdutoActivity relacionado = abrir(ProdutoActivity.class, shadowOf(produto).getNextStartedActivity());
		assertEquals("Relacionado ao produto CL202", relacionado.getTitle());
		assertEquals("CL201", texto(relacionado.getWindow().getDecorView(), R.id.txtCodigo));

		// The enlarged photo uses the shown product's description as the image's content
		// description.
		produto.findViewById(R.id.lfotoAmpliada).performClick();
		FotoAmpliadaActivity foto = abrir(FotoAmpliadaActivity.class, shadowOf(produto).getNextStartedActivity());
		assertEquals("Corrente com coração prateada", foto.findViewById(R.id.imgFigura).getContentDescription());
		assertNotNull(((ImageView) foto.findViewById(R.id.imgFigura)).getDrawable());

		// Stock and share act on the product shown, as from the list row.
		produto.findViewById(R.id.imgEstoque).performClick();
		assertEquals(202, shadowOf(produto).getNextStartedActivity().getIntExtra("codProduto", 0));
		produto.findViewById(R.id.imgCompartilhar).performClick();
		assertTrue(compartilhado(produto).endsWith("http://www.loja.example/1001/detalhes_prod.asp?id=202"));
	}

	/**
	 * The stock icon on a list row sends that row's product code; product 102 is answered as
	 * available with an estimate and a note.
	 */
	@Test
	public void estoqueDaLinhaMostraADisponibilidade() throws Exception {
		ProdutosActivity produtos = lista("1-0-0");
		ListView lv = (ListView) produtos.findViewById(R.id.listSubItens);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.imgEstoque).performClick();
		Intent intent = shadowOf(produtos).getNextStartedActivity();
		assertEquals(102, intent.getIntExtra("codProduto", 0));

		DisponibilidadeActivity tela = disponibilidade(102);
		assertEquals(View.GONE, tela.findViewById(R.id.linearAguarde).getVisibility());
		assertEquals("Disponibilidade do produto BR102", texto(tela.getWindow().getDecorView(), R.id.txtTitulo));
		assertEquals("O produto BR102 está disponível.", texto(tela.getWindow().getDecorView(), R.id.txtDisponibilidade));
		assertEquals("Restam poucas unidades! Estoque previsto para aproximadamente 5 dias.", texto(tela.getWindow().getDecorView(), R.id.txtTempoEstimado));
		assertEquals("Obs.: previsão calculada com base nas vendas dos últimos 30 dias.", texto(tela.getWindow().getDecorView(), R.id.txtObs));
	}

	/**
	 * Three replies for three products: sold out clears the estimate and note, otherwise the
	 * estimate reads "more than 20 days" or a day count.
	 */
	@Test
	public void niveisDaRespostaDeEstoque() throws Exception {
		View esgotado = disponibilidade(201).getWindow().getDecorView();
		assertEquals("O produto CL201 está esgotado.", texto(esgotado, R.id.txtDisponibilidade));
		assertEquals("", texto(esgotado, R.id.txtTempoEstimado));
		assertEquals("", texto(esgotado, R.id.txtObs));
		assertEquals("Estoque previsto para aproximadamente mais de 20 dias.",
				texto(disponibilidade(202).getWindow().getDecorView(), R.id.txtTempoEstimado));
		assertEquals("Estoque previsto para aproximadamente 3 dias.",
				texto(disponibilidade(101).getWindow().getDecorView(), R.id.txtTempoEstimado));
	}

	/**
	 * An unknown product and an unreachable server give two different error messages.
	 */
	@Test
	public void estoqueDesconhecidoOuServidorForaDoArMostramErro() throws Exception {
		// A product the supplier's stock doesn't know: the server answers "0".
		SQLiteDatabase db = new DBHelper(app()).getDatabase();
		// Product 401 exists locally only, so the server has no stock for it.
		db.execSQL("insert into produtos (cod, codigo, descricao) values (?, ?, ?)", new Object[] {401, "AN401", "Anel"});
		db.close();
		assertEquals(app().getString(R.string.msgErroServidor), erroDisponibilidade(401));

		// The stand-in runs outside Robolectric's class loader: stop that one, and start it again after.
		Class<?> servidor = ClassLoader.getSystemClassLoader().loadClass("servidor.Servidor");
		servidor.getMethod("parar").invoke(null);
		try {
			assertEquals(app().getString(R.string.msgErroSistema), erroDisponibilidade(101));
		} finally {
			servidor.getMethod("iniciar").invoke(null);
		}
	}

	/**
	 * Sharing shows on a row only once a customer is linked; the text joins a fixed slogan, the
	 * product description and a link with the customer and product codes.
	 */
	@Test
	public void compartilharSoComClienteVinculado() {
		ProdutosActivity produtos = lista("2-0-0");
		ListView lv = (ListView) produtos.findViewById(R.id.listSubItens);
		assertTrue(visiveis(lv.getAdapter().getView(0, null, lv), "Compartilhar").isEmpty());

		vincular(1001);
		// The row is built again, because the one built before linking still lacks the share icon.
		View linha = lv.getAdapter().getView(0, null, lv);
		assertEquals(View.VISIBLE, linha.findViewById(R.id.imgCompartilhar).getVisibility());
		linha.findViewById(R.id.imgCompartilhar).performClick();
		assertEquals("Conheça os mais lindos folheados do mercado.\nCorrente com coração prateada\nhttp://www.loja.example/1001/detalhes_prod.asp?id=202",
				compartilhado(produtos));

		// The promotion screen shares the same slogan with the customer's catalogue link and no
		// product.
		DivulgarActivity divulgar = Robolectric.buildActivity(DivulgarActivity.class).setup().get();
		visiveis(divulgar.getWindow().getDecorView(), "Compartilhar").get(0).performClick();
		assertEquals("Conheça os mais lindos folheados do mercado.\nhttp://www.catalogo.example/1001", compartilhado(divulgar));
	}

	@Test
	public void ordemDosFiltrosETitulosDoProdutosDAO() {
		ProdutosDAO dao = new ProdutosDAO(app());
		// Category first (type and finish narrow it, the keyword is ignored), then type or finish,
		// then the keyword, then the code; newest code first, all products by codigo.
		assertEquals("BR102 BR101", codigos(dao.lista("1", "0", "0", "colar")));
		assertEquals("BR102", codigos(dao.lista("1", "1", "2", null)));
		assertEquals("CL202 CL201", codigos(dao.lista("0", "2", "0", "argola")));
		assertEquals("CL202 BR102", codigos(dao.lista("0", "0", "2", "")));
		assertEquals("CL202 CL201", codigos(dao.lista("0", "0", "0", "corrente")));
		// With only a code, just that product comes back; with a keyword, the keyword's matches
		// replace it.
		assertEquals("PL301", codigos(dao.getProdutoByCod(301, "0", "0", "0", "")));
		assertEquals("BR102 BR101", codigos(dao.getProdutoByCod(301, "0", "0", "0", "argola")));
		assertEquals("BR101 BR102 CL201 CL202 PL301", codigos(dao.lista("0", "0", "0", "")));

		assertEquals("Brincos - Argolas - Folheados a ouro", dao.getActivityTitle("1", "1", "1", null));
		assertEquals("Brincos - Folheados a ródio", dao.getActivityTitle("1", "0", "2", "argola"));
		assertEquals("Correntes - Folheados a ouro", dao.getActivityTitle("0", "2", "1", null));
		assertEquals("Folheados a ródio", dao.getActivityTitle("0", "0", "2", "argola"));
		assertEquals("Resultado da busca por \"argola\"", dao.getActivityTitle("0", "0", "0", "argola"));
		// With no filter and an empty keyword the title is empty.
		assertEquals("", dao.getActivityTitle("0", "0", "0", ""));
	}

	/**
	 * Each product's row price follows its pricing type; for example 102 is type 2 with 50
	 * percent, so 18.90 plus 50 percent is 28.35.
	 */
	@Test
	public void precoDaLinhaPorTipoDePrecificacao() {
		ProdutosDAO dao = new ProdutosDAO(app());
		salvarPreco(dao, 101, 1, 19.9, 0);
		salvarPreco(dao, 102, 2, 0, 50);
		salvarPreco(dao, 201, 0, 30, 30);
		// Type 1: the stored resale price; type 2: wholesale (18.90) plus the percentage; other: 0.
		assertEquals("BR101 R$ 19,90, BR102 R$ 28,35, CL201 R$ 0,00, CL202 R$ 59,80, PL301 R$ 64,00",
				linhas(abrir(ProdutosActivity.class, new Intent(app(), ProdutosActivity.class).putExtra("palavraChave", ""))));
	}

	/**
	 * Saves only the code and pricing fields of a product and fails the test if salvar reports
	 * false.
	 */
	private static void salvarPreco(ProdutosDAO dao, int cod, int tipo, double preco, double percentual) {
		ProdutosVO p = new ProdutosVO();
		p.setCod(cod);
		p.setTipoPrecificacao(tipo);
		p.setPrecoRevenda(preco);
		p.setPercentualLucro(percentual);
		assertTrue(dao.salvar(p));
	}
}
