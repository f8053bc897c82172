/*
 * A SubPlanoTreino entry that adds workout targets (tempo, velocidade, inclinacaiNivel, FCT) and
 * recorded results (distance, calories, heart rate), all as strings. Every added field has a
 * setter, so values can be filled in or changed after construction.
 */
package com.syrevan.EVOCHealthClub.library;

public class CardioFitness extends SubPlanoTreino {
	
	private String tempo;
	private String velocidade;
	private String inclinacaiNivel;
	private String FCT;
	private String regDistancia;
	private String regCalorias;
	private String regFrequenciaCardiaca;

	/**
	 * The parameter inclinacaoNivel is stored in the field inclinacaiNivel; figura comes after FCT
	 * here, and the three reg values are the last parameters.
	 */
	public CardioFitness(char plano, String nome, String sequencia, String tempo, String velocidade, String inclinacaoNivel,
						 String FCT, String figura, String especificacao, String idExercicio, String observacoes,
						 String regDistancia, String regCalorias, String regFrequenciaCardiaca) {
		super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
		this.tempo = tempo;
		this.velocidade = velocidade;
		this.inclinacaiNivel = inclinacaoNivel;
		this.FCT = FCT;
		this.regDistancia = regDistancia;
		this.regCalorias = regCalorias;
		this.regFrequenciaCardiaca = regFrequenciaCardiaca;
	}

	public String getTempo() {
		return tempo;
	}
	
	public String getVelocidade() {
		return velocidade;
	}
	
	public String getInclinacaoNivel() {
		return inclinacaiNivel;
	}
	
	public String getFCT() {
		return FCT;
	}

	public String getRegDistancia() {
		return regDistancia;
	}

	public String getRegCalorias() {
		return regCalorias;
	}

	public String getRegFrequenciaCardiaca() {
		return regFrequenciaCardiaca;
	}

	public void setRegFrequenciaCardiaca(String regFrequenciaCardiaca) {
		this.regFrequenciaCardiaca = regFrequenciaCardiaca;
	}

	public void setRegDistancia(String regDistancia) {
		this.regDistancia = regDistancia;
	}

	public void setRegCalorias(String regCalorias) {
		this.regCalorias = regCalorias;
	}

	public void setTempo(String tempo) {
		this.tempo = tempo;
	};
	
	public void setVelocidade(String velocidade) {
		this.velocidade = velocidade;
	}
	
	/**
	 * Setter name keeps the field's spelling, while the matching getter is getInclinacaoNivel.
	 */
	public void setInclinacaiNivel(String inclinacaoNivel) {
		this.inclinacaiNivel = inclinacaoNivel;
	}
	
	public void setFCT(String FCT) {
		this.FCT = FCT;
	}

	/**
	 * Copies through the constructor, so each getter must match its parameter slot; since all are
	 * Strings, a swapped pair would still compile but exchange values in the copy.
	 */
	public CardioFitness clone() {
		return new CardioFitness(this.getPlano(), this.getNome(), this.getSequencia(),
                this.getTempo(), this.getVelocidade(), this.getInclinacaoNivel(), this.getFCT(), this.getFigura(), this.getEspecificacao(),
                this.getIdExercicio(), this.getObservacoes(), this.getRegDistancia(), this.getRegCalorias(), this.getRegFrequenciaCardiaca());
	}

}
