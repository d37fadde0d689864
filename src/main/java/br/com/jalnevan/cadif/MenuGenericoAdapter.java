package br.com.jalnevan.cadif;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The entries of the small option menus (clients, sales, sorting), one item_menu_generico row
 * each.
 */
public class MenuGenericoAdapter extends ArrayAdapter<String> {

	public MenuGenericoAdapter(Context ctx, String[] values) {
		super(ctx, R.layout.item_menu_generico, values);
	}
}
