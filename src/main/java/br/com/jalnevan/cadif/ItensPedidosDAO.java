/*
 * Holds only a Context and defines no queries or other operations.
 */
package br.com.jalnevan.cadif;

import android.content.Context;

public class ItensPedidosDAO {

	private Context ctx;
	
	public ItensPedidosDAO(Context ctx) {
		this.ctx = ctx;
	}

}
