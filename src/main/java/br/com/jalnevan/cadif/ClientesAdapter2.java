package br.com.jalnevan.cadif;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Client names for the sales filter (clientes2 rows).
 */
public class ClientesAdapter2 extends BaseAdapter {
	private List<ClientesVO> lista;
	private Context ctx;

	public ClientesAdapter2(Context ctx, List<ClientesVO> clientes) {
		this.lista = clientes;
		this.ctx = ctx;
	}

	public int getCount() {
		return lista.size();
	}

	public Object getItem(int position) {
		return lista.get(position);
	}

	public long getItemId(int position) {
		return lista.get(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.clientes2, null);
		}

		TextView txtNome = (TextView) convertView.findViewById(R.id.txtNome);
		txtNome.setText(lista.get(position).getNome());

		return convertView;
	}
}
