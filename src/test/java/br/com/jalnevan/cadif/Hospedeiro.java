/*
 * Gives tests what Android's host would do. Queued service starts become created and started
 * services, the main looper is drained in a polling loop until a condition holds, and a screen's
 * visible text is turned into plain lines. iniciarServicos keeps one controller per service class
 * name for the current application, and forgets them all when Robolectric hands out a new
 * application. esperar ties these together, so carregarCatalogo and the tests can start a service
 * and wait for its work to finish.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does and Robolectric leaves to its caller: creating the services
 * the app starts (resolved through the manifest's intent-filters), letting the main looper run
 * while background work finishes, and reading what a screen shows.
 */
public class Hospedeiro {
	/**
	 * Keyed by the service's class name as resolved from the manifest.
	 */
	private static final Map<String, ServiceController<? extends Service>> servicos =
			new HashMap<String, ServiceController<? extends Service>>();
	/** The application the services above belong to: each test has its own. */
	private static Object aplicacao;

	/**
	 * Creates each service the app has asked for since the last call, as Android does: a running one
	 * only gets the new start, one that stopped itself is created anew.
	 */
	@SuppressWarnings("unchecked")
	public static void iniciarServicos() throws Exception {
		Intent intent;
		// Start ids count from 1 again on every call.
		int id = 0;
		// A new application means a new test, so controllers from an earlier one are dropped.
		if (aplicacao != RuntimeEnvironment.getApplication()) {
			servicos.clear();
			aplicacao = RuntimeEnvironment.getApplication();
		}
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
			String nome = info.serviceInfo.name;
			ServiceController<? extends Service> servico = servicos.get(nome);
			// A service that called stopSelf is built and created again; a running one keeps its
			// instance.
			if (servico == null || shadowOf(servico.get()).isStoppedBySelf()) {
				servico = Robolectric.buildService((Class<? extends Service>) Class.forName(nome), intent).create();
				servicos.put(nome, servico);
			}
			// Every queued intent is delivered, including the one that caused the service to be
			// created.
			servico.startCommand(0, ++id);
		}
	}

	/** Runs what the main looper holds (network replies come back through it). */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen that the app's intent names, as Android does for startActivity. */
	public static <T extends Activity> T abrir(Class<T> tela, Intent intent) {
		// Fails the test if the intent names another screen.
		assertEquals(tela.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(tela, intent).setup().get();
	}

	/** Links the app to a client of the online catalogue, as LoginImagemActivity stores it. */
	public static void vincular(int codCliente) {
		RuntimeEnvironment.getApplication().getSharedPreferences("Global", Context.MODE_PRIVATE).edit()
				.putInt("codCliente", codCliente).commit();
	}

	/** Lets the main looper and the started services run until the condition holds (at most 30 s). */
	public static boolean esperar(Callable<Boolean> condicao) throws Exception {
		// Sets a 30 000 ms deadline. Each round drains the looper, delivers service starts, then
		// tests the condition.
		long fim = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < fim) {
			idle();
			iniciarServicos();
			if (condicao.call())
				return true;
			// The pause lets background threads progress before the next round.
			Thread.sleep(50);
		}
		// On timeout only false is returned; the caller decides whether that fails the test.
		return false;
	}

	/** Brings the stand-in's catalogue in as the app does: the product update job, run to its end. */
	public static void carregarCatalogo() throws Exception {
		// As in a new process: the update runs quietly unless the user's button asked for it.
		AtualizacoesService.setExibirMensagem(false);
		// Setting the package makes the action resolve to this app's service.
		RuntimeEnvironment.getApplication().startService(
				new Intent("INICIAR_ATUALIZACAO").setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		iniciarServicos();
		if (!esperar(new Callable<Boolean>() {
			public Boolean call() {
				// The update service's instance is gone once it ends, so its absence means the job
				// finished.
				return !AtualizacoesService.isInstanceCreated();
			}
		}))
			throw new AssertionError("a atualização não terminou");
	}

	/** The visible texts of a screen, one per line, and the dialog in front of it. */
	public static String descrever(Activity activity) {
		// The first line is the title between == marks.
		StringBuilder tela = new StringBuilder("== " + activity.getTitle() + " ==\n");
		descrever(activity.getWindow().getDecorView(), tela);
		Dialog dialogo = ShadowDialog.getLatestDialog();
		if (dialogo != null && dialogo.isShowing()) {
			tela.append("-- dialogo --\n");
			if (dialogo instanceof AlertDialog) {
				// For an AlertDialog only the title and message are taken from its shadow; any
				// other dialog is walked like the screen.
				ShadowAlertDialog alerta = shadowOf((AlertDialog) dialogo);
				tela.append(alerta.getTitle()).append('\n').append(alerta.getMessage()).append('\n');
			} else {
				descrever(dialogo.getWindow().getDecorView(), tela);
			}
		}
		return tela.toString();
	}

	private static void descrever(View v, StringBuilder tela) {
		// A view that is not VISIBLE hides its whole subtree, so its children are not visited.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped and a disabled view is marked "(inativo)". An image is listed by
		// its content description in brackets.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			tela.append(((TextView) v).getText()).append(v.isEnabled() ? "" : " (inativo)").append('\n');
		else if (v instanceof ImageView && v.getContentDescription() != null)
			tela.append('[').append(v.getContentDescription()).append("]\n");
		// Children are visited in order, depth first, so the lines follow the layout's tree.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				descrever(((ViewGroup) v).getChildAt(i), tela);
	}
}
