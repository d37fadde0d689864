/*
 * Deletes picture files in the app's private "fotos" directory that no product row names in figura
 * or figurareduzida. It also exposes a raw cursor over the fotos table. getDir("fotos") resolves
 * to the app_fotos folder under the data directory, which is why the delete path is built from
 * dataDir plus /app_fotos/.
 */
package br.com.jalnevan.cadif;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class FotosDAO {

	Context ctx;
	
	public FotosDAO(Context ctx) {
		this.ctx = ctx;
	}

	public Cursor getArquivos() {
		DBHelper dbHelper = new DBHelper(ctx);
		return dbHelper.getDatabase().rawQuery("select * from fotos",null);
	}
	
	public void deletarFotosDesativadas() {
		DBHelper dbHelper = new DBHelper(ctx);
		SQLiteDatabase db = dbHelper.getDatabase();

		// ler fotos de dentro da pasta fotos
		File file = ctx.getDir("fotos", Context.MODE_PRIVATE);
		String arquivos[] = file.list();
		
		// apaga os arquivos que nao estao referenciados em nenhum produto do banco
		for (int i = 0; i < arquivos.length; i++) {
			if (!arquivoLocalizadoDB(db, arquivos[i])) {
				file = new File(ctx.getApplicationInfo().dataDir + "/app_fotos/" + arquivos[i]);
				file.delete();
			}
		}
		db.close();
		
	}
	
	/**
	 * Matches the file name exactly against both picture columns. The caller owns db and closes
	 * it.
	 */
	public boolean arquivoLocalizadoDB(SQLiteDatabase db, String nomeArquivo) {
		boolean retorno = false;
		Cursor c = db.rawQuery("select cod from produtos where figura = ? or figurareduzida = ?", new String[] { nomeArquivo, nomeArquivo });
		retorno = (c.getCount() > 0);
		c.close();
        return retorno;
	}
	
	
}
