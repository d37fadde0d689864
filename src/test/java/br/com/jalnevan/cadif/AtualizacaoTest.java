/*
 * Drives the catalogue update, the periodic pending-work check, and database backup and restore
 * through the real screens and services under Robolectric, checking the resulting database rows,
 * preferences, photo folder and messages. Tests share the helpers of PrecosTest for loading,
 * confirming dialogs and waiting on services. abrirHome builds the home screen and cancels its own
 * timer so that only the test starts an update. Each test starts logged out with both warning
 * flags already set, and fechar tears down whatever home screen a test left open.
 */
package br.com.jalnevan.cadif;

import static br.com.jalnevan.cadif.PrecosTest.aguardarServicos;
import static br.com.jalnevan.cadif.PrecosTest.app;
import static br.com.jalnevan.cadif.PrecosTest.carregar;
import static br.com.jalnevan.cadif.PrecosTest.confirmar;
import static br.com.jalnevan.cadif.PrecosTest.esperar;
import static br.com.jalnevan.cadif.PrecosTest.notificacao;
import static br.com.jalnevan.cadif.PrecosTest.prefs;
import static br.com.jalnevan.cadif.PrecosTest.servicosIniciados;
import static br.com.jalnevan.cadif.PrecosTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Product update, pending checks, backup and restore (jobs 17, 18, 19). */
@RunWith(CadifTestRunner.class)
public class AtualizacaoTest {
	/**
	 * Home screen controller opened by abrirHome; it stays null in tests that never open it, and
	 * fechar skips it then.
	 */
	ActivityController<MainActivity> home;

	/**
	 * Logs out and marks both notices as already shown before every test.
	 */
	@Before
	public void preparar() {
		Session.logout();
		Session.avisadoVinculacao = true;
		Session.avisadoAtualizacao = true;
	}

	@After
	public void fechar() {
		if (home != null)
			home.pause().stop().destroy();
	}

	/**
	 * Builds and fully sets up the home screen, then reaches its private timer by reflection so no
	 * automatic update fires while the test runs.
	 */
	MainActivity abrirHome() throws Exception {
		home = Robolectric.buildActivity(MainActivity.class).setup();
		((java.util.Timer) campo(home.get(), "timerAtual")).cancel(); // its update at 7 s would join the run
		return home.get();
	}

	/**
	 * Clicks the update button, accepts the "Confirmação" dialog, then waits for the started
	 * services to finish, in that order, because the update only begins after confirmation.
	 */
	void atualizarPelaHome() throws Exception {
		home.get().findViewById(R.id.btAtualizarProdutos).performClick();
		confirmar("Confirmação");
		aguardarServicos();
	}

	/**
	 * Takes the next activity the application started, checks it is the dialog screen, builds it
	 * from that same intent and returns "title: message".
	 */
	String dialogo() {
		Intent it = shadowOf(app()).getNextStartedActivity();
		assertEquals(DialogoActivity.class.getName(), it.getComponent().getClassName());
		Activity d = Robolectric.buildActivity(DialogoActivity.class, it).setup().get();
		return d.getTitle() + ": " + texto(d, R.id.txtDialogMensagem);
	}

	/**
	 * Opens the app's database through DBHelper; callers close it when done.
	 */
	static SQLiteDatabase db() {
		return new DBHelper(app()).getDatabase();
	}

	/**
	 * Sorted, so index 0 is the oldest backup, because the names are timestamps of the form
	 * yyyyMMddHHmmss.
	 */
	static String[] backups() {
		String[] nomes = new BackupDB(app()).getAvailablesBackups();
		Arrays.sort(nomes);
		return nomes;
	}

	/**
	 * A first update brings in five products, today's date, one backup and ten photos; a second
	 * finds nothing new but still repairs a damaged photo without adding a backup.
	 */
	@Test
	public void atualizaPelaHomeEUmaSegundaVezNaoHaNovidade() throws Exception {
		final MainActivity tela = abrirHome();
		final List<String> aviso = new ArrayList<String>();
		// Each "enableButtons" broadcast records "banner visible/button enabled", so the update is
		// expected to first show the banner with the button off, then hide it with the button on.
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				View banner = tela.findViewById(R.id.lAvisoAtualizacao);
				aviso.add((banner.getVisibility() == View.VISIBLE) + "/" + tela.findViewById(R.id.btAtualizarProdutos).isEnabled());
			}
		}, new IntentFilter("enableButtons"));
		atualizarPelaHome();
		assertEquals("[true/false, false/true]", aviso.toString());
		assertEquals(5, new ProdutosDAO(app()).lista("").size());
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), prefs().getString("dataUltimaAtualizacao", ""));
		assertEquals(1, backups().length);
		assertEquals(10, app().getDir("fotos", Context.MODE_PRIVATE).list().length);
		assertEquals("A atualização de produtos foi feita com sucesso!", notificacao());
		assertEquals("Aviso: Atualização de produtos realizada com sucesso!", dialogo());

		// Truncating 201.png to zero bytes checks that an update with no news still compares photo
		// sizes and fetches the file again.
		File foto = new File(app().getDir("fotos", Context.MODE_PRIVATE), "201.png");
		new FileOutputStream(foto).close(); // a photo whose size no longer matches
		atualizarPelaHome();
		assertEquals("Não haviam atualizações disponíveis no servidor.", notificacao());
		assertEquals("Aviso: Verificação de atualizações concluída! Não haviam atualizações disponíveis no site.", dialogo());
		// The repaired photo must have the same length as the copy under stubs/dados/imagens.
		assertEquals(new File("stubs/dados/imagens/201.png").length(), foto.length());
		// Still one backup, since the update found nothing to change.
		assertEquals(1, backups().length);
	}

	/**
	 * With the server stopped during an update, the old catalogue, price and last-update date all
	 * stay as they were.
	 */
	@Test
	public void servidorQueFalhaDeixaOCatalogoAntigo() throws Exception {
		carregar();
		// Old dates on every file and in the preference make sure the update actually tries to
		// download.
		db().execSQL("update atualizacoes set data2 = '2000-01-01 00:00:00'");
		prefs().edit().putString("dataUltimaAtualizacao", "20000101").commit();
		// The server class is loaded from the system class loader so the instance that answers
		// requests is the one stopped and restarted.
		Class<?> servidor = ClassLoader.getSystemClassLoader().loadClass("servidor.Servidor");
		servidor.getMethod("parar").invoke(null);
		try {
			abrirHome();
			atualizarPelaHome();
		} finally {
			// Restarted in finally so later tests still have a server even if the update throws.
			servidor.getMethod("iniciar").invoke(null);
		}
		assertEquals("Erro: Ocorreu erro na atualização de produtos! Tente novamente mais tarde.", dialogo());
		assertEquals("Erro na atualização de produtos! Tente novamente.", notificacao());
		assertEquals(5, new ProdutosDAO(app()).lista("").size());
		assertEquals(25.0, new ProdutosDAO(app()).getProdutoByCod(101).getPrecoRevenda(), 0.001);
		assertEquals("20000101", prefs().getString("dataUltimaAtualizacao", ""));
	}

	/**
	 * A refresh brings back only the file whose stored date differs, and new products take their
	 * pricing type and margin from the configuration in force at that moment.
	 */
	@Test
	public void soOArquivoDeDataDiferenteVoltaENovosProdutosTemPrecoPeloTipo() throws Exception {
		// Manual pricing (type 1) with 40 percent: product 101 then stores type 1 and a resale
		// price of 17.50.
		ConfiguracoesVO manual = new ConfiguracoesVO();
		manual.setTipoReajuste(1);
		manual.setPercentualLucro(40);
		new ConfiguracoesDAO(app()).alterar(manual, false);
		carregar();
		ProdutosVO brinco = new ProdutosDAO(app()).getProdutoByCod(101);
		assertEquals(1, brinco.getTipoPrecificacao());
		assertEquals(17.5, brinco.getPrecoRevenda(), 0.001);

		// Switching to automatic pricing (type 2) at 60 percent before the second load, so only
		// products added now take the new settings.
		ConfiguracoesVO automatico = new ConfiguracoesVO();
		automatico.setTipoReajuste(2);
		automatico.setPercentualLucro(60);
		new ConfiguracoesDAO(app()).alterar(automatico, false);
		// Removes 201's price, adds an orphan price for code 999 and empties categories, then
		// marks only produtos.xml as stale.
		SQLiteDatabase db = db();
		db.execSQL("delete from precos where cod = 201");
		db.execSQL("insert into precos (cod, precorevenda, tipoprecificacao, percentuallucro) values (999, 1, 1, 0)");
		db.execSQL("delete from categorias");
		db.execSQL("update atualizacoes set data2 = '2000-01-01 00:00:00' where arquivo = 'produtos.xml'");
		db.close();
		carregar();

		// Product 201 is priced again under the current settings: type 2 and 38.40, while 101
		// keeps its earlier 17.50.
		ProdutosVO colar = new ProdutosDAO(app()).getProdutoByCod(201);
		assertEquals(2, colar.getTipoPrecificacao());
		assertEquals(38.4, colar.getPrecoRevenda(), 0.001);
		assertEquals(17.5, new ProdutosDAO(app()).getProdutoByCod(101).getPrecoRevenda(), 0.001);
		db = db();
		// The orphan price for a code with no product is gone after the load.
		assertEquals(0, db.rawQuery("select cod from precos where cod = 999", null).getCount());
		assertEquals(0, db.rawQuery("select * from categorias", null).getCount()); // same date: not fetched again
		db.close();
		// The stored date of produtos.xml becomes the server's date once the file is applied.
		assertEquals("2025-06-02 08:00:00", new AtualizacoesDAO(app()).getDataAtualizacao("produtos.xml"));
	}

	/**
	 * A row that doesn't fit its table makes the whole update fail and leaves that file's date
	 * unchanged, so the next run fetches it again.
	 */
	@Test
	public void linhaQueNaoEntraNaTabelaFazAAtualizacaoFalhar() throws Exception {
		carregar();
		SQLiteDatabase db = db();
		// Recreating tipos with only _id makes inserting the rows of tipos.xml fail.
		db.execSQL("drop table tipos");
		db.execSQL("create table tipos (_id integer primary key)"); // a column of tipos.xml is missing
		db.execSQL("update atualizacoes set data2 = '2000-01-01 00:00:00' where arquivo = 'tipos.xml'");
		db.close();
		carregar();
		assertEquals("Erro na atualização de produtos! Tente novamente.", notificacao());
		assertEquals("2000-01-01 00:00:00", new AtualizacoesDAO(app()).getDataAtualizacao("tipos.xml"));
	}

	/**
	 * Opening a version 1 database adds the sales tables and the data2 column, records dbVersion 3
	 * and deletes backups taken with the old structure; at version 3 nothing is migrated again.
	 */
	@Test
	public void migraOBancoDaVersao1() throws Exception {
		// the asset database is version 1 (no sales tables, no data2) and no dbVersion is stored yet
		File pasta = app().getDir("backup", Context.MODE_PRIVATE);
		// An empty backup file placed before the first open, so the migration has something to
		// delete.
		new File(pasta, "20200101000000.db").createNewFile();
		SQLiteDatabase db = db();
		for (String tabela : new String[] { "itensvendas", "pedidos", "itenspedidos" })
			assertEquals(tabela, 1, db.rawQuery("select name from sqlite_master where name = ?", new String[] { tabela }).getCount());
		db.execSQL("insert into atualizacoes (arquivo) values ('x.xml')");
		Cursor c = db.rawQuery("select data2 from atualizacoes where arquivo = 'x.xml'", null);
		c.moveToFirst();
		// New rows get this placeholder date as the default of the added data2 column.
		assertEquals("0000-00-00 00:00:00", c.getString(0));
		c.close();
		db.close();
		assertEquals(3, prefs().getInt("dbVersion", 0));
		assertEquals(0, backups().length); // the old structure's backups go

		// A second backup made after migration survives reopening, proving the migration ran only
		// once.
		new File(pasta, "20200101000000.db").createNewFile();
		db().close();
		assertEquals(1, backups().length); // at version 3 nothing migrates again
	}

	/**
	 * One run of the periodic check starts price sending while prices are pending, and update once
	 * prices are settled and a file is stale; after the service is destroyed, a boot broadcast
	 * starts the check again.
	 */
	@Test
	public void verificacaoPeriodicaIniciaAtualizacaoEPrecosEOBootAIniciaDeNovo() throws Exception {
		carregar();
		prefs().edit().putInt("codCliente", 1001).commit();
		String carimbo = PrecosService.sincronizaServidor("enviar", 1001); // prices sent from another device
		// AsyncTasks now run at once on the calling thread, so each task run finishes before the
		// looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ServiceController<VerificaPendenciasService> servico = Robolectric.buildService(VerificaPendenciasService.class).create();
		final Object dono = servico.get();
		// A TimerTask's scheduledExecutionTime stays zero until it is scheduled, so this waits
		// until the service has created and scheduled its task.
		assertTrue(esperar(() -> campo(dono, "task") != null && ((TimerTask) campo(dono, "task")).scheduledExecutionTime() != 0));
		((java.util.Timer) campo(dono, "timerAtual")).cancel();
		// With the service's timer cancelled, the task runs only when the test calls run, so each
		// step is checked on its own.
		TimerTask tarefa = (TimerTask) campo(dono, "task");
		// Read before the first run, so each later read holds only what that run started.
		servicosIniciados();

		tarefa.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[ENVIAR_PRECOS]", servicosIniciados().toString());

		// Storing the server's stamp as the last send clears the pending prices, and the stale
		// tipos.xml then makes the next run start the update instead.
		prefs().edit().putString("dataUltimoEnvioPrecos", carimbo).commit();
		db().execSQL("update atualizacoes set data2 = '2000-01-01 00:00:00' where arquivo = 'tipos.xml'");
		tarefa.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[INICIAR_ATUALIZACAO]", servicosIniciados().toString());

		servico.destroy(); // a new boot: the check is no longer running
		// The boot broadcast reaches the registered receiver, which starts the check service.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[VERIFICA_PENDENCIAS]", servicosIniciados().toString());
	}

	/**
	 * Destroying the home screen unregisters its three local receivers, and destroying the check
	 * service cancels its timer.
	 */
	@Test
	public void fechadosHomeEVerificacaoParamDeOuvirEDeVerificar() throws Exception {
		MainActivity tela = abrirHome();
		home.pause().stop().destroy();
		home = null;
		// LocalBroadcastManager keeps registered receivers as keys of its private mReceivers map;
		// none of the home screen's three may remain.
		Map<?, ?> ouvintes = (Map<?, ?>) campo(LocalBroadcastManager.getInstance(app()), "mReceivers");
		for (String nome : new String[] { "mMessageReceiver2", "mMessageReceiver3", "mMessageReceiver4" })
			assertFalse(nome, ouvintes.containsKey(campo(tela, nome)));

		ServiceController<VerificaPendenciasService> servico = Robolectric.buildService(VerificaPendenciasService.class).create();
		final Object dono = servico.get();
		assertTrue(esperar(() -> campo(dono, "task") != null && ((TimerTask) campo(dono, "task")).scheduledExecutionTime() != 0));
		// After destroy, scheduling on the service's timer must fail: java.util.Timer throws
		// IllegalStateException once it has been cancelled.
		servico.destroy();
		try {
			((java.util.Timer) campo(dono, "timerAtual")).schedule(new TimerTask() {
				public void run() {
				}
			}, 60000);
			// Reached only if the schedule call was accepted, meaning the timer is still live.
			throw new AssertionError("o timer continua ativo");
		} catch (IllegalStateException cancelado) {
		}
	}

	/**
	 * Reads a private field by reflection; getDeclaredField only looks at the object's own class,
	 * so a field declared in a superclass is not found.
	 */
	static Object campo(Object dono, String nome) throws Exception {
		Field f = dono.getClass().getDeclaredField(nome);
		f.setAccessible(true);
		return f.get(dono);
	}

	/**
	 * Backing up keeps at most three files by dropping the oldest, and restoring the chosen one
	 * brings back the settings saved in it.
	 */
	@Test
	public void backupGuardaTresERestauraOEscolhido() throws Exception {
		db().close();
		File pasta = app().getDir("backup", Context.MODE_PRIVATE);
		// Three empty backups dated 2020 to 2022; after a new backup the 2020 one is dropped and
		// 2021 becomes the first of three.
		for (String antigo : new String[] { "20200101000000.db", "20210101000000.db", "20220101000000.db" })
			new File(pasta, antigo).createNewFile();
		MainActivity tela = abrirHome();
		tela.findViewById(R.id.btBackup).performClick();
		// The options dialog lists the three existing backups before the new one is made.
		Dialog opcoes = ShadowDialog.getLatestDialog();
		assertEquals(3, ((Spinner) opcoes.findViewById(R.id.spBackups)).getCount());
		opcoes.findViewById(R.id.btMenuProdutos).performClick();
		confirmar("Mensagem");
		String[] nomes = backups();
		assertEquals(3, nomes.length);
		assertEquals("20210101000000.db", nomes[0]);
		assertFalse(opcoes.isShowing());

		// Settings changed after the backup, so a restore can be seen to bring the earlier ones
		// back.
		ConfiguracoesVO outra = new ConfiguracoesVO();
		outra.setPercentualLucro(55);
		outra.setTipoReajuste(1);
		new ConfiguracoesDAO(app()).alterar(outra, false);
		tela.findViewById(R.id.btBackup).performClick();
		opcoes = ShadowDialog.getLatestDialog();
		((RadioButton) opcoes.findViewById(R.id.rbRestaura)).setChecked(true);
		// The spinner is enabled only once restore is chosen.
		Spinner lista = (Spinner) opcoes.findViewById(R.id.spBackups);
		assertTrue(lista.isEnabled());
		// The newest backup, made just above, is preselected and shown as dd/MM/yyyy HH:mm:ss; for
		// example 20220101000000.db would read 01/01/2022 00:00:00.
		String n = nomes[2];
		assertEquals(n.substring(6, 8) + "/" + n.substring(4, 6) + "/" + n.substring(0, 4) + " " + n.substring(8, 10) + ":"
				+ n.substring(10, 12) + ":" + n.substring(12, 14), lista.getSelectedItem());
		// Restoring asks for confirmation and then shows a message, so both are accepted in that
		// order.
		opcoes.findViewById(R.id.btMenuProdutos).performClick();
		confirmar("Confirmação");
		confirmar("Mensagem");
		// The settings return to those stored at backup time (100 percent, type 2), not the 55 and
		// type 1 set afterwards.
		ConfiguracoesVO config = new ConfiguracoesDAO(app()).getConfig();
		assertEquals(100.0, config.getPercentualLucro(), 0.001);
		assertEquals(2, config.getTipoReajuste());
	}

	/**
	 * Choosing restore with no backup on disk shows a warning and leaves the options dialog open.
	 */
	@Test
	public void restaurarSemBackupAvisa() throws Exception {
		abrirHome().findViewById(R.id.btBackup).performClick();
		Dialog opcoes = ShadowDialog.getLatestDialog();
		((RadioButton) opcoes.findViewById(R.id.rbRestaura)).setChecked(true);
		opcoes.findViewById(R.id.btMenuProdutos).performClick();
		confirmar("Aviso!");
		assertTrue(opcoes.isShowing());
	}
}
