/*
 * Queries a remote stock service for one product's availability and shows the answer. onCreate
 * looks up the product's code through ProdutosDAO, hides the content behind a wait panel and
 * starts the Enviar task. Its background step posts the numeric product id, and onPostExecute
 * either shows an error dialog or passes the dash-separated reply to criarMensagem and tells
 * handler h1 to swap the wait panel for the content. The codigo field set in onCreate is read
 * later by criarMensagem, so that lookup must come first.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DisponibilidadeActivity extends Activity 
{
	private int codProduto;
	private TextView txtDisponibilidade;
	private TextView txtTempoEstimado;
	private TextView txtObs;
	private LinearLayout linearAguarde;
	private LinearLayout linearConteudo;
	private String codigo = "";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_disponibilidade);
		
		// Intent
		Bundle extras = this.getIntent().getExtras();
		// The intent must carry a codProduto extra that matches a stored product, since both the
		// extras and the looked-up product are dereferenced directly.
		codProduto =  extras.getInt("codProduto");
		
		ProdutosDAO produtosDAO = new ProdutosDAO(this);
		ProdutosVO produto = produtosDAO.getProdutoByCod(codProduto);
		
		codigo = produto.getCodigo();
		
		TextView txtTitulo = (TextView) findViewById(R.id.txtTitulo);
		txtTitulo.setText(getResources().getString(R.string.DisponibilidadeTitulo).replace("#CODIGO#", codigo));
		
		txtDisponibilidade = (TextView) findViewById(R.id.txtDisponibilidade);
		txtTempoEstimado = (TextView) findViewById(R.id.txtTempoEstimado);
		txtObs = (TextView) findViewById(R.id.txtObs);
		
		linearAguarde = (LinearLayout) findViewById(R.id.linearAguarde);
		linearConteudo = (LinearLayout) findViewById(R.id.linearConteudo);
		
		// The content stays hidden until a well-formed reply arrives; on every error path it stays
		// hidden and only a dialog appears.
		linearConteudo.setVisibility(View.GONE);
		
		// Chamar a consulta
		Enviar e = new Enviar();
		e.execute("");    	
		
	}
	
	/**
	 * Expects fields in the order availability flag, level, estimated time and calculation base.
	 * Example: reply 1-0-5-30 gives the available word, the few-units prefix plus
	 * DisponibilidadeTexto2 with 5 for #TEMPOESTIMADO#, and an observation with 30 for #DIAS#.
	 */
	private void criarMensagem(String[] retorno)
	{
		String disponivel = retorno[0];
		String nivelDisponibilidade = retorno[1];
		String tempoEstimado = retorno[2];
		String baseCalculo = retorno[3];
		
		String strDisponivel = "";
		String strPoucasUnidades = getResources().getString(R.string.DisponibilidadePoucasUnidades);
		String msgTempoEstimado = "";
		String msgObs = "";
		
		// With flag 0 the time and observation lines stay empty; a flag other than 0 or 1 also
		// leaves the availability word empty.
		if (disponivel.equals("0"))
		{
			strDisponivel = getResources().getString(R.string.Esgotado);
		}
		else if (disponivel.equals("1"))
		{
			strDisponivel = getResources().getString(R.string.Disponivel);
						
			if (nivelDisponibilidade.equals("0"))
			{
				msgTempoEstimado = strPoucasUnidades + " " + getResources().getString(R.string.DisponibilidadeTexto2).replace("#TEMPOESTIMADO#", tempoEstimado);  
			}
			else if (nivelDisponibilidade.equals("1"))
			{
				msgTempoEstimado = getResources().getString(R.string.DisponibilidadeTexto2).replace("#TEMPOESTIMADO#", tempoEstimado);
			}
			else if (nivelDisponibilidade.equals("2"))
			{
				// Level 2 ignores the time field and uses the Maior20dias string; a level outside
				// 0 to 2 leaves the time line empty while the observation is still set.
				msgTempoEstimado = getResources().getString(R.string.DisponibilidadeTexto2).replace("#TEMPOESTIMADO#", getResources().getString(R.string.Maior20dias));
			}
			
			msgObs = getResources().getString(R.string.DisponibilidadeObs).replace("#DIAS#", baseCalculo);
		}
		String msgDisponibilidade = getResources().getString(R.string.DisponibilidadeTexto1).replace("#CODIGO#", codigo);
		msgDisponibilidade = msgDisponibilidade.replace("#DISPONIBILIDADE#", strDisponivel);
		
		txtDisponibilidade.setText(msgDisponibilidade);
		txtTempoEstimado.setText(msgTempoEstimado);
		txtObs.setText(msgObs);
	}
	

	public void ok_Click(View v)
	{
		finish();
	}
	
	private class Enviar extends AsyncTask<String, Void, String>
	{
		protected String doInBackground(String... params) 
		{
			// The id travels as the form field Cod in a URL-encoded POST body.
			String codProd = String.valueOf(codProduto);
			
			String retorno = "";
		    InputStream is = null;
		    		    
		    DefaultHttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost("http://www.vendas.example/cadif/android/estoque.asp");
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);	     
	        nameValuePairs.add(new BasicNameValuePair("Cod", codProd));
	        
		    try
		    {
		    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    	HttpResponse response = httpclient.execute(httppost);
		    	   
		    	// Prepara as instâncias de retorno
			    is = response.getEntity().getContent();
			    
			    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		        String line = "";
		        // readLine drops line breaks, so a multi-line reply is joined into one string
		        // before parsing.
		        while ((line = reader.readLine()) != null) 
		        {
		        	retorno += line;		            
		        }		        
		        reader.close();
			} 
		    catch (Exception e) 
		    {
		    	// Any failure in encoding, sending or reading becomes -1, which onPostExecute maps
		    	// to the system error dialog.
		    	retorno = "-1";
		    	e.printStackTrace();		    	
		    }
		    // Placed after the try block, this shutdown runs on both the success and failure
		    // paths.
		    httpclient.getConnectionManager().shutdown();
		    
		    return retorno;
		}
		
		@Override
		protected void onPostExecute(final String result) 
		{
			Mensagens msg = new Mensagens(DisponibilidadeActivity.this);
			// Message 0 does nothing in h1; only message 1, sent after a successful parse, reveals
			// the content.
			h1.sendEmptyMessage(0);
			
			// After -1, a reply of 0 or one with fewer than four dash-separated parts counts as a
			// server error; parts beyond the fourth are ignored.
			if (result.equals("-1"))
			{
				msg.MsgOK(getResources().getString(R.string.erro), getResources().getString(R.string.msgErroSistema));					
			}
			else if (result.equals("0") || result.split("-").length < 4)
			{
				msg.MsgOK(getResources().getString(R.string.erro), getResources().getString(R.string.msgErroServidor));
			}
			else
			{
				String[] retorno = result.split("-");				
				criarMensagem(retorno);
				h1.sendEmptyMessage(1);
			}							
		}
	}
	
	/**
	 * h1 is built while the activity is constructed on the main thread, so its messages run there
	 * and may touch views.
	 */
	public Handler h1 = new Handler()
	{ 
		public void handleMessage (Message msg)
		{
			switch(msg.what) 
			{
			 	case 0: break;
			 	case 1:
			 		linearConteudo.setVisibility(View.VISIBLE);
			 		linearAguarde.setVisibility(View.GONE);
			 		break;			 		
			}
		}
	 };
	 
	@Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
     }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
     }
	
}
