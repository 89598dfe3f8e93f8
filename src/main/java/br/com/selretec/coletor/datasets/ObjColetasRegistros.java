package br.com.selretec.coletor.datasets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteStatement;

import br.com.selretec.coletor.classes.Ambiente;
import br.com.selretec.coletor.classes.Funcoes;
import br.com.selretec.coletor.registros.RegColetasRegistros;

import java.util.ArrayList;

/**
 * Objeto tabela 'coletas' registros
 */
public class ObjColetasRegistros extends OBJ_Dataset {

    /**
     * Filled only by setAtualizarDados, which clears it before each load.
     */
    private ArrayList<RegColetasRegistros> aRegistros;

    /**
     * Construtor do objeto de classe.
     *
     * @param context Contexto atual onde se encontrra o objeto.
     * @param carrega Indicar TRUE caso queira atualizar o banco.
     * @param soativas Não utilizado.
     */
    public ObjColetasRegistros(Context context, boolean carrega, boolean soativas){
        super(context);
        aRegistros = new ArrayList<>();
        // LEFT JOIN keeps readings whose barcode has no product row; in that case nome and preco
        // come back null. The product price is aliased to preco so that it is not confused with
        // the reading's own vlrunitario column.
        InstrucaoSELECT =
            "    SELECT coletas_registros.codigo, codcoleta, idleitura, " +
                    "           coletas_registros.codbarras, produto, quantidade, " +
                    "           coletas_registros.vlrunitario, nome, produtos.vlrunitario AS preco " +
            "      FROM coletas_registros " +
            " LEFT JOIN produtos ON (produtos.codbarras = coletas_registros.codbarras) ";
        InstrucaoORDER = " ORDER BY produto ASC, codcoleta ASC ";
        if (carrega){
            setAtualizarDados();
        }
    }

    /**
     * Construtor default do objeto de classe.
     *
     * @param context Contexto atual onde se encontrra o objeto.
     */
    public ObjColetasRegistros(Context context){
        this(context, false, false);
    }

    /**
     * Atualiza os dados, acessando banco de dados, através da mescla existente entre
     * as instruções de SELECT, WHERE, GROUP BY e ORDER BY.
     */
    public void setAtualizarDados(){
        // The key is qualified because produtos also has a codigo column.
        super.execQuery("coletas_registros.codigo");
        aRegistros.clear();
        while (leRegistro()){
            RegColetasRegistros g;
            g = new RegColetasRegistros();
            g.setCodigo(getInt("codigo"));
            g.setCodColeta(getInt("codcoleta"));
            g.setIdLeitura(getInt("idleitura"));
            g.setCodBarras(getString("codbarras"));
            // Name rule: use the stored produto if it is not blank, otherwise the product's nome,
            // otherwise "".
            String sNome = getString("produto");
            if (sNome == null) sNome = "";
            if (sNome.trim().isEmpty()){
                sNome = getString("nome");
            }
            if ( sNome == null) sNome = "";
            g.setProduto(sNome);
            g.setQuantidade(getDouble("quantidade"));
            // Price rule: use the reading's own price when it is positive, otherwise the product
            // price.
            double dPreco =  getDouble("vlrunitario");
            if ( dPreco <= 0 ){
                dPreco = getDouble("preco");
            }
            g.setVlrUnitario(dPreco);
            aRegistros.add(g);
        }
    }

    /**
     * Obtem a quantidades de registros selecionadas.
     * @return Quantidade de registro carregados.
     */
    public int getCount(){
        return aRegistros.size();
    }

    /**
     * Obtem um registro a partir do índice da posição do mesmo.
     * @param i Posição indexada.
     * @return RegColetasRegistros Registro do tipo referente ao objeto.
     */
    public RegColetasRegistros getByIndex(int i){
        return (aRegistros.size() == 0 ? null : aRegistros.get(i));
    }

    /**
     * Obtem o array list das registros lido do dataset.
     * @return ArrayList<RegColetasRegistros> Array dos registros lidos.
     */
    public ArrayList<RegColetasRegistros> getRegistros(){
        return aRegistros;
    }

    /**
     * Obtem um registro a partir do código principal numérico.
     * @param codigo Código do registro.
     * @return RegColetasRegistros Registro do tipo referente ao objeto.
     */
    public RegColetasRegistros getByCodigo(int codigo){
        for (RegColetasRegistros r : aRegistros){
            if (r.getCodigo() == codigo){
                return r;
            }
        }
        return null;
    }

    /**
     * Obtem um registro a partir do código de registro do detalhado.
     * @param codigo Código único do registro.
     * @return RegColetasRegistros Registro do tipo referente ao objeto.
     * @see RegColetasRegistros
     */
    public RegColetasRegistros getSelectByCodigo(int codigo){
        // Replaces any WHERE set earlier, reloads, and then searches the loaded list. Returns null
        // when no row matches.
        InstrucaoWHERE = " WHERE coletas_registros.codigo = " + codigo;
        setAtualizarDados();
        return getByCodigo(codigo);
    }

    /**
     * Define a condição de seleção pelos registros da coleta, sem carregar os dados.
     * @param codcoleta Código da coleta.
     */
    public void getSelectByCodColeta(int codcoleta){
        // Only sets the filter; setAtualizarDados must be called to load the rows. The current
        // ORDER is kept.
        InstrucaoWHERE = " WHERE codcoleta = " + codcoleta;
    }

    /**
     * Carrega os registros da coleta, ordenados da leitura mais recente para a mais antiga.
     * Exclusivo para leitura da tela de coleta de dados.
     * @param codcoleta Código da coleta.
     */
    public void getSelectByCodColetaParaLeitura(int codcoleta){
        InstrucaoWHERE = " WHERE codcoleta = " + codcoleta;
        // The ORDER replacement stays in effect for every later load on this object.
        InstrucaoORDER = " ORDER BY idleitura DESC ";
        setAtualizarDados();
    }

    /**
     * Obtem um registro a partir do código de barras presente no array.
     * @param codbarras Código de barras do produto.
     * @return RegColetasRegistros Registro do tipo referente ao objeto.
     * @see RegColetasRegistros
     */
    public RegColetasRegistros getByCodBarras(String codbarras){
        for (RegColetasRegistros r : aRegistros){
            // Returns the first match, even though several readings can share a barcode. Every
            // loaded row must have a non-null barcode for this comparison to work.
            if (r.getCodBarras().equals(codbarras)){
                return r;
            }
        }
        return null;
    }

    /**
     * Insere um registro.
     * @param r RegColetasRegistros Registro do tipo referente ao objeto.
     * @return boolean Status da operação.
     */
    public boolean execInsert(RegColetasRegistros r){
        boolean bRet = true;
        String SQL = " INSERT INTO coletas_registros " +
                "             (codcoleta, idleitura, codbarras, produto, quantidade, vlrunitario) " +
                "      VALUES (?, ?, ?, ?, ?, ?); ";
        SQLiteStatement ps = getStatement(SQL);
        if (ps == null){
            bRet = false;
        } else{
            // idLeitura is the date text with '-' removed followed by the time text with ':'
            // removed, read as a number. The reading order by idleitura depends on this value.
            r.setIdLeitura(
                    Funcoes.strToLong(
                            Funcoes.dateToSQLFormat(Funcoes.getDataAtual()).replace("-", "") +
                            Funcoes.getHoraAtual(true).replace(":", "")
                    )
            );

            ps.bindLong(1, r.getCodColeta());
            ps.bindLong(2, r.getIdLeitura());
            ps.bindString(3, r.getCodBarras());
            ps.bindString(4, r.getProduto());
            ps.bindDouble(5, r.getQuantidade());
            ps.bindDouble(6, r.getVlrUnitario());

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
                r.setCodigo(getDados().getUltCodigo("coletas_registros", "coletas_registros"));
            }
            setFechaStatement();
        }
        return bRet;
    }

    /**
     * update o registro atual.
     *
     * @param r RegColetasRegistros Registro do tipo referente ao objeto.
     * @return boolean Status da operação.
     */
    public boolean execUpdate(RegColetasRegistros r){
        boolean bRet = true;
        String SQL = " UPDATE coletas_registros " +
                "     SET codcoleta = ?, idleitura = ?, codbarras = ?, produto = ?, quantidade = ?, vlrunitario = ?" +
                "   WHERE codigo = ?; ";

        // When the price is not positive, the stored vlrunitario is left unchanged and codigo
        // moves to parameter 6. The check at the bind step must use the same condition so the
        // parameters line up.
        if ( ( r.getVlrUnitario() <= 0 ) ){
            SQL = " UPDATE coletas_registros " +
                  "     SET codcoleta = ?, idleitura = ?, codbarras = ?, produto = ?, quantidade = ? " +
                  "   WHERE codigo = ?; ";
        }

        SQLiteStatement ps = getStatement(SQL);
        if (ps == null){
            bRet = false;
        } else{

            // Every update restamps idLeitura, which moves the record to the top of the reading
            // order.
            r.setIdLeitura(
                    Funcoes.strToLong(
                            Funcoes.dateToSQLFormat(Funcoes.getDataAtual()).replace("-", "") +
                            Funcoes.getHoraAtual(true).replace(":", "")
                    )
            );

            ps.bindLong(1, r.getCodColeta());
            ps.bindLong(2, r.getIdLeitura());
            ps.bindString(3, r.getCodBarras());
            ps.bindString(4, r.getProduto());
            ps.bindDouble(5, r.getQuantidade());
            if ( ( r.getVlrUnitario() <= 0 ) ){
                ps.bindLong(6, r.getCodigo());
            } else {
                ps.bindDouble(6, r.getVlrUnitario());
                ps.bindLong(7, r.getCodigo());
            }
            ps.execute();
            setFechaStatement();
        }
        return bRet;
    }

    /**
     * Delete o registro atual.
     *
     * @param r RegColetasRegistros Registro do tipo referente ao objeto.
     * @return boolean Status da operação.
     */
    public boolean execDelete(RegColetasRegistros r){
        boolean bRet = true;
        String SQL = " DELETE FROM coletas_registros WHERE codigo = ? ";
        SQLiteStatement ps = getStatement(SQL);
        if (ps == null){
            bRet = false;
        } else{
            ps.bindLong(1, r.getCodigo());
            ps.execute();
            setFechaStatement();
        }
        return bRet;
    }

    /**
     * Delete todos os os registros banco de dados vinculados à coleta atual.
     *
     * @param codcoleta Código da coleta.
     * @return boolean Status da operação.
     */
    public boolean execDeleteByCodColeta(int codcoleta){
        boolean bRet = true;
        // Removes every reading of the collection. No reading is read back before deleting.
        String SQL = " DELETE FROM coletas_registros WHERE codcoleta = ? ";
        SQLiteStatement ps = getStatement(SQL);
        if (ps == null){
            bRet = false;
        } else{
            ps.bindLong(1, codcoleta);
            ps.execute();
            setFechaStatement();
        }
        return bRet;
    }

    /**
     * Atualiza o nome do produto vinculado ao código de barras.
     * @param r Registro para proceder as operações.
     * @param bSoProduto Se somente atualiza o cadastro do produto, sem alterar os registros da coleta.
     * @return boolean se a instrução inicial pôde ser preparada.
     */
    public boolean execUpdateFromCodBarras(RegColetasRegistros r, boolean bSoProduto){
        // Order of steps: rename all readings with this barcode, run a full update of r, fill a
        // missing price from the product table, then replace the product row. bSoProduto skips the
        // first two steps, but the statement is still prepared and decides bRet.
        boolean bRet = true;
        String SQL = " UPDATE coletas_registros " +
                "     SET produto = ? " +
                "   WHERE codbarras = ?; ";
        SQLiteStatement ps = getStatement(SQL);
        if (ps == null){
            bRet = false;
        } else{

            // Stamped here; execUpdate stamps it again when it runs.
            r.setIdLeitura(
                    Funcoes.strToLong(
                            Funcoes.dateToSQLFormat(Funcoes.getDataAtual()).replace("-", "") +
                            Funcoes.getHoraAtual(true).replace(":", "")
                    )
            );

            ps.bindString(1, r.getProduto());
            ps.bindString(2, r.getCodBarras());
            if ( !bSoProduto ){
                ps.execute();
            }
            setFechaStatement();
        }
        if (bRet){
            if( !bSoProduto ) {
                execUpdate(r);
            }
            // The price must be read before the product row is deleted below, or it would be lost.
            // With no product row the price stays as it was; with several rows, the last one read
            // wins.
            if ( r.getVlrUnitario() <= 0 ){
                OBJ_Dataset oRel = new OBJ_Dataset(ctx);
                oRel.InstrucaoSELECT = " SELECT codigo, codbarras, nome, vlrunitario FROM produtos ";
                // The barcode is written into the SQL text, so quotes are stripped from it. A
                // stored barcode that contains a quote will therefore not match.
                oRel.InstrucaoWHERE = " WHERE codbarras = '" + r.getCodBarras().replace("'", "") + "' ";
                oRel.execQuery("codigo");

                while(oRel.leRegistro()){
                    r.setVlrUnitario(oRel.getDouble("vlrunitario"));
                }
            }
            // Deleting and then inserting leaves exactly one product row for this barcode.
            // Failures in these two steps do not change bRet.
            SQL = " DELETE FROM produtos WHERE codbarras = ? ";
            ps = getStatement(SQL);
            if (ps == null){
            } else{
                ps.bindString(1, r.getCodBarras());
                ps.execute();
                setFechaStatement();
            }
            SQL = " INSERT INTO produtos " +
                    "             (codbarras, nome, vlrunitario) " +
                    "      VALUES (?, ?, ?); ";
            ps = getStatement(SQL);
            if (ps == null){
            } else{

                ps.bindString(1, r.getCodBarras());
                ps.bindString(2, r.getProduto());
                ps.bindDouble(3, r.getVlrUnitario());

                ps.execute();
                setFechaStatement();
            }
        }
        return bRet;
    }
}
