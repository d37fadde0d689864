/*
 * Binds ItensVendasVO sale items to rows of the item_venda layout. Each row shows product code,
 * paid marker, quantity, unit, price, line total, option, client, date, order code and an alert
 * icon. A row's checkbox writes its state back into the item object and sends a local
 * "checarSelecionados" broadcast with msg "OK", so a receiver registered for that action can react
 * to the new selection. Rows are recycled through a ViewHolder kept in the view's tag, so every
 * visibility and listener is set again on each bind.
 */
package br.com.jalnevan.cadif;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ItensVendasAdapter extends BaseAdapter {

	/**
	 * Kept by reference, so checked flags change on the caller's own objects. A position indexes
	 * it directly, and the id is just that position.
	 */
	private List<ItensVendasVO> lista;
	private Context ctx;
	
	public ItensVendasAdapter (Context ctx, List<ItensVendasVO> vo) {
		this.lista = vo;
		this.ctx = ctx;
	}
	
	@Override
	public int getCount() {
		return lista.size();
	}

	@Override
	public Object getItem(int position) {
		return lista.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ViewHolder holder;
		
		// Only new rows pay for the findViewById lookups. Recycled rows take them back from the
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_venda, null);
			holder = new ViewHolder();
			holder.linearCheck = (LinearLayout) convertView.findViewById(R.id.linearCheck);
			holder.check = (CheckBox) convertView.findViewById(R.id.check);
			holder.txvCodigoProduto = (TextView) convertView.findViewById(R.id.txvCodigoProduto);
			holder.imgPago = (ImageView) convertView.findViewById(R.id.imgPago);
			holder.txvQtde = (TextView) convertView.findViewById(R.id.txvQtde);
			holder.txvUnidade = (TextView) convertView.findViewById(R.id.txvUnidade);
			holder.txvPreco = (TextView) convertView.findViewById(R.id.txvPreco);
			holder.txvTotal = (TextView) convertView.findViewById(R.id.txvTotal);
			holder.txvOpcao = (TextView) convertView.findViewById(R.id.txvOpcao);
			holder.txvNomeCliente = (TextView) convertView.findViewById(R.id.txvNomeCliente);
			holder.txvData = (TextView) convertView.findViewById(R.id.txvData);
			holder.txvCodPedido = (TextView) convertView.findViewById(R.id.txvCodPedido);
			holder.linearCodPedido = (LinearLayout) convertView.findViewById(R.id.linearCodPedido);
			holder.imgAlerta = (ImageView) convertView.findViewById(R.id.imgAlerta);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ItensVendasVO itemVenda = lista.get(position);
		
		if (itemVenda != null) {
			
			holder.txvCodigoProduto.setText(itemVenda.getCodigoProduto());
			
			if (itemVenda.isPago()) {
				holder.imgPago.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the icon's space in the row, unlike the GONE used for the
				// order-code block and the alert.
				holder.imgPago.setVisibility(View.INVISIBLE);
			}
				
			NumberFormat formato = NumberFormat.getIntegerInstance();
			holder.txvQtde.setText(formato.format(itemVenda.getQtde()));
			holder.txvUnidade.setText(itemVenda.getUnidade());
			
			formato = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
			// The line total is price times quantity in Brazilian currency format. Price 2.5 and
			// quantity 3 give 7.5, shown after "= " as R$ 7,50.
			holder.txvTotal.setText("= " + formato.format(itemVenda.getPreco() * itemVenda.getQtde()));
			
			// The pattern forces two decimals but no integer digit, so 0.5 shows as .50, using the
			// default locale's decimal separator.
			NumberFormat formato1 = new DecimalFormat(".00");
			holder.txvPreco.setText(formato1.format(itemVenda.getPreco()));
			
			holder.txvOpcao.setText(itemVenda.getNomeOpcao());
			holder.txvNomeCliente.setText(itemVenda.getNomeCliente());
			holder.txvCodPedido.setText(itemVenda.getCodigoPedido());
				
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			holder.txvData.setText(dateFormat.format(itemVenda.getData()));
				
			// Cleared before setChecked, so restoring a recycled row's state does not fire the
			// earlier listener and send a broadcast nobody triggered.
			holder.check.setOnCheckedChangeListener(null);
			holder.check.setChecked(itemVenda.isChecked());
			// The change listener reads the item to update from this tag.
			holder.check.setTag(itemVenda);
			
			// An order code of 0 hides the order-code block, and any other value shows it.
			if (itemVenda.getCodPedido() == 0) {
				holder.linearCodPedido.setVisibility(View.GONE);
			} else {
				holder.linearCodPedido.setVisibility(View.VISIBLE);
			}				
			
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) { 	
					((ItensVendasVO)buttonView.getTag()).setChecked(buttonView.isChecked());
					
					Intent intent = new Intent("checarSelecionados");
    		        intent.putExtra("msg", "OK");
    		        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
				}
			});
			
			// The alert shows when either getResposta() or getErro() is nonzero.
			if (itemVenda.getResposta() != 0 || itemVenda.getErro() != 0) {
				holder.imgAlerta.setVisibility(View.VISIBLE);
			} else {
				holder.imgAlerta.setVisibility(View.GONE);				
			}
			
			holder.linearCheck.setVisibility(View.VISIBLE);
			// Tapping the surrounding area flips the checkbox. That runs the change listener
			// above, so the item is updated and the broadcast sent just as for a direct tap.
			holder.linearCheck.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					holder.check.setChecked(!holder.check.isChecked());
				}
			});
		}
		return convertView;
	}

    private static class ViewHolder {
    	LinearLayout linearCheck;
        CheckBox check;
        ImageView imgPago;
        TextView txvCodigoProduto;
        TextView txvQtde;
        TextView txvUnidade;
        TextView txvPreco;
        TextView txvTotal;
        TextView txvOpcao;
        TextView txvNomeCliente;
        TextView txvData;
        TextView txvCodPedido;
        LinearLayout linearCodPedido;
        ImageView imgAlerta;
    }

}
