/*
 * Keeps the pedidos table, which maps an order code to a local _id, and creates the row on the
 * first lookup of a code.
 */
package br.com.jalnevan.cadif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PedidosDAO {	

	private Context ctx;

	public PedidosDAO(Context ctx) {
		this.ctx = ctx;
	}
	
	public boolean inserir(PedidosVO pedido){
		boolean sucesso = true;		

		SQLiteDatabase db = new DBHelper(ctx).getDatabase();

		ContentValues values = new ContentValues();
		
		values.put("codpedido", pedido.getCodPedido());			
				
		try {
				// SQLiteDatabase.insert returns the new row id, or -1 on failure, so only a
				// positive id counts as success.
				sucesso = db.insert("pedidos", "_id", values) > 0;								
			} catch (Exception e) {
				sucesso = false;
				Log.e("ERRO", e.getMessage());
			} finally{
				db.close();
			}
			
			return sucesso;
	}
	
	public PedidosVO getLastPedido(){
		PedidosVO pedido = new PedidosVO();
		
		SQLiteDatabase db = new DBHelper(ctx).getDatabase();
		
		try {		
			Cursor c = db.rawQuery("select * from pedidos ORDER BY _id DESC LIMIT 1 ", null);
			
			// On an empty table moveToFirst fails and getInt throws. The catch then returns a
			// PedidosVO whose id and code were never set.
			c.moveToFirst();
			
			pedido.setId(c.getInt(c.getColumnIndex("_id")));
			pedido.setCodPedido(c.getString(c.getColumnIndex("codpedido")));		
			c.close();
		} catch (Exception e) {			
			Log.e("ERRO", e.getMessage());
		} finally{
			db.close();
		}
		
		return pedido;
		
	}
	
	/**
	 * Returns the _id of the existing row. Otherwise it inserts the code and takes the highest _id
	 * as the new row's id. It returns 0 when the insert fails or a query throws.
	 */
	public int getIdPedidoByCodigo(String codPedido){
		int id = 0;
		
		SQLiteDatabase db = new DBHelper(ctx).getDatabase();
		
		try {
			PedidosVO pedido;
			
			Cursor c = db.rawQuery("select _id from pedidos WHERE codpedido = ?", new String[]{String.valueOf(codPedido)});
			
			if(c.getCount() >0){
				c.moveToFirst();
				id = c.getInt(c.getColumnIndex("_id"));
			}else{
				pedido = new PedidosVO();
				pedido.setCodPedido(codPedido);
				if(inserir(pedido)){
					pedido = getLastPedido();
					
					id = pedido.getId();
				}
			}
			c.close();
		} catch (Exception e) {			
			Log.e("ERRO", e.getMessage());
		} finally{
			db.close();
		}
		
		return id;
	}

}
