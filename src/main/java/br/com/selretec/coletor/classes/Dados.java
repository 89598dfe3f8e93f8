package br.com.selretec.coletor.classes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper for dados.sqlite in the app database folder: creates and upgrades tables, and copies the
 * file for backup and restore.
 */
public class Dados extends SQLiteOpenHelper {
	private static String DB_PATH; //localização física do banco
	private static String DB_NAME = "dados.sqlite"; //nome do bd
	private static final int DATABASE_VERSION = 3; //versão para usar o upgrade
	private SQLiteDatabase dbDataBase; //objeto com o acesso ao bd
	private Context ctx = null; //contexto usado nos alertas
	
	/**
	 * Schema versions that introduced each table; setRodarUpgrades creates a table when the
	 * previous version is below its constant. A new table needs a new constant and a higher
	 * DATABASE_VERSION.
	 */
	private static final int VER_001_000_001_001 = 2;
	private static final int VER_001_000_006_011 = 3;
	
	public Dados(Context context){
		super(context, DB_NAME, null, DATABASE_VERSION); //chama o construtor da classe mãe SQLiteOpenHelper
		// Folder only, with trailing separator: ".../databases/dados.sqlite" becomes
		// ".../databases/".
		DB_PATH = context.getDatabasePath(DB_NAME).getAbsolutePath().replace(DB_NAME, "");
		try {
			setLinkarDataBase(); //verifica se o banco existe, senão cria
		} catch (IOException e) {}
	}
	
	private void setLinkarDataBase() throws IOException{
		boolean isDBExiste;
    	// Checked once per process; later instances assume the file exists.
    	if (!Ambiente.isDBJaVerificado){
    		isDBExiste = setCheckDataBase(); //verifica se existe o banco dentro da pasta da aplicação
    		Ambiente.isDBJaVerificado = true; //evita verificar o banco novamente nesta execução
    	}else{
    		isDBExiste = true;
    	}
    	
		if (isDBExiste==false){
			try {
				// Missing file: this runs onCreate, then setCriarDB keeps a handle in dbDataBase.
				getWritableDatabase(); //cria o banco pelo SQLiteOpenHelper
			} catch (Exception | java.lang.OutOfMemoryError e) {
				Funcoes.setMensagem("Seu dispositivo está com pouca memória disponível!", Ambiente.act);
			}
			setCriarDB(); //cria o banco se ele não existir
		}else{
			try {
				// This branch leaves dbDataBase unset, so setAbrirDataBase must run before getDB
				// or getRegistros.
				getWritableDatabase(); //se existe ja joga a conexão e se necessário fara o upgrade de versões
			} catch (Exception e) {
				Funcoes.setMensagem("Seu dispositivo está com pouca memória disponível!", Ambiente.act);
			} //abre o banco para escrita
		}
	}
	
	public boolean setCheckDataBase(){
		SQLiteDatabase checkDB = null;
		try{
			String myPath = DB_PATH + DB_NAME; //caminho do db
			// Only SQLiteException counts as "no database"; other errors propagate.
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS); //abre o db já aberto, ou fechado
		}catch(SQLiteException e){ //se der exceção, é porque não existe e ainda não foi criado
			checkDB = null;
		}
		if (checkDB != null){ //se já existir, fecha
			checkDB.close();
		}
		return checkDB != null;
	}
 	
    public void setCriarDB(){
		dbDataBase = SQLiteDatabase.openOrCreateDatabase(DB_PATH + DB_NAME, null); //o método openOrcreate cria o BD se ele não existir. Dessa forma é possível definir o local de armazenagem
    }

    public boolean setLimparBase(){ //deleta o arquivo do banco
    	String outFileName = DB_PATH+DB_NAME; //caminho do banco
		File fileDB = new File(outFileName); //cria daqui o File em si
		boolean bRet = false;
		if (fileDB.delete()){
			bRet = true; //a base foi removida
			// Forces the next Dados instance to recheck and recreate the file.
			Ambiente.isDBJaVerificado = false;
		}
		return bRet;
 	}

    public void setAbrirDataBase() throws SQLException{ //abre o banco de dados
		String myPath = DB_PATH + DB_NAME; //caminho do db
		dbDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS); //abre o db já aberto, ou fechado
    }

    public SQLiteDatabase getDB(){ //retorna o objeto que interage com o BD
    	return dbDataBase;
    }
    
    @Override 
    public synchronized void close(){ //fecha a conexao com o banco
    	if(dbDataBase!=null){
    		dbDataBase.close();
    	}
    	super.close();
    }
    
    public boolean setRestoreDataBase(String arquivobkp, boolean bRetentar){ //retorna se a restauração do backup foi bem sucedida
    	try{
    		setCopiarDB(true, arquivobkp, bRetentar); //copia o backup, setCopiarDB(isRestore)
    	}catch(IOException e){
    		return false;
    	}
    	return true;
    }
    
    public boolean setBkpDataBase(){ //faz backup do banco
    	try{
    		setCopiarDB(false, "", true); //copia como backup
    	}catch(IOException e){
    		return false;
    	}
    	return true;
    }
    
    /**
     * Backup writes "bkpdados.sqlite": first to the SD folder, then again to the internal folder;
     * if the SD folder or file cannot be created, only the internal copy is made. Restore
     * overwrites the live file from arquivobkp, or from the internal backup when arquivobkp is
     * missing.
     */
    private void setCopiarDB(boolean isRestore, String arquivobkp, boolean bCopiaSD) throws IOException{ //copia o arquivo de banco de dados, isRestore -> true para restaurar, false não é.
    	OutputStream arqDestino;
		InputStream arqOrigem;
		File appDirectory;

		//se não existir cria a pasta
		if (bCopiaSD){
			appDirectory = new File(Ambiente.PastaAppBkpSD);
		}else{
			appDirectory = new File(Ambiente.PastaAppBkpInternal);
		}		
		if (appDirectory.exists() == false){
			appDirectory.mkdirs();
		}
    	if (isRestore==false){
    		// mkdirs failed, so the SD target is abandoned.
    		if (appDirectory.exists() == false && bCopiaSD) {
    			setCopiarDB(isRestore, arquivobkp, false); //ainda não existe a pasta, então copia a base pro armazenamento interno
				return;
			}
    		
    		arqOrigem = new FileInputStream(DB_PATH + DB_NAME); //banco original    		    		
    		if (bCopiaSD){
    			try{
    				arqDestino = new FileOutputStream(new File(Ambiente.PastaAppBkpSD, "bkp"+DB_NAME)); //arquivo de destino para backup no SD local
    			}catch(Exception err){
    				arqOrigem.close();
    				setCopiarDB(isRestore, arquivobkp, false); //não foi possível criar no SD, então copia a base pro armazenamento interno
    				return;
    			}
    		}else{
    			arqDestino = new FileOutputStream(new File(Ambiente.PastaAppBkpInternal, "bkp"+DB_NAME)); //arquivo de destino para backup
    		}
    		
    				
    	}else{ //está querendo restaurar backup
    		// Falling back here also sets bCopiaSD false, so no second pass follows.
    		if (isRestore && bCopiaSD && new File(arquivobkp).exists() == false){ //não existe o arquivo no SD, então será usado o banco de dados interno
    			arquivobkp = Ambiente.PastaAppBkpInternal + "bkp"+DB_NAME;
    			bCopiaSD = false;
    		}
    		arqOrigem = new FileInputStream(new File(arquivobkp)); //banco original
    		arqDestino = new FileOutputStream(DB_PATH + DB_NAME); //arquivo de destino    		    		
    	}
    	
    	
    	
    	// 1 KB chunks; read returns -1 at end of stream, which stops the loop.
    	byte[] buffer = new byte[1024];
    	int length;
    	// Streams are closed on success and on an IOException while copying, which then reaches
    	// the caller.
    	try{
    		while ((length = arqOrigem.read(buffer)) > 0){
    			arqDestino.write(buffer, 0, length);
    		}
    		arqDestino.flush();
    	}finally{
    		arqDestino.close();
    		arqOrigem.close();
    	}
    	
    	// Backup from SD repeats into internal storage; a restore from an existing SD file ends
    	// here.
    	if (bCopiaSD){
    		if (isRestore){
    			if (new File(arquivobkp).exists() == false){ //não achou ele, então tenta copiar do interno pro app
    				arquivobkp = Ambiente.PastaAppBkpInternal+"bkp"+DB_NAME;
    			}else{
    				return;
    			}
    		}
    		setCopiarDB(isRestore, arquivobkp, false);
    	}    	
    }

	@Override
	public void onCreate(SQLiteDatabase db) { //chamado quando o banco é criado
		String SQL;
		
		//TABELA PADRÃO
		SQL =  " CREATE TABLE IF NOT EXISTS coletas (";
		SQL += "    codigo      INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,";
		SQL += "    descricao   VARCHAR(40) NOT NULL DEFAULT '',";
		SQL += "    data        DATE DEFAULT current_date,";
		SQL += "    responsavel VARCHAR(20) NOT NULL DEFAULT '',";
		SQL += "    obs         VARCHAR(250) NOT NULL DEFAULT '',";
		SQL += "    status      CHAR(1) NOT NULL DEFAULT 'A'";
		SQL += ");";
		db.execSQL(SQL);

		// Running every step from version 0 gives fresh installs the same tables as upgraded ones.
		setRodarUpgrades(db, 0); //faz o upgrade da base, para criar o restante das tabelas
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { //chamado quando a versão do banco (DATABASE_VERSION) aumenta
		setRodarUpgrades(db, oldVersion);
	}
	
	private void setRodarUpgrades(SQLiteDatabase db, int versaoanterior){ //aplica as alterações de cada versão do banco
		String SQL;

		// IF NOT EXISTS keeps each step harmless if it runs on a base that already has the table.
		if (versaoanterior<VER_001_000_001_001){
			SQL =  " CREATE TABLE IF NOT EXISTS coletas_registros (";
			SQL += "    codigo      INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,";
			SQL += "    codcoleta   INTEGER NOT NULL DEFAULT 0,";
			SQL += "    idleitura   BIGINT NOT NULL DEFAULT 0,";
			SQL += "    codbarras   VARCHAR(25) NOT NULL DEFAULT '',";
			SQL += "    produto     VARCHAR(75) NOT NULL DEFAULT '',";
			SQL += "    quantidade  DECIMAL(9,3) NOT NULL DEFAULT 0.000,";
			SQL += "   vlrunitario DECIMAL(10,2) NOT NULL DEFAULT 0.00";
			SQL += ");";
			db.execSQL(SQL);			
		}
		if (versaoanterior<VER_001_000_006_011){
			SQL =  " CREATE TABLE IF NOT EXISTS produtos (";
			SQL += "    codigo      INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,";
			SQL += "    codbarras   VARCHAR(25) NOT NULL DEFAULT '',";
			SQL += "    nome        VARCHAR(75) NOT NULL DEFAULT '',";
			SQL += "    vlrunitario DECIMAL(10,2) NOT NULL DEFAULT 0.00";
			SQL += ");";
			db.execSQL(SQL);	
		}

	}
	
	@SuppressLint({ "NewApi", "InlinedApi" }) 
	public int getUltCodigo(String sTabela, String sAliasTabela){ //busca o último código da tabela
		int id=1;
		// getRegistros appends "WHERE codigo > 0"; the result is the highest existing code, not
		// the next free one.
		Cursor cursor = getRegistros("SELECT MAX(codigo) AS ultcod  FROM "+sTabela+" ", sAliasTabela, "codigo");
		if (cursor != null){
			try{
				if (cursor.moveToFirst()){
	        		id = cursor.getInt( cursor.getColumnIndex("ultcod") );
	        	}
			}catch (SQLException e) {
				id = 1;
				// Falls back to the shared context only to show the dialog.
				if (ctx==null){
					ctx= Ambiente.ctx;
			    }
				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
				alert.setMessage((Ambiente.isIngles?"Error trying find the last ID on profile for table of ":"Erro ao buscar o ùltimo código para a tabela de ") + sAliasTabela +".") //define a mensagem
					.setIcon(android.R.drawable.ic_dialog_alert) //define o ícone
					.setTitle((Ambiente.isIngles?"Failed":"Ocorreu uma falha")) //define o título
					.setCancelable(true) //define se o alerta será ou não cancelável
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.show();
			}finally{
				cursor.close();
			}
		}
		return id;
	}
	
	@SuppressLint({ "NewApi", "InlinedApi" }) 
	public Cursor getRegistros(String sSQL, String sAliasTabela, String sCampoChave){ //traz conjunto de registros do SQL definido
		Cursor rs = null;
			try{
				rs = dbDataBase.rawQuery(sSQL + " WHERE "+sCampoChave+" > ? ", new String[]{"0"});
			}catch (SQLException e) {
				if (ctx==null){
					ctx= Ambiente.ctx;
			    }
				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
				alert.setMessage((Ambiente.isIngles?"Error trying generate sequence for table of ":"Falha gerar sequencial para a tabela de ") + sAliasTabela +".") //define a mensagem
					.setIcon(android.R.drawable.ic_dialog_alert) //define o ícone
					.setTitle((Ambiente.isIngles?"Failed":"Ocorreu uma falha")) //define o título
					.setCancelable(true) //define se o alerta será ou não cancelável
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.show();
			}
		return rs;
	}
	
}
