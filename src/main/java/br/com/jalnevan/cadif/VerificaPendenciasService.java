package br.com.jalnevan.cadif;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VerificaPendenciasService extends Service implements Runnable 
{
	private Timer timerAtual = new Timer();
	private final Handler handler = new Handler();
	private Context ctx;
	private static VerificaPendenciasService instance = null;
	private TimerTask task;

	public static boolean isInstanceCreated() 
	{ 
		return instance != null;
	}

	@Override
	public void onCreate() 
	{
		ctx = getBaseContext();
		instance = this;
		new Thread(this).start();
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// START_STICKY asks the system to recreate the service after it is killed, which restarts
		// the timer in onCreate.
		return START_STICKY;
	}

	private void verificaAlteracoesPrecos() 
	{
		//Primeiro verifica se os preços estão sendo transmitidos...
		boolean enviandoPrecos = PrecosService.isInstanceCreated();
		
		//Executa a actividade de verificar precos, fora da thread da interface, somente se não existir outro precoService sendo executado...
		if(!enviandoPrecos)
		{
			// Skipped while PrecosService is alive, so that two price syncs do not overlap.
			VerificaAlteracoesPrecos task = new VerificaAlteracoesPrecos();
			task.execute();
		}
	}
	
	private void verificaAtualizacoes()
	{
		//Primeiro verifica se as atualizações estão sendo executadas...
		boolean atualizandoAtualizacoes = AtualizacoesService.isInstanceCreated();
		
		//Executa somente se as atualizações não estiverem em andamento...
		if(!atualizandoAtualizacoes)
		{
			// Skipped while AtualizacoesService is running, so that a new check is not started on
			// top of it.
			VerificaAtualizacoes task = new VerificaAtualizacoes();
			task.execute();
		}
	}
	
	private void ativaTimer() 
	{
		//Ativa o timer para verificar as pendências periodicamente...
		task = new TimerTask()
		{
            @Override
            public void run() 
            {
                // TimerTask runs on the timer's own thread. The work is posted to the handler,
                // which was created with the service on the main thread, because the AsyncTasks
                // below are started from there.
                handler.post(new Runnable()
                {
                    @Override
                    public void run() 
                    {
						//Verifica se está conectado e tem algum cliente conectado...
						if(Utils.isConnected(ctx))
						{
							Log.d("Timer", "Verificando Pendências");
							
	                        // Prices are checked only when a client is linked. Update checks run
	                        // regardless.
	                        if(Session.getCodCliente(ctx) != 0)
	                        {
	                        	verificaAlteracoesPrecos();
	                        }
	                        
	                        verificaAtualizacoes();
						}
                    }
                });
            }
        };
        timerAtual.schedule(task, 20000, 180000); //corre em 20 seg e loop em 3 min
	}

	@Override
	public void run() 
	{
		ativaTimer();
	}

	@Override
	public void onDestroy() 
	{
		timerAtual.cancel();
		instance = null;
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
	
	//Método acessado pela thread de background...
	private void verificarAtualizacoes()
	{
		boolean atualizar = false;
		
		try
		{
			//Faz a leitura do documento baixado...
			Document doc = AtualizacoesService.abrirXml(ctx, "atualizacoes.xml");
			
			if(doc != null)
			{
				//Carrega todos os elementos constantes neste XML...
				NodeList items = doc.getElementsByTagName("RECORD");
				
				// For each RECORD, the text of child 0 is the file name and the text of child 2 is
				// its date. Whitespace text nodes between elements would shift these indexes.
				for(int i = 0; i < items.getLength(); i++)
				{
					//Obtém o elemento...
					Node item = items.item(i);
					//Obtém o nome do arquivo...
					String nomeArquivo = item.getChildNodes().item(0).getChildNodes().item(0).getNodeValue();
					//Obtém data atualização
					String data = item.getChildNodes().item(2).getChildNodes().item(0).getNodeValue();
					
					//Inicia o DAO de atualizações...
					AtualizacoesDAO at = new AtualizacoesDAO(ctx);
					
					//Pega a data de atualização no banco local...
					String data2 = at.getDataAtualizacao(nomeArquivo);
					
					// The first file whose server date differs from the local one triggers a full
					// update. The rest are not checked.
					if(!data.equals(data2))
					{
						atualizar = true;
						break;
					}
				}
				
				if(atualizar)
				{
					//Inicia o serviço para atualização de itens...
					startService(new Intent("INICIAR_ATUALIZACAO").setPackage(getPackageName()));
					Log.d("Verifica Atualizações", "Atualizando produtos...");
				}
				else
					Log.d("verifica Atualizações", "Sem atualizações no momento!");
			}
			else
				Log.e("Verifica Atualizações", "Não conseguiu ler o documento atualizações.xml");
		}
		catch(Exception e)
		{
			Log.e("Verifica Atualizações", String.valueOf(e.getMessage()));
		}
		finally
		{
			//Independente de dar certo ou erro...
			//Deleta o xml.
			File file = new File(ctx.getApplicationInfo().dataDir+"/app_xml/atualizacoes.xml");
			// The XML is removed whatever happened, so each check reads a fresh download. A failed
			// delete is only logged.
			if(!file.delete())
				Log.e("Verificar Pendências", "Falha a deletar 'atualizacoes.xml'");
		}
	}

	//Classe assíncrona para verificar se tem atualizações de preços...
	private class VerificaAlteracoesPrecos extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params) 
		{
			return PrecosService.sincronizaServidor("receber", Session.getCodCliente(ctx));
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			//Recebe a resposta...
			String dataUltimoEnvioPrecos = getSharedPreferences("Global", Context.MODE_PRIVATE).getString("dataUltimoEnvioPrecos", "0");
			
			//Testa para ver se retornou a data/hora da última atualização no servidor...
			if(result.length() == 14 && TextUtils.isDigitsOnly(result))
			{
				// Only a 14-digit, digits-only reply is treated as a timestamp. 14 digits always
				// fit in a long. The local default "0" makes any server value newer.
				Log.d("verificaAlteracoesPrecos", "Recebeu a informação!!!");
				long dataLocal = Long.parseLong(dataUltimoEnvioPrecos);
				long dataServidor = Long.parseLong(result);
				if(dataLocal < dataServidor)
				{
					//Se sim, chama a rotina para buscar os preços no servidor...
					startService(new Intent("ENVIAR_PRECOS").setPackage(getPackageName()));
					Log.d("verificaAlteracoesPrecos", "Atualizando preços...");
				}
				else
					Log.d("verificaAlteracoesPrecos", "Sem atualizações no momento!");
			}
			else
				Log.e("verificaAlteracoesPrecos", "Erro no servidor - retorno: " + result);
		}
	}
	
	private class VerificaAtualizacoes extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... params) 
		{
			// getDir("xml") resolves to dataDir/app_xml, which is the same file
			// verificarAtualizacoes deletes.
			boolean sucesso = AtualizacoesService.baixarXml(getDir("xml", Context.MODE_PRIVATE).getAbsolutePath(), "atualizacoes.xml");
			if(sucesso)
				verificarAtualizacoes();
			return "";
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			
		}
	}
}
