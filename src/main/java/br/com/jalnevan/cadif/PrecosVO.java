package br.com.jalnevan.cadif;

/**
 * A product's profit percentage from precos, as sent to and received from the online catalogue.
 */
public class PrecosVO {

	private int cod;

	private double percentualLucro;

	public int getCod() {
		return cod;
	}

	public void setCod(int cod) {
		this.cod = cod;
	}

	public double getPercentualLucro() {
		return percentualLucro;
	}

	public void setPercentualLucro(double percentualLucro) {
		this.percentualLucro = percentualLucro;
	}
}
