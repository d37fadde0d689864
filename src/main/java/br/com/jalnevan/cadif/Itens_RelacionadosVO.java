package br.com.jalnevan.cadif;

/**
 * A related product: codigo is the cod of the product related to codproduto.
 */
public class Itens_RelacionadosVO {

	private int codigo;

	private int codproduto;

	public int getCodigo() {
		return codigo;
	}

	public void setCodigo(int codigo) {
		this.codigo = codigo;
	}

	public void setCodproduto(int codproduto) {
		this.codproduto = codproduto;
	}
}
