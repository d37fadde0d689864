/*
 * Looks up the plural column of the tipos row with the given code, using a fresh DBHelper database
 * per call and closing the cursor and database afterwards. It returns an empty string when the
 * query fails or no row matches, because moveToFirst then leaves no row for getString.
 */
package br.com.jalnevan.cadif;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TiposDAO {
	private Context ctx;
	
	public TiposDAO(Context ctx){
		this.ctx = ctx;
	}
	
	public String getNome(int codigo){
		DBHelper helper = new DBHelper(ctx);
		SQLiteDatabase db = helper.getDatabase();
		Cursor c = null;
		
		try{
			String query = "Select plural from tipos where codigo = ";
			query += String.valueOf(codigo);
			c = db.rawQuery(query, null);
			c.moveToFirst();
			return c.getString(0);
		}catch(Exception e){
			Log.e("ERRO", e.getMessage());
		}finally{
			c.close();
			db.close();
		}
		
		return "";
	}
}
