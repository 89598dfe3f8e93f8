package br.com.selretec.coletor.datasets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import br.com.selretec.coletor.classes.Ambiente;
import br.com.selretec.coletor.classes.Dados;
import br.com.selretec.coletor.classes.Funcoes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Objeto para controle do data set dos dados.
 */
public class OBJ_Dataset {

    /**
     * Created lazily by setDados and set back to null whenever the connection is closed, so the
     * next setDados builds a new one.
     */
    private Dados   dados   = null;
    private Cursor  cursor  = null;
    /**
     * -1 means no row is available; 0 means the cursor already sits on the first row, so the next
     * leRegistro must not move it. Each leRegistro call adds one.
     */
    private int     idxreg  = -1;
    private SQLiteStatement ps = null;

    public String InstrucaoSELECT = "";
    public String InstrucaoWHERE  = "";
    public String InstrucaoGROUP  = "";
    public String InstrucaoORDER  = "";
    public Context ctx = null;

    public OBJ_Dataset(Context context) {ctx = context;}

    /**
     * Cria um objeto para manipulação de dados se necessário.
     */
    private void setDados(){
        if ( dados == null ) dados = new Dados(ctx);
    }

    /**
     * Obtem um objeto de dados já inicializado, pronto para uso
     * @return objeto Dados, pronto para uso, criando se necessário
     */
    public Dados getDados(){
        setDados();
        return dados;
    }

    /**
     * Obtem um objeto de dados que serve somente para garantir que o DB será criado.
     * @return objeto Dados, pronto para abrir database e só servir para isso
     */
    public Dados getDadosForDatabase(){
        // Always replaces dados, even if one already exists; the previous object is not closed
        // here.
        dados = new Dados(ctx);
        dados.setCriarDB();
        return dados;
    }

    /**
     * Adiciona uma cláusula para um SELECT.
     * @param clausula String WHERE a ser acresentado.
     */
    public void addWHERE(String clausula){
        // Each clause is padded with spaces so consecutive calls don't join words. The first
        // clause must carry the "WHERE " keyword itself, because execQuery looks for that text to
        // add the key filter.
        InstrucaoWHERE = InstrucaoWHERE + " " + clausula + " ";
    }

    /**
     * Efetua a seleção obtida pela composição do SELECT.
     * @param campochave String campo chave para ser condicionado para listar registros.
     */
    @SuppressLint({"NewApi", "InlinedApi"})
    public void execQuery(String campochave){

        setDados();
        idxreg = -1;

        // On this path idxreg stays -1 and no new cursor is opened.
        if (!dados.setCheckDataBase()){

            dados = null;

            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            String sTitulo = "Ocorreu uma falha";
            if ( Ambiente.isIngles ) sTitulo = "Failed";
            alert.setMessage( (Ambiente.isIngles ? "Database access failed." : "Falha ao acessar banco de dados." ))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(sTitulo)
                    .setCancelable(true)
                    .setPositiveButton("OK",new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id){ }
                    }).show();

        } else{
            try{

                dados.setAbrirDataBase();

                // Adds a key filter bound to "0" below, which leaves out rows whose key equals 0.
                // An empty WHERE becomes " WHERE codigo != ? ", and " WHERE codcoleta = 5" becomes
                // " WHERE codigo != ? AND codcoleta = 5". The replace affects every "WHERE " in
                // the text. The field itself is left as it is, so a second execQuery adds the
                // filter only once.
                String sWHERE;
                if (InstrucaoWHERE.trim().length() == 0){

                    sWHERE = " WHERE " + campochave + " != ? ";

                } else{

                    sWHERE = InstrucaoWHERE.replace("WHERE ", "WHERE " + campochave + " != ? AND ");

                }

                // The only bound argument belongs to the added placeholder, so the other clauses
                // must not contain their own "?".
                cursor = dados.getDB().rawQuery(InstrucaoSELECT + " " + sWHERE + " " + InstrucaoGROUP + " " + InstrucaoORDER,
                        new String[]{"0"});

                if (cursor.moveToFirst()) idxreg = 0;

            } catch(RuntimeException e){

                AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                String sTitulo = "Ocorreu uma falha";
                if ( Ambiente.isIngles ) sTitulo = "Failed";
                alert.setMessage((Ambiente.isIngles ? "Failed loading data." : "Falha ao carregar dados."))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(sTitulo)
                        .setCancelable(true)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){ }
                        }).show();
                idxreg = -1;

                cursor = null;
                dados.close();
                dados = null;

            }
        }

    }

    /**
     * Avança para o próximo registro do cursor, fechando o cursor e o banco ao final.
     *
     * @return boolean - Se um registro foi lido.
     */
    public boolean leRegistro(){
        // The first call after a non-empty result returns true without moving, and later calls
        // advance. After an execQuery that failed there is no open cursor, and it returns false.
        // On false, the cursor and connection are closed, and the getters cannot be used until
        // the next execQuery.
        boolean bRet = false;
        if (idxreg == 0){
            bRet = true;
        } else{
            bRet = cursor != null && !cursor.isClosed() && cursor.moveToNext();
        }
        idxreg++;
        if (!bRet){
            if (cursor != null) {
                if (!cursor.isClosed()){
                    cursor.close();
                }
            }
            if (dados != null) dados.close();
            dados = null;
        }
        return bRet;
    }

    /**
     * Recupera o string do campo dos dados.
     * @param campo String campo para obter através de cursor de dados.
     * @return String conteúdo do campo.
     */
    public String getString(String campo){

        // getColumnIndex matches the result column name, which is the bare name for a qualified
        // column such as coletas_registros.codigo. An unknown name gives -1.
        return cursor.getString(cursor.getColumnIndex(campo));
    }

    /**
     * Recupera o int/long do campo dos dados.
     * @param campo String campo para obter através de cursor de dados.
     * @return int/long conteúdo do campo.
     */
    public int getInt(String campo){

        return cursor.getInt(cursor.getColumnIndex(campo));
    }

    /**
     * Recupera o double do campo de dados.
     * @param campo String campo para obter através de cursor de dados.
     * @return double conteúdo do campo.
     */
    public double getDouble(String campo){

        return cursor.getDouble(cursor.getColumnIndex(campo));
    }

    /**
     * Recupera um campo tipo DATE.
     * @param campo String campo para obter através de cursor de dados.
     * @return Date obtido do campo.
     */
    public Date getDate(String campo){
        Date date = null;
        // A null column gives a null date. Text that is not in yyyy-MM-dd form falls back to the
        // current date instead of failing.
        if (cursor.getString(cursor.getColumnIndex(campo)) == null){
            date = null;
        } else{
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Funcoes.getLocale());
            try{
                String sData = cursor.getString(cursor.getColumnIndex(campo));
                date = df.parse(sData);
            } catch (ParseException e){
                date = Funcoes.getDataAtual();
            }
        }
        return date;
    }

    /**
     * Retorna um SQLiteStatement após a compilação da string da instrução SQL.
     * @param SQL String instrução para SQL.
     * @return SQLiteStatement para efetuar a instrução compilada.
     */
    @SuppressLint({"NewApi", "InlinedApi"})
    public SQLiteStatement getStatement(String SQL){

        // Returns null after showing a dialog on any failure. On success the database stays open
        // and ps is kept, so the caller must end with setFechaStatement.
        setDados();

        if (!dados.setCheckDataBase()){

            dados = null;

            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            String sTitulo = "Ocorreu uma falha";
            if ( Ambiente.isIngles ) sTitulo = "Failed";
            alert.setMessage( (Ambiente.isIngles ? "Database access failed." : "Falha ao acessar banco de dados." ))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(sTitulo)
                    .setCancelable(true)
                    .setPositiveButton("OK",new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id){ }
                    }).show();
        } else{

            try{
                dados.setAbrirDataBase();
                ps = dados.getDB().compileStatement(SQL);
            } catch (SQLException e) {
                AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                String sTitulo = "Ocorreu uma falha";
                if ( Ambiente.isIngles ) sTitulo = "Failed";
                alert.setMessage( (Ambiente.isIngles ? "Database command execution failed." : "Falha ao executar comando no banco de dados." ))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(sTitulo)
                        .setCancelable(true)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){ }
                        }).show();
                ps = null;
                dados.close();
                dados = null;
            } catch(RuntimeException e){
                AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                String sTitulo = "Ocorreu uma falha";
                if ( Ambiente.isIngles ) sTitulo = "Failed";
                alert.setMessage((Ambiente.isIngles ? "Failed writing data." : "Falha ao acessar gravar dados."))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(sTitulo)
                        .setCancelable(true)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){ }
                        }).show();
                ps = null;
                dados.close();
                dados = null;
            }
        }
        return ps;
    }

    /**
     * Fecha o statement.
     */
    public void setFechaStatement(){
        // Closes both the statement and the connection. A second call does nothing because both
        // fields are nulled.
        if ( ps != null ){ ps.close(); ps = null; }
        if ( dados != null ){ dados.close(); dados = null; }
    }
}
