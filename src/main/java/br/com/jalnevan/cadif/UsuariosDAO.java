/*
 * Reads and writes the one stored user in usuarios and keeps Session in step with it. Each method
 * opens its own DBHelper connection and closes the cursor and connection in finally, so nothing is
 * held between calls and they can come in any order. Failures are logged and come back as false or
 * null rather than being thrown.
 */
package br.com.jalnevan.cadif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * The app's single user in the usuarios table. Each method opens its own connection and closes it
 * before returning.
 */
public class UsuariosDAO {

	private Context ctx;

	public UsuariosDAO(Context ctx) {
		this.ctx = ctx;
	}

	public boolean possuiUsuario() {
		DBHelper db = new DBHelper(ctx);
		SQLiteDatabase con = db.getDatabase();
		Cursor c = null;
		boolean possui = false;

		try {
			// count(*) always yields exactly one row, so moveToFirst needs no check. Any failure
			// leaves possui false, which callers read as no user.
			c = con.rawQuery("select count(*) qtde from usuarios", null);
			c.moveToFirst();
			possui = c.getInt(c.getColumnIndex("qtde")) > 0;
		} catch (Exception e) {
			Log.e("UsuariosDAO", e.getMessage());
		} finally {
			if (c != null)
				c.close();
			con.close();
		}
		return possui;
	}

	/**
	 * True when login and password match the stored user; the session is then marked as logged in
	 * with that user.
	 */
	public boolean logar(UsuariosVO usuario) {
		DBHelper db = new DBHelper(ctx);
		SQLiteDatabase con = db.getDatabase();
		Cursor c = null;
		boolean sucesso = false;

		try {
			// The login and password are bound to the ? placeholders rather than pasted into the
			// SQL text.
			c = con.rawQuery("select * from usuarios where login = ? and senha = ?",
					new String[] { usuario.getLogin(), usuario.getSenha() });

			if (c.moveToFirst()) {
				// The session gets the user read back from the row, including nome and email, not
				// the object that was passed in.
				Session.usuario = getUsuario(c);
				Session.logado = true;
				sucesso = true;
			}
		} catch (Exception e) {
			Log.e("UsuariosDAO", e.getMessage());
		} finally {
			if (c != null)
				c.close();
			con.close();
		}
		return sucesso;
	}

	/**
	 * Returns the stored user, or null when there is none.
	 */
	public UsuariosVO getCadastro() {
		DBHelper db = new DBHelper(ctx);
		SQLiteDatabase con = db.getDatabase();
		Cursor c = null;
		UsuariosVO usuario = null;

		try {
			c = con.rawQuery("select * from usuarios", null);

			if (c.moveToFirst())
				usuario = getUsuario(c);
		} catch (Exception e) {
			Log.e("UsuariosDAO", e.getMessage());
		} finally {
			if (c != null)
				c.close();
			con.close();
		}
		return usuario;
	}

	public boolean cadastrar(UsuariosVO usuario) {
		DBHelper db = new DBHelper(ctx);
		SQLiteDatabase con = db.getDatabase();
		boolean sucesso = false;

		try {
			// insert returns the new row id, or -1 on failure, so only a positive id counts as
			// saved. The finally block still closes the connection after the early return in
			// catch.
			sucesso = con.insert("usuarios", null, getValues(usuario)) > 0;
		} catch (Exception e) {
			Log.e("UsuariosDAO", e.getMessage());
			return false;
		} finally {
			con.close();
		}
		return sucesso;
	}

	/**
	 * There is only one user, so the update has no where clause. When the user is logged in, the
	 * session keeps the new data.
	 */
	public boolean alterar(UsuariosVO usuario) {
		DBHelper db = new DBHelper(ctx);
		SQLiteDatabase con = db.getDatabase();
		boolean sucesso = false;

		try {
			sucesso = con.update("usuarios", getValues(usuario), null, null) > 0;
		} catch (Exception e) {
			Log.e("UsuariosDAO", e.getMessage());
			return false;
		} finally {
			con.close();
		}

		// This runs after the connection is closed, and the passed object itself becomes
		// Session.usuario.
		if (sucesso && Session.logado)
			Session.usuario = usuario;

		return sucesso;
	}

	/**
	 * Deletes the user, so a new registration can be made, and ends the session.
	 */
	public boolean resetarCadastro() {
		DBHelper db = new DBHelper(ctx);
		SQLiteDatabase con = db.getDatabase();

		try {
			con.delete("usuarios", null, null);
		} catch (Exception e) {
			Log.e("UsuariosDAO", e.getMessage());
			return false;
		} finally {
			con.close();
		}

		// Reached only when the delete did not throw. It returns true even when there was no row
		// to delete.
		Session.logout();
		return true;
	}

	/**
	 * The cursor must already sit on a row. Columns are looked up by name, so the select must
	 * return nome, email, login and senha, the same four columns getValues writes.
	 */
	private UsuariosVO getUsuario(Cursor c) {
		UsuariosVO usuario = new UsuariosVO();

		usuario.setNome(c.getString(c.getColumnIndex("nome")));
		usuario.setEmail(c.getString(c.getColumnIndex("email")));
		usuario.setLogin(c.getString(c.getColumnIndex("login")));
		usuario.setSenha(c.getString(c.getColumnIndex("senha")));

		return usuario;
	}

	private ContentValues getValues(UsuariosVO usuario) {
		ContentValues values = new ContentValues();

		values.put("nome", usuario.getNome());
		values.put("email", usuario.getEmail());
		values.put("login", usuario.getLogin());
		values.put("senha", usuario.getSenha());

		return values;
	}
}
