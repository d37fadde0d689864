/*
 * Reads the options of one product from the opcoes table into OpcoesVO objects, opening and
 * closing its own database on each call.
 */
package br.com.jalnevan.cadif;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OpcoesDAO {

	private Context ctx;

	public OpcoesDAO(Context ctx) {
		this.ctx = ctx;
	}
		
	/**
	 * Returns an empty list when the product has no options and null when reading the rows throws.
	 * The cursor and database are closed in finally on every path. codProd is an int, so the
	 * concatenated SQL can only hold a number.
	 */
	public List<OpcoesVO> lista(int codProd){
		List<OpcoesVO> lista = new ArrayList<OpcoesVO>();
		
		SQLiteDatabase db = new DBHelper(ctx).getDatabase();
		Cursor c = null;
		
		String sql = "select * from opcoes where codprod = " + String.valueOf(codProd);
		
		try {						
			try {
				c = db.rawQuery(sql, null);
		    }catch (Exception e) {
		    	try {
		    		Log.e("ERRO", e.getMessage());
		    	} catch (Exception e2) {
		    		Log.e("ERRO", e2.getMessage());
		    		return null;
		    	}
		    }
	        try{
	        	while(c.moveToNext()) {
	        		OpcoesVO opcao = new OpcoesVO();
	        		
		        	opcao.setId(c.getInt(c.getColumnIndex("_id")));	
		        	opcao.setCodigo(c.getInt(c.getColumnIndex("codigo")));
		        	opcao.setCodprod(c.getInt(c.getColumnIndex("codprod")));
		        	opcao.setNome(c.getString(c.getColumnIndex("nome")));
		        	
		        	lista.add(opcao);
	        	}	    	
		        return lista;
	        } catch (Exception ex) {
	        	Log.e("ERRO", ex.getMessage());
	        }
	        return null;
		}finally{
			if (c != null)
				c.close();
			db.close();
		}
	}
	
}
