/*
 * Holds one physical evaluation record in public fields. Everything except nextDate is set by the
 * constructor; nextDate stays null until setNextDate is called.
 */
package com.syrevan.EVOCHealthClub.library;

public class PhysicalEvaluation {

    public String dataRegisto;
    public String ati,obj,notes, nextDate;

    public Integer idAvaliacaoFisica, fk_numFuncionario,sex,fk_idTiposAvaliacaoFisica;
    public String nickname;

    /**
     * The last parameter is a primitive int, autoboxed into its Integer field, so unlike the other
     * Integer arguments it can't be null.
     */
    public PhysicalEvaluation(Integer idAvaliacaoFisica, String dataRegisto, Integer fk_numFuncionario, String nickname, Integer sex, String obj, String ati, String notes,
                              int fk_idTiposAvaliacaoFisica) {
        super();
        this.idAvaliacaoFisica = idAvaliacaoFisica;
        this.dataRegisto=dataRegisto;
        this.fk_numFuncionario=fk_numFuncionario;
        this.nickname=nickname;
        this.sex = sex;
        this.obj = obj;
        this.ati= ati;
        this.notes= notes;
        this.fk_idTiposAvaliacaoFisica =fk_idTiposAvaliacaoFisica;
    }

    public String getNextDate() {
        return nextDate;
    }

    public void setNextDate(String nextDate) {
        this.nextDate = nextDate;
    }
}
