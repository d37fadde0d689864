/*
 * Looks up the plural column of the acabamentos row whose codigo matches, opening the database
 * through DBHelper and closing cursor and database in finally; any exception is logged and yields
 * an empty string.
 */
package br.com.jalnevan.cadif;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AcabamentosDAO {

	private Context ctx;

	public AcabamentosDAO(Context ctx) {
		this.ctx = ctx;
	}

	public String getNome(int codigo){
		
		DBHelper dbhelper = new DBHelper(ctx);
		SQLiteDatabase db;

		db = dbhelper.getDatabase(); // This is where I get the data.
		Cursor cur = null;
		
		try {
			cur = db.rawQuery("Select plural from acabamentos where codigo = " + String.valueOf(codigo), null);
			cur.moveToFirst();

			return cur.getString(0);
		} catch (Exception e){
			Log.e("ERRO", e.getMessage());
		} finally {
			cur.close();
			db.close();
		}
		return "";
	}
}
