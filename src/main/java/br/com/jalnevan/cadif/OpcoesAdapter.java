package br.com.jalnevan.cadif;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The options of the product codProd (as OpcoesDAO.lista(codProd) read them) for the option
 * spinner (spinner_opcoes rows), in the order of the list, so a spinner position indexes the same
 * list.
 */
public class OpcoesAdapter extends BaseAdapter {
	private List<OpcoesVO> lista;
	private Context ctx;

	public OpcoesAdapter(Context ctx, List<OpcoesVO> opcoes, int codProd) {
		this.lista = opcoes;
		this.ctx = ctx;
	}

	public int getCount() {
		return lista.size();
	}

	public Object getItem(int position) {
		return lista.get(position);
	}

	public long getItemId(int position) {
		return lista.get(position).getCodigo();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.spinner_opcoes, null);
		}

		TextView txtNomeOpcao = (TextView) convertView.findViewById(R.id.txtNomeOpcao);
		txtNomeOpcao.setText(lista.get(position).getNome());

		return convertView;
	}
}
