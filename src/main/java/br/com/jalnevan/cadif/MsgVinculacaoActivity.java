package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MsgVinculacaoActivity extends Activity {
	Button btOK, btCancelar;
	private String acao = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_msg_vinculacao);
		
		btOK = (Button)findViewById(R.id.btOK);
		
		TextView txtMsgVinculacao = (TextView)findViewById(R.id.txtMsgVinculacao);
		
		Bundle extras = getIntent().getExtras();
		// Any other value leaves the layout's default text and is still forwarded unchanged to
		// login.
		acao = extras.getString("acao");
		
		if(acao.equals("vincularCadastro"))
			txtMsgVinculacao.setText(getResources().getString(R.string.VinculacaoImagem2));
		
		if(acao.equals("transmitirVendas"))
			txtMsgVinculacao.setText(getResources().getString(R.string.VinculacaoImagem4));
		
		
	}
	
	
	/**
	 * Forwards acao to the login screen and finishes, so Back does not return to this message; the
	 * login screen's result goes to the screen that started this one (transmission waits for it).
	 */
	public void prosseguir_Click(View v){
		Intent intent = new Intent(this,LoginImagemActivity.class);		
		intent.putExtra("acao", acao);
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		finish();
	}
	
	
}
