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

/**
 * Each method opens its own connection and closes it before returning.
 */
public class ClientesDAO {

	private Context ctx;

	public ClientesDAO(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * True only when at least one row was deleted. An unknown id or an SQL error gives false.
	 */
	public boolean deletar(ClientesVO cliente) {
		DBHelper db = new DBHelper(ctx);
		SQLiteDatabase con = db.getDatabase();
		/*
		 * variável que vai conter o retorno da operação, sucesso (true) ou erro
		 * (false)
		 */
		boolean sucesso = false;
		try {
			/*
			 * Executa o comando DELETE sendo _id igual ao id do cliente
			 * enviado como parâmetro, se a quantidade de linhas afetadas for
			 * maior que 0, retorna true!
			 */
			if (con.delete("clientes",
					"_id = " + String.valueOf(cliente.getId()), null) > 0)
				sucesso = true;
		} catch (Exception e) {
			/* Se houver erro no SQL, ele captura e registra no LOG do dispositivo, leia através do DDMS */
			Log.e("ERRO", e.getMessage());
			/* Se houver erro, retorna false */
			return false;
		} finally {
			con.close();
		}
		return sucesso;
	}

	public boolean cadastrar(ClientesVO cliente) {
		// pegando data atual
		Date datacadastro = new Date();
		Date dataniver = cliente.getDataniver();
		/* formata as datas no padrão yyyy-MM-dd */
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		DBHelper db = new DBHelper(ctx);
		SQLiteDatabase con = db.getDatabase();
		boolean sucesso = false;
		/*
		 * ContentValues, armazena o par de chave valor, onde o valor serão os
		 * dados enviados pela classe Cliente
		 */
		ContentValues values = new ContentValues();
		values.put("nome", cliente.getNome());
		values.put("RazaoSocial", cliente.getRazaosocial());
		values.put("cpf", cliente.getCpf());
		values.put("rg", cliente.getRg());
		values.put("endereco", cliente.getEndereco());
		values.put("numero", cliente.getNumero());
		values.put("complemento", cliente.getComplemento());
		values.put("bairro", cliente.getBairro());
		values.put("cep", cliente.getCep());
		values.put("uf", cliente.getUf());
		values.put("cidade", cliente.getCidade());
		values.put("email", cliente.getEmail());
		values.put("telefone", cliente.getTelefone());
		values.put("telefone2", cliente.getTelefone2());
		values.put("celular", cliente.getCelular());

		// The birth date is left out when null, so the column gets its default. Both dates are
		// stored as text with a four-digit year, then two-digit month and day.
		if (dataniver != null)
			values.put("dataniver",
					dateFormat.format(dataniver));

		// The registration date is always the moment of insertion.
		values.put("datacadastro",
				dateFormat.format(datacadastro));
		values.put("sexo", cliente.getSexo());
		values.put("pessoa", cliente.getPessoa());

		// insert returns the new row id, or -1 on failure, so only a positive id counts as
		// success.
		try {
			/* insere o cliente e coloca o retorno em uma variável */
			long retorno = con.insert("clientes",
					"_id", values);
			/* se o retorno for maior que 0, defino sucesso como true */
			if (retorno > 0)
				sucesso = true;
		} catch (Exception e) {
			/* Se houver erro no SQL, ele captura e registra no LOG do dispositivo, leia através do DDMS */
			Log.e("ERRO", e.getMessage());
			/* Se houver erro, retorna false */
			return false;
		} finally {
			con.close();
		}
		return sucesso;
	}

	/**
	 * Takes the row with the highest _id as the last one registered. Returns null on any error,
	 * including an empty table or an unparsable birth date.
	 */
	public ClientesVO getUltimoCadastrado() {
		ClientesVO cliente = new ClientesVO();

		DBHelper db = new DBHelper(ctx);
		SQLiteDatabase con = db.getDatabase();
		Cursor c = null;
		/* formatador da data */
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			String sql = "select * from clientes ORDER BY _id DESC LIMIT 1 ";
			c = con.rawQuery(sql, null);

			c.moveToFirst();

			cliente.setId(c.getInt(c.getColumnIndex("_id")));
			cliente.setPessoa(c.getString(c
					.getColumnIndex("pessoa")));
			cliente.setSexo(c.getString(c
					.getColumnIndex("sexo")));
			cliente.setUf(c
					.getString(c.getColumnIndex("uf")));
			cliente.setNome(c.getString(c
					.getColumnIndex("nome")));
			cliente.setRazaosocial(c.getString(c
					.getColumnIndex("RazaoSocial")));
			cliente.setCpf(c.getString(c.getColumnIndex("cpf")));
			cliente.setRg(c.getString(c.getColumnIndex("rg")));
			cliente.setEmail(c
					.getString(c.getColumnIndex("email")));
			cliente.setEndereco(c.getString(c
					.getColumnIndex("endereco")));
			cliente.setNumero(c.getString(c
					.getColumnIndex("numero")));
			cliente.setComplemento(c.getString(c
					.getColumnIndex("complemento")));
			cliente.setBairro(c.getString(c
					.getColumnIndex("bairro")));
			cliente.setCep(c.getString(c.getColumnIndex("cep")));
			cliente.setCidade(c.getString(c
					.getColumnIndex("cidade")));
			cliente.setTelefone(c.getString(c
					.getColumnIndex("telefone")));
			cliente.setTelefone2(c.getString(c
					.getColumnIndex("telefone2")));
			cliente.setCelular(c.getString(c
					.getColumnIndex("celular")));

			// Parsed only when not NULL, so a missing birth date leaves the field unset instead of
			// failing.
			if (!c.isNull(c.getColumnIndex("dataniver")))
				cliente.setDataniver(format.parse(c.getString(c
						.getColumnIndex("dataniver"))));

		} catch (Exception e) {
			Log.e("ClientesDAO", e.getMessage());
			return null;
		} finally {
			/* fecho o cursor e o banco de dados */
			if (c != null)
				c.close();
			con.close();
		}
		return cliente;
	}

	/**
	 * Same mapping as getUltimoCadastrado. Returns null when no row has this id or on any error.
	 */
	public ClientesVO consultar(int id) {
		ClientesVO cliente = new ClientesVO();

		DBHelper db = new DBHelper(ctx);
		SQLiteDatabase con = db.getDatabase();
		Cursor c = null;
		/* formatador da data */
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			String sql = "select * from clientes where _id = " + String.valueOf(id);
			c = con.rawQuery(sql, null);

			c.moveToFirst();

			cliente.setPessoa(c.getString(c
					.getColumnIndex("pessoa")));
			cliente.setSexo(c.getString(c
					.getColumnIndex("sexo")));
			cliente.setUf(c
					.getString(c.getColumnIndex("uf")));
			cliente.setNome(c.getString(c
					.getColumnIndex("nome")));
			cliente.setRazaosocial(c.getString(c
					.getColumnIndex("RazaoSocial")));
			cliente.setCpf(c.getString(c.getColumnIndex("cpf")));
			cliente.setRg(c.getString(c.getColumnIndex("rg")));
			cliente.setEmail(c
					.getString(c.getColumnIndex("email")));
			cliente.setEndereco(c.getString(c
					.getColumnIndex("endereco")));
			cliente.setNumero(c.getString(c
					.getColumnIndex("numero")));
			cliente.setComplemento(c.getString(c
					.getColumnIndex("complemento")));
			cliente.setBairro(c.getString(c
					.getColumnIndex("bairro")));
			cliente.setCep(c.getString(c.getColumnIndex("cep")));
			cliente.setCidade(c.getString(c
					.getColumnIndex("cidade")));
			cliente.setTelefone(c.getString(c
					.getColumnIndex("telefone")));
			cliente.setTelefone2(c.getString(c
					.getColumnIndex("telefone2")));
			cliente.setCelular(c.getString(c
					.getColumnIndex("celular")));

			if (!c.isNull(c.getColumnIndex("dataniver")))
				cliente.setDataniver(format.parse(c.getString(c
						.getColumnIndex("dataniver"))));

		} catch (Exception e) {
			Log.e("ClientesDAO", e.getMessage());
			return null;
		} finally {
			/* fecho o cursor e o banco de dados */
			if (c != null)
				c.close();
			con.close();
		}
		return cliente;
	}

	/**
	 * Query errors are not caught here and reach the caller.
	 */
	public boolean haRegistros() {
		DBHelper db = new DBHelper(ctx);
		SQLiteDatabase con = db.getDatabase();
		Cursor c = null;
		boolean haRegistros = false;

		try {
			c = con.rawQuery("select count(*) qtde from clientes", null);
			c.moveToFirst();
			int qtde = c.getInt(c.getColumnIndex("qtde"));

			if (qtde > 0)
				haRegistros = true;
		} finally {
			if (c != null)
				c.close();
			con.close();
		}
		return haRegistros;

	}

	public int getQtde() {
		DBHelper db = new DBHelper(ctx);
		SQLiteDatabase con = db.getDatabase();
		Cursor c = null;
		int qtde = 0;
		try {
			c = con.rawQuery("select count(*) qtde from clientes", null);
			c.moveToFirst();
			qtde = c.getInt(c.getColumnIndex("qtde"));
		} finally {
			if (c != null)
				c.close();
			con.close();
		}
		return qtde;
	}

	/**
	 * Updates by _id and returns true only when a row matched. datacadastro is never written, so
	 * the registration date is kept. A null birth date leaves the stored one unchanged.
	 */
	public boolean alterar(ClientesVO cliente) {
		DBHelper db = new DBHelper(ctx);
		SQLiteDatabase con = db.getDatabase();
		boolean sucesso = false;
		Date dataniver = cliente.getDataniver();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		ContentValues values = new ContentValues();

		values.put("nome", cliente.getNome());
		values.put("RazaoSocial", cliente.getRazaosocial());
		values.put("cpf", cliente.getCpf());
		values.put("rg", cliente.getRg());
		values.put("endereco", cliente.getEndereco());
		values.put("numero", cliente.getNumero());
		values.put("complemento", cliente.getComplemento());
		values.put("bairro", cliente.getBairro());
		values.put("cep", cliente.getCep());
		values.put("uf", cliente.getUf());
		values.put("cidade", cliente.getCidade());
		values.put("email", cliente.getEmail());
		values.put("telefone", cliente.getTelefone());
		values.put("telefone2", cliente.getTelefone2());
		values.put("celular", cliente.getCelular());
		if (dataniver != null)
			values.put("dataniver",
					dateFormat.format(dataniver));
		values.put("sexo", cliente.getSexo());
		values.put("pessoa", cliente.getPessoa());

		try {
			if (con.update("clientes", values, "_id"
					+ "=" + String.valueOf(cliente.getId()), null) > 0)
				sucesso = true;
		} catch (Exception e) {
			/* Se houver erro no SQL, ele captura e registra no LOG do dispositivo, leia através do DDMS */
			Log.e("ERRO", e.getMessage());
			/* Se houver erro, retorna false */
			return false;
		} finally {
			con.close();
		}
		return sucesso;
	}

	public List<ClientesVO> lista(String palavraChave) {
		List<ClientesVO> clientes = new ArrayList<ClientesVO>();
		DBHelper db = new DBHelper(ctx);
		SQLiteDatabase con = db.getDatabase();
		Cursor c = null;
		String sql = "";
		String[] args = null;

		// An empty keyword lists every client by name. Otherwise the keyword is bound as a LIKE
		// argument wrapped in %, so quotes in it cannot break the SQL, though % and _ in it still
		// act as wildcards. The keyword must not be null.
		if (!palavraChave.equals("")) {
			sql = "select _id, nome, pessoa from clientes where nome like ? order by nome";
			args = new String[] { "%" + palavraChave + "%" };
		} else
			sql = "select _id, nome, pessoa from clientes order by nome";
		try {
			/* executa a instrução SQL */
			try {
				c = con.rawQuery(sql, args);
			} catch (Exception e) {
				Log.e("ERRO", e.getMessage());
			}
			/* enquanto houver resultado, enchê a lista com objetos ClientesVO */
			while (c.moveToNext()) {
				ClientesVO cliente = new ClientesVO();

				cliente.setId(c.getInt(c.getColumnIndex("_id")));
				cliente.setNome(c.getString(c.getColumnIndex("nome")));
				cliente.setPessoa(c.getString(c.getColumnIndex("pessoa")));

				clientes.add(cliente);
			}
			/* por fim, retorno a lista preenchida de clientes */
			return clientes;
		} catch (Exception e) {
			/* Se houver erro no SQL, ele captura e registra no LOG do dispositivo, leia através do DDMS */
			Log.e("ERRO", e.getMessage());
			/* Se houver erro, retorna null */
			return null;
		} finally {
			/* fecho o cursor e o banco de dados */
			if (c != null)
				c.close();
			con.close();
		}
	}
}
