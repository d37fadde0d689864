/*
 * Reads and writes the single settings record in the configuracoes table. Each method opens its
 * own database through DBHelper and closes it before returning.
 */
package br.com.jalnevan.cadif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ConfiguracoesDAO {
	Context ctx;
	
	public ConfiguracoesDAO(Context ctx){
		this.ctx = ctx;
	}

	/**
	 * Fills the result from the first row. If the query or read throws, for example because the
	 * table has no rows, the error is logged and an object with percentage 0 and type 0 is
	 * returned.
	 */
	public ConfiguracoesVO getConfig(){
		ConfiguracoesVO config = new ConfiguracoesVO();
		
		SQLiteDatabase db = new DBHelper(ctx).getDatabase();
		Cursor cursor = null;
		try {			
			cursor = db.rawQuery("select * from configuracoes", null);
			cursor.moveToFirst();
			config.setPercentualLucro(cursor.getDouble(cursor.getColumnIndex("percentuallucro")));
			config.setTipoReajuste(cursor.getInt(cursor.getColumnIndex("tiporeajuste")));
		} catch (Exception e) {
			Log.e("ERRO",e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		
		return config;
	}
	
	public boolean alterar(ConfiguracoesVO config,boolean todos){
		boolean sucesso = false;
		
		SQLiteDatabase db = new DBHelper(ctx).getDatabase();
		ContentValues values = new ContentValues();
		
		values.put("percentuallucro", config.getPercentualLucro());
		values.put("tiporeajuste", config.getTipoReajuste());
		
		ContentValues valuesPrecos = new ContentValues();
		valuesPrecos.put("percentuallucro",config.getPercentualLucro());
		// In precos the type is stored in the tipoprecificacao column, not in tiporeajuste.
		valuesPrecos.put("tipoprecificacao",config.getTipoReajuste());
		
		try {
			// With no where clause every row in configuracoes is updated. The method succeeds only
			// when at least one row changed.
			if (db.update("configuracoes", values, null, null) > 0){
				sucesso = true;
			} else {
				sucesso = false;
			}
			
			if (todos){
				// The result is the settings' own: a precos table with no rows is no error
				db.update("precos", valuesPrecos, null, null);
				// Manual pricing shows the stored price: wholesale plus the percentage, as new products get it
				if (config.getTipoReajuste() == 1)
					db.execSQL("update precos set precorevenda = (select precoatac from produtos where produtos.cod = precos.cod) * (1 + ? / 100.0)", new Object[]{config.getPercentualLucro()});
			}
			
		} catch (Exception e) {
			sucesso = false;
			Log.e("ERRO",e.getMessage());
		} finally {
			db.close();
		}
		
		return sucesso;
	}
}
