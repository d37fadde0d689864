/*
 * Static helpers for network and device queries, text checks, a HEAD probe, a pressed tint for
 * image buttons, and screen navigation. Navigation runs through go, which starts the target
 * directly or, when login is required and Session shows nobody logged in, hands off to entrar.
 * entrar then picks the login screen or ControleAcesso, depending on whether UsuariosDAO finds a
 * stored user.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static helpers shared by the screens and services, and the navigation of the options menus.
 */
public class Utils {

	public static boolean isConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as
		// disconnected.
		NetworkInfo info = cm.getActiveNetworkInfo();

		return info != null && info.isConnected();
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Removes the characters that could break an SQL literal or a URL sent to the servers: quotes,
	 * semicolons, angle brackets and "--".
	 */
	public static String clearInjection(String texto) {
		// texto must not be null. Single characters are removed first and "--" second, so "a-;-b"
		// becomes "a--b" and then "ab".
		return texto.replaceAll("['\";<>]", "").replace("--", "");
	}

	public static double getDensity(Context ctx) {
		return ctx.getResources().getDisplayMetrics().density;
	}

	/**
	 * The screen diagonal in inches.
	 */
	public static double getScreenSize(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// Pixels divided by dots per inch gives inches along each axis. For example, 1080 x 1920
		// at 480 dpi is 2.25 x 4 in, a diagonal of about 4.59 in.
		double x = dm.widthPixels / (double) dm.xdpi;
		double y = dm.heightPixels / (double) dm.ydpi;

		return Math.sqrt(x * x + y * y);
	}

	public static String getDeviceName() {
		String fabricante = Build.MANUFACTURER;
		String modelo = Build.MODEL;

		// This avoids repeating the manufacturer when the model string already starts with it. The
		// check is case-sensitive.
		if (modelo.startsWith(fabricante))
			return modelo;
		else
			return fabricante + " " + modelo;
	}

	public static String getVersionAndroid() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The app's versionName, or "" when it cannot be read.
	 */
	public static String getVersionApp(Context ctx) {
		String versao = null;

		try {
			versao = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e("Utils", "getVersionApp: " + e.getMessage());
		}

		// versionName can itself be null, so both that case and a failure give an empty string.
		return versao == null ? "" : versao;
	}

	public static int getQtdeClientes(Context ctx) {
		return new ClientesDAO(ctx).getQtde();
	}

	public static double getPercentualLucro(Context ctx) {
		return new ConfiguracoesDAO(ctx).getConfig().getPercentualLucro();
	}

	/**
	 * Cuts the text to at most tamanho characters.
	 */
	public static String limitarString(String texto, int tamanho) {
		// null comes back unchanged. With tamanho 3, "abcdef" becomes "abc".
		if (texto != null && texto.length() > tamanho)
			return texto.substring(0, tamanho);

		return texto;
	}

	/**
	 * True when the server answers the address with HTTP 200.
	 */
	public static boolean urlExists(String url) {
		HttpURLConnection con = null;

		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			// HEAD asks only for the status and headers. Any code other than 200, such as 204 or
			// 404, gives false, and so does any exception.
			con.setRequestMethod("HEAD");

			return con.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Log.e("Utils", "urlExists: " + e.getMessage());
			return false;
		} finally {
			// This runs even after the returns above, so the connection is released in every case.
			if (con != null)
				con.disconnect();
		}
	}

	/**
	 * Darkens an image button while it is pressed and restores it when released.
	 */
	public static void changeColorImg(View v, MotionEvent event) {
		if (!(v instanceof ImageView))
			return;

		ImageView img = (ImageView) v;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Semi-transparent black drawn only over the image's opaque pixels darkens it and
			// leaves transparent areas untouched.
			img.setColorFilter(Color.argb(120, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
			break;
		case MotionEvent.ACTION_UP:
		// Cancel clears the tint too, so a touch that slides off does not leave the button dark.
		// Move events change nothing.
		case MotionEvent.ACTION_CANCEL:
			img.clearColorFilter();
			break;
		}
	}

	/**
	 * Opens the screen cls. With exigeLogin and nobody logged in, the login comes first: LoginActivity
	 * gets the requestCode that its direcionar uses to open cls afterwards (1 clients, 2 products,
	 * 3 own registration; 0 opens nothing), or, with no user registered yet, ControleAcesso offers
	 * the registration.
	 */
	public static void go(Context ctx, Class<?> cls, boolean exigeLogin) {
		if (exigeLogin && !Session.logado) {
			entrar(ctx, cls);
		} else {
			Intent intent = new Intent(ctx, cls);
			// Opening the own-registration screen directly passes acao 1, while a first
			// registration opens it with acao 0.
			if (cls == CadastroUsuarioActivity.class)
				intent.putExtra("acao", 1);
			ctx.startActivity(intent);
		}
	}

	private static void entrar(Context ctx, Class<?> cls) {
		if (new UsuariosDAO(ctx).possuiUsuario()) {
			// Targets not listed keep 0. For example, goPedidos while logged out opens
			// LoginActivity with requestCode 0, so nothing opens after the login.
			int requestCode = 0;

			if (cls == CadastroClientesActivity.class)
				requestCode = 1;
			else if (cls == CadProdutosActivity.class)
				requestCode = 2;
			else if (cls == CadastroUsuarioActivity.class)
				requestCode = 3;

			Intent intent = new Intent(ctx, LoginActivity.class);
			intent.putExtra("requestCode", requestCode);
			ctx.startActivity(intent);
		} else {
			// With no stored user there is nobody to log in as, and cls is not passed on.
			new ControleAcesso(ctx).verificaCadastro(0);
		}
	}

	/**
	 * Back to the home screen, closing the screens above it, as Navegador's home button does.
	 */
	public static void goInicio(Context ctx) {
		Intent intent = new Intent(ctx, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
	}

	public static void goMenuProdutos(Context ctx) {
		go(ctx, GeraMenu.class, false);
		// A transition can only be set on an Activity, so other contexts get the default
		// animation.
		if (ctx instanceof Activity)
			((Activity) ctx).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
	}

	public static void goPedidos(Context ctx) {
		go(ctx, MenuPedidosActivity.class, true);
	}

	public static void goCadastroClientes(Context ctx) {
		go(ctx, CadastroClientesActivity.class, true);
	}

	public static void goMeuCadastro(Context ctx) {
		go(ctx, CadastroUsuarioActivity.class, true);
	}

	public static void goCadastroProdutos(Context ctx) {
		go(ctx, CadProdutosActivity.class, true);
	}
}
