/*
 * Keeps the local SQLite tables in step with XML files from the server, records when each file was
 * last applied, and fills in missing prices. Each public method opens its own connection through
 * DBHelper and closes it before returning, so calls need no order among themselves. The update
 * service drives it: it first reads the stored date with getDataAtualizacao, then copies a parsed
 * document with copiarDadosXml, and once all files are in it calls atualizarNovosPrecos and
 * replaceDbPrincipal. The erro flag is shared between the insert loop and the final result of
 * copiarDadosXml.
 */
package br.com.jalnevan.cadif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AtualizacoesDAO {
	private SQLiteDatabase db;
	private Context ctx;
	private String tableName;
	/**
	 * Set by copiarDadosXml when an insert fails; it is reset at the start of each copy and
	 * decides both the commit and the return value.
	 */
	private boolean erro = false;
	
	public AtualizacoesDAO(Context ctx){
		this.ctx = ctx;
	}
	
	/**
	 * Returns the data2 value stored for the file, or null when the atualizacoes table has no row
	 * for it.
	 */
	public String getDataAtualizacao(String nomeArquivo){
		String dataAtualizacao = null;
		
		Cursor c;
		String Sql;
		 
        db = new DBHelper(ctx).getDatabase();
        
        Sql = "select data2 from atualizacoes where arquivo = ?";
		
		try{
			c = db.rawQuery(Sql, new String[]{nomeArquivo});
		}catch(Exception ex){
			db.execSQL("ALTER TABLE atualizacoes ADD data2 VARCHAR(19)  DEFAULT '0000-00-00 00:00:00' NOT NULL");
			c = db.rawQuery(Sql, new String[]{nomeArquivo});
		}
		
		if(c.getCount() > 0){
        	c.moveToFirst();
        	dataAtualizacao = c.getString(c.getColumnIndex("data2"));
        	c.close();
        	db.close();
        }else{
        	c.close();
        	db.close();
        }
        	
		return dataAtualizacao;
	}
	
	private void apagarTabela(SQLiteDatabase db, String table){
		db.delete(table, null, null);
	}
	
	private void atualizarTabela(SQLiteDatabase db, String nomeArquivo, String data){
		db.execSQL("update atualizacoes set data2 = ? where arquivo = ?", new Object[]{data, nomeArquivo});
	}	
	
	/**
	 * Inserts a precos row for every product that has none, using the pricing mode and margin from
	 * the first configuracoes row. It then removes prices whose product is gone, commits, and
	 * compacts the database when everything went well.
	 */
	public boolean atualizarNovosPrecos(){
    	boolean sucesso = true;
    	SQLiteDatabase db = new DBHelper(ctx).getDatabase2();
		
    	db.beginTransaction();
		String Sql = null;
    	
		try{
			double precoAtac = 0;
			double percentualLucro = 0;
			int tipoReajuste = 0;
			
			Sql = "select tiporeajuste, percentuallucro from configuracoes";
			Cursor c = db.rawQuery(Sql, null);
			c.moveToFirst();
			percentualLucro = c.getDouble(c.getColumnIndex("percentuallucro"));
			tipoReajuste = c.getInt(c.getColumnIndex("tiporeajuste"));
			c.close();
			
			//percorre os produtos e verifica quais não tem o preço setado 
			//(foram inseridos automaticamente)
			Sql = "select cod, precoatac from produtos";
			c = db.rawQuery(Sql, null);
			
			try{
				while(c.moveToNext()){
	    			//verifica existencia do preco para o produto
	    			//se nao, insere
	    			if(!existePreco(db, c.getInt(c.getColumnIndex("cod")))){
	    				ContentValues values = new ContentValues();
						values.put("cod", c.getInt(c.getColumnIndex("cod")));
						values.put("tipoprecificacao", tipoReajuste);
						
						// Mode 1 stores a fixed resale price: precoatac 10 with margin 25 gives 10
						// + 10/100*25 = 12.5. Mode 2 stores price 0 and keeps the margin for
						// later. Any other mode inserts only cod and tipoprecificacao.
						switch(tipoReajuste){
							case 1:
								precoAtac = c.getDouble(c.getColumnIndex("precoatac"));
								values.put("precorevenda", precoAtac + (precoAtac / 100 * percentualLucro));
								values.put("percentuallucro", 0);
								break;
							case 2:
								values.put("precorevenda", 0);
								values.put("percentuallucro", percentualLucro);
								break;
						}
						
						db.insert("precos", "_id", values);
	    			}
	    		}
			}catch(Exception ex){
				// A failure in the loop marks the result false, but the orphan cleanup and the
				// commit below still run.
				sucesso = false;
			}finally{
				c.close();
			}
			
			Sql = "delete from precos where cod not in (select cod from produtos)";
			db.execSQL(Sql);

			db.setTransactionSuccessful();
    	}catch (Exception ex){
    		sucesso = false;
    		Log.e("Erro atualização preços", ""+ex.getMessage());
    	}finally{
    		db.endTransaction();
    		db.close();
    	}
    	
    	if(sucesso){
        	// VACUUM cannot run inside a transaction, so it runs only here, after endTransaction
        	// and close.
        	compactarDB();
        }
    	
    	return sucesso;
	}
	
	private boolean existePreco(SQLiteDatabase db, int cod){
		boolean existe = false;
		Cursor c = db.rawQuery("select cod from precos where cod = ?", new String[]{String.valueOf(cod)});
		
		try{		
            int count = c.getCount();
            
            if(count > 0)
            	existe = true;
		}finally{
			c.close();
		}
		
		return existe;
	}
	
	private boolean compactarDB(){
		String Sql;
		
    	boolean sucesso = true;
    	SQLiteDatabase db = new DBHelper(ctx).getDatabase2();
		
    	Sql = "VACUUM";
    	
		try{
			db.execSQL(Sql);
			Log.d("Compactação", "Sucesso!");
    	}catch (Exception ex){
    		sucesso = false;
    		Log.e("Erro na compactação do DB", ""+ex.getMessage());
    	}finally{
    		db.close();
    	}
		
		return sucesso;
	}
	
	/**
	 * Replaces the whole table named after the file (the file name without ".xml") with one row
	 * per ROW element, using each attribute as a column. The delete and the inserts share one
	 * transaction, so if any insert fails or an exception is thrown the old rows stay and the
	 * stored date is not changed.
	 */
	public boolean copiarDadosXml(String nomeArquivo, Document doc, String data){
		int i =0;
		
		db = new DBHelper(ctx).getDatabase2();
		db.beginTransaction();
		
		String table = nomeArquivo.replaceAll(".xml", "");
				
		ContentValues ctv = new ContentValues();
		
		try{
			erro = false;
			apagarTabela(db, table);
			
			NodeList items = doc.getElementsByTagName("ROW");
				
			for (i = 0; i < items.getLength(); i++) {
				ctv.clear();
				Node item = items.item(i);
				NamedNodeMap attributes = item.getAttributes();
				
			for (int j = 0; j < attributes.getLength(); j++) {
				Attr attribute = (Attr) attributes.item(j);
				String nomeCampo = attribute.getName();
				String valorCampo = attribute.getValue();

				// RowState is not a column of the target tables, so it is left out of the values.
				if(!nomeCampo.equals("RowState"))
					ctv.put(nomeCampo, valorCampo);
			}
			
			erro = !insereRegistro(db,table,ctv);
			
			// Stops at the first failed row; the transaction is then not marked successful and
			// everything done here is rolled back.
			if(erro)
				break;
			}
			
			if (!this.erro){
				atualizarTabela(db, nomeArquivo, data);
				db.setTransactionSuccessful();
				Log.e("Sucesso", table + " copiado(a)!");
			}
		} catch (Exception ex) {
			return false;
		} finally{
			db.endTransaction();
			db.close();
		}
		
		return !erro;
	}
	
	private boolean insereRegistro(SQLiteDatabase db, String table, ContentValues ctv){
		boolean sucesso;
		
		try{	  
			// SQLiteDatabase.insert returns -1 on failure instead of throwing, so both paths are
			// mapped to false.
			sucesso = db.insert(table, "_id", ctv) != -1;
		}catch(Exception ex){
			Log.e("Erro", ""+ex.getMessage());
			sucesso = false;
		}

		return sucesso;
	}
	
	public boolean replaceDbPrincipal(){
		DBHelper dh = new DBHelper(ctx);
		return dh.replaceDbPrincipal();
	}
}
