/*
 * Feeds a search ListView with one produtos2 row per product, showing only its codigo in
 * txtCodigo2. The list is kept by reference and indexed by position, and the position also serves
 * as the item id.
 */
package br.com.jalnevan.cadif;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Product codes for the price screen's search list (produtos2 rows). The items carry only cod and
 * codigo (ProdutosDAO.lista(palavraChave)).
 */
public class ProdutosAdapter2 extends BaseAdapter {
	private List<ProdutosVO> lista;
	private Context ctx;

	public ProdutosAdapter2(Context ctx, List<ProdutosVO> produtos) {
		this.lista = produtos;
		this.ctx = ctx;
	}

	public int getCount() {
		return lista.size();
	}

	public Object getItem(int position) {
		return lista.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled row is reused and only new rows are inflated. txtCodigo2 is looked up on every
	 * call because rows keep no holder.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.produtos2, null);
		}

		TextView txtCodigo2 = (TextView) convertView.findViewById(R.id.txtCodigo2);
		txtCodigo2.setText(lista.get(position).getCodigo());

		return convertView;
	}
}
