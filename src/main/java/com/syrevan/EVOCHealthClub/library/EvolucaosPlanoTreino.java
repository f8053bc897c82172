package com.syrevan.EVOCHealthClub.library;

/**
 * One kind of value that can be recorded: either an evolution of an exercise group (load, reps,
 * distance ..., with its chart) or a question answered when a training is finished, whose answer
 * is kept in resposta.
 */
public class EvolucaosPlanoTreino {

	public int idRelacaoEvolucaoGruposTreino;
	public int idGruposPlanoTreino;
	public String descricaoGrupoTreino;
	/** Chart page, relative to Constants.BASE_URL. */
	public String chartIndex;
	public int idEvolucoesTreino;
	public String descricaoEvolucao;
	public String iconName;
	public String abreviatura;
	/** "FLOAT" or "INT". */
	public String tipoResposta;
	public String regex;
	public String resposta = "";

	public EvolucaosPlanoTreino(int idRelacaoEvolucaoGruposTreino, int idGruposPlanoTreino, String descricaoGrupoTreino,
								String chartIndex, int idEvolucoesTreino, String descricao, String iconName,
								String abreviatura, String tipoResposta, String regex) {
		this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
		this.idGruposPlanoTreino = idGruposPlanoTreino;
		this.descricaoGrupoTreino = descricaoGrupoTreino;
		this.chartIndex = chartIndex;
		this.idEvolucoesTreino = idEvolucoesTreino;
		this.descricaoEvolucao = descricao;
		this.iconName = iconName;
		this.abreviatura = abreviatura;
		this.tipoResposta = tipoResposta;
		this.regex = regex;
	}

	/**
	 * A finalization evolution: it belongs to the plan, not to an exercise group.
	 */
	public EvolucaosPlanoTreino(int idEvolucoesTreino, String descricao, String abreviatura, String tipoResposta, String regex) {
		this.idEvolucoesTreino = idEvolucoesTreino;
		this.descricaoEvolucao = descricao;
		this.abreviatura = abreviatura;
		this.tipoResposta = tipoResposta;
		this.regex = regex;
	}
}
