package br.com.selretec.coletor.registros;

public class RegColetasRegistros {

    private int codigo = 0;
    private int codColeta = 0;
    private long idLeitura = 0;
    private String codBarras = "";
    private String produto = "";
    private double quantidade = 0;
    private double vlrUnitario = 0;

    /**
     * @return the codigo
     */
    public int getCodigo() {
        return codigo;
    }

    /**
     * @param codigo the codigo to set
     */
    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    /**
     * @return the codColeta
     */
    public int getCodColeta() {
        return codColeta;
    }

    /**
     * @param codColeta the codColeta to set
     */
    public void setCodColeta(int codColeta) {
        this.codColeta = codColeta;
    }

    /**
     * @return the idLeitura
     */
    public long getIdLeitura() {
        return idLeitura;
    }

    /**
     * @param idLeitura the idLeitura to set
     */
    public void setIdLeitura(long idLeitura) {
        this.idLeitura = idLeitura;
    }

    /**
     * @return the codBarras
     */
    public String getCodBarras() {
        if (codBarras == null) codBarras = "";
        return codBarras.trim();
    }

    /**
     * @param codBarras the codBarras to set
     */
    public void setCodBarras(String codBarras) {
        this.codBarras = codBarras;
    }

    /**
     * @return the produto
     */
    public String getProduto() {
        if (produto == null) produto = "";
        return produto.trim();
    }

    /**
     * @param produto the produto to set
     */
    public void setProduto(String produto) {
        this.produto = produto;
    }

    /**
     * @return the quantidade
     */
    public double getQuantidade() {
        return quantidade;
    }

    /**
     * @param quantidade the quantidade to set
     */
    public void setQuantidade(double quantidade) {
        this.quantidade = quantidade;
    }

    /**
     * @return the vlrUnitario
     */
    public double getVlrUnitario() {
        return vlrUnitario;
    }

    /**
     * @param vlrUnitario the vlrUnitario to set
     */
    public void setVlrUnitario(double vlrUnitario) {
        this.vlrUnitario = vlrUnitario;
    }
}
