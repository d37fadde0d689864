/*
 * Manages price rules in the precos table, each a cod with a profit percentage, plus a
 * "PrecoAlterado" flag in shared preferences. alterarPrecosFromXml opens the database into the db
 * field and calls alterar once per XML record inside one transaction. alterar uses that field, so
 * it only works while that call holds the database open.
 */
package br.com.jalnevan.cadif;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PrecosDAO {

	private SQLiteDatabase db;
	private Context ctx;

	public PrecosDAO(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Returns the rules ordered by cod descending, an empty list when there are none, and null
	 * when reading the rows throws.
	 */
	public List<PrecosVO> lista(){
		List<PrecosVO> lista = new ArrayList<PrecosVO>();
		
		SQLiteDatabase db = new DBHelper(ctx).getDatabase();
		String sql = "Select cod, percentuallucro from precos order by cod desc";
		Cursor c = null;
		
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
	        		
	        		PrecosVO preco = new PrecosVO();
	        		
		        	preco.setCod(c.getInt(c.getColumnIndex("cod")));	
		        	preco.setPercentualLucro(c.getDouble(c.getColumnIndex("percentuallucro")));
		        	
		        	lista.add(preco);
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
	
	/**
	 * commit writes the flag synchronously before returning, and getAlteracaoPreco reads false
	 * until the flag is first saved.
	 */
	public void gravarAlteracaoPreco(boolean alterado){
		// The flag lives in the "Global" preferences file.
		SharedPreferences settings= ctx.getSharedPreferences(
				"Global", Context.MODE_PRIVATE);
					
		SharedPreferences.Editor editor = settings.edit();
						
		editor.putBoolean("PrecoAlterado", alterado);
		
		editor.commit();
	}
	
	public boolean getAlteracaoPreco(){		
		SharedPreferences settings= ctx.getSharedPreferences(
					"Global", Context.MODE_PRIVATE);
		
		return settings.getBoolean("PrecoAlterado", false);
	}
	
	public boolean alterarPrecosFromXml(Document doc){
		
		boolean sucesso = true;
				
		db = new DBHelper(ctx).getDatabase();
		
		// One transaction covers every record. A parse error in any record skips
		// setTransactionSuccessful, so endTransaction rolls back the updates already made and the
		// method returns false.
		db.beginTransaction();
		
		try {		
			
			NodeList items = doc.getElementsByTagName("RECORD");		
			
			for (int i = 0; i < items.getLength(); i++) {
				Node item = items.item(i);
				
				// Each RECORD's first child element holds cod and its second holds the percentage,
				// each read from its first text node. For example,
				// <RECORD><a>5</a><b>12.5</b></RECORD> gives cod 5 and 12.5. There must be no
				// whitespace between the elements, because text nodes count in these indexes.
				int cod = Integer.parseInt(item.getChildNodes().item(0).getChildNodes().item(0).getNodeValue());
				
				double percentualLucro = Double.parseDouble(item.getChildNodes().item(1).getChildNodes().item(0).getNodeValue());
				
				PrecosVO precoVO = new PrecosVO();
				
				precoVO.setCod(cod);
				precoVO.setPercentualLucro(percentualLucro);
				
				alterar(precoVO);	
			}
			
			db.setTransactionSuccessful();
		}catch(Exception e){			
			sucesso = false;
			Log.e("alterarPrecosFromXml", e.getMessage());
		} finally{
			db.endTransaction();
			db.close();
		}
		
		
		return sucesso;
	}
	
	private  void  alterar(PrecosVO precoVO){
		
		ContentValues values = new ContentValues();
		
		values.put("percentuallucro", precoVO.getPercentualLucro());
		
		try {
			// Updates only the percentage of rows whose cod matches, so an unknown cod changes
			// nothing. An exception here is logged and swallowed, so it does not roll back the
			// transaction.
			db.update("precos", values, "cod=?", new String[]{String.valueOf(precoVO.getCod())});
		} catch (Exception e) {			
			Log.e("ERRO", e.getMessage());
		}
		
	
	}
}
