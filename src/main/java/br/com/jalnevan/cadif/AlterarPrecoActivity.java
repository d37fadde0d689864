/*
 * Edits the price of one product, whose code arrives in the launching intent's extras and is
 * loaded through ProdutosDAO. The spinner picks the pricing mode: position 0 stores a fixed resale
 * price as tipoPrecificacao 1, position 1 stores a profit percentage over the wholesale price as
 * tipoPrecificacao 2. Two text watchers keep the price and percentage fields in step, and focus
 * listeners detach whichever watcher would write back into the focused field. Saving runs through
 * confirmar, a confirmation dialog and salvar, which writes through the DAO, flags
 * CadProdutosActivity as changed and closes the screen.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.NumberFormat;
import java.util.Locale;

public class AlterarPrecoActivity extends Activity {

	Button btSalvar, btCancelar;
	EditText edtPrecoRevenda, edtPercentualLucro;
	Spinner spPrecificacao;

	private int codProduto;
	/**
	 * Product as loaded at creation; habilitarViews reads its stored price and percentage, and
	 * both watchers read its wholesale price.
	 */
	private ProdutosVO produto;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alterar_preco);

		TextView tvPrecoAtacado;
		tvPrecoAtacado = (TextView) findViewById(R.id.tvPrecoAtacado);
		btSalvar = (Button) findViewById(R.id.btSalvar);
		btCancelar = (Button) findViewById(R.id.btCancelar);
		edtPrecoRevenda = (EditText) findViewById(R.id.edtPrecoRevenda);
		edtPercentualLucro = (EditText) findViewById(R.id.edtPercentualLucro);
		spPrecificacao = (Spinner) findViewById(R.id.spPrecificacao);

		Intent intent = getIntent();
		// getInt yields 0 when the extras lack codProduto; the activity must be started with
		// extras at all.
		codProduto = intent.getExtras().getInt("codProduto");

		ProdutosDAO dao = new ProdutosDAO(this);
		produto = dao.getProdutoByCod(codProduto);

		setTitle("Alterar preço - " + produto.getCodigo());

		// Locale.US keeps a dot as decimal separator, which is what Double.parseDouble expects
		// when the text is read back.
		edtPrecoRevenda.setText(String.format(Locale.US, "%.2f", produto.getPrecoRevenda()));
		NumberFormat formato = NumberFormat.getCurrencyInstance( new Locale( "pt", "BR" ) );
		// The wholesale price is only displayed, as Brazilian reais; calculations take it from
		// produto.
		tvPrecoAtacado.setText(formato.format(produto.getPrecoAtac()));
		edtPercentualLucro.setText(String.valueOf(produto.getPercentualLucro()));

		// tipoPrecificacao 1 maps to spinner position 0 and 2 to position 1; any other value
		// leaves the spinner at its default.
		switch (produto.getTipoPrecificacao()){
		case 1:
			spPrecificacao.setSelection(0);
			break;
		case 2:
			spPrecificacao.setSelection(1);
			break;
		}
		
		spPrecificacao.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Switching mode reloads both fields from the stored product, discarding what was
				// typed.
				habilitarViews();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Listener do campo Preço Revenda
		edtPrecoRevenda.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((keyCode == EditorInfo.IME_ACTION_SEARCH 
						|| keyCode == EditorInfo.IME_ACTION_DONE
						|| (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER )))
						&&  !event.isShiftPressed()) {

					// Enter or an IME action without Shift submits; returning true consumes the
					// key so the field does not also handle it.
					confirmar();
					return true;
				}

				return false;
			}
		});


		// Listener do campo Percentual de Lucro
		edtPercentualLucro.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((keyCode == EditorInfo.IME_ACTION_SEARCH 
						|| keyCode == EditorInfo.IME_ACTION_DONE
						|| (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER )))
						&&  !event.isShiftPressed()) {

					// Same submit shortcut as the price field.
					confirmar();
					return true;
				}

				return false;
			}
		});


		// Fills both fields once before the watchers are attached, so this first round of setText
		// triggers no recalculation.
		habilitarViews();

		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Recomputes the resale price from the percentage; an empty or unparsable
				// percentage counts as 0, giving the wholesale price itself. Example: wholesale
				// 10.00 and percentage 25 give 10 + 25/100*10 = 12.50.
				double precoAtacado = produto.getPrecoAtac(), percentualLucro = 0;

				try {
					if(edtPercentualLucro.getText().toString().trim().length() != 0) {
						percentualLucro = Double.parseDouble(edtPercentualLucro.getText().toString().trim());
					} else {
						percentualLucro = 0;
					}
				} catch (Exception e) {};

				double preco = precoAtacado + (percentualLucro / 100 * precoAtacado);
				edtPrecoRevenda.setText(String.format(Locale.US, "%.2f", preco));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		};

		TextWatcher textWatcher2 = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Inverse of the watcher above, and an empty or unparsable price counts as 0.
				// Example: price 12.50 over wholesale 10.00 gives (12.50 - 10)/10*100 = 25.00.
				double precoAtacado = produto.getPrecoAtac(), precoRevenda = 0;

				try {
					if(edtPrecoRevenda.getText().toString().trim().length() != 0) {
						precoRevenda = Double.parseDouble(edtPrecoRevenda.getText().toString().trim());
					} else {
						precoRevenda = 0;
					}
				} catch (Exception e) {};

				double percentual = (precoRevenda - precoAtacado) / precoAtacado * 100;
				edtPercentualLucro.setText(String.format(Locale.US, "%.2f", percentual));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		};

		// Each watcher sits on the field it reads and writes into the other one; the focus
		// listeners remove and re-add these same instances by reference.
		edtPercentualLucro.addTextChangedListener(textWatcher);
		edtPrecoRevenda.addTextChangedListener(textWatcher2);
		
		// Evita que um campo recalcule o outro enquanto está sendo editado
		edtPercentualLucro.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While the percentage is focused, its watcher rewrites the price, and detaching
				// the price watcher keeps that write from recomputing the percentage being typed.
				if(hasFocus)
					edtPrecoRevenda.removeTextChangedListener(textWatcher2);
				else
					edtPrecoRevenda.addTextChangedListener(textWatcher2);
			}
		});
		
		edtPrecoRevenda.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Mirror case: while the price is focused, its watcher rewrites the percentage,
				// which must not recompute the price being typed.
				if(hasFocus)
					edtPercentualLucro.removeTextChangedListener(textWatcher);
				else
					edtPercentualLucro.addTextChangedListener(textWatcher);
			}
		});
		// Focused only now, so the listener above detaches the other watcher before any setText
		edtPrecoRevenda.requestFocus();
	}


	/**
	 * Refills both fields from the stored product for the mode the spinner shows. In mode 0 the
	 * stored resale price is shown with the percentage derived from it and the percentage field is
	 * disabled; in mode 1 the price is derived from the stored percentage, which stays editable.
	 * Example: wholesale 10, stored resale 12 and percentage 25 give "12.00" and "20" in mode 0,
	 * "12.50" and "25" in mode 1.
	 */
	private void habilitarViews(){
		
		double precoRevenda = produto.getPrecoRevenda();
		double percentualLucro = produto.getPercentualLucro();

		double precoAtacado = produto.getPrecoAtac();
		double preco = precoAtacado + (precoAtacado / 100 * percentualLucro);
		
		// Fórmula para achar o percentual de lucro:
		// (PrecoRevenda - PrecoAtacado) / PrecoAtacado * 100
		
		double percentual = (precoRevenda - precoAtacado) / precoAtacado * 100;
		
		// nf always prints two decimals for the price. nf2 prints up to two, so 25 shows as "25".
		// Neither groups thousands, so confirmar() can parse the text back.
		NumberFormat nf = NumberFormat.getInstance(new Locale("en", "US"));
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		nf.setGroupingUsed(false);
		
		NumberFormat nf2 = NumberFormat.getInstance(new Locale("en", "US"));
		nf2.setMaximumFractionDigits(2);
		nf2.setGroupingUsed(false);
		
		switch (spPrecificacao.getSelectedItemPosition()) {
		case 0:
			edtPrecoRevenda.setText(nf.format(precoRevenda));
			edtPercentualLucro.setText(nf2.format(percentual));
			edtPercentualLucro.setEnabled(false);
			break;

		case 1:
			edtPrecoRevenda.setText(nf.format(preco));
			edtPercentualLucro.setText(nf2.format(percentualLucro));
			edtPercentualLucro.setEnabled(true);
			break;
		}
	}

	public void salvar_Click(View v){
		confirmar();
	}

	/**
	 * Validates only the field of the current mode, builds the record to save and asks for
	 * confirmation; nothing is written until OK is pressed.
	 */
	private void confirmar() {

		// Final so the dialog listener can capture it; it holds only code, pricing type, price and
		// percentage, and shadows the produto field that keeps the loaded values.
		final ProdutosVO produto = new ProdutosVO();
		produto.setCod(codProduto);
		// Stays empty unless a validation below fails, and the dialog opens only while it is
		// empty.
		String erro = "";
		Mensagens msg = new Mensagens(this);

		String mensagem = "";

		switch (spPrecificacao.getSelectedItemPosition()) {
		case 0:
			// Se estiver em branco ou sem número (só "-" ou "."), mostra mensagem de erro
			if(!edtPrecoRevenda.getText().toString().matches(".*\\d.*")){
				erro = "O campo \"Preço de Revenda\" é de preenchimento obrigatório!";
				edtPrecoRevenda.setError(erro);
			} else {
				NumberFormat formato = NumberFormat.getCurrencyInstance( new Locale( "pt", "BR" ) );
				// Manual mode stores the typed price and zeroes the percentage.
				produto.setTipoPrecificacao(1);
				produto.setPrecoRevenda(Double.parseDouble(edtPrecoRevenda.getText().toString()));
				produto.setPercentualLucro(0);

				mensagem = "Deseja alterar o preço deste produto para " + formato.format(Double.parseDouble(edtPrecoRevenda.getText().toString())) + ", aplicando reajuste manual?\n" +
						"Com o reajuste manual, quando houver alteração de preço deste produto no fornecedor, você deverá realizar o reajuste manualmente deste produto.\n" +
						"Deseja prosseguir?";
			}
			break;

		case 1:
			// Se estiver em branco ou sem número (só "-" ou "."), mostra mensagem de erro
			if(!edtPercentualLucro.getText().toString().matches(".*\\d.*")){
				erro = "O campo \"Percentual de Lucro\" é de preenchimento obrigatório!";
				edtPercentualLucro.setError(erro);
			} else {
				// Automatic mode stores the typed percentage and zeroes the price.
				produto.setTipoPrecificacao(2);
				produto.setPrecoRevenda(0);
				produto.setPercentualLucro(Double.parseDouble(edtPercentualLucro.getText().toString()));

				mensagem = "Deseja alterar o percentual de lucro deste produto para " + edtPercentualLucro.getText().toString() + "%?\n" +
						"Quando houver alteração de preço deste produto no fornecedor, o sistema aplicará automaticamente o reajuste neste produto, de acordo com este percentual.\n" +
						"Deseja prosseguir?";
			}
			break;

		}

		if(erro == ""){
			msg.MsgOkCancelListener("Confirmação", mensagem, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					salvar(produto);
				}
			});
		}
	}

	private void salvar(ProdutosVO produto){

		Mensagens msg = new Mensagens(this);
		ProdutosDAO dao = new ProdutosDAO(this);
	
		// On success the change flag on CadProdutosActivity is set, the keyboard is hidden while a
		// view here still has focus, and the screen closes; on failure an error dialog leaves it
		// open for another try.
		if(dao.salvar(produto)){
			CadProdutosActivity.setAlterado(true);
			hideKeyBoard();
			finish();
			Toast.makeText(this, "Registro salvo com sucesso!", Toast.LENGTH_SHORT).show();
		} else{
			msg.MsgOK("Erro!", "Houve um erro ao salvar o registro!\nTente novamente.");
		}
	}

	private void hideKeyBoard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Takes the window token from the focused view, so some view must hold focus.
		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void cancelar_Click(View v){
		hideKeyBoard();
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		// activityStart and activityStop are paired over the visible lifetime for analytics
		// tracking.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}


}
