package br.com.jalnevan.cadif;

/**
 * One order from pedidos: codPedido is the order code the server returned.
 */
public class PedidosVO {

	private int id;

	private String codPedido;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCodPedido() {
		return codPedido;
	}

	public void setCodPedido(String codPedido) {
		this.codPedido = codPedido;
	}
}
