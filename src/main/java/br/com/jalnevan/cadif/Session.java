/*
 * Holds process-wide static login state and notice flags, plus a reader for the client code kept
 * in the private "Global" preferences, which yields 0 when nothing was stored.
 */
package br.com.jalnevan.cadif;

import android.content.Context;
import android.content.SharedPreferences;

public class Session {
		public static boolean logado = false;
		public static UsuariosVO usuario = null;
		public static boolean avisadoAtualizacao = false;
		public static boolean avisadoVinculacao = false;
		
		public static void logout(){
			Session.logado = false;
			usuario = null;
		}
		
		public static int getCodCliente(Context ctx){
			SharedPreferences pref = ctx.getSharedPreferences("Global", Context.MODE_PRIVATE);
			
			return pref.getInt("codCliente", 0);
			
		}
}
