/*
 * Uploads the sales items in the static selecionados list as one server order. onCreate records
 * the instance, broadcasts setEnable false and starts run on its own thread. run creates or reuses
 * the order, sends each item and stores its reply locally, then requests the order e-mail and
 * posts a notification. Whatever happens, it then broadcasts setEnable true and stops itself.
 * Progress goes out as local broadcasts and is mirrored in static fields. Outcome dialogs go
 * through handler h1, and selecionados must be filled before the service starts.
 */
package br.com.jalnevan.cadif;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TransmitirVendasService extends Service implements Runnable{
	/**
	 * Set in onCreate and cleared both in onDestroy and at the end of run, so isInstanceCreated
	 * reports whether a transmission is under way.
	 */
	private static TransmitirVendasService instance = null;
	public static List<ItensVendasVO> selecionados;
	private Context ctx;
	private String codPedido;
	/**
	 * Parsed from the second dash-separated field of the create reply. It also picks the finishing
	 * instruction in h1 and is sent back as PedidoNovo with the e-mail request.
	 */
	private boolean pedidoNovo = true; //se na criação do pedido no servidor, ele já existir com uma quantidade enviada, exibir mensagem de acordo 
	private int qtdeInseridosCorretamente = 0;
	/**
	 * Set when any item reply has a nonzero response code and never reset, so even a full success
	 * count then reports the partial-result message 3.
	 */
	private boolean transmissaoIncompleta = false;
	/**
	 * Local key from gravarPedido, or 0 when local storing failed. It is stored on each item
	 * accepted with error and response both 0.
	 */
	private int idPedido;
	/**
	 * Static copies of the last status and progress broadcasts, readable by a screen that
	 * registers after they were sent.
	 */
	public static int max = 0;
	public static int progress = 0;
	public static String msg1 = "";
	public static String msg2 = "";
	
	public static boolean isInstanceCreated() {
        return instance != null;
    }
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		instance = this;
		
		ctx = getBaseContext();
		// Sent before the worker thread starts. The matching true is broadcast from run's finally
		// block.
		setEnable(false);
		
		Log.d("Serviço", "Iniciando TransmitirVendasService");
		
		// Network calls run on this plain thread because service callbacks run on the main thread.
		Thread t = new Thread(this);
		t.start();
	}
	
	@Override
	public void onDestroy() {
	    instance = null;
	}
	
	private boolean criarPedido(){
	   HttpGet httpget;
	   String response = "";
	   String[] respostas;
	   
	   // Device and app details are URL-encoded for the query string. The client code and client
	   // count are plain integers and are sent as they are.
	   String codCliente = String.valueOf(Session.getCodCliente(ctx));
	   String ScreenSize = URLEncoder.encode(String.valueOf(MainActivity.screenSize));
	   String DeviceName = URLEncoder.encode(Utils.getDeviceName());
	   String VersaoAndroid = URLEncoder.encode(Utils.getVersionAndroid());
	   String VersaoCadif = URLEncoder.encode(Utils.getVersionApp(ctx));
	   String qtdeClientes = String.valueOf(Utils.getQtdeClientes(ctx));
	   String PercentualLucro = URLEncoder.encode(String.valueOf(Utils.getPercentualLucro(ctx)));
	   String densidadeTela = URLEncoder.encode(String.valueOf(Utils.getDensity(ctx)));
	   
	   DefaultHttpClient httpclient = new DefaultHttpClient();
	   httpget = new HttpGet("http://www.cadif-server.example/cadif/android/transmitir_vendas.asp?acao=criar_pedido&codcliente=" + codCliente 
			   																							 + "&ScreenSize=" + ScreenSize
			   																							 + "&DeviceName=" + DeviceName
			   																							 + "&VersaoAndroid=" + VersaoAndroid
			   																							 + "&VersaoCadif=" + VersaoCadif
			   																							 + "&QtdeClientes=" + qtdeClientes
			   																							 + "&PercentualLucro=" + PercentualLucro
			   																							 + "&DensidadeTela=" + densidadeTela);
	   
	   try {
		    HttpResponse resp = httpclient.execute(httpget);
			InputStream content = resp.getEntity().getContent();

			// le o objeto enviado como resposta
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) {
				response += s;
			}
			httpclient.getConnectionManager().shutdown();

			if(!response.equals("")){
				// The reply is expected as code, dash, flag. For example, "123-1" gives codPedido
				// "123" and pedidoNovo true, while "123-0" means the order already existed. A
				// reply without a dash throws on respostas[1] and fails creation.
				respostas = response.split("-");	
				try{
					codPedido = respostas[0];
					pedidoNovo = respostas[1].equals("1");
					
					// A 0 from gravarPedido does not fail creation; the upload continues with
					// idPedido 0.
					idPedido = gravarPedido();
					
					return true;
				}catch(Exception e){
					return false;
				}
			}else return false;
			
			
	        
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 
	}
	
	private int gravarPedido(){
		PedidosDAO dao = new PedidosDAO(TransmitirVendasService.this);
		PedidosVO pedido = new PedidosVO();
		pedido.setCodPedido(codPedido);
		
		
		try {
			
			// A new order is inserted locally and its key taken from the latest stored row. An
			// existing one is looked up by its server code, so the items attach to that same local
			// order.
			if(pedidoNovo){
				
				if(dao.inserir(pedido)){
					 return dao.getLastPedido().getId(); //O Primary Key do pedido inserido 
				}else{
					 return 0;
				}
				
			}else{
				return dao.getIdPedidoByCodigo(codPedido);
			}
		}catch(Exception e){
			return 0;
		}
	}
	
	private boolean transmitirVenda(int id, int codproduto, int codopcao, double qtde){
		HttpGet httpget;
		String response = "";
		boolean ret = false;
		
		//Envia a qtde do produto ao servidor como número inteiro
		NumberFormat formato = NumberFormat.getIntegerInstance();
		formato.setGroupingUsed(false);
		String strQtde = formato.format(qtde);
		   
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpget = new HttpGet("http://www.cadif-server.example/" +
							  "cadif/android/transmitir_vendas.asp?acao=inserir_item&codpedido=" + codPedido +
							  "&codproduto=" + String.valueOf(codproduto) +
							  "&codopcao=" + String.valueOf(codopcao) +
							  "&qtde=" + strQtde);
		
		
		try {
			HttpResponse resp = httpclient.execute(httpget);
			InputStream content = resp.getEntity().getContent();

			// le o objeto enviado como resposta
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) {
				response += s;
			}
			httpclient.getConnectionManager().shutdown();
			
			// The reply is expected as error-response-quantity, e.g. "0-0-5". A short or
			// non-numeric reply throws to the outer catch, so the item counts as failed and its
			// row is not updated.
			String[] codigos = response.split("-");
			
			int codErro = Integer.parseInt(codigos[0]);
			int codResposta = Integer.parseInt(codigos[1]);
			int retQtde = Integer.parseInt(codigos[2]);
			
			//Atualiza a tabela de itens vendidos com o resultado da transmissão:
			try{
				ItensVendasDAO dao = new ItensVendasDAO(TransmitirVendasService.this);
				ItensVendasVO item = new ItensVendasVO();
				
				
				item.setId(id);
				item.setResposta(codResposta);
				item.setErro(codErro);
				item.setRetqtde(retQtde);
				
				//somente adiciona o item a lista de códigos gravados no servidor para ser enviado para finalizar o pedido
				if(codErro == 0 && codResposta == 0){ 
					item.setCodPedido(idPedido);
				}else{
					item.setCodPedido(0);
				}
				
				// The reply is saved before success is decided, and a failure here is only logged,
				// so the return value does not depend on the local write.
				dao.gravarResposta(item);
				
			}catch(Exception e){
				Log.e("Transmitir Venda", e.getMessage());
			}
			
			// A nonzero response marks the run incomplete even when that response still counts as
			// success, such as 1 or 4.
			if(codResposta != 0) transmissaoIncompleta = true;
			if(codErro != 0) ret = false;
			else ret = (codResposta == 0 || codResposta == 1 || codResposta == 4); //somente será considerado sucesso se a resposta for 0, 1 ou 4
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	private void setStatusTransmissao(String msg, int max){
		this.max = max;
		this.msg1 = msg;
		 
		Intent intent = new Intent("setStatusTransmissao");
		intent.putExtra("msg1", msg);
		intent.putExtra("max", max);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void setProgressTransmissao(String msg, int progress){
		this.progress = progress;
		this.msg2 = msg;
		
		Intent intent = new Intent("setProgressTransmissao");
		intent.putExtra("msg2", msg);
		intent.putExtra("progress", progress);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private boolean TransmitirVendas(){
		try{
			qtdeInseridosCorretamente = 0;
			// max is the item count, and progress then runs from 1 to that count, advancing just
			// before each item's request.
			setStatusTransmissao("Transmitindo as vendas...", selecionados.size());
			
			for(int i = 0; i < selecionados.size(); i++){
				ItensVendasVO item = selecionados.get(i);
				setProgressTransmissao("Venda do produto " + item.getCodigoProduto(), i + 1);
				
				if(transmitirVenda(item.getId(), item.getCodProduto(), item.getCodOpcao(), item.getQtde())){
					qtdeInseridosCorretamente++;
				}
				Log.d("Transmitir Vendas Service", item.getCodigoProduto());
			}//for
			
			// Codes for h1: 2 when no item succeeded, and no e-mail is requested then. 3 when some
			// failed or any reply had a nonzero response, otherwise 1. For example, 5 selected
			// with 4 successes gives 3. The message is only sent if the e-mail request succeeds.
			int codEmptyMessage = 1;
			
			//exibe a mensagem de acordo com a condição do envio
			if(qtdeInseridosCorretamente == 0){
				h1.sendEmptyMessage(2);
			}else{
				
				if(qtdeInseridosCorretamente < selecionados.size()) codEmptyMessage = 3;
				else if(qtdeInseridosCorretamente == selecionados.size() && transmissaoIncompleta) codEmptyMessage = 3;
				
				if(enviarEmail()){h1.sendEmptyMessage(codEmptyMessage);}
				else{
					Log.e("Transmitir Vendas Service", "Erro no envio do email!");
					return false;
				}
			}
			
			// Reached either after a successful e-mail with at least one success, or with none, so
			// this is false only in the no-success case.
			return qtdeInseridosCorretamente > 0;
		}catch(Exception e){
			Log.e("Transmitir Vendas Service", e.getMessage());
			return false;
		}		   
	}
	
	private boolean enviarEmail(){
		HttpGet httpget;
		String response = "";

		
		String pedidoNovo="0"; 
		// This local variable hides the field and carries its value as "1" or "0" for the query.
		if(this.pedidoNovo){ pedidoNovo="1";}
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpget = new HttpGet("http://www.cadif-server.example/" +
							  "cadif/android/transmitir_vendas.asp?acao=enviar_email&codpedido=" + codPedido +
							  "&PedidoNovo=" + pedidoNovo);
		try {
			HttpResponse resp = httpclient.execute(httpget);
			InputStream content = resp.getEntity().getContent();

			// le o objeto enviado como resposta
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) {
				response += s;
			}
			httpclient.getConnectionManager().shutdown();
			
			// Only a body of exactly "1", after its lines are joined, counts as sent.
			return response.equals("1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		return false;
	 }
	
	@Override
	public void run() {		
		try{
			// max is 1 while the order is created, because the item count is only used later in
			// TransmitirVendas.
			setStatusTransmissao("Criando o pedido no servidor...", 1);
		
			boolean resposta = criarPedido(); 
			
			if(resposta){
				Log.d("Transmitir Vendas Service", "Pedido " + codPedido + " criado com sucesso!");
				
				resposta = TransmitirVendas();
			}else {
				// Message 0 opens the creation-error dialog, and resposta stays false, so the
				// notification reports failure.
				h1.sendEmptyMessage(0);
				Log.e("Transmitir Vendas Service", "Erro na criação do pedido");
			}	
			
			//notificar o usuário sobre o processo finalizado
			notificar(resposta);
		}finally{
			//libera a tela de vendas
			setEnable(true);
			
			//finaliza o serviço
			instance = null;
			// Clearing instance, re-enabling the sales screen and stopping sit in finally, so they
			// also happen when a step throws.
			stopSelf();
		}
		
	}
	
 
	//Handler que exibe a mensagem ao usuário
	 public Handler h1 = new Handler() {
		 
		    // Started from the service context, so FLAG_ACTIVITY_NEW_TASK is needed.
		    // DialogoActivity receives the title, the text and an OK button label as extras.
		    private void exibeMensagem(String titulo, String mensagem){
		    	Intent dialogIntent = new Intent(ctx, DialogoActivity.class);
		        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        dialogIntent.putExtra("title", titulo);
		        dialogIntent.putExtra("mensagem", mensagem);
		        dialogIntent.putExtra("buttonText", "OK");
		   		
		        startActivity(dialogIntent);
		    }
		    
		    // Used for messages 2 and 3 before exibeMensagem, so the dialog is started after the
		    // sales screen.
		    private void exibeVendas(){
		    	//exibe a tela de vendas
				Intent it = new Intent(ctx, VendasActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.putExtra("acao", 2);
				
				startActivity(it);
			}
		 
	        // Runs on the main thread, because h1 was built when the service object was created
	        // there. Code 0 comes from run, codes 1 to 3 from TransmitirVendas, and pedidoNovo
	        // picks the finishing instruction.
	        @Override
	        public void handleMessage(Message msg) {      
	        	if(msg.what == 0){ 
	        		exibeMensagem(getResources().getString(R.string.erro), getResources().getString(R.string.ErroCriacaoPedido));
	        	}else if(msg.what == 1){ 
	    			String mensagem;
	        		
	        		if(pedidoNovo){
	        			mensagem = getResources().getString(R.string.SucessoTransmissao) + "\n" + getResources().getString(R.string.InstrucaoFinalizacao); 
	        		}else{
	        			mensagem = getResources().getString(R.string.SucessoTransmissao) + "\n" + getResources().getString(R.string.InstrucaoFinalizacao2);
	        		}
	        		
	        		exibeMensagem(getResources().getString(R.string.StatusTransmissao), mensagem);
	        	}else if(msg.what == 2){ 
	        		String mensagem = getResources().getString(R.string.msgNenhumItemInserido);
					exibeVendas();
	        		
	        		exibeMensagem(getResources().getString(R.string.StatusTransmissao), mensagem);
	        	}else if(msg.what == 3){ 
	        		String mensagem = "";
	        		
	        		exibeVendas();
	        		
	        		if(pedidoNovo){
	    				mensagem = getResources().getString(R.string.SucessoTransmissao) + "\n" + 
	    				   		   getResources().getString(R.string.msgItensNaoInseridos) + "\n" +
	    				   		   getResources().getString(R.string.InstrucaoFinalizacao);
	    			}else {
	    				mensagem = getResources().getString(R.string.SucessoTransmissao) + "\n" + 
	    				   		   getResources().getString(R.string.msgItensNaoInseridos) + "\n" +
	    				   		   getResources().getString(R.string.InstrucaoFinalizacao2);
	    			}
	        		
	        		exibeMensagem(getResources().getString(R.string.StatusTransmissao), mensagem);
	        	}	        	 
	         }
	    }; //Handler
	    
	 /**
	  * Goes only to local broadcast receivers in this app: false from onCreate, true from run's
	  * finally block.
	  */
	 private void setEnable(boolean enable){
	    	Intent intent = new Intent("setEnable");
	        intent.putExtra("enable", enable);
	        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	 }
	 
	 private void notificar(boolean sucesso){
		 String mensagem;
		 
		 if(sucesso)
			  mensagem = getResources().getString(R.string.SucessoTransmissao);
		 else mensagem = getResources().getString(R.string.ErroTransmissao);
		 
		// prepare intent which is triggered if the
		 // notification is selected 
		 Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		 
		 NotificationCompat.Builder builder =
				    new NotificationCompat.Builder(this)
				    .setSmallIcon(R.drawable.ic_launcher)
				    .setContentTitle("CADIF")
				    .setContentText(mensagem);
		 
		 // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent to MainActivity for
		 // every run.
		 PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		 
		 builder.setContentIntent(pIntent);
		 
		 builder.setAutoCancel(true);
		 builder.setLights(Color.BLUE, 500, 500);
		 
		 // Values are milliseconds alternating off and on, starting with a 500 ms wait before the
		 // first vibration.
		 long[] pattern = {500,500,500,500};
		 builder.setTicker("CADIF - Transmitir vendas");
		 builder.setVibrate(pattern);
		 NotificationManager notificationManager = 
				 (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		 
		 Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		 builder.setSound(sound);
		 
		 // Build notification
		 Notification notification = builder.build();
		 // The fixed id 1 replaces the previous transmission notification instead of adding
		 // another.
		 notificationManager.notify(1, notification); 
	 }
	
}
