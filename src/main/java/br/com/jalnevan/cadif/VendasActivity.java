/*
 * Shows the sales returned by ItensVendasDAO for the mode in the "acao" extra (0 transmitted, 1
 * not transmitted, 2 with alert), optionally narrowed to one client, with a running count and
 * value total. Long-pressing a row or pressing the menu button opens MenuVendasActivity under
 * request code 1, and onActivityResult branches on its result code to reload, patch or remove
 * rows, delete or re-mark checked sales, show alerts, switch modes or start transmission. The
 * chosen row travels through the static itemVenda plus itemIndex, so itemIndex must still point
 * into lista when a result comes back. A local "checarSelecionados" broadcast re-syncs the
 * select-all box.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VendasActivity extends Activity 
{
	/**
	 * Backing list of the adapter; removing from it and calling notifyDataSetChanged is how rows
	 * disappear without a reload.
	 */
	private List<ItensVendasVO> lista;
	/**
	 * Row last tapped or long-pressed; abreMenu and the 1234 and 121 result branches read it, so
	 * it must be set before those run.
	 */
	public static ItensVendasVO itemVenda;
	/**
	 * Sort order handed to ItensVendasDAO.lista; static, so every instance reloads with the same
	 * value.
	 */
	public static int order = 1;
	private ListView listVendas;
	private ListAdapter ad;
	/**
	 * Position of itemVenda in lista, used to patch or remove that row when the menu returns.
	 */
	private int itemIndex;
	private CheckBox cbSelecionarTudo;
	private Button btFiltrarClientes;
	/**
	 * Current menu mode: 0–2 come from the extra, 3 and 4 mean a menu for the whole list rather
	 * than one row.
	 */
	private int acao = 0;
	/**
	 * Mode as received; only onCreate assigns it, so the database query and the title never follow
	 * menu mode changes.
	 */
	private int acaoOriginal = 0;
	/**
	 * Client filter, 0 meaning all clients; static so other code can read and set it through the
	 * accessors below.
	 */
	private static int codClienteFiltrado = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vendas);
		
		String titulo = "";
		//0 - Transmitidas
		//1 - Não transmitidas;
		//2 - com mensagem de alerta
		acao = getIntent().getExtras().getInt("acao");
		acaoOriginal = acao;
		
		if(acao == 0)
			titulo = getResources().getString(R.string.vendasTransmitidas);
		else if(acao == 1)
			titulo = getResources().getString(R.string.vendasNaoTransmitidas);
		else if(acao == 2)
			titulo = getResources().getString(R.string.vendasComAlerta);
		
		setTitle(titulo);
		TextView txtVendas = (TextView) findViewById(R.id.txtVendas);
		txtVendas.setText(titulo);
		
		//Definição dos componentes da interface...
		btFiltrarClientes = (Button) findViewById(R.id.btFiltrarClientes);
		listVendas = (ListView) findViewById(R.id.listVendas);
		cbSelecionarTudo = (CheckBox) findViewById(R.id.cbSelecionarTudo);
		
		// Loading first makes the getCount check below reflect the query result.
		preencherLista(order);
		
		if(listVendas.getCount() == 0)
		{
			Mensagens msg = new Mensagens(this);
			msg.MsgOK(getResources().getString(R.string.informacao), getResources().getString(R.string.RegistroNaoLocalizado));
		}
		
		listVendas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> ad, View v, int position, long id) 
			{
				// abrirMenu may have promoted acao to 3 or 4, and a row menu needs the per-row
				// mode back.
				acao = acaoOriginal;
				VendasActivity.itemVenda = (ItensVendasVO) listVendas.getItemAtPosition(position);
				itemIndex = position;
				abreMenu();
				return true;
			}
		});
		
		listVendas.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> ad, View v, int position, long id) 
			{
				VendasActivity.itemVenda = (ItensVendasVO) listVendas.getItemAtPosition(position);
				itemIndex = position;
				
				Intent intent = new Intent(VendasActivity.this, DetalhesVendaActivity.class);
				// Request code 2: a RESULT_OK from the details screen reopens the menu for this
				// row.
				startActivityForResult(intent, 2);
			}
		});
		
		//Receber mensagens do serviço de transmissão de vendas...
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("checarSelecionados"));
	}
	
	/**
	 * Opens the list-wide menu: mode 0 becomes 3 and modes 1 or 2 become 4, so abreMenu sends
	 * codigo 0; calling it again leaves 3 or 4 unchanged.
	 */
	public void abrirMenu(View v)
	{
		if(acao == 0)
			acao = 3;
		else if(acao == 1 || acao == 2)
			acao = 4;
		
		abreMenu();
	}

	//Verifica a quantidade de vendas selecionadas...
	private int checaSelecionados()
	{
		// Counts checked rows and ticks select-all only when every row is checked, e.g. 3 of 5
		// gives 3 and clears the box; with no rows 0 equals 0 and the box is ticked, which
		// checaZerado undoes.
		int selecionados = 0, size = lista.size();
		
		for(int i = 0; i < size; i++)
		{
			if(lista.get(i).isChecked())
				selecionados++;
		}
		
		cbSelecionarTudo.setChecked(size == selecionados);
		return selecionados;
	}
	
	private void selecionarTudo()
	{
		// Copies the select-all state into every row, then redraws.
		for(int i = 0; i < lista.size(); i++)
		{
			lista.get(i).setChecked(cbSelecionarTudo.isChecked());
		}
		
		((BaseAdapter)listVendas.getAdapter()).notifyDataSetChanged();
	}

	public void selecionarTudo_Click(View v)
	{
		selecionarTudo();
	}
	
	/**
	 * Label reads "all clients" when the filter is 0, otherwise the filtered client's name cut to
	 * 14 characters.
	 */
	private void alterarBotaoFiltrarClientes()
	{
		ClientesDAO dao = new ClientesDAO(this);
		
		if(getCodClienteFiltrado() == 0)
			btFiltrarClientes.setText(getResources().getString(R.string.todosClientes));
		else
		{
			ClientesVO cliente = dao.consultar(getCodClienteFiltrado());
			btFiltrarClientes.setText(Utils.limitarString(cliente.getNome(), 14));
		}
	}
	
	private void preencherLista(int order)
	{
		ItensVendasDAO dao = new ItensVendasDAO(this);
		
		// Queries with acaoOriginal, not acao, so the list stays in its screen mode whatever menu
		// mode is active.
		lista = dao.lista(order, acaoOriginal, getCodClienteFiltrado());
		ad = new ItensVendasAdapter(this, lista);
		
		listVendas.setAdapter(ad);
		// Each reload also refreshes the filter button label and the totals.
		alterarBotaoFiltrarClientes();
		apresentarTotais();
	}
	
	private void apresentarTotais()
	{
		double valorVendas = 0;
		
		for(int i = 0; i < lista.size(); i++)
		{
			// Value is the sum of price times quantity; rows 2.50×4 and 10×1 give 20.0, shown in
			// Brazilian real format.
			valorVendas += (lista.get(i).getPreco() * lista.get(i).getQtde());
		}
		
		int qtdeVendas = lista.size();
		
		TextView txtTotais = (TextView) findViewById(R.id.txtTotais);
		NumberFormat formato = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
		
		String qtde = String.valueOf(qtdeVendas);
		String valor = formato.format(valorVendas);
		String s = "Qtde. Vendas: " + qtde + "/Valor Total: " + valor;
		
		txtTotais.setText(s);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		//0 - Salvar
		//1 - Pago
		//2 - Excluir
		//3 - Mensagem de Alerta
		//4 - Cancelar
		//Result Code:
		//-1 - Ok
		//123 - Exibe detalhes venda
		//1234 - Atualiza venda
		//12 - Exclui Venda
		//121 - Exibe Alerta
		//158 - Cancelar Vendas
		//178 - Não Transmitidas
		//21 - Exclui venda selecionada
		//321 - Transmitir vendas
		//6 - Exibir Transmitidas
		//7 - Exibir Não Transmitidas
		//8 - Exibir Todas
		if(requestCode == 1)
		{
			// Request code 1 is shared by the sales menu and the client filter; RESULT_OK reloads
			// from the database so a new filter or order takes effect.
			if(resultCode == RESULT_OK)
			{
				preencherLista(order);
				checaSelecionados();
			}
			else if(resultCode == 123)//Exibe detalhes venda
			{
				Intent intent = new Intent(this, DetalhesVendaActivity.class);
				startActivityForResult(intent, 2);
			}
			else if(resultCode == 1234)//Atualiza venda
			{
				// Only the paid flag is copied back from itemVenda into the row at itemIndex.
				lista.get(itemIndex).setPago(itemVenda.isPago());
				((BaseAdapter)listVendas.getAdapter()).notifyDataSetChanged();
				checaSelecionados();
			}
			else if(resultCode == 12)//Exclui Venda
			{
				// Removes the row from the screen list only, then refreshes selection, totals and
				// the empty panel.
				lista.remove(itemIndex);
				((BaseAdapter)listVendas.getAdapter()).notifyDataSetChanged();
				checaSelecionados();
				apresentarTotais();
				checaZerado();
			}
			else if(resultCode == 321)
				transmitirVendas();
			else if(resultCode == 21)//Excluir
			{
				// Same screen-side removal as code 12.
				lista.remove(itemIndex);
				((BaseAdapter)listVendas.getAdapter()).notifyDataSetChanged();
				checaSelecionados();
				apresentarTotais();
				checaZerado();
			}
			else if(resultCode == 121)//Msg de Alerta
			{
				Mensagens msg = new Mensagens(this);
				// Both codes zero means the sale has no alert to show.
				if(itemVenda.getResposta() == 0 && itemVenda.getErro() == 0)
					msg.MsgOK(getResources().getString(R.string.informacao), getResources().getString(R.string.msgSemMsgAlerta));
				else
				{
					// An error code wins over a response code; each code indexes its string array
					// directly, and #QTDE# in a response text is replaced by the returned
					// quantity.
					int erro = itemVenda.getErro();
					int resposta = itemVenda.getResposta();
					String mensagem = "";
					if(erro != 0)
					{
						String[] erros = getResources().getStringArray(R.array.erros_transmissao);
						mensagem = erros[erro];
					}
					else if(resposta != 0)
					{
						String[] respostas = getResources().getStringArray(R.array.respostas_transmissao);
						mensagem = respostas[resposta];
						mensagem = mensagem.replaceAll("#QTDE#", String.valueOf(itemVenda.getRetqtde()));
					}
					
					msg.MsgOK(getResources().getString(R.string.alerta), mensagem);
				}
			}
			else if(resultCode == 158)//Cancelar vendas selecionadas
			{
				Mensagens msg = new Mensagens(this);
				// Nothing is cancelled unless at least one row is checked.
				if(checaSelecionados() == 0)
				{
					msg.MsgOK(getResources().getString(R.string.informacao), getResources().getString(R.string.NaoSelecionados));
				}
				else
				{
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							ItensVendasDAO dao = new ItensVendasDAO(VendasActivity.this);
							
							// Walks backwards so removing index i does not shift rows still to be
							// visited; a row whose delete fails stays listed and checked.
							for(int i = lista.size() - 1; i >= 0; i--)
							{
								if(lista.get(i).isChecked())
								{
									if(dao.deletar(lista.get(i).getId()))
									{
										Log.d("Cancelar Vendas Selecionadas", "Venda do produto " + lista.get(i).getCodigoProduto() + " cancelada com sucesso!");
										lista.remove(i);
									}
									else
										Log.e("Cancelar Vendas Selecionadas", "Erro ao cancelar venda do produto " + lista.get(i).getCodigoProduto());
								}
							}
							
							((BaseAdapter)listVendas.getAdapter()).notifyDataSetChanged();
							apresentarTotais();
							checaZerado();
						}
					};
					
					// The deletion loop runs only if the user confirms this dialog.
					msg.MsgOkCancelListener(getResources().getString(R.string.Confirmacao), getResources().getString(R.string.ConfirmaCancelarVendas), listener);
				}
			}
			else if(resultCode == 178)//Marcar como não transmitidas
			{
				Mensagens msg = new Mensagens(this);
				if(checaSelecionados() == 0)
				{
					msg.MsgOK(getResources().getString(R.string.informacao), getResources().getString(R.string.NaoSelecionados));
				}
				else
				{
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							ItensVendasDAO dao = new ItensVendasDAO(VendasActivity.this);
							
							// Rows marked as not transmitted are removed here because they no
							// longer match this screen's query.
							for(int i = lista.size() - 1; i >= 0; i--)
							{
								if(lista.get(i).isChecked())
								{
									if(dao.setNaoTransmitido(lista.get(i).getId()))
									{
										Log.d("Considerar Vendas Transmitidas", "Venda do produto " + lista.get(i).getCodigoProduto() + " setada com sucesso!");
										lista.remove(i);
									}
									else
										Log.e("Considerar Vendas Transmitidas", "Erro ao setar venda do produto " + lista.get(i).getCodigoProduto());
								}
							}
							
							((BaseAdapter)listVendas.getAdapter()).notifyDataSetChanged();
							checaSelecionados();
							apresentarTotais();
							checaZerado();
						}
					};
					
					msg.MsgOkCancelListener(getResources().getString(R.string.Confirmacao), getResources().getString(R.string.ConfirmaNaoTransmitidas), listener);
				}
			}
			else if(resultCode == 6)//Transmitidas
			{
				// Switching mode restarts this activity with a new "acao" extra and closes the
				// current one; code 7 does the same with mode 1.
				Intent intent = new Intent(this, VendasActivity.class);
				intent.putExtra("acao", 0);
				startActivity(intent);
				finish();
			}
			else if(resultCode == 7)//Não Transmitidas
			{
				Intent intent = new Intent(this, VendasActivity.class);
				intent.putExtra("acao", 1);
				startActivity(intent);
				finish();
			}
			else if(resultCode == 8)//Todas
				finish();
		}
		if(requestCode == 2)
		{
			if(resultCode == RESULT_OK)
			{
				// Returning OK from the details screen reopens the row menu in the original mode.
				acao = acaoOriginal;
				abreMenu();
			}
		}
		if(requestCode == 3)
		{
			// Request code 3 is the client linking screen; OK there resumes the transmission flow.
			if(resultCode == RESULT_OK)
				iniciarTransmissao();
		}
	}
	
	private void transmitirVendas()
	{
		Mensagens msg = new Mensagens(this);
		
		// Transmission needs at least one checked row, a connection and a linked client; with no
		// linked client, linking is asked for first and iniciarTransmissao follows from request
		// code 3.
		if(checaSelecionados() == 0)
			msg.MsgOK(getResources().getString(R.string.informacao), getResources().getString(R.string.NaoSelecionados));
		else
		{
			if(!Utils.isConnected(this))
				msg.MsgOK(getResources().getString(R.string.informacao), getResources().getString(R.string.msgConexao));
			else
			{
				if(Session.getCodCliente(this) == 0)
				{
					//Mensagem de vinculação de clientes...
					Intent intent = new Intent(this, MsgVinculacaoActivity.class);
					intent.putExtra("acao", "transmitirVendas");
					startActivityForResult(intent, 3);
				}
				else
					iniciarTransmissao();
			}
		}
	}
	
	private void iniciarTransmissao()
	{
		// After confirmation, gathers the checked rows in list order, hands them to
		// TransmitirVendasService through its static field before starting it by action within
		// this package, opens ProgressActivity and finishes this screen.
		Mensagens msg = new Mensagens(this);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				//Carrega a lista de itens selecionados...
				List<ItensVendasVO> selecionados = new ArrayList<ItensVendasVO>();
				for(int i = 0; i < lista.size(); i++)
				{
					if(lista.get(i).isChecked())
						selecionados.add(lista.get(i));
				}
				
				//TODO: passar essa lista como parâmetro para o serviço...
				TransmitirVendasService.selecionados = selecionados;
				//Inicia o serviço para transmissão de itens...
				startService(new Intent("INICIAR_TRANSMISSAO").setPackage(getPackageName()));
				//Exibe a tela de progresso...
				Intent intent = new Intent(VendasActivity.this, ProgressActivity.class);
				startActivity(intent);
				//Fecha a actividade atual...
				VendasActivity.this.finish();
			}
		};

		msg.MsgOkCancelListener(getResources().getString(R.string.Confirmacao), getResources().getString(R.string.ConfirmaTransmitir), listener);
	}
	
	//Abre o menu...
	private void abreMenu()
	{
		// Modes 3 and 4 send codigo 0 and pago false; other modes send itemVenda's id and paid
		// flag, so a row must have been chosen. Request code 1 routes the menu's answer to
		// onActivityResult.
		Intent intent = new Intent(this, MenuVendasActivity.class); 

		if(acao == 3 || acao == 4)
		{
			//Transmitir Vendas
			//Cancelar Vendas ou marcar venda como não transmitidas...
			intent.putExtra("codigo", 0);
			intent.putExtra("pago", false);
		}
		else
		{
			intent.putExtra("codigo", itemVenda.getId());
			intent.putExtra("pago", itemVenda.isPago());
		}
		
		intent.putExtra("acao", acao);
		startActivityForResult(intent, 1);
		
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
	}
	

	@Override
	public void onResume()
	{ 
		super.onResume();
		// Shows or hides the empty-list panel each time the screen returns.
		checaZerado();
	}
	
	private void checaZerado()
	{
		LinearLayout linearNenhumaVenda = (LinearLayout) findViewById(R.id.linearNenhumaVenda);
		
		// With no rows the panel shows and select-all is cleared, overriding the tick
		// checaSelecionados sets on an empty list.
		if(listVendas.getCount() == 0)
		{
			linearNenhumaVenda.setVisibility(View.VISIBLE);
			cbSelecionarTudo.setChecked(false);
		}
		else
			linearNenhumaVenda.setVisibility(View.GONE);
	}

	/**
	 * Opens the client filter under request code 1, whose RESULT_OK branch reloads with the
	 * current filter code.
	 */
	public void filtrar_Click(View v)
	{
		Intent intent = new Intent(this, FiltrarClientesActivity.class);
		startActivityForResult(intent, 1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vendas, menu);
		return true;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Only a "msg" extra equal to "OK" re-syncs the selection; the extra has to be
			// present.
			if(intent.getStringExtra("msg").equals("OK"))
				checaSelecionados();
		}
	};
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clears the client filter when this screen is destroyed.
		setCodClienteFiltrado(0);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	
	public static int getCodClienteFiltrado()
	{
		return codClienteFiltrado;
	}
	
	public static void setCodClienteFiltrado(int codClienteFiltrado)
	{
		VendasActivity.codClienteFiltrado = codClienteFiltrado;
	}
}
