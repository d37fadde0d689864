/*
 * Drives the client screens end to end under Robolectric: from the home button to the list,
 * through the form's validation, an edit reached from a row's menu, and a delete that takes the
 * client's sales with it. Each screen is opened from the intent the previous one started, so the
 * test also checks which activity and which "id" extra each step passes on. It borrows
 * VendasTest's setup, teardown and helpers for the database and the views. The list is refreshed
 * by a pause and resume of its controller after each change.
 */
package br.com.jalnevan.cadif;

import static br.com.jalnevan.cadif.Hospedeiro.abrir;
import static br.com.jalnevan.cadif.VendasTest.clicarLinha;
import static br.com.jalnevan.cadif.VendasTest.confirmar;
import static br.com.jalnevan.cadif.VendasTest.inteiro;
import static br.com.jalnevan.cadif.VendasTest.lista;
import static br.com.jalnevan.cadif.VendasTest.texto;
import static br.com.jalnevan.cadif.VendasTest.venda;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The reseller's clients (job 10): list, new, edit, delete with the client's sales. */
@RunWith(CadifTestRunner.class)
public class ClientesTest {
	/**
	 * Used only for its setup and teardown; VendasTest's static helpers are imported on their own.
	 */
	private final VendasTest base = new VendasTest();

	@Before
	public void limpar() {
		base.limpar();
	}

	@After
	public void fechar() {
		base.fechar();
	}

	/**
	 * Saves the open form and checks the whole success path: the toast, the form finishing, and
	 * RESULT_OK handed back to the list.
	 */
	private static void salvar(CadastroClienteActivity form) {
		form.findViewById(R.id.btSalvar).performClick();
		assertEquals("Cliente salvo com sucesso!", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
	}

	/**
	 * Builds row i straight from the adapter, so it can be read even if the ListView never laid it
	 * out. It gives the name and the person type joined by a slash, e.g. "Joana Prado/Jurídica".
	 */
	private static String linha(ListView l, int i) {
		View v = l.getAdapter().getView(i, null, l);
		return texto(v, R.id.txtNome) + "/" + texto(v, R.id.txtPessoa);
	}

	@Test
	public void cadastraAlteraEExcluiClienteComSuasVendas() {
		MainActivity inicio = VendasTest.abrirHome();
		inicio.findViewById(R.id.btCadastroClientes).performClick();
		ActivityController<CadastroClientesActivity> controle = Robolectric
				.buildActivity(CadastroClientesActivity.class, shadowOf(inicio).getNextStartedActivity()).setup();
		CadastroClientesActivity clientes = controle.get();
		// The list must start empty, so the client saved below is row 0.
		assertEquals(0, lista(clientes, R.id.listClientes).getCount());

		clientes.findViewById(R.id.btIncluir).performClick();
		Intent novo = shadowOf(clientes).getNextStartedActivity();
		// A new client is requested with id 0.
		assertEquals(0, novo.getIntExtra("id", -1));
		CadastroClienteActivity form = abrir(CadastroClienteActivity.class, novo);
		EditText nome = (EditText) form.findViewById(R.id.edtNome), niver = (EditText) form.findViewById(R.id.edtDataNiver);
		// Saving with an empty name puts an error on the field instead of saving.
		form.findViewById(R.id.btSalvar).performClick();
		assertEquals("Preencha o nome do cliente!", nome.getError().toString());
		nome.setText("Joana Prado");
		// 31 February does not exist, so the date is refused even though it matches dd/mm/aaaa.
		niver.setText("31/02/1990");
		form.findViewById(R.id.btSalvar).performClick();
		assertEquals("Data inválida! Use o formato dd/mm/aaaa.", niver.getError().toString());
		niver.setText("15/03/1990");
		((Spinner) form.findViewById(R.id.spPessoa)).setSelection(1);
		((Spinner) form.findViewById(R.id.spUF)).setSelection(25);
		// Lets the spinner selections reach their listeners. Index 1 of spPessoa relabels the CPF
		// field as CNPJ and shows the company-name field.
		Hospedeiro.idle();
		assertEquals("CNPJ", texto(form, R.id.txtCPF));
		assertEquals(View.VISIBLE, form.findViewById(R.id.edtRazaoSocial).getVisibility());
		salvar(form);

		// The pause/resume cycle plays the return from the form, and only after it does the list
		// show the saved client.
		controle.pause().resume();
		ListView l = lista(clientes, R.id.listClientes);
		assertEquals("Joana Prado/Jurídica", linha(l, 0));
		// Joana is the only client, so the highest _id is hers.
		int id = inteiro("select max(_id) from clientes");

		// edit, from the client's menu
		clicarLinha(l, 0);
		Intent menu = shadowOf(clientes).getNextStartedActivity();
		// Tapping the row opens the client's menu with her id.
		assertEquals(id, menu.getIntExtra("id", -1));
		MenuClientesActivity opcoes = abrir(MenuClientesActivity.class, menu);
		// Option 1 opens the form filled from the database. Index 25 of spUF, chosen above, comes
		// back as "SP".
		clicarLinha(lista(opcoes, R.id.listMenuClientes), 1);
		form = abrir(CadastroClienteActivity.class, shadowOf(opcoes).getNextStartedActivity());
		assertEquals("Joana Prado", texto(form, R.id.edtNome));
		assertEquals("15/03/1990", texto(form, R.id.edtDataNiver));
		assertEquals("Jurídica", ((Spinner) form.findViewById(R.id.spPessoa)).getSelectedItem());
		assertEquals("SP", ((Spinner) form.findViewById(R.id.spUF)).getSelectedItem());
		((EditText) form.findViewById(R.id.edtNome)).setText("Joana Prado Lima");
		salvar(form);
		controle.pause().resume();
		assertEquals("Joana Prado Lima/Jurídica", linha(l, 0));

		// The menu is built again from the same intent before each option.
		opcoes = abrir(MenuClientesActivity.class, menu);
		clicarLinha(lista(opcoes, R.id.listMenuClientes), 0);
		// Option 0 starts a screen with id 0, not the client's id.
		assertEquals(0, shadowOf(opcoes).getNextStartedActivity().getIntExtra("id", -1));

		// delete: the client goes with her sales, another client's stay
		int outra = VendasTest.cliente("Ana");
		// Adds one sale for each client, so the delete can be seen to remove only Joana's.
		venda(id, 101, 0, 1, 25, "2024-01-01", 0);
		venda(outra, 101, 0, 1, 25, "2024-01-01", 0);
		opcoes = abrir(MenuClientesActivity.class, menu);
		clicarLinha(lista(opcoes, R.id.listMenuClientes), 2);
		// The confirmation names the client by her edited name.
		confirmar("Deseja realmente excluir o cliente Joana Prado Lima e todas as suas vendas?");
		assertEquals("Cliente excluído com sucesso!", ShadowToast.getTextOfLatestToast());
		assertTrue(opcoes.isFinishing());
		assertNull(new ClientesDAO(opcoes).consultar(id));
		// Ana's sale is left and is the only one, so Joana's went with her.
		assertEquals(1, inteiro("select count(*) from itensvendas where codcliente = " + outra));
		assertEquals(1, inteiro("select count(*) from itensvendas"));
		controle.pause().resume();
		// After the refresh Ana is the only row.
		assertEquals("Ana/Física", linha(l, 0));
		assertEquals(1, l.getCount());
	}
}
