package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Client form. Extra "id" 0 registers a new client, any other id edits that client. Person type,
 * sex and state are stored as the text chosen in their spinners (opcoes_pessoa, opcoes_sexo,
 * opcoes_estado); the birth date is typed as dd/MM/yyyy. Saving closes the screen with RESULT_OK.
 */
public class CadastroClienteActivity extends Activity {
	private int id;
	private EditText edtNome, edtRazaoSocial, edtCPF, edtRG, edtEmail, edtEndereco, edtNumero,
			edtComplemento, edtBairro, edtCEP, edtCidade, edtTelefone, edtTelefone2, edtCelular,
			edtDataNiver;
	private Spinner spPessoa, spSexo, spUF;
	private TextView txtRazaoSocial, txtCPF, txtRG;
	private SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cadastro_cliente);

		id = getIntent().getExtras().getInt("id");
		formatoData.setLenient(false);

		edtNome = (EditText) findViewById(R.id.edtNome);
		edtRazaoSocial = (EditText) findViewById(R.id.edtRazaoSocial);
		edtCPF = (EditText) findViewById(R.id.edtCPF);
		edtRG = (EditText) findViewById(R.id.edtRG);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtEndereco = (EditText) findViewById(R.id.edtEndereco);
		edtNumero = (EditText) findViewById(R.id.edtNumero);
		edtComplemento = (EditText) findViewById(R.id.edtComplemento);
		edtBairro = (EditText) findViewById(R.id.edtBairro);
		edtCEP = (EditText) findViewById(R.id.edtCEP);
		edtCidade = (EditText) findViewById(R.id.edtCidade);
		edtTelefone = (EditText) findViewById(R.id.edtTelefone);
		edtTelefone2 = (EditText) findViewById(R.id.edtTelefone2);
		edtCelular = (EditText) findViewById(R.id.edtCelular);
		edtDataNiver = (EditText) findViewById(R.id.edtDataNiver);
		spPessoa = (Spinner) findViewById(R.id.spPessoa);
		spSexo = (Spinner) findViewById(R.id.spSexo);
		spUF = (Spinner) findViewById(R.id.spUF);
		txtRazaoSocial = (TextView) findViewById(R.id.txtRazaoSocial);
		txtCPF = (TextView) findViewById(R.id.txtCPF);
		txtRG = (TextView) findViewById(R.id.txtRG);

		// A company (position 1) has a corporate name, a CNPJ and a state registration instead of
		// a CPF and an RG.
		spPessoa.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				boolean juridica = (position == 1);
				txtRazaoSocial.setVisibility(juridica ? View.VISIBLE : View.GONE);
				edtRazaoSocial.setVisibility(juridica ? View.VISIBLE : View.GONE);
				txtCPF.setText(juridica ? "CNPJ" : "CPF");
				txtRG.setText(juridica ? "Inscrição estadual" : "RG");
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		if (id != 0) {
			ClientesDAO dao = new ClientesDAO(this);
			ClientesVO cliente = dao.consultar(id);

			edtNome.setText(cliente.getNome());
			edtRazaoSocial.setText(cliente.getRazaosocial());
			edtCPF.setText(cliente.getCpf());
			edtRG.setText(cliente.getRg());
			edtEmail.setText(cliente.getEmail());
			edtEndereco.setText(cliente.getEndereco());
			edtNumero.setText(cliente.getNumero());
			edtComplemento.setText(cliente.getComplemento());
			edtBairro.setText(cliente.getBairro());
			edtCEP.setText(cliente.getCep());
			edtCidade.setText(cliente.getCidade());
			edtTelefone.setText(cliente.getTelefone());
			edtTelefone2.setText(cliente.getTelefone2());
			edtCelular.setText(cliente.getCelular());
			if (cliente.getDataniver() != null)
				edtDataNiver.setText(formatoData.format(cliente.getDataniver()));

			selecionar(spPessoa, R.array.opcoes_pessoa, cliente.getPessoa());
			selecionar(spSexo, R.array.opcoes_sexo, cliente.getSexo());
			selecionar(spUF, R.array.opcoes_estado, cliente.getUf());
		}
	}

	/**
	 * Selects the entry of the array equal to the stored text; an unknown text keeps the first.
	 */
	private void selecionar(Spinner spinner, int array, String valor) {
		String[] opcoes = getResources().getStringArray(array);

		for (int i = 0; i < opcoes.length; i++) {
			if (opcoes[i].equals(valor)) {
				spinner.setSelection(i);
				break;
			}
		}
	}

	private String texto(EditText edt) {
		return edt.getText().toString().trim();
	}

	public void salvar_Click(View v) {
		String nome = texto(edtNome);
		String strDataNiver = texto(edtDataNiver);
		Date dataniver = null;

		if (nome.length() == 0) {
			edtNome.requestFocus();
			edtNome.setError("Preencha o nome do cliente!");
			return;
		}

		if (strDataNiver.length() > 0) {
			try {
				dataniver = formatoData.parse(strDataNiver);
			} catch (ParseException e) {
				edtDataNiver.requestFocus();
				edtDataNiver.setError("Data inválida! Use o formato dd/mm/aaaa.");
				return;
			}
		}

		ClientesVO cliente = new ClientesVO();
		cliente.setId(id);
		cliente.setNome(nome);
		cliente.setRazaosocial(texto(edtRazaoSocial));
		cliente.setCpf(texto(edtCPF));
		cliente.setRg(texto(edtRG));
		cliente.setEmail(texto(edtEmail));
		cliente.setEndereco(texto(edtEndereco));
		cliente.setNumero(texto(edtNumero));
		cliente.setComplemento(texto(edtComplemento));
		cliente.setBairro(texto(edtBairro));
		cliente.setCep(texto(edtCEP));
		cliente.setCidade(texto(edtCidade));
		cliente.setTelefone(texto(edtTelefone));
		cliente.setTelefone2(texto(edtTelefone2));
		cliente.setCelular(texto(edtCelular));
		cliente.setDataniver(dataniver);
		cliente.setPessoa(spPessoa.getSelectedItem().toString());
		cliente.setSexo(spSexo.getSelectedItem().toString());
		cliente.setUf(spUF.getSelectedItem().toString());

		ClientesDAO dao = new ClientesDAO(this);
		boolean sucesso;

		if (id == 0)
			sucesso = dao.cadastrar(cliente);
		else
			sucesso = dao.alterar(cliente);

		if (sucesso) {
			Toast.makeText(this, "Cliente salvo com sucesso!", Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK, new Intent());
			finish();
		} else {
			new Mensagens(this).MsgOK(getResources().getString(R.string.erro),
					"Houve um erro ao salvar o cliente! Tente novamente.");
		}
	}

	public void cancelar_Click(View v) {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cadastro_cliente, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_inicio:
			Utils.goInicio(this);
			break;
		case R.id.item_menu_produtos:
			Utils.goMenuProdutos(this);
			break;
		case R.id.item_pedidos:
			Utils.goPedidos(this);
			break;
		case R.id.item_cadastro_clientes:
			Utils.goCadastroClientes(this);
			break;
		case R.id.item_meu_cadastro:
			Utils.goMeuCadastro(this);
			break;
		case R.id.item_cadastro_produtos:
			Utils.goCadastroProdutos(this);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
