// Stand-in for the supplier's servers (not the real ones): http on 80 and https on 443, routed by
// the Host header, and FTP on 21, all on 127.0.0.1. Seed in stubs/dados, state in target/servidor.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Wipes target/servidor, loads the seed properties into the shared estado and starts the three
 * servers; parar stops them, and both ignore a repeated call because http doubles as the running
 * flag. Every request, plain or TLS, goes through the one synchronized tratar, which serves seed
 * or per-client files for three host and path shapes and sends anything else, keyed by host plus
 * path, to responder. The responder's cases read and change estado, write it back with salvar
 * after each change, and append would-be e-mails to outbox.txt. An unknown route gives 404 and a
 * thrown exception gives the body 0.
 */
public class Servidor {
	static final File BASE = new File(System.getProperty("basedir", System.getProperty("user.dir")));
	static final File DADOS = new File(BASE, "stubs/dados");
	static final File DIR = new File(BASE, "target/servidor");
	/** Separator of copiar_dados.asp's fields, as CopiaDados splits them ("-...-...-"). */
	static final String SEP = "-###-###-";
	static final Properties estado = new Properties();
	static HttpServer http;
	static HttpsServer https;
	static FtpServer ftp;

	public static void main(String[] args) throws Exception {
		iniciar();
		Runtime.getRuntime().addShutdownHook(new Thread(Servidor::parar));
		System.out.println("Servidor stand-in no ar (state in " + DIR + ")");
	}

	public static synchronized void iniciar() throws Exception {
		if (http != null) return;
		carregar();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(new File(BASE, "stubs/app.example.jks"))) {
			ks.load(in, "stubpass".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "stubpass".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", Servidor::tratar);
		https.createContext("/", Servidor::tratar);
		http.start();
		https.start();

		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(21);
		DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
		dc.setPassiveAddress("127.0.0.1");
		dc.setPassiveExternalAddress("127.0.0.1");
		dc.setPassivePorts("30000-30009");
		lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
		sf.addListener("default", lf.createListener());
		PropertiesUserManagerFactory uf = new PropertiesUserManagerFactory();
		File usuarios = new File(DIR, "ftpusers.properties");
		usuarios.createNewFile();
		uf.setFile(usuarios);
		uf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager um = uf.createUserManager();
		BaseUser u = new BaseUser();
		u.setName("ftpuser");
		u.setPassword(estado.getProperty("ftp.senha"));
		u.setHomeDirectory(DIR.getAbsolutePath());
		u.setAuthorities(List.of(new WritePermission()));
		um.save(u);
		sf.setUserManager(um);
		ftp = sf.createServer();
		ftp.start();
	}

	public static synchronized void parar() {
		if (http == null) return;
		http.stop(0);
		https.stop(0);
		ftp.stop();
		http = null;
	}

	/** Fresh state from the seed: accounts, stock, percentages; one htdocs folder per client. */
	static void carregar() throws IOException {
		if (DIR.exists())
			Files.walk(DIR.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		estado.clear();
		try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File(DADOS, "servidor.properties")), UTF_8)) {
			estado.load(r);
		}
		for (String k : estado.stringPropertyNames())
			if (k.startsWith("conta.")) new File(DIR, "htdocs/" + k.substring(6)).mkdirs();
		salvar();
	}

	static void salvar() throws IOException {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(DIR, "estado.properties")), UTF_8)) {
			estado.store(w, "Stand-in for the supplier's server: kept state");
		}
	}

	static synchronized void tratar(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceAll(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		String nome = path.substring(path.lastIndexOf('/') + 1);
		byte[] corpo = null;
		try {
			File f = null;
			if (host.equals("www.servidor.example") && path.equals("/cadif/db/" + nome))
				f = new File(DADOS, "db/" + nome);
			else if (host.equals("www.servidor.example") && path.equals("/admin/imagens/" + nome))
				f = new File(DADOS, "imagens/" + nome);
			else if (host.equals("files-host.example") && path.matches("/\\d+/[\\w.-]+"))
				f = new File(DIR, "htdocs" + path);
			if (f != null) {
				if (f.isFile() && !nome.startsWith(".")) corpo = Files.readAllBytes(f.toPath());
			} else {
				String r = responder(host + path, parametros(ex));
				if (r != null) corpo = r.getBytes(ISO_8859_1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			corpo = "0".getBytes(ISO_8859_1);
		}
		int codigo = corpo == null ? 404 : 200;
		if (corpo == null) corpo = "404".getBytes(ISO_8859_1);
		String tipo = URLConnection.guessContentTypeFromName(nome);
		ex.getResponseHeaders().set("Content-Type", tipo != null ? tipo : "text/plain; charset=ISO-8859-1");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(codigo, -1);
		} else {
			ex.sendResponseHeaders(codigo, corpo.length);
			ex.getResponseBody().write(corpo);
		}
		ex.close();
	}

	/** Query string and form body; text the app sent as ISO-8859-1 is told apart from UTF-8. */
	static Map<String, String> parametros(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		String todos = (q == null ? "" : q) + "&" + new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
		for (String s : todos.split("&")) {
			int i = s.indexOf('=');
			if (i > 0) p.put(decodificar(s.substring(0, i)), decodificar(s.substring(i + 1)).trim());
		}
		return p;
	}

	static String decodificar(String s) {
		String u = URLDecoder.decode(s, UTF_8);
		return u.indexOf('\uFFFD') < 0 ? u : URLDecoder.decode(s, ISO_8859_1);
	}

	static String responder(String rota, Map<String, String> p) throws IOException {
		String id = v(p, "id"), acao = v(p, "acao");
		switch (rota) {
		case "www.vendas.example/cadif/android/enviar_senha.asp":
			if (v(p, "email").isEmpty()) return "0";
			mensagem(v(p, "email"), "Seus dados de acesso ao CADIF",
					"Olá " + v(p, "nome") + ",\nlogin: " + v(p, "login") + "\nsenha: " + v(p, "senha"));
			return "1";
		case "www.vendas.example/cadif/android/estoque.asp": {
			int[] e = estoque(v(p, "Cod"));
			if (e == null) return "0";
			int nivel = e[0] <= inteiro("poucas.unidades") ? 0 : e[1] > 20 ? 2 : 1;
			return (e[0] > 0 ? 1 : 0) + "-" + nivel + "-" + e[1] + "-" + inteiro("base.dias");
		}
		case "www.catalogo-online.example/cadif/android/criar_link.asp": {
			if (v(p, "login").isEmpty() || v(p, "senha").isEmpty()) return "1-0";
			for (String k : estado.stringPropertyNames()) {
				String[] c = conta(k.startsWith("conta.") ? k.substring(6) : null);
				if (c != null && (c[0].equalsIgnoreCase(v(p, "login")) || c[3].equalsIgnoreCase(v(p, "login")))
						&& c[1].equals(v(p, "senha"))) {
					try {
						estado.setProperty("percentual." + k.substring(6), String.valueOf(Double.parseDouble(v(p, "percentual"))));
						salvar();
					} catch (NumberFormatException e) {
						return "1-0";
					}
					return "2-" + k.substring(6);
				}
			}
			return "0-0";
		}
		case "app.example/android/copiar_dados.asp": {
			if (!id.matches("\\d+")) return String.join(SEP, "1", "0", "0", "0");
			String[] c = conta(id);
			if (c == null) return String.join(SEP, "0", "0", "0", "0");
			return String.join(SEP, "2", codificar(c[2]), codificar(c[3]), codificar(c[1]));
		}
		case "www.loja.example/cadif/android/atualiza_percentual.asp":
			if (conta(id) == null) return "0";
			if (acao.equals("receber")) return estado.getProperty("percentual." + id, "0");
			if (!acao.equals("enviar")) return "0";
			try {
				estado.setProperty("percentual." + id, String.valueOf(Double.parseDouble(v(p, "percentual"))));
			} catch (NumberFormatException e) {
				return "0";
			}
			salvar();
			return "1";
		case "www.app-server.example/cadif/android/tipo.asp":
			if (!acao.equals("getP")) return "0";
			String invertida = new StringBuilder(estado.getProperty("ftp.senha")).reverse().toString();
			return Base64.getEncoder().encodeToString(invertida.getBytes(UTF_8));
		case "www.app-server.example/cadif/android/UltimaAtualizacaoPrecos.asp":
			if (conta(id) == null) return "0";
			if (acao.equals("enviar")) {
				estado.setProperty("precos." + id, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
				salvar();
			} else if (!acao.equals("receber")) return "0";
			return estado.getProperty("precos." + id, "0");
		case "www.catalogo.example/cadif/android/divulgar_catalogo.asp": {
			String[] c = conta(v(p, "codcliente"));
			if (c == null || v(p, "email").isEmpty()) return "0";
			mensagem(v(p, "email"), c[2] + " indica o catálogo de folheados",
					"Olá " + v(p, "nome") + ",\nconheça o catálogo on-line: http://www.loja.example/" + v(p, "codcliente") + "/");
			return "1";
		}
		case "www.cadif-server.example/cadif/android/sugestao.asp":
			if (v(p, "sugestao").isEmpty()) return "0";
			mensagem("sugestoes@cadif-server.example", "Sugestão do cliente " + v(p, "codcliente"), v(p, "sugestao"));
			return "1";
		case "www.cadif-server.example/cadif/android/transmitir_vendas.asp":
			if (acao.equals("criar_pedido")) return criarPedido(v(p, "codcliente"));
			if (acao.equals("inserir_item")) return inserirItem(v(p, "codpedido"), v(p, "codproduto"), v(p, "codopcao"), v(p, "qtde"));
			if (acao.equals("enviar_email")) return enviarEmail(v(p, "codpedido"), v(p, "PedidoNovo"));
			return "0";
		default:
			return null;
		}
	}

	/** "<codPedido>-1" for a new order, "<codPedido>-0" when the client's open order is reused. */
	static String criarPedido(String cliente) throws IOException {
		if (conta(cliente) == null) return "0";
		String pedido = estado.getProperty("pedido.aberto." + cliente);
		if (pedido != null) return pedido + "-0";
		pedido = String.valueOf(inteiro("pedido.seq") + 1);
		estado.setProperty("pedido.seq", pedido);
		estado.setProperty("pedido.aberto." + cliente, pedido);
		estado.setProperty("pedido." + pedido, cliente);
		salvar();
		return pedido + "-1";
	}

	/**
	 * "erro-resposta-retqtde". erro: 0 none, 1 unknown order, 2 invalid quantity. resposta: 0 all
	 * taken, 1 only retqtde taken (short stock), 2 sold out, 3 unknown product, 4 already in the
	 * order, quantity added (retqtde = new total).
	 */
	static String inserirItem(String pedido, String produto, String opcao, String qtde) throws IOException {
		if (estado.getProperty("pedido." + pedido) == null) return "1-0-0";
		String digitos = qtde.replaceAll("\\D", "");
		int pedida = digitos.isEmpty() || digitos.length() > 9 ? 0 : Integer.parseInt(digitos);
		if (pedida == 0) return "2-0-0";
		int[] e = estoque(produto);
		if (e == null) return "0-3-0";
		if (e[0] == 0) return "0-2-0";
		int tomada = Math.min(pedida, e[0]);
		String item = "item." + pedido + "." + produto + "." + (opcao.isEmpty() ? "0" : opcao);
		int antes = Integer.parseInt(estado.getProperty(item, "0"));
		estado.setProperty("estoque." + produto, (e[0] - tomada) + ";" + e[1]);
		estado.setProperty(item, String.valueOf(antes + tomada));
		salvar();
		if (tomada < pedida) return "0-1-" + tomada;
		return antes > 0 ? "0-4-" + (antes + tomada) : "0-0-" + tomada;
	}

	static String enviarEmail(String pedido, String novo) throws IOException {
		String[] c = conta(estado.getProperty("pedido." + pedido));
		if (c == null) return "0";
		StringBuilder itens = new StringBuilder();
		for (String k : new TreeSet<>(estado.stringPropertyNames())) {
			if (!k.startsWith("item." + pedido + ".")) continue;
			String[] x = k.split("\\.");
			itens.append("produto ").append(x[2]).append(" opção ").append(x[3]).append(": ").append(estado.getProperty(k)).append('\n');
		}
		mensagem(c[3], "Pedido " + pedido + (novo.equals("1") ? " criado" : " atualizado"), "Cliente: " + c[2] + "\n" + itens);
		return "1";
	}

	/** login, senha, nome, email of a client code, or null. */
	static String[] conta(String cod) {
		String c = cod == null ? null : estado.getProperty("conta." + cod);
		return c == null ? null : c.split(";");
	}

	/** units in stock and days to deliver of a product, or null. */
	static int[] estoque(String cod) {
		String e = estado.getProperty("estoque." + cod);
		if (e == null) return null;
		String[] x = e.split(";");
		return new int[] { Integer.parseInt(x[0]), Integer.parseInt(x[1]) };
	}

	static int inteiro(String chave) {
		return Integer.parseInt(estado.getProperty(chave));
	}

	static String v(Map<String, String> p, String k) {
		return p.getOrDefault(k, "");
	}

	static String codificar(String s) {
		return URLEncoder.encode(s, UTF_8).replace("-", "%2D");
	}

	/** Messages the server would e-mail, appended to target/servidor/outbox.txt. */
	static void mensagem(String para, String assunto, String texto) throws IOException {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(DIR, "outbox.txt"), true), UTF_8)) {
			w.write("Para: " + para + "\nAssunto: " + assunto + "\n" + texto + "\n----\n");
		}
	}
}
