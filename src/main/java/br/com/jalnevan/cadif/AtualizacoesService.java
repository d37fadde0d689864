/*
 * Runs the product update in the background: it downloads the update list, refreshes each changed
 * table, downloads missing or changed photos, and finally notifies the user. onCreate starts a
 * thread that runs run(); run() calls baixarXml, verificarAtualizacoes, baixarFotos and
 * gravarUltimaAtualizacao in turn, and each step runs only if the one before succeeded. Progress
 * goes to the screens as local broadcasts and is also kept in public static fields. The XML files
 * are downloaded into the app's private "xml" folder, which Android creates as app_xml under the
 * data directory; that is why abrirXml and deletarArquivo build the path to it by hand. When run()
 * finishes it clears instance and stops the service, so isInstanceCreated is true only while an
 * update is running.
 */
package br.com.jalnevan.cadif;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AtualizacoesService extends Service implements Runnable {
	private static AtualizacoesService instance = null;
	private static Context ctx;
    /**
     * Last total and step sent by setStatusAtualizacao and setProgressAtualizacao, kept so they
     * can be read without waiting for the next broadcast.
     */
    public static int max = 0;
    public static int progress = 0;
    public static String msg1 = "";
    public static String msg2 = "";
    /**
     * Counts the files actually downloaded and copied. It decides whether a backup and the price
     * update run, and which message notificar shows.
     */
    private int qtdeAtualizados = 0;
    /**
     * When false, the handler shows no dialog and the result appears only as a notification.
     */
    private static boolean exibirMensagem = false;
    private static String xmlDir;

    public static boolean isInstanceCreated() {
        return instance != null;
    }
    
    public static boolean getExibirMensagem(){
    	return exibirMensagem;
    }
    
    public static void setExibirMensagem(boolean exibir){
    	exibirMensagem = exibir;
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onCreate() {
        instance = this;
        
        //Recebe o caminho da pasta donde serao baixados os arquivos
        File mydir = this.getDir("xml", Context.MODE_PRIVATE);
    	// baixarXml relies on xmlDir when called with an empty path, so this must be set before it
    	// is used.
    	xmlDir = mydir.getAbsolutePath();
    	
		// The buttons are turned off for the whole update and turned back on in the finally block
		// of run().
		setEnableButtons(false);

        ctx = this.getBaseContext();
        
        Log.d("Serviço", "Iniciando Atualizacoesservice");
        
        // Network and database work must not block the main thread, so all of it runs in run() on
        // this thread.
        new Thread(this).start(); // this requires Runnable interface below
    }

    @Override
    public void onDestroy() {
        instance = null;
    }
    
    /**
     * Downloads a file into path, or into xmlDir when path is empty, in 4 KB chunks. It returns
     * true only if the whole copy completed; any failure is logged and gives false.
     */
    public static boolean baixarXml(String path, String nomeArquivo){
    	boolean sucesso = false;
    	
    	try
        {
          URL url = new URL("http://www.servidor.example/cadif/db/"+nomeArquivo);
          URLConnection connection = url.openConnection();
          connection.connect();
          InputStream input = null;
          OutputStream output = null;
          
          try
          {
        	  File arquivo;

        	  if (path == "")
        		  arquivo = new File(xmlDir, nomeArquivo);
        	  else
        		  arquivo = new File(path, nomeArquivo);
        	  
        	  // Rejects names such as "../x" whose canonical path would land outside the target
        	  // folder.
        	  if (!dentroDaPasta(path == "" ? xmlDir : path, arquivo))
        		  throw new IOException("Nome de arquivo inválido: " + nomeArquivo);
              
              input = new BufferedInputStream(url.openStream());
              output = new FileOutputStream(arquivo.getAbsolutePath());
      
              byte data[] = new byte[4096];

              int count;
              while ((count = input.read(data)) != -1) {
                  output.write(data, 0, count);
              }
              output.flush();
              output.close();
              input.close();
      
              Log.d("Download do xml "+nomeArquivo, "Baixado com sucesso!");
              
              sucesso = true;
          }catch(Exception e){
              Log.e("Download do xml "+nomeArquivo, ""+e.getMessage());
          }finally{
              if (output != null) output.close();
              if (input != null) input.close();
          }
        }
        catch (Exception e)
        {
          Log.e("Erro", ""+e.getMessage());
        }
    	
    	return sucesso;
    }
    
    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. A trailing
     * separator is added to the base so that "/data/app_xml2/f" is not taken to be inside
     * "/data/app_xml". A null folder is treated as the current directory.
     */
    private static boolean dentroDaPasta(String pasta, File arquivo) throws IOException {
    	String base = new File(pasta == null ? "" : pasta).getCanonicalPath();
    	String caminho = arquivo.getCanonicalPath();
    	return caminho.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
    
    /**
     * Parses a downloaded XML file into a normalized DOM. It returns null on any error, and
     * callers use that to mean the file is missing or invalid.
     */
    public static Document abrirXml(Context ctx, String nomeArquivo){
    	Document doc = null;

    	try{
    		  DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    		  //nao carrega entidades externas do xml baixado
    		  try{
    			  // External entities are turned off so the downloaded file cannot make the parser
    			  // read other files or URLs. Parsers that do not support these features keep
    			  // their defaults.
    			  dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			  dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		  }catch(ParserConfigurationException e){
    			  //parser sem suporte a estes recursos
    		  }
              DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
              File file = new File(ctx.getApplicationInfo().dataDir+"/app_xml/" + nomeArquivo);
              if (!dentroDaPasta(ctx.getApplicationInfo().dataDir+"/app_xml", file))
            	  throw new IOException("Nome de arquivo inválido: " + nomeArquivo);
              doc = dBuilder.parse(file);
              doc.getDocumentElement().normalize();
    	  } catch (Exception e){
            Log.e("Erro", ""+e.getMessage());
            return null;
          }
    	
    	return doc;
    }
    
    /**
     * Returns false when the name points outside app_xml or when the delete fails.
     */
    private boolean deletarArquivo(String nomeArquivo){
    	File file = new File(ctx.getApplicationInfo().dataDir+"/app_xml/" + nomeArquivo);
    	try{
    		if (!dentroDaPasta(ctx.getApplicationInfo().dataDir+"/app_xml", file))
    			return false;
    	}catch(IOException e){
    		return false;
    	}
    	return file.delete();
    }
    
    private boolean copiarDadosXml(String nomeArquivo, String data){
    	boolean sucesso = false;
    	
    	Document doc = abrirXml(ctx, nomeArquivo);
    	
    	if(doc != null){
    		AtualizacoesDAO at = new AtualizacoesDAO(this.ctx);
    		// The document is already in memory, so the file is removed before the copy whether or
    		// not the copy succeeds.
    		deletarArquivo(nomeArquivo);
    		sucesso = at.copiarDadosXml(nomeArquivo, doc, data);
    	}
    	
    	return sucesso;    	
    }
    
    /**
     * The result of the download is not used here; success is decided by parsing and copying
     * whatever file is there.
     */
    private boolean atualizaXml(String nomeArquivo, String data){
    	baixarXml("", nomeArquivo);
    	
    	return copiarDadosXml(nomeArquivo, data);
    }
    
    /**
     * Walks every RECORD in atualizacoes.xml and refreshes the files whose server date differs
     * from the stored one. If any file was refreshed, it then backs up the database, fills in new
     * prices and calls replaceDbPrincipal. It succeeds only when every record was either already
     * up to date or refreshed: with three records and one failed copy, qtdeProcessados is 2, not
     * 3, so the result is false.
     */
    private boolean verificarAtualizacoes(){
    	final String arq = "atualizacoes.xml";
    	Document doc = null;
    	Node item;
    	String nomeArquivo = null;
    	String data;
    	String data2;
    	int qtdeArquivos = 0;
    	int qtdeProcessados = 0;
    	boolean sucesso = false;

    	try {
    		//abre o xml
    		doc = abrirXml(this.ctx, arq);
    		
    		if (doc != null){
    			NodeList items = doc.getElementsByTagName("RECORD");
        		qtdeArquivos = items.getLength();
        		sucesso = true;
        		
        		setStatusAtualizacao("Baixando atualizações...", qtdeArquivos);
        		for (int i = 0; i < qtdeArquivos; i++) {
        			item = items.item(i);
        			// Children are read by position: the first child holds the file name and the
        			// third holds the date. The XML must have no whitespace text nodes between
        			// these elements, or other nodes would take those positions.
        			nomeArquivo = item.getChildNodes().item(0).getChildNodes().item(0).getNodeValue();
        			setProgressAtualizacao("Atualizando arquivo "+nomeArquivo+"...", i);
        			
        			data = item.getChildNodes().item(2).getChildNodes().item(0).getNodeValue();
        			
        			AtualizacoesDAO at = new AtualizacoesDAO(this.ctx);
        	    	
        	    	data2 = at.getDataAtualizacao(nomeArquivo);
        	    	
        	    	// A null stored date never equals the server date, so a file with no record is
        	    	// always downloaded.
        	    	if(!data.equals(data2)){
        	    		if(atualizaXml(nomeArquivo, data)){
        	    			qtdeProcessados++;
        	    			qtdeAtualizados++;
        	    		}
        	    	}else{
        	    		qtdeProcessados++;
        	    	}
        		}
    		}
    		
    		if(qtdeProcessados != qtdeArquivos)
    			sucesso = false;

    		//fazer backup do banco dados
    		if(sucesso && qtdeAtualizados > 0){
        		BackupDB b = new BackupDB(ctx);
        		// backupDB may throw IOException; the catch below then returns false.
        		b.backupDB();
    		}
    		
    		//atualizar os preços dos produtos que foram acrescentados agora
    		if(sucesso && qtdeAtualizados > 0){
        		sucesso = atualizarNovosPrecos();
        		if(sucesso){
        			AtualizacoesDAO at = new AtualizacoesDAO(ctx);
        			sucesso = at.replaceDbPrincipal();
        		}
    		}
    		
    	  } catch (Exception e){
    	    Log.e("Erro", ""+e.getMessage());
    	    return false;
    	  }finally{
    		  //apaga o xml "atualizacoes.xml" 
    		  if(!deletarArquivo(arq))	
    			  Log.e("Verificar Atualizações", "Falha a deletar '"+arq+"'");
    	  }
    	
    	return sucesso;
    }
    
	/**
	 * Starts a new phase: it sends the label and the step count to the screens.
	 */
	private void setStatusAtualizacao(String msg, int max){
		this.max = max;
		this.msg1 = msg;
		
		Intent intent = new Intent("setStatusAtualizacao");
		intent.putExtra("msg1", msg);
		intent.putExtra("max", max);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Sends the current step; callers pass positions starting at 0.
	 */
	private void setProgressAtualizacao(String msg, int progress){
		this.progress = progress;
		this.msg2 = msg;
		
    	Intent intent = new Intent("setProgressAtualizacao");
		intent.putExtra("msg2", msg);
		intent.putExtra("progress", progress);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Checks every photo listed by FotosDAO, both the full image and the reduced one, and
	 * downloads those that are missing or have a different size. Afterwards it removes deactivated
	 * photos. It always returns true, so a failed photo download does not fail the update.
	 */
	private boolean baixarFotos(){
		FotosDAO f = new FotosDAO(this.ctx);
		Cursor c = f.getArquivos();
		String figura = null;
		String figuraReduzida = null;
		int tamanhoFigura = 0;
		int tamanhoFiguraReduzida = 0;
		
		setStatusAtualizacao("Atualizando fotos dos produtos...", c.getCount());
		
		while(c.moveToNext()){
			setProgressAtualizacao("Atualizando foto ("+c.getString(c.getColumnIndex("codigo"))+")", c.getPosition());
			
			tamanhoFigura = c.getInt(c.getColumnIndex("tamanhofigura"));
			tamanhoFiguraReduzida = c.getInt(c.getColumnIndex("tamanhofigurareduzida"));
			figura = c.getString(c.getColumnIndex("figura"));
			figuraReduzida = c.getString(c.getColumnIndex("figurareduzida"));
			
			verificarFoto(figura, tamanhoFigura);
			verificarFoto(figuraReduzida, tamanhoFiguraReduzida);
		}
		
		c.close();
		
		f.deletarFotosDesativadas();
		
		return true;
	}
	
	/**
	 * A photo is downloaded when it is found neither in assets nor in internal storage, or when
	 * the copy found has a size different from the recorded one.
	 */
	private void verificarFoto(String arquivo, int tamanho){
	    DadosArquivo d = new DadosArquivo(this.ctx, arquivo);
		
	    if (d.verificaExistenciaAssets()){
			if (d.getTamanhoArquivo() != tamanho) {
				baixarFoto(arquivo);
		    }
		}else if(d.verificaExistenciaInternal()){
			if (d.getTamanhoArquivo() != tamanho) {
				baixarFoto(arquivo);
		    }
		}else{
		    //baixar a foto para o device
		    baixarFoto(arquivo);
		}    
	}
	
    /**
     * Same download loop as baixarXml, but writing into the private "fotos" folder.
     */
    private boolean baixarFoto(String nomeArquivo){
    	boolean sucesso = false;
    	
    	try
        {
          URL url = new URL("http://www.servidor.example/admin/imagens/"+nomeArquivo);
          URLConnection connection = url.openConnection();
          connection.connect();
          InputStream input = null;
          OutputStream output = null;
          
          try
          {
        	  //Recebe o caminho da pasta donde serao baixados os arquivos
              File mydir = this.getDir("fotos", Context.MODE_PRIVATE);
              
              File arquivo = new File(mydir, nomeArquivo);
              
              if (!dentroDaPasta(mydir.getAbsolutePath(), arquivo))
            	  throw new IOException("Nome de arquivo inválido: " + nomeArquivo);
              
              input = new BufferedInputStream(url.openStream());
              output = new FileOutputStream(arquivo.getAbsolutePath());
      
              byte data[] = new byte[4096];

              int count;
              while ((count = input.read(data)) != -1) {
                  output.write(data, 0, count);
              }
              output.flush();
              output.close();
              input.close();
      
              Log.d("Foto", "Foto: "+nomeArquivo+" baixada com sucesso!");
              
              sucesso = true;
          }catch(Exception e){
              Log.e("Download do xml "+nomeArquivo, ""+e.getMessage());
          }finally{
              if (output != null) output.close();
              if (input != null) input.close();
          }
        }
        catch (Exception e)
        {
          Log.e("Erro", ""+e.getMessage());
        }
    	
    	return sucesso;
    }
    
    /**
     * Saves the day as an eight-digit yyyyMMdd string under dataUltimaAtualizacao in the "Global"
     * preferences. It is called only after a fully successful run.
     */
    private void gravarUltimaAtualizacao(){
    	//gravar data da ultima sincronização feita
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    	String currentDate = sdf.format(new Date());

		SharedPreferences settings = getSharedPreferences("Global", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("dataUltimaAtualizacao", currentDate);
		editor.commit();
    }
    
    private boolean atualizarNovosPrecos(){
		AtualizacoesDAO dao = new AtualizacoesDAO(ctx);
		return dao.atualizarNovosPrecos();
	}
    
    @Override
    public void run() {
    	try{
    		//baixar listagem de atualizacoes
    		setStatusAtualizacao("Baixando lista de atualizações...", 1);
    		boolean sucesso = baixarXml("", "atualizacoes.xml");
        	
    		//gravar na tabela atualizacoes, cada registro copiado, os nomes dos arquivo
    		//copiar para lá o conteudo das tabelas baixadas do server
    		if(sucesso)
    			sucesso = verificarAtualizacoes();
    		
    		//baixar fotos
    		if(sucesso)
    			sucesso = baixarFotos();
    		
    		if(sucesso)
    			gravarUltimaAtualizacao();
    		
    		//chamar service enviar preços
    		if(!PrecosService.isInstanceCreated()){
    			PrecosService.setAtualizandoProdutos(true);
    			startService(new Intent("ENVIAR_PRECOS").setPackage(getPackageName()));
    		}
    		
    		notificar(sucesso);
    	}finally{
    		// The finally block makes sure the buttons come back and the service stops even if a
    		// step throws.
    		setEnableButtons(true);
    		
    		instance = null;
    		stopSelf();
    	}
    }
    
    private void setEnableButtons(boolean enable){
    	Intent intent = new Intent("enableButtons");
    	intent.putExtra("enable", enable);
    	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
    
	/**
	 * Sends handler code 0 when data was updated, 2 when nothing was new and 1 on failure. It then
	 * posts notification id 1, which replaces the previous one, and tapping it opens MainActivity.
	 */
	private void notificar(boolean sucesso) {
	    String mensagem;
	    
	    //notificar o sucesso...
	    if(sucesso){
	    	if(qtdeAtualizados > 0){
	    		mensagem = "A atualização de produtos foi feita com sucesso!";
	    		h1.sendEmptyMessage(0);
	    	}else{
	    		mensagem = "Não haviam atualizações disponíveis no servidor.";
	    		h1.sendEmptyMessage(2);
	    	}
	    }else{
	    	mensagem = "Erro na atualização de produtos! Tente novamente.";
	    	h1.sendEmptyMessage(1);
	    }

	    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
	      .setSmallIcon(R.drawable.ic_launcher)
	      .setContentTitle("CADIF")
	      .setContentText(mensagem);

	    Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);

	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
	        PendingIntent.FLAG_UPDATE_CURRENT);

	    builder.setContentIntent(contentIntent);
	    builder.setAutoCancel(true);
	    builder.setLights(Color.BLUE, 500, 500);
	    builder.setTicker("CADIF - Atualização");
	    long[] pattern = {500,500,500,500};
	    builder.setVibrate(pattern);

	    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(alarmSound);
        
	    manager.notify(1, builder.build()); //gerar a notificacao..
	}
	
	/**
	 * Created together with the service object, so its messages are handled on the looper of the
	 * thread that created the service rather than on the update thread.
	 */
	public Handler h1 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0){
            	if(exibirMensagem)
            		ExibeMensagem("Aviso", "Atualização de produtos realizada com sucesso!");
            }else if(msg.what == 1){
            	if(exibirMensagem)
            		ExibeMensagem("Erro", "Ocorreu erro na atualização de produtos! Tente novamente mais tarde.");
            }else if(msg.what == 2){
            	if(exibirMensagem)
            		ExibeMensagem("Aviso", "Verificação de atualizações concluída! Não haviam atualizações disponíveis no site.");
            }
        }
        
	    private void ExibeMensagem(String title, String mensagem){
	    	//Exibe a mensagem caso usuario esteja no app, junto com o sucesso ou insucesso na atualizacao
			Intent intent = new Intent(ctx, DialogoActivity.class);
			// The dialog is started from a non-activity context, so it needs NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("title", title);
			intent.putExtra("mensagem", mensagem);
			intent.putExtra("buttonText", "OK");
			startActivity(intent);
	    }
	};
}
