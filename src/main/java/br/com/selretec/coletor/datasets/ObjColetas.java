package br.com.selretec.coletor.datasets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteStatement;

import br.com.selretec.coletor.classes.Ambiente;
import br.com.selretec.coletor.classes.Funcoes;
import br.com.selretec.coletor.registros.RegColetas;

import java.util.ArrayList;

/**
 * Objeto tabela 'coletas'
 */
public class ObjColetas extends OBJ_Dataset {

    /**
     * Filled only by setAtualizarDados, which clears it before each load.
     */
    private ArrayList<RegColetas> aColetas;

    /**
     * Construtor do objeto de classe.
     *
     * @param context Contexto atual onde se encontrra o objeto.
     * @param carrega Indicar TRUE caso queira atualizar o banco.
     * @param soativas Não utilizado.
     */
    public ObjColetas(Context context, boolean carrega, boolean soativas){
        // soativas is not read anywhere in this class.
        super(context);
        aColetas = new ArrayList<>();
        InstrucaoSELECT =
            " SELECT codigo, descricao, data, responsavel, obs, status " +
            "   FROM coletas ";
        // Newest date first; rows with the same date are ordered by the higher codigo first.
        InstrucaoORDER = " ORDER BY data DESC, codigo DESC ";
        if (carrega){
            setAtualizarDados();
        }
    }

    /**
     * Construtor default do objeto de classe.
     *
     * @param context Contexto atual onde se encontrra o objeto.
     */
    public ObjColetas(Context context){
        this(context, false, false);
    }

    /**
     * Atualiza os dados, acessando banco de dados, através da mescla existente entre
     * as instruções de SELECT, WHERE, GROUP BY e ORDER BY.
     */
    public void setAtualizarDados(){
        // Passing "codigo" makes execQuery leave out rows whose codigo is 0.
        super.execQuery("codigo");
        aColetas.clear();
        // leRegistro closes the cursor and the database after the last row, so nothing needs
        // closing here.
        while (leRegistro()){
            RegColetas g;
            g = new RegColetas();
            g.setCodigo(getInt("codigo"));
            g.setDescricao(getString("descricao"));
            g.setData(getDate("data"));
            g.setResponsavel(getString("responsavel"));
            g.setObs(getString("obs"));
            g.setStatus(getString("status"));
            aColetas.add(g);
        }
    }

    /**
     * Obtem a quantidades de registros selecionadas.
     * @return Quantidade de registro carregados.
     */
    public int getCount(){
        return aColetas.size();
    }

    /**
     * Obtem um registro a partir do índice da posição do mesmo.
     * @param i Posição indexada.
     * @return RegColetas Registro do tipo referente ao objeto.
     */
    public RegColetas getByIndex(int i){
        // Returns null only when the list is empty. An out-of-range index on a non-empty list
        // throws IndexOutOfBoundsException.
        return (aColetas.size() == 0 ? null : aColetas.get(i));
    }

    /**
     * Obtem o array list das registros lido do dataset.
     * @return ArrayList<RegColetas> Array dos registros lidos.
     */
    public ArrayList<RegColetas> getRegistros(){
        // Returns the internal list itself, so changes made by the caller affect this object.
        return aColetas;
    }

    /**
     * Obtem um registro a partir do código principal numérico.
     * @param codigo Código do registro.
     * @return RegColetas Registro do tipo referente ao objeto.
     */
    public RegColetas getByCodigo(int codigo){
        for (RegColetas r : aColetas){
            if (r.getCodigo() == codigo){
                return r;
            }
        }
        return null;
    }

    /**
     * Insere um registro.
     * @param r RegColetas Registro do tipo referente ao objeto.
     * @return boolean Status da operação.
     */
    public boolean execInsert(RegColetas r){
        boolean bRet = true;
        // The date is written into the SQL text as a literal; the other four values are bound.
        String SQL = " INSERT INTO coletas " +
                "             (descricao, data, responsavel, obs, status) " +
                "      VALUES (?, '" + Funcoes.dateToSQLFormat(r.getData()) + "', ?, ?, ?); ";
        SQLiteStatement ps = getStatement(SQL);
        if (ps == null){
            bRet = false;
        } else{
            // bindString rejects null, so descricao, responsavel, obs and status must all be
            // non-null.
            ps.bindString(1, r.getDescricao());
            ps.bindString(2, r.getResponsavel());
            ps.bindString(3, r.getObs());
            ps.bindString(4, r.getStatus());
            // A failed insert only shows a dialog; bRet reports only whether the statement could
            // be prepared.
            if ( ps.executeInsert() < 0){

                AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                String sTitulo = "Ação não executada";
                if ( Ambiente.isIngles ) sTitulo = "Unperformed action";
                alert.setMessage((Ambiente.isIngles ? "No entries has been inserted." : "Nenhum registro foi inserido." ))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(sTitulo)
                        .setCancelable(true)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){ }
                        }).show();
            } else{
                // The new codigo is read while the connection from getStatement is still open,
                // before setFechaStatement closes it.
                r.setCodigo(getDados().getUltCodigo("coletas", "coletas"));
            }
            setFechaStatement();
        }
        return bRet;
    }

    /**
     * update o registro atual.
     *
     * @param r RegColetas Registro do tipo referente ao objeto.
     * @return boolean Status da operação.
     */
    public boolean execUpdate(RegColetas r){
        boolean bRet = true;
        String SQL = " UPDATE coletas " +
                "     SET descricao = ?, data = '" + Funcoes.dateToSQLFormat(r.getData()) + "', " +
                "         responsavel = ?, obs = ?, status = ? " +
                "   WHERE codigo = ?; ";
        SQLiteStatement ps = getStatement(SQL);
        if (ps == null){
            bRet = false;
        } else{
            ps.bindString(1, r.getDescricao());
            ps.bindString(2, r.getResponsavel());
            ps.bindString(3, r.getObs());
            ps.bindString(4, r.getStatus());
            ps.bindLong(5, r.getCodigo());
            // An update that matches no row changes nothing and still returns true.
            ps.execute();
            setFechaStatement();
        }
        return bRet;
    }

    /**
     * Delete o registro atual e todos os registros vinculados à coleta.
     *
     * @param r RegColetas Registro do tipo referente ao objeto.
     * @return boolean Status da operação.
     */
    public boolean execDelete(RegColetas r){
        boolean bRet = true;
        
        String SQL = " DELETE FROM coletas WHERE codigo = ? ";
        SQLiteStatement ps = getStatement(SQL);
        if (ps == null){
            bRet = false;
        } else{
            ps.bindLong(1, r.getCodigo());
            ps.execute();

            // Child rows are removed after the parent row, through a separate statement. The
            // return value reflects only the parent delete.
            ObjColetasRegistros oRegistros = new ObjColetasRegistros(ctx);
            oRegistros.execDeleteByCodColeta(r.getCodigo());

            setFechaStatement();
        }

        return bRet;
    }
}
