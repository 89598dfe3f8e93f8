package br.com.selretec.coletor.registros;

import br.com.selretec.coletor.classes.Funcoes;

import java.util.Date;

public class RegColetas {

    private int codigo = 0;
    private String descricao = "";
    /**
     * Each new record is stamped with the current date when it is built.
     */
    private Date data = Funcoes.getDataAtual();
    private String responsavel = "";
    private String obs = "";
    private String status = "A";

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
     * @return the descricao
     */
    public String getDescricao() {
        // Null is replaced by "" in the field itself, so callers never get null.
        if (descricao == null) descricao = "";
        return descricao.trim();
    }

    /**
     * @param descricao the descricao to set
     */
    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    /**
     * @return the data
     */
    public Date getData() {
        if (data == null) data =  Funcoes.getDataAtual();
        return data;
    }

    /**
     * @param data the data to set
     */
    public void setData(Date data) {
        // Null is accepted here; getData later fills in the current date.
        this.data = data;
    }

    /**
     * @return the responsavel
     */
    public String getResponsavel() {
        if (responsavel == null) responsavel = "";
        return responsavel.trim();
    }

    /**
     * @param responsavel the responsavel to set
     */
    public void setResponsavel(String responsavel) {
        this.responsavel = responsavel;
    }

    /**
     * @return the obs
     */
    public String getObs() {
        if (obs == null) obs = "";
        return obs.trim();
    }

    /**
     * @param obs the obs to set
     */
    public void setObs(String obs) {
        this.obs = obs;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        // Null or blank becomes "A" and is stored back, but any other value is returned untrimmed.
        if (status == null) status = "A";
        if (status.trim().equals("")) status = "A";
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusExtenso() {
        String sStatus = getStatus();
        // Exact comparison on the untrimmed status, so " A" or "a" falls through to "Outro".
        if (sStatus.equals("A")) {
            sStatus = "Em aberto";
        } else if (sStatus.equals("E")) {
            sStatus = "Exportado";
        } else {
            sStatus = "Outro";
        }
        return sStatus;
    }
}
