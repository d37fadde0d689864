/*
 * Loads the related-item codes of one product from itens_relacionados, highest codigo first,
 * opening and closing its own database on each call.
 */
package br.com.jalnevan.cadif;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Itens_RelacionadosDAO {
	Context ctx;

	public Itens_RelacionadosDAO(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * An error while reading rows is logged, and the rows read up to that point are returned,
	 * possibly none.
	 */
	public List<Itens_RelacionadosVO> getRelacionados(int codproduto) {
		List<Itens_RelacionadosVO> lista = new ArrayList<Itens_RelacionadosVO>();
		SQLiteDatabase db = new DBHelper(ctx).getDatabase();
		Cursor c = null;
		String sql = "select * from itens_relacionados where codproduto = " + String.valueOf(codproduto) + " order by codigo desc";

		try {
			try {
				c = db.rawQuery(sql, null);
			} catch (Exception e) {
				Log.e("ERRO", e.getMessage());
			}

			while (c.moveToNext()) {
				Itens_RelacionadosVO ir = new Itens_RelacionadosVO();
				ir.setCodigo(c.getInt(c.getColumnIndex("codigo")));
				ir.setCodproduto(c.getInt(c.getColumnIndex("codproduto")));
				lista.add(ir);
			}
		} catch (Exception e) {
			Log.e("ERRO", e.getMessage());
		} finally {
			c.close();
			db.close();
		}
		return lista;
	}
}
