package br.com.jalnevan.cadif;

/**
 * One option (size, colour...) of the product codprod, from opcoes.
 */
public class OpcoesVO {

	private int id;

	private int codigo;

	private int codprod;

	private String nome;

	public void setId(int id) {
		this.id = id;
	}

	public int getCodigo() {
		return codigo;
	}

	public void setCodigo(int codigo) {
		this.codigo = codigo;
	}

	public void setCodprod(int codprod) {
		this.codprod = codprod;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}
}
