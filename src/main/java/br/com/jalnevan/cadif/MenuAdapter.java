/*
 * Feeds a ListView with MenuVO rows, reusing recycled row views and styling each row by its level.
 * Rows whose codmenu is 0 get the large text, stronger background opacity and item icon; all
 * others get the smaller sub-item look.
 */
package br.com.jalnevan.cadif;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
	private List<MenuVO> lista;
	private Context ctx;
	
	public static LinearLayout itemAberto;
	
	public MenuAdapter(Context context, List<MenuVO> vo) {
		lista = vo;
		ctx = context;
	}
	
	public int getCount() {
		return lista.size();
	}

	public Object getItem(int position) {
		return lista.get(position);
	}

	/**
	 * The position doubles as the id, so an id changes whenever the list order changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final MenuVO menuVO = lista.get(position);
		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		params1.setMargins(0,1,0,1);
		params2.setMargins(0,1,0,1);
						
		// Only a missing recycled view is inflated. A reused view keeps its old text and style,
		// which is why both branches below reset padding, alpha, text style, layout and icon every
		// time.
		boolean inflar = (convertView == null);
		
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (inflar) {
			convertView = inflater.inflate(R.layout.menu, null);
		}
		
		String nome = menuVO.getNome();
		TextView txtItem = ((TextView) convertView.findViewById(R.id.txtItem));
		ImageView imgItem = ((ImageView) convertView.findViewById(R.id.imgItem));
		RelativeLayout RelativeItemMenu = (RelativeLayout) convertView.findViewById(R.id.RelativeItemMenu);
		
		// Names store "&" as "#e#", so a stored "Cama #e# Banho" is shown as "Cama & Banho".
		nome = nome.replaceAll("#e#", "&"); 
		
		// Top-level items (codmenu 0) are shown larger than sub-items
		if (menuVO.getCodmenu() == 0) {
			// Left padding of 11 versus 24 for sub-items indents children under their parent.
			// Background alpha is 125 here against 115 for sub-items, out of 255.
			RelativeItemMenu.setPadding(11, 5, 5, 5);
			RelativeItemMenu.getBackground().setAlpha(125);
			txtItem.setTextAppearance(ctx, android.R.style.TextAppearance_Large);
			RelativeItemMenu.setLayoutParams(params2);
			
			imgItem.setImageResource(R.drawable.itemmenu);
		} else {
			RelativeItemMenu.setPadding(24, 5, 5, 5);
			RelativeItemMenu.getBackground().setAlpha(115);
			txtItem.setTextAppearance(ctx, android.R.style.TextAppearance_Widget_TextView);
			RelativeItemMenu.setLayoutParams(params1);
			
			imgItem.setImageResource(R.drawable.submenu);
		}
		
		txtItem.setText(nome);
		
		return convertView;
	}
}
