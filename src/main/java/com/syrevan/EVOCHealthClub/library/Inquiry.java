package com.syrevan.EVOCHealthClub.library;

/**
 * A client's questionnaire or physical evaluation as the history lists show it. It has exactly
 * the shape of PhysicalEvaluation.
 */
public class Inquiry extends PhysicalEvaluation {

    public Inquiry(Integer idAvaliacaoFisica, String dataRegisto, Integer fk_numFuncionario, String nickname, Integer sex, String obj, String ati, String notes,
                   int fk_idTiposAvaliacaoFisica) {
        super(idAvaliacaoFisica, dataRegisto, fk_numFuncionario, nickname, sex, obj, ati, notes, fk_idTiposAvaliacaoFisica);
    }
}
