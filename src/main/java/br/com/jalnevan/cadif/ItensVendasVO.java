package br.com.jalnevan.cadif;

import java.util.Date;

/**
 * One sale item from itensvendas, with the product, option, client and order columns that ItensVendasDAO.lista joins. checked is the row selection on the sales list and is not stored.
 */
public class ItensVendasVO {

	private int id;

	private int codCliente;

	private int codPedido;

	private int codProduto;

	private double qtde;

	private int codOpcao;

	private double preco;

	private boolean pago;

	private Date data;

	private int resposta;

	private int erro;

	private int retqtde;

	private String descricao;

	private String figura;

	private String figuraReduzida;

	private String dimensoes;

	private String unidade;

	private String codigoProduto;

	private String nomeOpcao;

	private String nomeCliente;

	private String codigoPedido;

	private boolean checked;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCodCliente() {
		return codCliente;
	}

	public void setCodCliente(int codCliente) {
		this.codCliente = codCliente;
	}

	public int getCodPedido() {
		return codPedido;
	}

	public void setCodPedido(int codPedido) {
		this.codPedido = codPedido;
	}

	public int getCodProduto() {
		return codProduto;
	}

	public void setCodProduto(int codProduto) {
		this.codProduto = codProduto;
	}

	public double getQtde() {
		return qtde;
	}

	public void setQtde(double qtde) {
		this.qtde = qtde;
	}

	public int getCodOpcao() {
		return codOpcao;
	}

	public void setCodOpcao(int codOpcao) {
		this.codOpcao = codOpcao;
	}

	public double getPreco() {
		return preco;
	}

	public void setPreco(double preco) {
		this.preco = preco;
	}

	public boolean isPago() {
		return pago;
	}

	public void setPago(boolean pago) {
		this.pago = pago;
	}

	public Date getData() {
		return data;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public int getResposta() {
		return resposta;
	}

	public void setResposta(int resposta) {
		this.resposta = resposta;
	}

	public int getErro() {
		return erro;
	}

	public void setErro(int erro) {
		this.erro = erro;
	}

	public int getRetqtde() {
		return retqtde;
	}

	public void setRetqtde(int retqtde) {
		this.retqtde = retqtde;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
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

	public String getDimensoes() {
		return dimensoes;
	}

	public void setDimensoes(String dimensoes) {
		this.dimensoes = dimensoes;
	}

	public String getUnidade() {
		return unidade;
	}

	public void setUnidade(String unidade) {
		this.unidade = unidade;
	}

	public String getCodigoProduto() {
		return codigoProduto;
	}

	public void setCodigoProduto(String codigoProduto) {
		this.codigoProduto = codigoProduto;
	}

	public String getNomeOpcao() {
		return nomeOpcao;
	}

	public void setNomeOpcao(String nomeOpcao) {
		this.nomeOpcao = nomeOpcao;
	}

	public String getNomeCliente() {
		return nomeCliente;
	}

	public void setNomeCliente(String nomeCliente) {
		this.nomeCliente = nomeCliente;
	}

	public String getCodigoPedido() {
		return codigoPedido;
	}

	public void setCodigoPedido(String codigoPedido) {
		this.codigoPedido = codigoPedido;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
