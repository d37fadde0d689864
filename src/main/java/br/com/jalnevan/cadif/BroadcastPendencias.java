/*
 * Each broadcast it receives starts the VERIFICA_PENDENCIAS service, addressed to this app's own
 * package, unless VerificaPendenciasService reports that an instance already exists.
 */
package br.com.jalnevan.cadif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BroadcastPendencias extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.i("BroadcastPendencias", "iniciado");
		if(!VerificaPendenciasService.isInstanceCreated())
		{
			Intent it = new Intent("VERIFICA_PENDENCIAS").setPackage(context.getPackageName());
			context.startService(it);
		}
	}

}
