/*
 * Carries the profit percentage and the price adjustment type, which ConfigActivity shows as
 * spinner positions for types 1 and 2.
 */
package br.com.jalnevan.cadif;

public class ConfiguracoesVO {
	private double percentuallucro;
	private int tipoReajuste;
	
	public int getTipoReajuste(){			return tipoReajuste;	}
	public void setTipoReajuste(int tipoReajuste){			this.tipoReajuste = tipoReajuste;	}
	
	public double getPercentualLucro() {	return percentuallucro;	}
	public void setPercentualLucro(double percentuallucro) {	this.percentuallucro = percentuallucro;	}
	 
}
