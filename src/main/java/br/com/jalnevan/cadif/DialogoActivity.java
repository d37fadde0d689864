/*
 * Shows a simple message screen whose title, message and button label come from the launching
 * intent's extras; a missing or empty extra leaves the layout's default in place.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DialogoActivity extends Activity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_dialogo);
		
		// Recuperando os dados
		Bundle extras =  getIntent().getExtras();
		// The extras bundle is dereferenced directly, so this screen must be started with extras
		// attached.
		String title = extras.getString("title");
		String mensagem  = extras.getString("mensagem");
		String buttonText  = extras.getString("buttonText");
		
		Button btDialogOK = (Button) findViewById(R.id.btSair);
		if ((title == null) || (title.equals(""))) {} else 
		{
			setTitle(title);			
		}
		
		if ((mensagem == null) || (mensagem.equals(""))) {} else 
		{
			TextView txtDialogMensagem = (TextView) findViewById(R.id.txtDialogMensagem);
			txtDialogMensagem.setText(mensagem);
		}
		
		if ((buttonText == null) || (buttonText.equals(""))) {} else 
		{
			btDialogOK.setText(buttonText);
		}
		
		// The button only closes the screen and returns no result data.
		btDialogOK.setOnClickListener(new View.OnClickListener() 
		{			
			public void onClick(View v) 
			{
				finish();				
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dialogo, menu);
		return true;
	}

	
	
}
