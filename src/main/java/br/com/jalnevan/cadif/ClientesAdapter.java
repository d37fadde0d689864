package br.com.jalnevan.cadif;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Binds clients by name. tipo 2 gives the spinner rows (spinner_clientes), any other value the
 * rows of the client list (clientes), which also show the person type.
 */
public class ClientesAdapter extends BaseAdapter {
	private List<ClientesVO> lista;
	private Context ctx;
	private int layout;

	public ClientesAdapter(Context ctx, List<ClientesVO> clientes, int tipo) {
		this.lista = clientes;
		this.ctx = ctx;
		this.layout = (tipo == 2 ? R.layout.spinner_clientes : R.layout.clientes);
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
			convertView = inflater.inflate(layout, null);
		}

		ClientesVO cliente = lista.get(position);

		TextView txtNome = (TextView) convertView.findViewById(R.id.txtNome);
		txtNome.setText(cliente.getNome());

		if (layout == R.layout.clientes) {
			TextView txtPessoa = (TextView) convertView.findViewById(R.id.txtPessoa);
			txtPessoa.setText(cliente.getPessoa());
		}

		return convertView;
	}
}
