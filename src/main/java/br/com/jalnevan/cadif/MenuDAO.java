/*
 * Reads the local "menu" table, where an entry belongs to the entry whose codigo equals its
 * codmenu. Each method opens the database through DBHelper, runs one query and turns the rows into
 * MenuVO objects. Wherever a list is built, the rows are ordered by prioridade.
 */
package br.com.jalnevan.cadif;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MenuDAO {
	private String table_name = "menu";
	/**
	 * This is the projection used by lista. Rows are still read by column name, so the order here
	 * does not affect mapping.
	 */
	private String[] colunas = {"_id", "codigo", "nome", "codmenu", "prioridade", "parametros"};
	private Context ctx;

	public MenuDAO(Context context) {
		ctx = context;
	}
	
	public String getNome(MenuVO menu) {
		DBHelper dbHelper = new DBHelper(ctx);
		SQLiteDatabase db = dbHelper.getDatabase();		
		// Only column 0 (nome) is returned; prioridade is read only for the error log.
		Cursor c = db.rawQuery("Select nome, prioridade from menu where _id = " + String.valueOf(menu.getId()), null);
		
		try {
			// With no matching row, moveToFirst fails and getString throws, so an unknown id
			// yields "Erro".
			c.moveToFirst();
			return c.getString(0);
		} catch (Exception e) {
			Log.e("Erro: ", e.getMessage() + ": ColumnIndex=" + c.getColumnIndex("prioridade"));
		} finally {
			// The finally block runs before the value is handed back, so cursor and database are
			// closed on both paths.
			c.close();
			db.close();
		}
		return "Erro";
	}
	
	public boolean temSubItens(MenuVO menu) {
		DBHelper dbHelper = new DBHelper(ctx);
		SQLiteDatabase db = dbHelper.getDatabase();		
		// Children are found by their codmenu matching this entry's codigo, not its _id.
		Cursor c = db.rawQuery("Select _id from menu where codmenu = " + String.valueOf(menu.getCodigo()), null);
		
		boolean result = (c.getCount() > 0);
		
		c.close();
		
		return result;
	}
	
	public MenuVO[] getSubItens(MenuVO menu) {
		MenuVO[] subItens;
		DBHelper dbHelper = new DBHelper(ctx);
		SQLiteDatabase db = dbHelper.getDatabase();		
		Cursor c = db.rawQuery("Select * from menu where codmenu = " + String.valueOf(menu.getCodigo()) + " order by prioridade", null);

		int qtde = c.getCount();
		// The array is sized from the row count, so an entry without children gives an empty
		// array, never null.
		subItens = new MenuVO[qtde];
		int i = 0;
		while (c.moveToNext()) {
			MenuVO m = new MenuVO();
	    	m.setCodigo(c.getInt(c.getColumnIndex("codigo")));
	    	m.setCodmenu(c.getInt(c.getColumnIndex("codmenu")));
	    	m.setId(c.getInt(c.getColumnIndex("_id")));
	    	m.setNome(c.getString(c.getColumnIndex("nome")));
	    	m.setParametros(c.getString(c.getColumnIndex("parametros")));
	    	m.setPrioridade(c.getString(c.getColumnIndex("prioridade")));
	    	
	    	subItens[i] = m;
	    	i++;
		}
		c.close();
		
	    return subItens;
	}
	
	public List<MenuVO> lista(int codigo) {
		Cursor c;
		List<MenuVO> lista = new ArrayList<MenuVO>();
		DBHelper dbHelper = new DBHelper(ctx);
		SQLiteDatabase db = dbHelper.getDatabase();
		// Code 0 lists every menu entry; otherwise only the sub-items of the given menu
		if (codigo == 0) {
			c = db.query(table_name, colunas, null, null, null, null, "prioridade");
		} else {
			c = db.query(table_name, colunas, "codmenu="+String.valueOf(codigo), null, null, null, "prioridade");
		}
	    
	    try {
	    	while (c.moveToNext()) {
	    		MenuVO menu = new MenuVO();
	    		
	    		menu.setId(c.getInt(c.getColumnIndex("_id")));
	    		menu.setCodigo(c.getInt(c.getColumnIndex("codigo")));
	    		menu.setNome(c.getString(c.getColumnIndex("nome")));
	    		menu.setCodmenu(c.getInt(c.getColumnIndex("codmenu")));
	    		menu.setPrioridade(c.getString(c.getColumnIndex("prioridade")));
	    		menu.setParametros(c.getString(c.getColumnIndex("parametros")));
	    	
	    		lista.add(menu);
	    	}
	    	
	    	return lista;
	    	
	    } finally {
	    	c.close();
	    	db.close();
	    }
	}
}
