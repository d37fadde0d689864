/*
 * Reads and writes rows of the itensvendas SQLite table, opening a database from DBHelper on every
 * call. Each method runs one statement, logs any exception under the "ERRO" tag and closes the
 * database in finally, so no connection outlives a call. Callers get false, or null from lista,
 * instead of an exception. Writes count as successful when at least one row was affected or a
 * positive row id came back. lista builds one query joining products, clients, options and orders,
 * filters it by sending state and client, orders it by one of five keys, and maps each row into an
 * ItensVendasVO.
 */
package br.com.jalnevan.cadif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ItensVendasDAO {
	/**
	 * Context passed to a new DBHelper on every call; no database handle is kept between calls.
	 */
	private Context ctx;

	public ItensVendasDAO(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Returns true only when at least one row was removed, so an id that does not exist gives
	 * false, the same as a failure.
	 */
	public boolean deletar(int id) {
		boolean sucesso = false;
		SQLiteDatabase db = new DBHelper(ctx).getDatabase();

		try {
			sucesso = (db.delete("itensvendas", "_id=" + String.valueOf(id), null) > 0);
		} catch (Exception ex) {
			Log.e("ERRO", ex.getMessage());
			sucesso = false;
		} finally {
			db.close();
		}

		return sucesso;
	}

	/**
	 * Removes all items of one client in a single statement; a client with no items also yields
	 * false.
	 */
	public boolean deletarVendasCliente(int codCliente) {
		boolean sucesso = false;
		SQLiteDatabase db = new DBHelper(ctx).getDatabase();

		try {
			sucesso = (db.delete("itensvendas", "codcliente=" + String.valueOf(codCliente), null) > 0);
		} catch (Exception ex) {
			Log.e("ERRO", ex.getMessage());
			sucesso = false;
		} finally {
			db.close();
		}

		return sucesso;
	}

	/**
	 * Writes only the pago flag; lista later treats only a stored 1 as paid.
	 */
	public boolean setPago(int id, boolean pago) {
		boolean sucesso = false;
		SQLiteDatabase db = new DBHelper(ctx).getDatabase();
		ContentValues cmd = new ContentValues();

		cmd.put("pago", pago);

		try {
			sucesso = (db.update("itensvendas", cmd, "_id=" + String.valueOf(id), null) > 0);
		} catch (Exception ex) {
			Log.e("ERRO", ex.getMessage());
			sucesso = false;
		} finally {
			db.close();
		}

		return sucesso;
	}

	/**
	 * Sets the four sending fields back to 0, so the row matches the "not sent" condition
	 * (codpedido 0) that lista uses when acao is 1.
	 */
	public boolean setNaoTransmitido(int id) {
		boolean sucesso = false;
		SQLiteDatabase db = new DBHelper(ctx).getDatabase();
		ContentValues cmd = new ContentValues();

		cmd.put("codpedido", 0);
		cmd.put("resposta", 0);
		cmd.put("erro", 0);
		cmd.put("retqtde", 0);

		try {
			sucesso = (db.update("itensvendas", cmd, "_id=" + String.valueOf(id), null) > 0);
		} catch (Exception ex) {
			Log.e("ERRO", ex.getMessage());
			sucesso = false;
		} finally {
			db.close();
		}

		return sucesso;
	}

	/**
	 * Stores the server's reply fields on the row given by ip.getId(); all other columns keep
	 * their values.
	 */
	public boolean gravarResposta(ItensVendasVO ip) {
		boolean sucesso = false;
		SQLiteDatabase db = new DBHelper(ctx).getDatabase();
		ContentValues cmd = new ContentValues();

		cmd.put("resposta", ip.getResposta());
		cmd.put("erro", ip.getErro());
		cmd.put("codpedido", ip.getCodPedido());
		cmd.put("retqtde", ip.getRetqtde());

		try {
			sucesso = (db.update("itensvendas", cmd, "_id=" + ip.getId(), null) > 0);
		} catch (Exception ex) {
			Log.e("ERRO", ex.getMessage());
			sucesso = false;
		} finally {
			db.close();
		}

		return sucesso;
	}

	/**
	 * Rewrites the editable columns of an existing row from ip; data and retqtde are not in the
	 * set and keep their stored values.
	 */
	public boolean alterar(ItensVendasVO ip) {
		boolean sucesso = false;
		SQLiteDatabase db = new DBHelper(ctx).getDatabase();
		ContentValues cmd = new ContentValues();

		cmd.put("codcliente", ip.getCodCliente());
		cmd.put("codpedido", ip.getCodPedido());
		cmd.put("codproduto", ip.getCodProduto());
		cmd.put("qtde", ip.getQtde());
		cmd.put("codopcao", ip.getCodOpcao());
		cmd.put("preco", ip.getPreco());
		cmd.put("pago", ip.isPago());
		cmd.put("resposta", ip.getResposta());
		cmd.put("erro", ip.getErro());

		try {
			sucesso = (db.update("itensvendas", cmd, "_id=" + ip.getId(), null) > 0);
		} catch (Exception ex) {
			Log.e("ERRO", ex.getMessage());
			sucesso = false;
		} finally {
			db.close();
		}

		return sucesso;
	}

	/**
	 * New items always start unpaid; codpedido, resposta, erro, retqtde and data are not set here
	 * and take whatever the table gives unset columns.
	 */
	public boolean inserir(ItensVendasVO ip) {
		boolean sucesso = false;
		SQLiteDatabase db = new DBHelper(ctx).getDatabase();
		ContentValues cmd = new ContentValues();

		cmd.put("codcliente", ip.getCodCliente());
		cmd.put("codproduto", ip.getCodProduto());
		cmd.put("qtde", ip.getQtde());
		cmd.put("codopcao", ip.getCodOpcao());
		cmd.put("preco", ip.getPreco());
		cmd.put("pago", false);

		try {
			// insert returns the new row id, or -1 on failure, so > 0 means a row was created.
			sucesso = (db.insert("itensvendas", "_id", cmd) > 0);
		} catch (Exception ex) {
			Log.e("ERRO", ex.getMessage());
			sucesso = false;
		} finally {
			db.close();
		}

		return sucesso;
	}

	/**
	 * acao 0 keeps items already tied to an order (codpedido not 0), 1 keeps unsent items
	 * (codpedido null or 0), and 2 keeps unsent items that carry an error or reply; other values
	 * add no WHERE. filtro, when not 0, is joined with "and", so it needs one of those acao
	 * values. ordem 1 to 5 picks the ORDER BY. Any other ordem leaves the order unspecified.
	 */
	public List<ItensVendasVO> lista(int ordem, int acao, int filtro) {
		List<ItensVendasVO> lista = new ArrayList<ItensVendasVO>();
		SQLiteDatabase db = new DBHelper(ctx).getDatabase();
		Cursor c = null;
		// Inner joins drop items whose product or client is missing. Left joins keep items with no
		// option or order, leaving nomeopcao and codigopedido null. Aliases keep joined columns
		// readable by name below. Example: acao 1, filtro 7, ordem 3 appends "WHERE (... codpedido
		// IS NULL OR ... = 0) and clientes._id = 7 ORDER BY clientes.nome, itensvendas.data".
		String sql = "SELECT itensvendas.*, produtos.codigo codigoproduto, produtos.unidade, opcoes.nome nomeopcao,produtos.descricao, produtos.figura, produtos.figurareduzida, produtos.dimensoes, clientes.nome nomecliente, pedidos.codpedido codigopedido" + " FROM itensvendas" + " INNER JOIN produtos ON itensvendas.codproduto = produtos.cod" + " INNER JOIN clientes ON itensvendas.codcliente = clientes._id" +
				" OUTER LEFT JOIN opcoes ON itensvendas.codopcao = opcoes.codigo" + " OUTER LEFT JOIN pedidos ON itensvendas.codpedido = pedidos._id ";

		// ACAO ---------------------------------------
		if (acao == 0)
			sql += "WHERE itensvendas.codpedido <> 0 ";
		else if (acao == 1)
			sql += "WHERE (itensvendas.codpedido IS NULL OR itensvendas.codpedido = 0) ";
		else if (acao == 2)
			sql += "WHERE (itensvendas.codpedido IS NULL OR itensvendas.codpedido = 0) and (itensvendas.erro <> 0 or itensvendas.resposta <> 0) ";

		// FILTRO DE PESQUISA -------------------------
		if (filtro != 0)
			sql += "and clientes._id = " + String.valueOf(filtro) + " ";

		// ORDEM A SER CLASSIFICADA -------------------
		if (ordem == 1)
			// por codigo
			sql += "ORDER BY produtos.codigo";
		else if (ordem == 2)
			// por data
			sql += "ORDER BY itensvendas.data, produtos.codigo";
		else if (ordem == 3)
			// por cliente
			sql += "ORDER BY clientes.nome, itensvendas.data";
		else if (ordem == 4)
			// por codigo agrupado por cliente
			sql += "ORDER BY clientes.nome, produtos.codigo";
		else if (ordem == 5)
			// por codigo do pedido
			sql += "ORDER BY pedidos.codpedido, produtos.codigo";

		try {
			// A query error is only logged here; with c still null, the loop then throws into the
			// outer catch, so the method returns null.
			try {
				c = db.rawQuery(sql, null);
			} catch (Exception ex) {
				Log.e("ERRO", ex.getMessage());
			}

			while (c.moveToNext()) {
				ItensVendasVO i = new ItensVendasVO();
				i.setId(c.getInt(c.getColumnIndex("_id")));
				i.setCodCliente(c.getInt(c.getColumnIndex("codcliente")));
				i.setCodPedido(c.getInt(c.getColumnIndex("codpedido")));
				i.setCodProduto(c.getInt(c.getColumnIndex("codproduto")));
				i.setQtde(c.getDouble(c.getColumnIndex("qtde")));
				i.setCodOpcao(c.getInt(c.getColumnIndex("codopcao")));
				i.setPreco(c.getDouble(c.getColumnIndex("preco")));
				i.setDescricao(c.getString(c.getColumnIndex("descricao")));
				i.setFigura(c.getString(c.getColumnIndex("figura")));
				i.setFiguraReduzida(c.getString(c.getColumnIndex("figurareduzida")));
				i.setDimensoes(c.getString(c.getColumnIndex("dimensoes")));
				// pago comes back as an integer; any value other than 1 reads as false.
				i.setPago(c.getInt(c.getColumnIndex("pago")) == 1 ? true : false);
				String strData = c.getString(c.getColumnIndex("data"));
				// data must be text in yyyy-MM-dd form; any other form makes parse throw, and the
				// whole result becomes null.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date data = sdf.parse(strData);
				i.setData(data);
				i.setResposta(c.getInt(c.getColumnIndex("resposta")));
				i.setErro(c.getInt(c.getColumnIndex("erro")));
				i.setRetqtde(c.getInt(c.getColumnIndex("retqtde")));
				i.setCodigoProduto(c.getString(c.getColumnIndex("codigoproduto")));
				i.setNomeOpcao(c.getString(c.getColumnIndex("nomeopcao")));
				i.setNomeCliente(c.getString(c.getColumnIndex("nomecliente")));
				i.setCodigoPedido(c.getString(c.getColumnIndex("codigopedido")));
				i.setUnidade(c.getString(c.getColumnIndex("unidade")));
				lista.add(i);
			}
		} catch (Exception ex) {
			Log.e("ERRO", ex.getMessage());
			// null instead of a partial list marks failure, so callers must check for null.
			lista = null;
		} finally {
			// c is null when rawQuery failed, hence the check before closing.
			if (c != null)
				c.close();
			db.close();
		}

		return lista;
	}
}
