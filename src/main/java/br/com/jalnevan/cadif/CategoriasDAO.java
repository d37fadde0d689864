/*
 * Looks up a category name by its code in the local SQLite database, opening a new connection on
 * each call and closing cursor and connection in finally.
 */
package br.com.jalnevan.cadif;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CategoriasDAO {

    private Context ctx;

    public CategoriasDAO(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * When no row matches, reading the empty cursor throws and the empty string is returned, never
     * null.
     */
    public String getNome(int codigo) {
        DBHelper db = new DBHelper(ctx);
        SQLiteDatabase con = db.getDatabase();
        Cursor c = null;

        try {
            c = con.rawQuery("Select nome from categorias where codigo = " + String.valueOf(codigo), null);
            c.moveToFirst();
            return c.getString(0);
        } catch (Exception e) {
            Log.e("ERRO", e.getMessage());
            return "";
        } finally {
            if (c != null)
                c.close();

            con.close();
        }
    }

}
