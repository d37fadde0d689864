/*
 * Synchronizes profit-percentage price data between the local database and a remote server, on a
 * background thread started from onCreate. When the DAO reports a local price change, run writes
 * every price to an XML file, gets a decrypted value from getP, uploads the file by FTP and
 * reports the send; otherwise it downloads the client's XML over HTTP and applies it through the
 * DAO. Both paths store the server's 14-digit reply in the "Global" shared preferences, then
 * update MainActivity, optionally notify, and stop the service. The static instance and
 * atualizandoProdutos fields are shared with other classes and reset in run's finally block.
 */
package br.com.jalnevan.cadif;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;

/**
 * An unbound service whose run performs one whole sync and then stops the service.
 */
public class PrecosService extends Service implements Runnable {

	private Context ctx;
	private String tempPath;
	private String fileName;
	/**
	 * Set by baixarXml; false means the server has no file, which receberArquivo treats as success
	 * with nothing to apply.
	 */
	private boolean xmlExiste;

	/**
	 * Read once in onCreate before the thread starts, and used by run to choose between sending
	 * and receiving.
	 */
	private boolean precoAlterado;

	/**
	 * Static so other classes can set it; while true, run skips the notification, and run resets
	 * it to false at the end of every sync.
	 */
	private static boolean atualizandoProdutos = false;	

	@Override
	public IBinder onBind(Intent arg0) {

		// Returning null means clients cannot bind, so the work only runs through onCreate.
		return null;
	}

	/** Indicates whether this Service has already been created */
	private static PrecosService instance = null;
	/**
	 * True from onCreate until run finishes or onDestroy runs, so callers can avoid starting a
	 * second sync.
	 */
	public static boolean isInstanceCreated() {
		return instance != null;
	}

	@Override
	public void onCreate() {
		ctx = getBaseContext();
		instance = this;
		// The private "temp" directory holds the XML in both directions, so sending and receiving
		// share tempPath and fileName.
		tempPath = ctx.getDir("temp", Context.MODE_PRIVATE).getAbsolutePath();

		fileName = "precos.xml";

		PrecosDAO dao = new PrecosDAO(ctx);
		precoAlterado = dao.getAlteracaoPreco();
		
		new Thread(this).start();
	}
	
	public static void setAtualizandoProdutos(boolean atualizandoProdutos) {
		PrecosService.atualizandoProdutos = atualizandoProdutos;
	}
	
	public static boolean isAtualizandoProdutos() {
		return PrecosService.atualizandoProdutos;
	}


	/**
	 * Writes nothing unless a client code is set; otherwise writes a DATA root with one RECORD per
	 * PrecosVO, e.g. cod 7 with 12.5 becomes
	 * <RECORD><cod>7</cod><percentuallucro>12.5</percentuallucro></RECORD>.
	 */
	private void criarArquivo() throws IOException {
		if (Session.getCodCliente(PrecosService.this) != 0) {

			File myDir = new File(tempPath);
			myDir.mkdirs();

			//gera o arquivo
			FileWriter arq = new FileWriter(tempPath + "/" + fileName);
			PrintWriter gravarArq = new PrintWriter(arq);

			//gravar o xml
			gravarArq.printf("<?xml version='1.0' encoding='iso-8859-1'?>");
			gravarArq.printf("<DATA>");

			//Carregar a lista de preços
			PrecosDAO dao = new PrecosDAO(PrecosService.this);
			List<PrecosVO> precos = dao.lista();
			// A null list means the DAO could not read; the partial file is deleted so no
			// half-written XML is uploaded, and the IOException reaches run.
			if (precos == null) {
				arq.close();
				new File(tempPath + "/" + fileName).delete();
				throw new IOException("Erro ao ler a lista de preços");
			}

			//montar o arquivo para enviar
			for (int i = 0; i < precos.size(); i++) {
				gravarArq.printf("<RECORD>");
				gravarArq.printf("<cod>"+ String.valueOf(precos.get(i).getCod()) + "</cod>");
				gravarArq.printf("<percentuallucro>"+ String.valueOf(precos.get(i).getPercentualLucro()) + "</percentuallucro>");
				gravarArq.printf("</RECORD>");
			}

			//finalizar o xml
			gravarArq.printf("</DATA>");

			arq.close();
		}
	}

	@SuppressWarnings("finally")
	private String getP() {
		String response = "";

		int codCliente = Session.getCodCliente(ctx);
		if (codCliente != 0) {

			ConfiguracoesDAO dao = new ConfiguracoesDAO(ctx);
			dao.getConfig();

			String acao = "getP";

			StringBuilder strURL = new StringBuilder();
			strURL.append("http://www.app-server.example/cadif/android/tipo.asp?acao="+acao);

			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(strURL.toString());

			try {
				HttpResponse execute = client.execute(httpGet);

				InputStream content = execute.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content, "ISO-8859-1"));

				String s = "";
				// Lines are joined without separators, so a multi-line reply becomes one string
				// before decryption.
				while ((s = buffer.readLine()) != null) {
					response += s;
				}

				response = Encriptacao.decripta(response);	
			} catch (Exception e) {
				response = "-1";
				e.printStackTrace();
			} finally {
				// The finally block only logs; the response is returned unchanged, so callers must
				// test "-1" and "0" themselves.
				if (response.equals("-1")) {
					Log.e("GetP", "Erro local");
				} else if (response.equals("0")) {
					Log.e("GetP", "Erro no servidor");
				} else {
					Log.d("GetP", "Baixou a informação!!!");
				}
			}
		}

		return response;
	}

	@SuppressWarnings("finally")
	public static String sincronizaServidor(String acao, int codCliente) {
		String response = "";

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet("http://www.app-server.example/cadif/android/UltimaAtualizacaoPrecos.asp?acao="+acao+"&id="+codCliente);

		try {
			HttpResponse execute = client.execute(httpGet);

			InputStream content = execute.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content, "ISO-8859-1"));

			String s = "";
			while ((s = buffer.readLine()) != null) {
				response += s;
			}
		} catch (Exception e) {
			response = "-1";
			e.printStackTrace();
		} finally {
			if (response.equals("-1")) {
				Log.e("gravarUltimaAtualizacao", "Erro local");
			} else if (response.equals("0")) {
				Log.e("gravarUltimaAtualizacao", "Erro no servidor");
			} else if (response.length() == 14) {
				//Valida se a string contém apenas dígitos na forma decimal (0-9)
				if (!TextUtils.isDigitsOnly(response)) {
					Log.e("gravarUltimaAtualizacao", "Resposta errada do servidor - Resposta: " + response);
				} else {
					Log.d("gravarUltimaAtualizacao", "Resposta correta do servidor - resposta - " + response);
				}
				
				Log.d("gravarUltimaAtualizacao", "Enviou a informação!!!");
			} else {
				Log.e("gravarUltimaAtualizacao", "Erro no servidor - resposta - " + response);
			}
		}

		return response;  
	}


	private void gravarUltimaAtualizacao() {
		String response = sincronizaServidor("enviar", Session.getCodCliente(ctx));
		// Only a reply of exactly 14 digits is stored, e.g. "12345678901234" is accepted while
		// "0", "-1" or "123" are rejected.
		if (response.length() == 14 && TextUtils.isDigitsOnly(response)) {
			//Gravar localmente
			boolean gravacao = gravarLocalmente(response);
			if (!gravacao) {
				Log.e("gravarUltimaAtualizacao", "Erro ao gravar localmente");
			}
		} else {
			Log.e("gravarUltimaAtualizacao", "Erro no servidor - resposta - " + response);
		}
		
		PrecosDAO precosDAO = new PrecosDAO(ctx);
		// The DAO's price-changed flag is cleared whether or not the reply was valid, so the next
		// run takes the receive path.
		precosDAO.gravarAlteracaoPreco(false);
	}

	private boolean gravarLocalmente(String resposta) {
		// Both send and receive store their reply under dataUltimoEnvioPrecos; the result of
		// commit tells whether the write succeeded.
		SharedPreferences settings = this.getSharedPreferences("Global", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("dataUltimoEnvioPrecos", resposta);
		return editor.commit();
	}

	/**
	 * The local XML is deleted whether or not the upload worked, so each send rebuilds it, and the
	 * send is recorded only after a successful upload.
	 */
	private boolean enviarArquivo() {
		FTP_Client ftp = new FTP_Client();
		boolean sucesso = true;
		String p = getP();
		
		// Either error value skips the FTP step and makes the send fail.
		if ("-1".equals(p) || "0".equals(p)) {
			sucesso = false;
		}
		
		if (sucesso) {
			ftp.Conectar("ftp.files-host.example", "ftpuser", p, 21);
			// The remote path is htdocs, then the client code, then precos.xml.
			sucesso = ftp.Upload(tempPath + "/" + fileName, "htdocs/"+ Session.getCodCliente(ctx) + "/" + fileName);
		}

		File f = new File(tempPath + "/" + fileName);
		f.delete();

		if (sucesso) {
			//Gravar localmente e no servidor
			gravarUltimaAtualizacao();
		}

		return sucesso;
	}

	private boolean receberArquivo() {
		// When the server has no file, xmlExiste is false and the method returns true, so run
		// reports a successful update.
		boolean sucesso = baixarXml(fileName);
		// Sem arquivo no servidor não há preços a receber
		if (sucesso && xmlExiste) {
			Document doc = abrirXml(fileName);
			if (doc != null) {
				PrecosDAO dao = new PrecosDAO(ctx);
				// The DAO's result becomes the method's result; the downloaded file is deleted
				// after it is applied.
				sucesso = dao.alterarPrecosFromXml(doc);
				
				File f = new File(tempPath + "/" + fileName);
				f.delete();
				
				if (sucesso) {
					//Gravar localmente e no servidor
					String response = sincronizaServidor("receber", Session.getCodCliente(ctx));
					if (response.length() == 14 && TextUtils.isDigitsOnly(response))
						gravarLocalmente(response);
				}
			} else {
				sucesso = false;
			}
		}
		return sucesso;
	}

	/**
	 * Returns false only when an exception is thrown; it checks existence with Utils.urlExists,
	 * sets xmlExiste, then copies the file in 4096-byte chunks into tempPath, replacing any
	 * earlier copy.
	 */
	private boolean baixarXml(String fileName) {
		String strUrl = "http://files-host.example/" + Session.getCodCliente(ctx) + "/" + fileName;
		boolean sucesso = true;
		try {
			xmlExiste = Utils.urlExists(strUrl);
			if (xmlExiste) {
				URL url = new URL(strUrl);
				//create the new connection
				URLConnection urlConnection = url.openConnection();
				//set up some things on the connection
				urlConnection.connect();
				try {      
					//this will be used in reading the data from the internet
					InputStream in = null;
					//this will be used to write the downloaded data into the filesystem
					OutputStream out = null;
					File mydir = new File(tempPath);
					File arquivo = new File(mydir,fileName);   
					in = new BufferedInputStream(url.openStream());
					out = new FileOutputStream(arquivo.getAbsolutePath());
					byte[] data = new byte[4096];
					int count;
					while ((count = in.read(data)) != -1) {
						out.write(data, 0, count);
					}
					//clean up
					out.flush();
					out.close();
					in.close();
					sucesso = true;
				} catch (Exception e) {
					Log.e("Download do xml " + fileName, e.getMessage());
					sucesso = false;
				}
			}
		} catch (Exception e1) {
			Log.e("Erro", e1.getMessage());
			sucesso = false;
		}
		return sucesso;
	}


	/**
	 * Any parse or I/O failure yields null, which receberArquivo turns into a failed receive.
	 */
	private Document abrirXml(String fileName) {
		Document doc = null;

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			//bloqueia DOCTYPE quando o parser suporta essa opção
			try {
				// When the parser does not support this feature, the exception is ignored and
				// parsing goes on with the default settings.
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			File file = new File(tempPath + "/" + fileName);
			doc = dBuilder.parse(file);
			//optional, but recommended
			doc.getDocumentElement().normalize();
		} catch (Exception e) {
			Log.e("Erro", e.getMessage());
			doc = null;
		}
		return doc;
	}

	@Override
	public void run() {
		try {
			if (Session.getCodCliente(ctx) != 0) {
				boolean sucesso = true;
				// With a pending local change the local prices are pushed and nothing is pulled,
				// so local edits are not replaced by the server copy first.
				if (precoAlterado) {
					try {
						criarArquivo();
					} catch (Exception e) {
						Log.e("Erro!", e.getMessage());
					}

					sucesso = enviarArquivo();
				} else {
					sucesso = receberArquivo();
				}
				
				// Passes the flag read in onCreate, not the value the DAO holds after the send.
				MainActivity.atualizarPercentualOnline(ctx, precoAlterado);
				
				if (!PrecosService.isAtualizandoProdutos()) {
					notificar(sucesso);	
				}

			}

		} finally {
			// The finally block clears instance, resets the flag and stops the service even if the
			// sync throws, so a later start can run again.
			instance = null;
			PrecosService.setAtualizandoProdutos(false);
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		// Also cleared here in case the system destroys the service before run's finally block.
		instance = null;
	}

	/**
	 * The fixed notification id 1 makes each result replace the previous one, and tapping it opens
	 * MainActivity.
	 */
	private void notificar(boolean sucesso) {

		//Carrega os valores para a notificacao.

		String texto = null;
		if (sucesso) {
			texto = "Preços do Catálogo On-Line atualizados!";
		}
		else{
			texto = "Erro na atualização dos preços!";
		}

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle("CADIF")
		.setContentText(texto);

		Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);

		//Adiciona a acao que vai acontecer quando a notificacao for clicada.
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				0,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras.
		builder.setContentIntent(contentIntent);
		//Autocancel
		builder.setAutoCancel(true);

		//Lights
		builder.setLights(Color.BLUE, 500, 500);

		//Tickertext
		builder.setTicker("CADIF - Atualização de Preços");

		//Vibrate
		long[] pattern = {500,500,500,500};
		// Durations in milliseconds alternate wait and vibrate: wait 500, vibrate 500, wait 500,
		// vibrate 500.
		builder.setVibrate(pattern);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		builder.setSound(alarmSound);

		nm.notify(1, builder.build());

	}

}
