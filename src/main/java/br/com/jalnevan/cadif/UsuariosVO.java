/*
 * Plain holder for one user's nome, email, login and senha, filled from a usuarios row by
 * UsuariosDAO and written back through the same columns; fields start null.
 */
package br.com.jalnevan.cadif;

/**
 * The app's user from usuarios.
 */
public class UsuariosVO {

	private String nome;

	private String email;

	private String login;

	private String senha;

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}
}
