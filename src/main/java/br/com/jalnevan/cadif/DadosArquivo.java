package br.com.jalnevan.cadif;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Checks whether a named file exists in the APK assets or in the app_fotos folder, and records its
 * size.
 */
public class DadosArquivo {
	private String arquivo;
	private long tamanhoArquivo;
	private Date dataArquivo;
	private Context ctx;
	
	public DadosArquivo(Context ctx,String arquivo){
		this.ctx = ctx;
		this.arquivo = arquivo;
	}
	
	public long getTamanhoArquivo(){
		return this.tamanhoArquivo;
	}
	
	public Date getDataArquivo(){
		return this.dataArquivo;
	}
	
	/**
	 * Size comes from available(), which for APK assets normally gives the whole length. On
	 * failure the size keeps its previous value.
	 */
	public boolean verificaExistenciaAssets(){
		boolean bAssetOk = false;
        try {
        	InputStream stream = ctx.getAssets().open(arquivo);
        	
            // This works for small files, but it's probably not the
            // best approach for larger assets since the available()
            // method isn't guaranteed to return the full size of the
            // asset (though it should for assets in the APK).
        	tamanhoArquivo = stream.available();
        	stream.close();
        	bAssetOk = true;
        } catch (FileNotFoundException e) {
            Log.w("IOUtilities", "assetExists failed: " + e.toString());
        } catch (IOException e) {
            Log.w("IOUtilities", "assetExists failed: " + e.toString());
        }
		
		return bAssetOk;
	}
	
	/**
	 * Looks under the app data directory in app_fotos. The size is File.length() when the file
	 * exists.
	 */
	public boolean verificaExistenciaInternal(){
		boolean bAssetOk = false;
		
        File tempFile = new File(ctx.getApplicationInfo().dataDir+"/app_fotos/"+arquivo);
        
        if(tempFile.exists()){
        	tamanhoArquivo = tempFile.length();
        	bAssetOk = true;
        }
        
        return bAssetOk;
	}

}
