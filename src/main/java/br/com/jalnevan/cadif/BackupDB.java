/*
 * Keeps timestamped copies of the database file in the private "backup" folder and can copy one
 * back over the live database. backupDB copies the file and then trims the folder to the three
 * newest copies. The names sort in time order, so sorting by name is enough to find the oldest and
 * the newest.
 */
package br.com.jalnevan.cadif;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class BackupDB {
	private String dbPath;
	private String backupPath;
	
	public BackupDB(Context ctx){
		DBHelper dh = new DBHelper(ctx);
		dbPath = dh.getDbName();
		
		this.backupPath = ctx.getDir("backup", Context.MODE_PRIVATE).getAbsolutePath();
		
		File myDir = new File(this.backupPath);
		
		// mkdirs also returns false when the folder already exists, so the failure message also
		// appears on every run after the first.
		if(myDir.mkdirs())
			Log.d("Diretório", "criado com sucesso");
		else
			Log.d("Diretório", "falha na criação");
	}
	
	/**
	 * The names are yyyyMMddHHmmss.db, so sorting puts the oldest first; with five files, indexes
	 * 0 and 1 are deleted and the three newest stay.
	 */
	private void deleteOldestFiles(){
		File f = new File(backupPath);
		
		File[] files = f.listFiles();
		Arrays.sort(files);
		
		if(files.length > 3){
			for(int i=0; i < files.length - 3; i++){
				files[i].delete();
			}
		}else{
			return;
		}
		
		return;
	}
	
	public void deleteAllFiles(){
		File f = new File(backupPath);
		
		File[] files = f.listFiles();
		
		for(int i=0; i < files.length; i++){
			files[i].delete();
		}
	}
	
	/**
	 * Returns the backup names oldest first.
	 */
	public String[] getAvailablesBackups(){
		File f = new File(backupPath);
		
		String[] files = f.list();
		Arrays.sort(files);
		
		return files;
	}
	
	/**
	 * Returns true or throws; a failed copy surfaces as IOException.
	 */
	public boolean backupDB() throws IOException {
		File myDir = new File(this.backupPath);
		myDir.mkdirs();
		
		String nameFile = getNameFile();

		File currentDB = new File(dbPath);
		File backupDB = new File(backupPath, nameFile);

		FileUtils.copyFile(new FileInputStream(currentDB), new FileOutputStream(backupDB));
		
		deleteOldestFiles();
		
		return true;
	}
	
	/**
	 * Overwrites the live database file with the named backup, and returns false on any failure.
	 */
	public boolean restoreBackup(String nameFile) throws IOException {
		boolean sucesso = false;
		
		try{
			File currentDB = new File(dbPath);
			File backupDB = new File(backupPath+"/"+nameFile);
			
			FileUtils.copyFile(new FileInputStream(backupDB), new FileOutputStream(currentDB));
			
			sucesso = true;
		}catch (Exception ex){
			sucesso = false;
			Log.e("Erro na restauração", "Ocorreu um erro na restauração do BD.");
		}
		
		return sucesso;
	}
	
	/**
	 * The 14-digit timestamp has a resolution of one second, so two backups in the same second
	 * share a name and the second overwrites the first.
	 */
	private String getNameFile(){
		String currentDateandTime;
		
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    	currentDateandTime = sdf.format(new Date());
		
		return currentDateandTime + ".db";
	}
}
