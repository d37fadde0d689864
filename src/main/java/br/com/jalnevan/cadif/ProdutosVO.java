/*
 * Holds one product row as read by ProdutosDAO, plus its pricing fields, and derives the resale
 * price from them. getPrecoRevenda() depends on tipoPrecificacao: type 2 recomputes the price from
 * precoAtac and percentualLucro, while other types return the stored precoRevenda. All three
 * fields should therefore be set before the price is read.
 */
package br.com.jalnevan.cadif;

public class ProdutosVO {

	private int id;

	private int cod;

	private String codigo;

	private String descricao;

	private String descricaoResumida;

	private String dimensoes;

	private int codTipo;

	private int codAcabamento;

	private String figura;

	private String figuraReduzida;

	private String unidade;

	private double precoAtac;

	/**
	 * Stored resale price, which getPrecoRevenda() returns unchanged only when tipoPrecificacao is
	 * not 2.
	 */
	private double precoRevenda;

	/**
	 * Selects the pricing rule; 1 and 2 are the values handled explicitly.
	 */
	private int tipoPrecificacao;

	private double percentualLucro;

	/**
	 * Applies the same rule as ProdutosDAO.getPrecoRevenda to its arguments only. It ignores this
	 * object's fields and returns 0 for types other than 1 and 2.
	 */
	public double getPrecoRevenda(double precoAtacado, double precoRevenda_,
			double percentualLucro_, int tipoPrecificacao_) {

		double result = 0;

		switch (tipoPrecificacao_) {

		case 1: {

			// Preço de Revenda

			result = precoRevenda_;

		}
			break;

		case 2: {

			result = (precoAtacado + ((precoAtacado / 100) * percentualLucro_));

		}
			break;

		}

		return result;

	}

	/**
	 * Example with type 2: precoAtac 10 and percentualLucro 15 give 10 + 0.1 × 15 = 11.5, whatever
	 * precoRevenda holds. Unlike the argument version, unknown types fall back to the stored
	 * precoRevenda rather than 0.
	 */
	public double getPrecoRevenda() {

		double result = 0;

		switch (tipoPrecificacao) {

		case 1: {

			// Preço de Revenda

			result = precoRevenda;

		}
			break;

		case 2: {

			result = (precoAtac + ((precoAtac / 100) * percentualLucro));

		}
			break;

		default:

			result = precoRevenda;

			break;

		}

		return result;

	}

	public void setPrecoRevenda(double precoRevenda) {

		this.precoRevenda = precoRevenda;

	}

	public int getTipoPrecificacao() {

		return tipoPrecificacao;

	}

	public void setTipoPrecificacao(int tipoPrecificacao) {

		this.tipoPrecificacao = tipoPrecificacao;

	}

	public double getPercentualLucro() {

		return percentualLucro;

	}

	public void setPercentualLucro(double percentualLucro) {

		this.percentualLucro = percentualLucro;

	}

	public int getId() {

		return id;

	}

	public void setId(int id) {

		this.id = id;

	}

	public int getCod() {

		return cod;

	}

	public void setCod(int cod) {

		this.cod = cod;

	}

	public String getCodigo() {

		return codigo;

	}

	public void setCodigo(String codigo) {

		this.codigo = codigo;

	}

	public String getDescricao() {

		return descricao;

	}

	public void setDescricao(String descricao) {

		this.descricao = descricao;

	}

	public String getDescricaoResumida() {

		return descricaoResumida;

	}

	public void setDescricaoResumida(String descricaoResumida) {

		this.descricaoResumida = descricaoResumida;

	}

	public String getDimensoes() {

		return dimensoes;

	}

	public void setDimensoes(String dimensoes) {

		this.dimensoes = dimensoes;

	}

	public int getCodTipo() {

		return codTipo;

	}

	public void setCodTipo(int codTipo) {

		this.codTipo = codTipo;

	}

	public int getCodAcabamento() {

		return codAcabamento;

	}

	public void setCodAcabamento(int codAcabamento) {

		this.codAcabamento = codAcabamento;

	}

	public String getFigura() {

		return figura;

	}

	public void setFigura(String figura) {

		this.figura = figura;

	}

	public String getFiguraReduzida() {

		return figuraReduzida;

	}

	public void setFiguraReduzida(String figuraReduzida) {

		this.figuraReduzida = figuraReduzida;

	}

	public String getUnidade() {

		return unidade;

	}

	public void setUnidade(String unidade) {

		this.unidade = unidade;

	}

	public double getPrecoAtac() {

		return precoAtac;

	}

	public void setPrecoAtac(double preco) {

		this.precoAtac = preco;

	}

}
