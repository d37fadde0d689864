/*
 * Reads and updates products and their resale prices in a SQLite database obtained from DBHelper,
 * joining the produtos table with precos. The listing and lookup methods build their SELECT
 * through getSql, which applies the first filter that fits in this order: category, then type or
 * finish, then keyword, then product code. They map each cursor row into a ProdutosVO whose resale
 * price comes from getPrecoRevenda. salvar and alterarTodos write precorevenda, percentuallucro
 * and tipoprecificacao back into precos, and getActivityTitle turns the same filter arguments into
 * a screen title. Each database method opens its own DBHelper connection and, except
 * getProdutoByCod_, closes it before returning.
 */
package br.com.jalnevan.cadif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ProdutosDAO {

	/**
	 * Context handed to every DBHelper and to the category, type and finish DAOs that
	 * getActivityTitle uses.
	 */
	private Context ctx;

	public ProdutosDAO(Context ctx) {

		this.ctx = ctx;

	}

	/**
	 * Runs the same query as getProdutoByCod with the same arguments but returns the raw cursor
	 * instead of mapped objects. The database is left open so the caller can iterate, and the
	 * caller must close the cursor. If rawQuery throws, the error is logged and null is returned.
	 */
	public Cursor getProdutoByCod_(int cod, String categoria, String tipo,
			String acabamento, String palavraChave) {

		String sql = getSql(categoria, tipo, acabamento, palavraChave,
				String.valueOf(cod));

		DBHelper dbHelper = new DBHelper(ctx);

		SQLiteDatabase db = dbHelper.getDatabase();

		Cursor c = null;

		try {
			c = db.rawQuery(sql, null);

		} catch (Exception ex) {

			Log.e("ERRO", ex.getMessage());

		}

		return c;

	}

	/**
	 * Returns the products matched by getSql, one ProdutosVO per row, with every produtos column
	 * and the three price columns from precos. If mapping throws, the exception is logged and the
	 * list holds only the rows mapped so far.
	 */
	public List<ProdutosVO> getProdutoByCod(int cod, String categoria,
			String tipo, String acabamento, String palavraChave) {

		// The code filters only when categoria, tipo, acabamento and palavraChave are all
		// uninformed. A code of 0 counts as uninformed, so getProdutoByCod(0, ...) lists every
		// product.
		String sql = getSql(categoria, tipo, acabamento, palavraChave,
				String.valueOf(cod));

		DBHelper dbHelper = new DBHelper(ctx);

		SQLiteDatabase db = dbHelper.getDatabase();

		Cursor c = null;

		List<ProdutosVO> lista = new ArrayList<ProdutosVO>();

		try {

			try {
				c = db.rawQuery(sql, null);

			} catch (Exception ex) {

				Log.e("ERRO", ex.getMessage());

			}

			while (c.moveToNext()) {

				ProdutosVO produto = new ProdutosVO();

				produto.setId(c.getInt(c.getColumnIndex("_id")));

				produto.setCod(c.getInt(c.getColumnIndex("cod")));

				produto.setCodigo(c.getString(c.getColumnIndex("codigo")));

				produto.setDescricao(c.getString(c
						.getColumnIndex("descricao")));

				produto.setDescricaoResumida(c.getString(c
						.getColumnIndex("descricaoresumida")));

				produto.setDimensoes(c.getString(c.getColumnIndex("dimensoes")));

				produto.setCodTipo(c.getInt(c.getColumnIndex("codtipo")));

				produto.setCodAcabamento(c.getInt(c
						.getColumnIndex("codacabamento")));

				produto.setFigura(c.getString(c.getColumnIndex("figura")));

				produto.setFiguraReduzida(c.getString(c
						.getColumnIndex("figurareduzida")));

				produto.setUnidade(c.getString(c.getColumnIndex("unidade")));

				produto.setPrecoAtac(c.getDouble(c.getColumnIndex("precoatac")));
				// The resale price is resolved per row by pricing type: type 1 keeps
				// precos.precorevenda, type 2 recomputes it from precoatac and the margin, and any
				// other type yields 0. precorevenda and percentuallucro are read with getFloat, so
				// they pass through float precision before widening to double.
				produto.setPrecoRevenda(getPrecoRevenda(
						c.getDouble(c.getColumnIndex("precoatac")),
						c.getFloat(c.getColumnIndex("precorevenda")),
						c.getFloat(c.getColumnIndex("percentuallucro")),
						c.getInt(c.getColumnIndex("tipoprecificacao"))));
				produto.setTipoPrecificacao(c.getInt(c
						.getColumnIndex("tipoprecificacao")));
				produto.setPercentualLucro(c.getFloat(c
						.getColumnIndex("percentuallucro")));

				lista.add(produto);

			}

			return lista;

		} catch (Exception ex) {

			Log.e("ERRO", ex.getMessage());

		} finally {

			c.close();

			db.close();

		}

		return lista;

	}

	/**
	 * Writes the product's pricing fields to its precos row, keyed by cod, and returns true when
	 * at least one row changed. No row is inserted, so a product without a precos row yields
	 * false. Because the VO's getPrecoRevenda() computes its value, a type 2 product stores the
	 * price derived from precoAtac and the margin rather than the raw field.
	 */
	public boolean salvar(ProdutosVO produto) {

		DBHelper dbHelper = new DBHelper(ctx);

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put("precorevenda", produto.getPrecoRevenda());

		values.put("tipoprecificacao", produto.getTipoPrecificacao());

		values.put("percentuallucro", produto.getPercentualLucro());

		boolean atualizou = db.update("precos", values,
				"cod=" + String.valueOf(produto.getCod()), null) > 0;

		db.close();

		return atualizou;

	}

	/**
	 * Applies one pricing rule to every product. Type 1 turns the margin into a fixed resale price
	 * per product and zeroes percentuallucro. Type 2 stores the margin on every precos row and
	 * zeroes precorevenda. Any other type leaves precos untouched. When atualizarConfiguracoes is
	 * true, the margin is also written to every configuracoes row. The method returns false at
	 * once if a type 1 or 2 update throws, which skips the configuration update, and returns false
	 * if only the configuration update fails.
	 */
	public boolean alterarTodos(int tipoprecificacao, double percentuallucro,
			boolean atualizarConfiguracoes) {

		boolean retorno = true;

		DBHelper dbhelper = new DBHelper(ctx);

		SQLiteDatabase db = dbhelper.getWritableDatabase();

		String strValorPrecificacao = String.valueOf(percentuallucro);

		String strTipoPrecificacao = String.valueOf(tipoprecificacao);

		String strSqlAtualizaRegistro = "";

		try {

			switch (tipoprecificacao) {

			case 1: { // Preço de revenda

				try {

					double precoatac, precorevenda;

					// Rows are read from produtos but written to precos by cod, so for a product
					// without a precos row the update matches nothing.
					Cursor c = db.rawQuery("select cod, precoatac from produtos",
							null);

					try {

						while (c.moveToNext()) {

							precoatac = c.getDouble(c.getColumnIndex("precoatac"));

							// Fórmula para cálculo do preço de revenda

							precorevenda = (precoatac + ((precoatac / 100) * percentuallucro));

							// Example: precoatac 80 and percentuallucro 25 give 80 + 0.8 × 25 =
							// 100. That price is stored with percentuallucro forced to 0, so later
							// reads under type 1 use the fixed price.
							strSqlAtualizaRegistro = "update precos set precorevenda = "
									+

									String.valueOf(precorevenda)
									+ ", percentuallucro = 0"
									+

									", tipoprecificacao = "
									+ strTipoPrecificacao
									+ " where cod = "
									+ String.valueOf(c.getInt(c
											.getColumnIndex("cod")));

							db.execSQL(strSqlAtualizaRegistro);

						}

					} finally {

						// Closes the cursor even when execSQL throws; the exception then reaches
						// the outer catch and makes the method return false.
						c.close();

					}

				} catch (Exception ex) {

					return false;

				}

			}

				break;

			case 2: {

				// Percentual de lucro

				try {

					// Having no where clause, this gives every precos row the margin. precorevenda
					// is zeroed because type 2 prices are recomputed from precoatac on read.
					strSqlAtualizaRegistro = "update precos set precorevenda = 0, percentuallucro = "
							+

							strValorPrecificacao
							+ ", tipoprecificacao = "
							+ strTipoPrecificacao;

					db.execSQL(strSqlAtualizaRegistro);

				} catch (Exception ex) {

					return false;

				}

			}

				break;

			}

			// Atualizar tabela de configurações

			if (atualizarConfiguracoes) {

				try {

					ContentValues values = new ContentValues();

					values.put("percentuallucro", percentuallucro);

					// A null where clause updates every configuracoes row.
					db.update("configuracoes", values, null, null);

				} catch (Exception ex) {

					retorno = false;

				}

			}

			return retorno;

		} finally {

			db.close();

		}

	}

	/**
	 * Loads one product by cod with its precos columns via a left outer join, so a product without
	 * a precos row is still found. Unlike the list methods, it copies precorevenda raw and leaves
	 * the resolution by type to the VO's getPrecoRevenda(). If no row matches, reading the cursor
	 * throws, the error is logged and a ProdutosVO with default field values is returned.
	 */
	public ProdutosVO getProdutoByCod(int cod) {

		String sql = "select produtos.*, precos.precorevenda, precos.tipoprecificacao, precos.percentuallucro"
				+ " from produtos"
				+ " outer left join precos on"
				+ " produtos.cod = precos.cod"
				+ " where produtos.cod = "
				+ String.valueOf(cod);

		DBHelper dbHelper = new DBHelper(ctx);

		SQLiteDatabase db = dbHelper.getDatabase();

		Cursor c = null;

		ProdutosVO produto = new ProdutosVO();

		try {

			c = db.rawQuery(sql, null);

			c.moveToFirst();

			produto.setId(c.getInt(c.getColumnIndex("_id")));

			produto.setCod(c.getInt(c.getColumnIndex("cod")));

			produto.setCodigo(c.getString(c.getColumnIndex("codigo")));

			produto.setDescricao(c.getString(c.getColumnIndex("descricao")));

			produto.setDescricaoResumida(c.getString(c
					.getColumnIndex("descricaoresumida")));

			produto.setDimensoes(c.getString(c.getColumnIndex("dimensoes")));

			produto.setCodTipo(c.getInt(c.getColumnIndex("codtipo")));

			produto.setCodAcabamento(c.getInt(c.getColumnIndex("codacabamento")));

			produto.setFigura(c.getString(c.getColumnIndex("figura")));

			produto.setFiguraReduzida(c.getString(c.getColumnIndex("figurareduzida")));

			produto.setUnidade(c.getString(c.getColumnIndex("unidade")));

			produto.setPrecoAtac(c.getDouble(c.getColumnIndex("precoatac")));

			produto.setPrecoRevenda(c.getDouble(c
					.getColumnIndex("precorevenda")));

			produto.setTipoPrecificacao(c.getInt(c
					.getColumnIndex("tipoprecificacao")));

			produto.setPercentualLucro(c.getDouble(c
					.getColumnIndex("percentuallucro")));

		} catch (Exception ex) {

			Log.e("ERRO", ex.getMessage());

		} finally {

			c.close();

			db.close();

		}

		return produto;

	}

	/**
	 * Treats a filter value as given unless it is "0" or empty. The argument must be non-null
	 * because equals is called on it.
	 */
	private boolean informado(String campo) {

		if (!campo.equals("0") && !campo.equals(null) && !campo.equals(""))

			return true;

		else

			return false;

	}

	/**
	 * Builds the title from the same filters, in the same priority, as getSql. It gives the
	 * category name followed by type and finish names joined with " - ", else the type and/or
	 * finish names, else a search caption for the keyword, else an empty string. Codes are parsed
	 * with Integer.parseInt, so a non-numeric code throws NumberFormatException. Example:
	 * categoria "2", tipo "0", acabamento "5" gives the category name + " - " + the finish name.
	 */
	public String getActivityTitle(String codcategoria, String codtipo,
			String codacabamento, String palavraChave) {

		String titulo = "";

		// Categoria

		if (informado(codcategoria)) {

			// Nome da categoria

			CategoriasDAO sqliteCategorias = new CategoriasDAO(ctx);

			titulo = sqliteCategorias.getNome(Integer
					.parseInt(codcategoria));

			if (informado(codtipo)) {

				// Nome do tipo

				TiposDAO sqliteTipos = new TiposDAO(ctx);

				titulo = titulo + " - "

						+ sqliteTipos.getNome(Integer.parseInt(codtipo));

			}

			if (informado(codacabamento)) {

				// Nome do acabamento

				AcabamentosDAO sqliteAcabamentos = new AcabamentosDAO(ctx);

				titulo = titulo
						+ " - "
						+

						sqliteAcabamentos.getNome(Integer
								.parseInt(codacabamento));

			}

		}

		// Tipo ou acabamento

		else if (!informado(codcategoria)

		&& (informado(codtipo) || informado(codacabamento))) {

			if (informado(codtipo)) {

				// Nome do tipo

				TiposDAO sqliteTipos = new TiposDAO(ctx);

				// titulo is still empty when this branch starts, so the type name always comes
				// first. The finish below gets a " - " prefix only when a type name was added.
				if (titulo.equals(""))

					titulo = sqliteTipos.getNome(Integer
							.parseInt(codtipo));

				else

					titulo = titulo + " - "

					+ sqliteTipos.getNome(Integer.parseInt(codtipo));

			}

			if (informado(codacabamento)) {

				// Nome do acabamento

				AcabamentosDAO sqliteAcabamentos = new AcabamentosDAO(ctx);

				if (titulo.equals(""))

					titulo = sqliteAcabamentos.getNome(Integer
							.parseInt(codacabamento));

				else

					titulo = titulo
							+ " - "
							+

							sqliteAcabamentos.getNome(Integer
									.parseInt(codacabamento));

			}

		} else if (informado(palavraChave)) {

			// Reached only when no code is given, so a keyword is ignored whenever a category,
			// type or finish is set.
			titulo = "Resultado da busca por " + "\"" + palavraChave
					+ "\"";

		}

		return titulo;

	}

	/**
	 * Maps every row of the getSql query, with no code filter, into ProdutosVO as getProdutoByCod
	 * does. It returns null instead of the partial list when mapping throws.
	 */
	public List<ProdutosVO> lista(String categoria, String tipo,
			String acabamento, String palavraChave) {

		List<ProdutosVO> lista = new ArrayList<ProdutosVO>();

		DBHelper dbHelper = new DBHelper(ctx);

		SQLiteDatabase db = dbHelper.getDatabase();

		Cursor c = null;

		String sql = getSql(categoria, tipo, acabamento, palavraChave, "");

		try {

			try {

				c = db.rawQuery(sql, null);

			} catch (Exception ex) {

				Log.e("ERRO", ex.getMessage());

			}

			// Logs the generated SQL at error level on every call.
			Log.e("SQL: ", sql);

			while (c.moveToNext()) {

				ProdutosVO produto = new ProdutosVO();

				produto.setId(c.getInt(c.getColumnIndex("_id")));

				produto.setCod(c.getInt(c.getColumnIndex("cod")));

				produto.setCodigo(c.getString(c.getColumnIndex("codigo")));

				produto.setDescricao(c.getString(c
						.getColumnIndex("descricao")));

				produto.setDescricaoResumida(c.getString(c
						.getColumnIndex("descricaoresumida")));

				produto.setDimensoes(c.getString(c.getColumnIndex("dimensoes")));

				produto.setCodTipo(c.getInt(c.getColumnIndex("codtipo")));

				produto.setCodAcabamento(c.getInt(c
						.getColumnIndex("codacabamento")));

				produto.setFigura(c.getString(c.getColumnIndex("figura")));

				produto.setFiguraReduzida(c.getString(c
						.getColumnIndex("figurareduzida")));

				produto.setUnidade(c.getString(c.getColumnIndex("unidade")));

				produto.setPrecoAtac(c.getDouble(c.getColumnIndex("precoatac")));
				produto.setPrecoRevenda(getPrecoRevenda(
						c.getDouble(c.getColumnIndex("precoatac")),
						c.getFloat(c.getColumnIndex("precorevenda")),
						c.getFloat(c.getColumnIndex("percentuallucro")),
						c.getInt(c.getColumnIndex("tipoprecificacao"))));
				produto.setTipoPrecificacao(c.getInt(c
						.getColumnIndex("tipoprecificacao")));
				produto.setPercentualLucro(c.getFloat(c
						.getColumnIndex("percentuallucro")));

				lista.add(produto);

			}

			return lista;

		} catch (Exception ex) {

			Log.e("ERRO", ex.getMessage());

		} finally {

			c.close();

			db.close();

		}

		return null;

	}

	/**
	 * Resolves one row's resale price: type 1 returns the stored precoRevenda, type 2 adds
	 * percentualLucro percent to precoAtacado, and any other type returns 0. Example with type 2:
	 * precoAtacado 50 and percentualLucro 20 give 50 + 0.5 × 20 = 60.
	 */
	public double getPrecoRevenda(double precoAtacado, double precoRevenda,
			double percentualLucro, int tipoPrecificacao) {

		double result = 0;

		switch (tipoPrecificacao) {

		case 1: {

			result = precoRevenda;

		}
			break;

		case 2: {

			result = (precoAtacado + ((precoAtacado / 100) * percentualLucro));

		}
			break;

		}

		return result;

	}

	/**
	 * Fills only cod and codigo, ordered by codigo. With a keyword it matches a substring of
	 * codigo, descricao or descricaoresumida; otherwise it returns all products. It returns null
	 * if mapping throws.
	 */
	public List<ProdutosVO> lista(String palavraChave) {

		List<ProdutosVO> lista = new ArrayList<ProdutosVO>();

		DBHelper dbHelper = new DBHelper(ctx);

		SQLiteDatabase db = dbHelper.getDatabase();

		String sql;

		if (informado(palavraChave)) {

			// Aspas simples duplicadas para não quebrar o literal SQL
			String termo = palavraChave.replace("'", "''");

			// % and _ in the term still act as LIKE wildcards; the doubling above affects only
			// single quotes.
			sql = "SELECT cod, codigo " + "from produtos "
					+ "where codigo like '%" + termo + "%' "
					+ "OR descricao like '%" + termo + "%' "
					+ "OR descricaoresumida like '%" + termo + "%' "
					+ "ORDER BY codigo";

		} else {

			sql = "Select cod, codigo from  produtos order by codigo";

		}

		Cursor c = null;

		try {

			try {

				c = db.rawQuery(sql, null);

			} catch (Exception ex) {

				Log.e("ERRO", ex.getMessage());

			}

			Log.d("SQL: ", sql);

			while (c.moveToNext()) {

				ProdutosVO produto = new ProdutosVO();

				produto.setCod(c.getInt(c.getColumnIndex("cod")));

				produto.setCodigo(c.getString(c.getColumnIndex("codigo")));

				lista.add(produto);

			}

			return lista;

		} catch (Exception ex) {

			Log.e("ERRO", ex.getMessage());

		} finally {

			c.close();

			db.close();

		}

		return null;

	}

	/**
	 * Builds the product SELECT from the first filter that applies, in this order: category, type
	 * or finish, keyword, product code, none. Later filters are dropped when an earlier one
	 * applies, except that type and finish narrow a category. Code values are quoted with
	 * DatabaseUtils.sqlEscapeString.
	 */
	private String getSql(String categoria, String tipo, String acabamento,
			String palavraChave, String cod) {

		String sql;

		String sql_where = "";

		if (informado(categoria)) {

			// The inner join through produtoscategorias keeps only products linked to the
			// category. The left outer join to precos keeps products with no price row and leaves
			// their price columns null.
			sql = "SELECT produtos.*, precos.precorevenda, precos.tipoprecificacao, precos.percentuallucro FROM produtoscategorias "
					+

					"INNER JOIN produtos ON produtoscategorias.codproduto = produtos.cod "

					+

					"outer left join precos on produtos.cod = precos.cod";

			sql_where = " Where produtoscategorias.codcategoria = "
					+ DatabaseUtils.sqlEscapeString(categoria);

			if (informado(tipo)) {

				sql_where = sql_where + " and produtos.codtipo = "
						+ DatabaseUtils.sqlEscapeString(tipo);

			}

			if (informado(acabamento)) {

				sql_where = sql_where + " and produtos.codacabamento = "
						+ DatabaseUtils.sqlEscapeString(acabamento);

			}

			sql = sql + sql_where + " ORDER BY produtos.cod desc";

		} else if (!informado(categoria)

		&& (informado(tipo) || informado(acabamento))) {

			// where 1 = 1 lets each optional filter be appended the same way, as " and ...". For
			// example, tipo "3" with acabamento "0" gives where 1 = 1  and produtos.codtipo = '3'.
			sql = "SELECT produtos.*, precos.precorevenda, precos.tipoprecificacao, precos.percentuallucro "
					+

					"from produtos left outer join precos on produtos.cod = precos.cod "

					+

					"where 1 = 1 ";

			if (informado(tipo)) {

				sql_where = sql_where + " and produtos.codtipo = "
						+ DatabaseUtils.sqlEscapeString(tipo);

			}

			if (informado(acabamento)) {

				sql_where = sql_where + " and produtos.codacabamento = "
						+ DatabaseUtils.sqlEscapeString(acabamento);

			}

			sql = sql + sql_where + " ORDER BY produtos.cod desc";

		} else if (informado(palavraChave)) {

			// Aspas simples duplicadas para não quebrar o literal SQL
			String termo = palavraChave.replace("'", "''");

			sql = "SELECT produtos.*, precos.precorevenda, precos.tipoprecificacao, precos.percentuallucro "
					+

					"from produtos left outer join precos on produtos.cod = precos.cod "

					+

					"where codigo like '%" + termo + "%' "
					+ "OR descricao like '%" + termo + "%' "
					+ "OR descricaoresumida like '%" + termo + "%' "
					+

					"ORDER BY produtos.cod desc";

		} else if (informado(cod)) {

			// cod is concatenated without quoting. getProdutoByCod passes String.valueOf of an
			// int, and lista passes "", which falls through to the unfiltered query.
			sql = "SELECT produtos.*, precos.precorevenda, precos.tipoprecificacao, precos.percentuallucro "
					+

					"from produtos left outer join precos on produtos.cod = precos.cod "

					+

					" where produtos.cod = " + cod;

		} else {

			// The unfiltered listing is ordered by codigo, while the category, type/finish and
			// keyword branches order by produtos.cod descending.
			sql = "SELECT produtos.*, precos.precorevenda, precos.tipoprecificacao, precos.percentuallucro "
					+

					"from produtos left outer join precos on produtos.cod = precos.cod "

					+

					"ORDER BY codigo";

		}

		return sql;

	}

}
