package br.com.jalnevan.cadif;

/**
 * One catalogue menu entry from menu. codmenu is the parent entry's codigo (0 at the top level) and parametros is "categoria-tipo-acabamento".
 */
public class MenuVO {

	private int id;

	private int codigo;

	private String nome;

	private int codmenu;

	private String prioridade;

	private String parametros;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCodigo() {
		return codigo;
	}

	public void setCodigo(int codigo) {
		this.codigo = codigo;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public int getCodmenu() {
		return codmenu;
	}

	public void setCodmenu(int codmenu) {
		this.codmenu = codmenu;
	}

	public void setPrioridade(String prioridade) {
		this.prioridade = prioridade;
	}

	public String getParametros() {
		return parametros;
	}

	public void setParametros(String parametros) {
		this.parametros = parametros;
	}
}
