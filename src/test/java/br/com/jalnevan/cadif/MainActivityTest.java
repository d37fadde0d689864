/*
 * Checks the home screen as the launcher opens it. The manifest must resolve the launcher intent
 * to MainActivity, every main button must be shown and enabled, and the pending-checks service
 * must be started. The link prompt must appear only when no client is linked. Session is reset
 * before each test, so an earlier test cannot suppress the prompt.
 */
package br.com.jalnevan.cadif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(CadifTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;

	@Before
	public void limpar() {
		Session.logout();
		// False, so the link prompt can appear.
		Session.avisadoVinculacao = false;
	}

	@After
	public void fechar() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private MainActivity abrir() {
		// The package is set so the lookup is answered from this app's manifest alone.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launcher, 0).activityInfo.name);
		controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		return controller.get();
	}

	@Test
	public void abreDoLauncherComBotoesEPedeVinculacao() {
		MainActivity home = abrir();

		int[] botoes = {R.id.btPedidos, R.id.btAtualizarProdutos, R.id.btCadastroProdutos, R.id.btCadastroClientes,
				R.id.btMeuCadastro, R.id.btConfiguracoes, R.id.btDivulgar, R.id.btBackup, R.id.btLogin, R.id.btSugestoes};
		for (int id : botoes)
			assertTrue(home.findViewById(id).isShown() && home.findViewById(id).isEnabled());
		// The first service started on open is VERIFICA_PENDENCIAS.
		assertEquals("VERIFICA_PENDENCIAS", shadowOf(home).getNextStartedService().getAction());

		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Vinculação de cadastro", shadowOf(dialogo).getTitle());
		// After the looper runs, the prompt's neutral button leads to MsgVinculacaoActivity with
		// acao vincularCadastro.
		dialogo.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent aberta = shadowOf(home).getNextStartedActivity();
		assertEquals(MsgVinculacaoActivity.class.getName(), aberta.getComponent().getClassName());
		assertEquals("vincularCadastro", aberta.getStringExtra("acao"));
	}

	@Test
	public void naoPedeVinculacaoComClienteVinculado() {
		// With codCliente set, no prompt is shown.
		RuntimeEnvironment.getApplication().getSharedPreferences("Global", Context.MODE_PRIVATE)
				.edit().putInt("codCliente", 1001).commit();
		abrir();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
