/*
 * Main menu screen: its buttons open the other screens, and most of them first require a login
 * through ControleAcesso, whose result comes back through onActivityResult. On creation it starts
 * the pending-items service. It also schedules a timer that starts the product update service
 * whenever today's update date is missing and the device is online. While AtualizacoesService
 * runs, it publishes progress in static fields and signals through local broadcasts; the receivers
 * here copy those values into the banner and disable the buttons. The screen also runs database
 * backup and restore from a dialog, and offers a static helper that sends or fetches the profit
 * percentage over HTTP.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends Activity {
	
	/**
	 * Name of the shared preferences file that holds the last product update date and the last
	 * price-send date; it is public so other classes can open the same file.
	 */
	public final static String PREFS_NAME = "Global";
	
	/**
	 * Drives the periodic update check. It is cancelled once today's update is found, and again in
	 * onDestroy; a cancelled java.util.Timer throws if scheduled again, so ativaTimer can run only
	 * once per activity instance.
	 */
	private Timer timerAtual = new Timer();
	private Timer timerAtual2 = new Timer();
	private TimerTask task;
	private TimerTask task2;
	/**
	 * Created on the main thread by the field initializer; TimerTask.run executes on the Timer's
	 * own thread, so each tick posts its work here to touch the UI and start activities on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Static so other classes can read it without an activity reference; it is refreshed on every
	 * onCreate from Utils.getScreenSize.
	 */
	public static double screenSize = 0;
	/**
	 * Handles the not-logged-in branch of the buttons. Each code passed to verificaCadastro has a
	 * matching requestCode branch in onActivityResult that opens the same screen the logged-in
	 * branch opens.
	 */
	private ControleAcesso controleAcesso;
	
	/**
	 * Views of the update banner, kept as fields because the broadcast receivers and onResume
	 * write to them.
	 */
	TextView txtAvisoAtualizacao;
	TextView txtStatusAtualizacao;
	TextView txtProgressoAtualizacao;
	RelativeLayout lAvisoAtualizacao;
	ProgressBar pgrAtualizacao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, otherwise they return null.
		setContentView(R.layout.activity_main);
		
		screenSize = Utils.getScreenSize(MainActivity.this);
		
		controleAcesso = new ControleAcesso(this);
		
		lAvisoAtualizacao = (RelativeLayout) findViewById(R.id.lAvisoAtualizacao);
		txtAvisoAtualizacao = (TextView) findViewById(R.id.txtAvisoAtualizacao);
		txtStatusAtualizacao = (TextView) findViewById(R.id.txtStatusAtualizacao);
		txtProgressoAtualizacao = (TextView) findViewById(R.id.txtProgressoAtualizacao);
		pgrAtualizacao = (ProgressBar) findViewById(R.id.pgrAtualizacao);
		
		//Ativando o timer somente se a atualização não estiver em andamento
		if (!AtualizacoesService.isInstanceCreated())
			ativaTimer();
		//Verificando se o serviço que checa pendências está ativo, e se não estiver, o ativa;
		if (!VerificaPendenciasService.isInstanceCreated())
			startService(new Intent("VERIFICA_PENDENCIAS").setPackage(getPackageName()));
		
		// These three receivers are registered here and removed in onDestroy, so the banner keeps
		// following the update while the screen is paused. The enableButtons receiver is instead
		// tied to onResume and onPause.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver2,
			      new IntentFilter("setStatusAtualizacao"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver3,
			      new IntentFilter("setProgressAtualizacao"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver4,
			      new IntentFilter("setEnable"));
		
		// The flag is set before the dialog is shown, so later onCreate calls, such as the timer's
		// relaunch of this activity, skip the prompt while it stays true.
		if(Session.getCodCliente(MainActivity.this)==0 && !Session.avisadoVinculacao){
			Session.avisadoVinculacao = true;
			Mensagens msg = new Mensagens(MainActivity.this);
			// The listener opens MsgVinculacaoActivity with acao set to vincularCadastro.
			msg.MsgOkCancelListener("Vinculação de cadastro",getResources().getString(R.string.VinculacaoImagem3), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(MainActivity.this, MsgVinculacaoActivity.class);
					intent.putExtra("acao","vincularCadastro");
					startActivity(intent);						
				}
			});
		}
	}
	
	//Configurando tarefa agendada para ser executada periodicamente
		private void ativaTimer(){
		      // On each tick, if today's update is not recorded and the device is online, the task
		      // starts the update service and relaunches this activity with CLEAR_TOP, removing
		      // screens stacked above it. When offline it warns only once, guarded by
		      // Session.avisadoAtualizacao. When the date matches today, it cancels the whole
		      // timer.
		      task=new TimerTask(){
		    	  
			        public void run() {
			            handler.post(new Runnable() {
			                public void run() {
			                	Log.d("Debug","Timer ativado");
			                	if(!atualizadoHoje()){
			                		if(Utils.isConnected(MainActivity.this)){
				                		startService(new Intent("INICIAR_ATUALIZACAO").setPackage(getPackageName()));
				                		Intent intent = new Intent(MainActivity.this, MainActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);	
			                		}else{
			                			if(!Session.avisadoAtualizacao){
			                				Session.avisadoAtualizacao = true;
			                				new Mensagens(MainActivity.this).MsgOK("Atualização","Hoje ainda não foi realizada a atualização de produtos!"+
			                						"\nÉ altamente aconselhável fazer a atualização pelo menos uma vez por dia, pois pode haver novos produtos disponíveis no servidor,"+
			                						" produtos em oferta, bem como produtos desativados ou alterações de preço.");
			                			}
			                		}
				                }else{
				                	timerAtual.cancel();
				                }
			                }
			            });
			          }
			        };
		      // The first run is 7000 ms after scheduling, then one run every 60000 ms. For
		      // example, with a start at t=0 the checks run at 7 s, 67 s, 127 s and so on, until
		      // atualizadoHoje returns true or the activity is destroyed.
		      timerAtual.schedule(task, 7000,60000);   
		    } 
	
	//Método que verifica a data da última atualização de produtos, dizendo ser for feita hoje ou não
	private boolean atualizadoHoje()
	{
		// A missing key yields "", which never equals the 8-digit date from getDataAtual, so a
		// device with no recorded update always counts as not updated today.
		SharedPreferences configGlobal = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String DataAtualizacao = configGlobal.getString("dataUltimaAtualizacao", "");
		return (DataAtualizacao.equals(getDataAtual()));
	}
	
	//Método que verifica se o último envio de preços foi feito hoje
	private boolean enviadoPrecosHoje()
	{
		// Same exact string comparison as atualizadoHoje, applied to the price-sending date key.
		SharedPreferences configGlobal = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE);
		String DataUltimoEnvio = configGlobal.getString("dataUltimoEnvioPrecos", "");
		return (DataUltimoEnvio.equals(getDataAtual()));
	}
		
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Cancelling stops further ticks from posting work to a destroyed activity; the three
		// unregister calls balance the registrations made in onCreate.
		timerAtual.cancel();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver2);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver3);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver4);
    }
	
	@Override
	public void onResume(){
		super.onResume();
		// Buttons stay disabled while an AtualizacoesService instance exists. The service's static
		// msg1, msg2, max and progress are then replayed so a resumed screen shows current
		// progress. Empty texts and zero values are skipped, so the layout defaults stay in place.
		enableButtons(!AtualizacoesService.isInstanceCreated());
		if(AtualizacoesService.isInstanceCreated()){
			if(!AtualizacoesService.msg1.equals(""))
				txtStatusAtualizacao.setText(AtualizacoesService.msg1);
			if(!AtualizacoesService.msg2.equals(""))
				txtProgressoAtualizacao.setText(AtualizacoesService.msg2);
			if(AtualizacoesService.max!=0)
				pgrAtualizacao.setMax(AtualizacoesService.max);
			if(AtualizacoesService.progress!=0)
				pgrAtualizacao.setProgress(AtualizacoesService.progress);
		}
		// Registered here and removed in onPause, so enableButtons broadcasts are handled only
		// while the screen is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("enableButtons"));
		ImageButton btLogin = (ImageButton) findViewById(R.id.btLogin);
		if(Session.logado)
			btLogin.setImageResource(R.drawable.logout);
		else
			btLogin.setImageResource(R.drawable.login);
		//Verificando se está ocorrendo transmissão de vendas;	  	
		if (TransmitirVendasService.isInstanceCreated()) 	    
			habilitarPedidos(false);
	}
	
	@Override
	protected void onPause() {
		// Unregisters before calling super.onPause, mirroring the registration that onResume makes
		// after super.onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	    super.onPause();
	}
	
	/**
	 * If the broadcast carries no "enable" extra, the default is true, so it re-enables every
	 * button and hides the banner.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      boolean enable = intent.getBooleanExtra("enable", true);
	      enableButtons(enable);
	    }
	};
	
	/**
	 * Toggles only the orders button, for the "setEnable" broadcast; a missing extra also defaults
	 * to enabling it.
	 */
	private BroadcastReceiver mMessageReceiver4 = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      boolean enable = intent.getBooleanExtra("enable", true);
	      habilitarPedidos(enable);
	    }
	};
	
	/**
	 * The intent carries no data; the status text, max and progress are read from
	 * AtualizacoesService's static fields. A new non-empty status starts a fresh stage: the bar
	 * goes back to 0 and the progress text is cleared. The max is always applied, even when the
	 * status is empty.
	 */
	private BroadcastReceiver mMessageReceiver2 = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      if(!AtualizacoesService.msg1.equals("")){
	    	  txtStatusAtualizacao.setText(AtualizacoesService.msg1);
	    	  pgrAtualizacao.setProgress(0);
	    	  txtProgressoAtualizacao.setText("");
	      }
	      pgrAtualizacao.setMax(AtualizacoesService.max);
	    }
	};
	
	/**
	 * Progress is copied on every broadcast, but the progress text only when it is non-empty, so
	 * an empty message keeps the previous text.
	 */
	private BroadcastReceiver mMessageReceiver3 = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      if(!AtualizacoesService.msg2.equals(""))
	    	  txtProgressoAtualizacao.setText(AtualizacoesService.msg2);
	      pgrAtualizacao.setProgress(AtualizacoesService.progress);
	    }
	};
	
	/**
	 * Affects only the orders button, leaving the rest of the menu and the banner untouched,
	 * unlike enableButtons.
	 */
	private void habilitarPedidos(boolean enable){
		ImageButton btPedidos = (ImageButton)findViewById(R.id.btPedidos);
		btPedidos.setEnabled(enable);
	}
	
	private String getDataAtual ()
	{
		// Produces an 8-digit yyyyMMdd string in the device's default time zone; atualizadoHoje
		// and enviadoPrecosHoje depend on this exact form for their equality checks.
		SimpleDateFormat formataData = new SimpleDateFormat ("yyyyMMdd");
		return formataData.format (new java.util.Date ());
	}
	
	public void menu_Click(View v)
	{
		Intent intent = new Intent(this, GeraMenu.class);
		startActivity(intent);
		// The same animation is passed for both entering and exiting.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
	}

	//Sair do aplicativo
	public void sair_Click(View v)
	{
		finish();
	}
	
	//Ao clicar no botão de pedidos
	public void pedidos_Click(View v){
		// Logged-in users go straight to the orders menu; otherwise code 6 sends them through
		// ControleAcesso, and a successful result reaches abrirMenuPedidos via onActivityResult.
		if(Session.logado){
			abrirMenuPedidos();
		}else{
			controleAcesso.verificaCadastro(6);
		}
	}
	
	//Ao clicar no botão atualizar produtos
	public void atualizar_Click(View v){
		Mensagens msg = new Mensagens(this);
		if(!Utils.isConnected(this)){
			msg.MsgOK("Aviso!", getResources().getString(R.string.msgConexao));
		}else{
			String mensagem = "Esta operação pode demorar um pouco e algumas funções podem ficar"+
			" inoperantes durante o processo, mas você poderá continuar utilizando o aplicativo.\n"+
			"Deseja iniciar a atualização de produtos agora?";
			msg.MsgOkCancelListener("Confirmação", mensagem, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Set before starting the service; the timer path in ativaTimer starts the
					// same service without setting it.
					AtualizacoesService.setExibirMensagem(true);
					startService(new Intent("INICIAR_ATUALIZACAO").setPackage(getPackageName()));
				}
			});
		}
		
	}
	
	/**
	 * Looks the buttons up again on each call and sets all nine to the same state. The update
	 * banner is shown exactly when the buttons are disabled.
	 */
	public void enableButtons(boolean enable){
		ImageButton btCadastroProdutos = (ImageButton)findViewById(R.id.btCadastroProdutos);
		ImageButton btCadastroClientes = (ImageButton)findViewById(R.id.btCadastroClientes);
		ImageButton btPedidos = (ImageButton)findViewById(R.id.btPedidos);
		ImageButton btConfiguracoes = (ImageButton)findViewById(R.id.btConfiguracoes);
		ImageButton btAtualizarProdutos = (ImageButton)findViewById(R.id.btAtualizarProdutos);
		ImageButton btBackup = (ImageButton)findViewById(R.id.btBackup);
		ImageButton btMeuCadastro = (ImageButton)findViewById(R.id.btMeuCadastro);
		ImageButton btDivulgar = (ImageButton)findViewById(R.id.btDivulgar);
		ImageButton btLogin = (ImageButton)findViewById(R.id.btLogin);
		
		
		btCadastroProdutos.setEnabled(enable);
		btCadastroClientes.setEnabled(enable);
		btPedidos.setEnabled(enable);
		btConfiguracoes.setEnabled(enable);
		btAtualizarProdutos.setEnabled(enable);
		btBackup.setEnabled(enable);
		btMeuCadastro.setEnabled(enable);
		btDivulgar.setEnabled(enable);
		btLogin.setEnabled(enable);
		if(enable)
			lAvisoAtualizacao.setVisibility(View.GONE);
		else
			lAvisoAtualizacao.setVisibility(View.VISIBLE);
		
	}
	
	//Método que converte a data exibida ao usuário no nome do arquivo de backup
	private String formataNomeArquivo(String s){
		// Reverses formatarNomesBackups. It reads fixed positions of "dd/MM/yyyy HH:mm:ss" (day
		// 0–1, month 3–4, year 6–9, hour 11–12, minute 14–15, second 17–18) and rebuilds
		// yyyyMMddHHmmss plus ".db". Any input shorter than 19 characters throws
		// StringIndexOutOfBoundsException.
		String dia = s.substring(0, 2);
		String mes = s.substring(3, 5);
		String ano = s.substring(6, 10);
		String hora = s.substring(11, 13);
		String minuto = s.substring(14, 16);
		String segundo = s.substring(17, 19);
		
		return ano + mes + dia + hora + minuto + segundo + ".db";
	}
	
	/**
	 * Each name must begin with 14 digits in yyyyMMddHHmmss order, and anything after them, such
	 * as ".db", is dropped. A name shorter than 14 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private String[] formatarNomesBackups(String[] Arquivos){
		String[] nomesformatados = new String[Arquivos.length];
		for(int i=0;i<Arquivos.length;i++){
			String dia = Arquivos[i].substring(6, 8);
			String mes = Arquivos[i].substring(4, 6);
			String ano = Arquivos[i].substring(0, 4);
			String hora = Arquivos[i].substring(8, 10);
			String minuto = Arquivos[i].substring(10, 12);
			String segundo = Arquivos[i].substring(12, 14);
			
			nomesformatados[i] = dia+"/"+mes+"/"+ano+" "+hora+":"+minuto+":"+segundo;
			
		}
		return nomesformatados;
	}
	
	public void backup_Click(View v)
	{
		final Dialog dialogo = new Dialog(this);
		dialogo.setContentView(R.layout.opcoes_backup);
		dialogo.setTitle("Opções");
		
		
		
		// The OK button of the backup dialog uses the btMenuProdutos id from the opcoes_backup
		// layout.
		Button btOk = (Button) dialogo.findViewById(R.id.btMenuProdutos);
		Button btCancelar = (Button) dialogo.findViewById(R.id.btCancelar);
		final Spinner spBackups = (Spinner) dialogo.findViewById(R.id.spBackups);
		// The spinner starts disabled and is enabled only while the restore option is checked,
		// through the radio listeners below.
		spBackups.setEnabled(false);
		
		//Recuperando lista de backups armazenados
		final BackupDB b = new BackupDB(this);
		String[] sBackups = b.getAvailablesBackups();
		//Ordenando o array do mais antigo pro mais recente
		Arrays.sort(sBackups);
		//Formatando as strings para exibir ao usuário (dd/MM/yyyy HH:mm:ss)
		String[] sBackupsFormatados = formatarNomesBackups(sBackups);
		//Montando Adapter para o Spinner exibir os backups disponíveis
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.backups, R.id.txtBackup, sBackupsFormatados);
		spBackups.setAdapter(adapter);
		// Preselects the last entry, which after the ascending sort is the newest backup.
		spBackups.setSelection(spBackups.getCount()-1);
		
		RadioButton rbBackup = (RadioButton) dialogo.findViewById(R.id.rbBackup);
		RadioButton rbRestaura = (RadioButton) dialogo.findViewById(R.id.rbRestaura);
		
		// Each radio listener flips the spinner's enabled state as its own button gains or loses
		// the check, so the spinner is usable only while restore is checked.
		rbBackup.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				spBackups.setEnabled(!isChecked);
			}
			
		});
		
		rbRestaura.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				spBackups.setEnabled(isChecked);
			}
			
		});
		
		btCancelar.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) {
				dialogo.dismiss();
			}
		});
		
		btOk.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) {
				// The checked option is read at click time. If neither option is checked, neither
				// branch runs and the dialog stays open.
				RadioGroup rgOpcoesBackup = (RadioGroup) dialogo.findViewById(R.id.rgOpcoesBackup);
				int id = rgOpcoesBackup.getCheckedRadioButtonId();
				final Mensagens msg = new Mensagens(MainActivity.this);
				if(id == R.id.rbBackup){
					BackupDB b = new BackupDB(MainActivity.this);
					try {
						// In the finally block the dialog is dismissed in every outcome: success,
						// a false return, or an IOException.
						if(b.backupDB())
							msg.MsgOK("Mensagem", "Backup realizado com sucesso!");
						else
							msg.MsgOK("Erro","Ocorreu um erro no backup!\n Tente novamente mais tarde.");
					} catch (IOException e) {
						e.printStackTrace();
						msg.MsgOK("Erro","Ocorreu um erro no backup!\n Tente novamente mais tarde.");
					}finally{
						dialogo.dismiss();
					}
				}else if(id== R.id.rbRestaura){
					Spinner spBackups = (Spinner) dialogo.findViewById(R.id.spBackups);
					// getSelectedItem is null when the list of backups is empty, so restore stops
					// here with a warning and leaves the dialog open.
					if(spBackups.getSelectedItem() == null){
						msg.MsgOK("Aviso!", "Não há backups disponíveis para restauração!");
						return;
					}
					String Data = spBackups.getSelectedItem().toString();
					// Turns the displayed date back into the stored file name that restoreBackup
					// receives.
					final String nomeArquivo = formataNomeArquivo(Data);
					final BackupDB b = new BackupDB(MainActivity.this);
					String mensagem = "Deseja realmente restaurar o banco de dados com o backup de "+Data+
							"?\nSó restaure o backup caso tenha ocorrido algum erro no sistema, pois você"+
							" poderá perder algum dado recentemente inserido.\nDeseja prosseguir?";
					// Restore runs only after this second confirmation. The options dialog is
					// closed after the attempt whatever the result, but stays open if the
					// confirmation is dismissed.
					msg.MsgOkCancelListener("Confirmação", mensagem, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								if(b.restoreBackup(nomeArquivo))
									msg.MsgOK("Mensagem", "Restauração realizada com sucesso!");
								else
									msg.MsgOK("Erro","Ocorreu um erro na restauração!\n Encerre a aplicação e tente novamente mais tarde.");
							} catch (IOException e) {
								e.printStackTrace();
								msg.MsgOK("Erro","Ocorreu um erro na restauração!\n Encerre a aplicação e tente novamente mais tarde.");
							}
							dialogo.dismiss();
						}
					});
					
				}		
			}
		});
		
		dialogo.show();
	}
	
	public void cadastroProdutos_Click(View v)
	{
		if(Session.logado){
			Intent intent = new Intent(this, CadProdutosActivity.class);
			startActivity(intent);
		}else{
			controleAcesso.verificaCadastro(3);
		}
	}
	
	/**
	 * Each request code mirrors a code passed to ControleAcesso.verificaCadastro by a button
	 * handler, and only RESULT_OK continues to the target screen. Codes without a branch, such as
	 * the 0 used by login_Click, do nothing here.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1){
			if (resultCode == RESULT_OK) {
				// Se a autenticação foi bem sucedida, avançar.
				Intent intent = new Intent(this, CadastroUsuarioActivity.class);
				intent.putExtra("acao", 1);
				startActivity(intent);
			}
		}else if(requestCode == 2){
			if (resultCode == RESULT_OK) {
				// Se a autenticação foi bem sucedida, avançar.
				Intent intent = new Intent(this, ConfigActivity.class);
				startActivity(intent);
			}
		}else if(requestCode == 3){
			if (resultCode == RESULT_OK) {
				// Se a autenticação foi bem sucedida, avançar.
				Intent intent = new Intent(this, CadProdutosActivity.class);
				startActivity(intent);
			}
		}else if(requestCode == 4){
			if (resultCode == RESULT_OK) {
				// Se a autenticação foi bem sucedida, avançar.
				controleAcesso.verificaVinculoCadastral();
			}
		}else if(requestCode == 5){
			if (resultCode == RESULT_OK) {
				// Se a autenticação foi bem sucedida, avançar.
				Intent intent = new Intent(this, CadastroClientesActivity.class);
				startActivity(intent);
			}
		}else if(requestCode == 6){
			if (resultCode == RESULT_OK) {
				// Se a autenticação foi bem sucedida, avançar.
				abrirMenuPedidos();
			}
		}else if(requestCode == 7){
			if (resultCode == RESULT_OK) {
				// Se a autenticação foi bem sucedida, avançar.
				Intent intent = new Intent(this, HelpActivity.class);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Shared by the logged-in path of pedidos_Click and by requestCode 6 in onActivityResult, so
	 * both open the orders menu with the same animation.
	 */
	private void abrirMenuPedidos(){
		Intent intent = new Intent(this, MenuPedidosActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
	}
	
	public void login_Click(View v){
		// A logged-in user gets a logout confirmation that also resets the icon; otherwise code 0
		// starts the login flow.
		if(Session.logado){
			Mensagens msg = new Mensagens(this);
			msg.MsgOkCancelListener("Confirmação", "Deseja realmente efetuar logout agora?", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Session.logout();
					((ImageButton)findViewById(R.id.btLogin)).setImageResource(R.drawable.login);
					
				}
			});
		}else{
			controleAcesso.verificaCadastro(0);
		}
	}
	
	public void meuCadastro_Click(View v){
		if(Session.logado){
			Intent intent = new Intent(this, CadastroUsuarioActivity.class);
			intent.putExtra("acao", 1);
			startActivity(intent);
		}else{
			controleAcesso.verificaCadastro(1);
		}		
	}
	
	public void config_Click(View v){
		if(Session.logado){
			Intent intent = new Intent(this, ConfigActivity.class);
			startActivity(intent);
		}else{
			controleAcesso.verificaCadastro(2);
		}
	}
	
	public void divulgar_Click(View v){
		// Unlike the other buttons, this one does not check Session.logado before calling
		// ControleAcesso.
		controleAcesso.verificaVinculoCadastral();
	}
	
	public void teste_Click(View v) throws Exception{
		// Runs a backup directly, with no dialog and no result message.
		BackupDB b = new BackupDB(this);
		b.backupDB();
	}
	
	public void aviso_Click(View v){
		new Mensagens(this).MsgOK("Mensagem", "Esta funcionalidade ainda está em desenvolvimento"+
									" e estará disponível em uma nova versão do aplicativo.");
	}
	
	public void cadastroClientes_Click(View v){
		if(Session.logado){
			Intent intent = new Intent(this, CadastroClientesActivity.class);
			startActivity(intent);
		}else{
			controleAcesso.verificaCadastro(5);
		}
	}
	
	public void sugestoes_Click(View v){
		// The suggestions screen opens only when Utils.isConnected reports a connection; otherwise
		// a warning is shown.
		if(!Utils.isConnected(this)){
			Mensagens msg = new Mensagens(this);
			msg.MsgOK(getResources().getString(R.string.alerta), getResources().getString(R.string.msgConexao));			
		}else{
			Intent intent = new Intent(this, SugestoesActivity.class);
			startActivity(intent);
		}
	}
	
	public void ajuda_Click(View v){
		if(Session.logado){
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
		}else{
			controleAcesso.verificaCadastro(7);
		}
	}
	
	//Método utilizado para enviar/receber novo percentual de lucro ao/do servidor on-line
	//O 2º parâmetro informa se o percentual é para ser atualizado remotamente ou localmente,
	//true para enviar, e false para receber.
	public static void atualizarPercentualOnline(Context ctx, boolean enviaPercentual){
		// Does nothing when the client code is 0. Otherwise it sends a GET request with the client
		// id, the current local percentage and the action, and blocks the calling thread until the
		// whole body is read. Reply handling: "-1" is set locally on any exception, "0" and "1"
		// are treated as server codes, and any other body counts as the new percentage only in
		// receive mode.
		int codCliente = Session.getCodCliente(ctx);
		if(codCliente!=0){
			String response = "";
			ConfiguracoesDAO dao = new ConfiguracoesDAO(ctx);
			ConfiguracoesVO config = dao.getConfig();
			//Montando string para atualizar no servidor
			StringBuilder strURL = new StringBuilder();
			strURL.append("http://www.loja.example/cadif/android/atualiza_percentual.asp?");
			strURL.append("id=");
			strURL.append(codCliente);
			strURL.append("&percentual=");
			// The local percentage is sent even in receive mode; only the acao parameter tells the
			// server which direction is wanted.
			strURL.append(config.getPercentualLucro());
			strURL.append("&acao=");//Atualizar remotamente ou receber do servidor o novo percentual
			if(enviaPercentual)
				strURL.append("enviar");
			else
				strURL.append("receber");
			//Enviando informações por meio de uma requisição GET
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(strURL.toString());
			try{
				HttpResponse execute = client.execute(httpGet);
				InputStream content = execute.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content, "ISO-8859-1"));
				String s = "";
			    // readLine strips line breaks, so a multi-line body is joined into one string
			    // before the comparisons below.
			    while ((s = buffer.readLine()) != null) {
			        response += s;
			    }
			    buffer.close();
			}
			catch(Exception e){
				// Any failure in the request or while reading, including a null entity, falls
				// here.
				response = "-1";//Significa que o local não conseguiu atualizar o servidor
				e.printStackTrace();
			}finally{
				// Shutting down in finally releases the client's connections whether or not the
				// request succeeded.
				client.getConnectionManager().shutdown();
			}
			//Checando se houve um retorno de forma correta
			if(response.equals("-1"))
				Log.e("Atualização percentual online", "Erro local");
			else if(response.equals("0"))
				Log.e("Atualização percentual online", "Erro no servidor");
			else if(response.equals("1"))
				Log.d("Atualização percentual online", "Percentual atualizado remotamente com sucesso!!!");
			else{
				//Se a requisição for para o novo percentual ser obtido a partir do servidor
				if(!enviaPercentual){
					// In receive mode a body such as "12.5" is parsed to 12.5 and saved locally
					// with tipoReajuste 2. A body of exactly "0" or "1" is never parsed here,
					// because the branches above catch it first.
					Double novoPercentual = 0.0;
					try{
						novoPercentual = Double.parseDouble(response);
						//Agora obtendo os objetos necessários para atualizar o novo percentual localmente
						ConfiguracoesVO newConfig = new ConfiguracoesVO();
						newConfig.setTipoReajuste(2);//Alterando o percentual on-line localmente
						newConfig.setPercentualLucro(novoPercentual);
						if(dao.alterar(newConfig,false)) //O Parâmetro false significa que não é para atualizar o percentual remotamente
							Log.d("Atualização percentual online", "Percentual atualizado localmente com sucesso!!!");
						else
							Log.d("Atualização percentual online", "Erro na alteração do percentual on line localmente.");
					}catch(NumberFormatException n){
						Log.e("Atualização percentual online", "Erro no servidor");
					}
				}
				else
					Log.e("Atualização percentual online", "Erro no servidor");
			}
		}
	}
	
	@Override
	public void onStart() {
		// activityStart here and activityStop in onStop form the pair EasyTracker uses to track
		// this screen's visible period.
		super.onStart();
		// Inicializando o rastreador GoogleAnalytics
		EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	public void teste(View v) throws IOException{
		// Lists the app_xml folder under the app's data directory and logs each file name in
		// sorted order.
		File f = new File(getApplicationInfo().dataDir+"/app_xml/");
		File[] files = f.listFiles();
		Arrays.sort(files);
		for(int i=0;i<files.length;i++){
			Log.d("XML", files[i].getName());
		}
	}
	
}
