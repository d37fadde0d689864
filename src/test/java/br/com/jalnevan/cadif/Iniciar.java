/*
 * Opens MainActivity with a launcher intent, delivers the services it asked for, and prints its
 * visible texts and any dialog.
 */
package br.com.jalnevan.cadif;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Starts the app as its launcher does (Robolectric is its host here) and prints the home screen.
 * Run by the README's start command; not part of the test suite.
 */
@RunWith(CadifTestRunner.class)
public class Iniciar {
	@Test
	public void iniciar() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity home = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Services are only created here, after setup has queued their starts.
		Hospedeiro.iniciarServicos();
		System.out.println(Hospedeiro.descrever(home));
	}
}
