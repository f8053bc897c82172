/*
 * A SubPlanoTreino entry that adds ten string fields describing a group session, such as weekday,
 * hour, duration, calorie value, place, staff number and total capacity. It has no setters, so
 * every value is fixed at construction and clone is the only way to get another instance with the
 * same data.
 */
package com.syrevan.EVOCHealthClub.library;

public class AulasGrupo extends SubPlanoTreino {

	private String diaSemana;
    private String hora;
	private String duracao;
	private String gastoCalorico;
	private String localAtividade;
	private String nickname;
    private String numFuncionario;
	private String descricao_breve;
	private String code;
	private String lotacaoTotal;
	
	/**
	 * Only plano, nome, sequencia, Figura, especificacao, idExercicio and observacoes go to the
	 * parent; Figura sits between numFuncionario and descricao_breve in this parameter list, so
	 * callers must keep that position rather than the parent's order.
	 */
	public AulasGrupo(char plano, String nome, String sequencia, String diaSemana, String hora, String duracao, String gastoCalorico,
					  String localAtividade, String nickname, String numFuncionario, String Figura, String descricao_breve, String code,
					  String lotacaoTotal, String especificacao, String idExercicio, String observacoes) {
		super(plano, nome, sequencia, Figura, especificacao, idExercicio, observacoes);
		this.diaSemana = diaSemana;
        this.hora = hora;
		this.duracao = duracao;
		this.gastoCalorico = gastoCalorico;
		this.localAtividade = localAtividade;
		this.nickname = nickname;
        this.numFuncionario = numFuncionario;
		this.descricao_breve = descricao_breve;
		this.code = code;
		this.lotacaoTotal = lotacaoTotal;
	}

	public String getdiaSemana() {
		return this.diaSemana;
	}

    public String getNumFuncionario() { return this.numFuncionario; }

    public String getHora() { return this.hora; }

	public String getDuracao() {
		return this.duracao;
	}

	public String getGastoCalorico() {
		return this.gastoCalorico;
	}

	public String getLocalAtividade() {
		return this.localAtividade;
	}

	public String getNickname() {
		return this.nickname;
	}

	public String getDescricaoBreve() {
		return this.descricao_breve;
	}

	public String getCode(){
		return this.code;
	}

	public String getLotacaoTotal() {
		return this.lotacaoTotal;
	}

	/**
	 * Rebuilds the object through the 17-argument constructor; each getter must stay in the exact
	 * slot of its parameter, since all are Strings and a swapped pair would still compile but
	 * silently move values between fields.
	 */
	public AulasGrupo clone() {
		return new AulasGrupo(this.getPlano(), this.getNome(), this.getSequencia(), this.getdiaSemana(), this.getHora(), this.getDuracao(),
                this.getGastoCalorico(), this.getLocalAtividade(), this.getNickname(), this.getNumFuncionario(), this.getFigura(),
                this.getDescricaoBreve(), this.getCode(), this.getLotacaoTotal(), this.getEspecificacao(), this.getIdExercicio(), this.getObservacoes());
	}

}
