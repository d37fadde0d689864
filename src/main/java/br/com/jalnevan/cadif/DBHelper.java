package br.com.jalnevan.cadif;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// A classe DBHelper sobscreve o SQLiteOpenHelper. Este último cuida da gestão de abertura, criação e atualização
// do banco de dados.
public class DBHelper extends SQLiteOpenHelper {

	// Define o nome do banco que será usado.
    private static String DBNAME = "cadif";
    /**
     * Working copy of the main file, opened by getDatabase2 and moved over cadif.db by
     * replaceDbPrincipal.
     */
    private static String DBNAME2 = "cadif2";
    private static String EXT = ".db";
    /**
     * Static, so every DBHelper shares the path set by the latest constructor.
     */
    private static String DBPATH = null;

    // Versão do banco de dados.
    private static final int VERSION = 3;
    
    // A TAG define o nome a ser usado para esta classe, quando fizerdes uma chamada de log, para depuração.
    private static final String TAG = "DbHelper";
    
    /**
     * Schema version taken from the "dbVersion" preference, not from SQLite's own version.
     * upgradeVersion migrates from this value.
     */
    private int oldVersion;

    // Esta é a classe de contexto. É referênciada abaixo aas SharedPreferences.
    private Context context;
    private SharedPreferences settings;

    public DBHelper(Context context) {
        // Observe abaixo, que deveis passar o nome do banco e a versão para o construtor da classe.
        super(context, DBNAME+EXT, null, VERSION);

        Log.d(TAG, "Construtor");
        DBPATH = context.getApplicationInfo().dataDir+"/databases/";

        this.context = context;
        settings = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
        
        // Defaults to 1 when the preference is missing, so a first run applies every migration
        // step. Failing statements are only logged.
        this.oldVersion = settings.getInt("dbVersion", 1);
        
        Log.d(TAG, "dbVersion: " + String.valueOf(oldVersion));
    }
    
    public String getDbName(){
    	return DBPATH+DBNAME+EXT;
    }
    
    private String getDbName2(){
    	return DBPATH+DBNAME2+EXT;
    }

    /**
     * Empty because the schema comes from the asset copy and upgradeVersion, not from
     * SQLiteOpenHelper's versioning.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Empty for the same reason; migrations are driven by the dbVersion preference.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Será utilizado para verificar a existência de uma base de dados
    private boolean checkDataBase() {
        // openDatabase throws when the file is missing or unreadable, which leaves db null and the
        // result false.
        boolean checkDB = true;
        Log.d(TAG, "checkDataBase");

        SQLiteDatabase db = null;

        try {
            db = SQLiteDatabase.openDatabase(getDbName(), null, SQLiteDatabase.OPEN_READONLY);
            db.close();
        } catch (SQLiteException e) {
        }

        if (db == null) {
            checkDB = false;
        }

        return checkDB;
    }

    // Será utilizado para a copia do arquivo de banco do assets, criando um banco vazio na aplicação
    private void createDataBase() throws Exception {
        // When the file is absent, it is copied from the assets.
        Log.d(TAG, "createDataBase");
        boolean dbExist = checkDataBase();

        if (!dbExist) {
            Log.d(TAG, "copiando novo db!");
            // Método pego da API que também cria um banco em branco
            getReadableDatabase().close();

            // getReadableDatabase has just created the databases directory, so the
            // FileOutputStream in copyDatabase can open the file.
            try {
                copyDatabase();
            } catch (IOException e) {
                // An Error is not an Exception, so getDatabase's fallback does not catch this.
                throw new Error("Não foi possível copiar o arquivo");
            }
        } else {
            Log.d(TAG, "db já existe!");
        }
    }

    // Cria um novo arquivo de banco, usando um stream
    private void copyDatabase() throws IOException {
        // Overwrites cadif.db with the bundled asset, copied in 1024-byte chunks until read
        // reports the end.
        Log.d(TAG, "copyDatase");

        OutputStream dbStream = new FileOutputStream(getDbName());
        InputStream dbInputStream = context.getAssets().open(DBNAME+EXT);

        byte[] buffer = new byte[1024];
        int length;

        while ((length = dbInputStream.read(buffer)) > 0) {
            dbStream.write(buffer, 0, length);
        }

        dbInputStream.close();
        dbStream.flush();
        dbStream.close();
    }
    
    /**
     * Ensures the file exists, opens it read-write and migrates it. On any Exception it falls back
     * to getWritableDatabase, whose onCreate and onUpgrade do nothing. The caller closes the
     * result.
     */
    public SQLiteDatabase getDatabase() {
        Log.d(TAG, "getDataBase");

        SQLiteDatabase db;

        try {
            createDataBase();
            db = SQLiteDatabase.openDatabase(getDbName(), null,
                    SQLiteDatabase.OPEN_READWRITE);
            
            //executa a migração do banco para acompanhar a evolução do aplicativo
            upgradeVersion(db);
        } catch (Exception e) {
            db = this.getWritableDatabase();
        }

        return db;
    }
    
    private void upgradeVersion(SQLiteDatabase db){
    	StringBuilder sql = new StringBuilder();
    	
    	// Steps chain within one call. A stored 1 creates the three tables, then adds data2, then
    	// records 3.
    	if (oldVersion != VERSION){
    		//adiciona a funcionalidade de compras que foi adicionada na versão 2
    		if (oldVersion == 1){
    			sql.append("CREATE TABLE IF NOT EXISTS [itensvendas] (");
				sql.append("[_id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,");
				sql.append("[codcliente] INTEGER  NOT NULL,");
				sql.append("[codpedido] INTEGER  NULL,");
				sql.append("[codproduto] INTEGER  NOT NULL,");
				sql.append("[qtde] FLOAT  NOT NULL,");
				sql.append("[codopcao] INTEGER DEFAULT '0' NULL,");
				sql.append("[preco] FLOAT  NOT NULL,");
				sql.append("[pago] BOOLEAN  NULL,");
				sql.append("[data] DATE DEFAULT CURRENT_DATE NULL,");
				sql.append("[resposta] INTEGER DEFAULT '0' NULL,");
				sql.append("[erro] INTEGER DEFAULT '0' NULL,");
				sql.append("[retqtde] INTEGER DEFAULT '0' NULL)");
				
				try {
					db.execSQL(sql.toString());
				} catch (Exception e){
					Log.e("upgradeVersion", "Erro na criação da tabela itensvendas! " + e.getMessage());
				}
				
				sql.setLength(0);
				
				sql.append("CREATE TABLE IF NOT EXISTS [pedidos] (");
				sql.append("[_id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,");
				sql.append("[codpedido] VARCHAR(35)  NOT NULL,");
				sql.append("[data] DATE DEFAULT CURRENT_DATE NULL)");
				
				try {
					db.execSQL(sql.toString());
				} catch (Exception e){
					Log.e("upgradeVersion", "Erro na criação da tabela pedidos! " + e.getMessage());
				}
				
				sql.setLength(0);
				
				sql.append("CREATE TABLE IF NOT EXISTS [itenspedidos] (");
				sql.append("[_id] INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL,");
				sql.append("[codpedido] INTEGER  NOT NULL,");
				sql.append("[codproduto] INTEGER  NOT NULL,");
				sql.append("[qtde] FLOAT  NOT NULL,");
				sql.append("[codopcao] INTEGER DEFAULT '0' NULL,");
				sql.append("[preco] FLOAT  NOT NULL)");
				
				try {
					db.execSQL(sql.toString());
				} catch (Exception e){
					Log.e("upgradeVersion", "Erro na criação da tabela itenspedidos! " + e.getMessage());
				}
				
				sql.setLength(0);
				// Advancing here lets the version 2 block below run in the same pass.
				oldVersion = 2;    			
    		}
    		
    		if (oldVersion == 2){
    			sql.append("ALTER TABLE atualizacoes ADD data2 VARCHAR(19)  DEFAULT '0000-00-00 00:00:00' NOT NULL");
    			
    			try {
					db.execSQL(sql.toString());
				} catch (Exception e){
					Log.e("upgradeVersion", "Erro na criação do campo data2 da tabela atualizacoes! " + e.getMessage());
				}
    			
    			sql.setLength(0);
    			oldVersion = 3;
    		}
    		
    		// Written even when a step failed, because failures are only logged.
    		SharedPreferences.Editor editor = settings.edit();
        	editor.putInt("dbVersion", VERSION);
        	editor.commit();	
        	
        	//deletando todos os backups já que a estrutura do banco mudou
        	BackupDB backup = new BackupDB(context);
        	backup.deleteAllFiles();
    	}
    }
    
    /**
     * Opens cadif2.db, first copying cadif.db if the copy is absent. Returns null on any error.
     */
    public SQLiteDatabase getDatabase2() {

        SQLiteDatabase db = null;

        try {
            //verificando a necessidade da criação da cópia
            File dbFile2 = new File(getDbName2());
            if (!dbFile2.exists()){
            	copyDbPrincipal();
            }            	
            
            db = SQLiteDatabase.openDatabase(getDbName2(), null,
                    SQLiteDatabase.OPEN_READWRITE);

        } catch (Exception e) {}

        return db;
    }

    
    
    /**
     * Moves cadif2.db over cadif.db. The rename is tried up to 100 times; false when every attempt
     * fails, including when cadif2.db does not exist.
     */
    public boolean replaceDbPrincipal() {
    	boolean sucesso = false;

    	File dbFile = new File(getDbName());
        File dbFile2 = new File(getDbName2());
        
        for (int i=0;i<100;i++){
        	if (dbFile2.renameTo(dbFile)){
            	sucesso = true;
        		break;
        	}
        }
        
        return sucesso;
    }
    
    /**
     * A byte-for-byte copy of cadif.db that overwrites any existing cadif2.db.
     */
    private void copyDbPrincipal() throws IOException {
        String dbPrincipal = getDbName();
        String dbSecundario = getDbName2();
        
        InputStream dbInputStream = new FileInputStream(dbPrincipal);
        OutputStream dbStream = new FileOutputStream(dbSecundario);

        byte[] buffer = new byte[1024];
        int length;

        while ((length = dbInputStream.read(buffer)) > 0) {
            dbStream.write(buffer, 0, length);
        }

        dbInputStream.close();
        dbStream.flush();
        dbStream.close();
        
        Log.d(TAG, "COPIADO!!!!!!!!!!!");
    }
    
}
