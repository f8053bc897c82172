/*
 * Adds the functional-training prescription to the fields every plan entry has. The constructor
 * passes the shared values on to SubPlanoTreino and keeps the others, all as text exactly as
 * received, for the getters to read back.
 */
package com.syrevan.EVOCHealthClub.library;

/**
 * Functional training entry: series, load, repetitions, interval and time, with the recorded
 * load and repetitions in the reg* fields.
 */
public class TreinoFuncional extends SubPlanoTreino {

	private String series;
	private String carga;
	private String repeticoes;
	private String intervalo;
	private String descricao;
	private String tempo;
	/**
	 * Unlike carga and repeticoes, which are prescribed, these hold what was last recorded for the
	 * exercise.
	 */
	private String regCarga;
	private String regRepeticoes;

	public TreinoFuncional(char plano, String nome, String sequencia, String series, String carga,
						   String repeticoes, String intervalo, String figura, String especificacao,
						   String idExercicio, String descricao, String tempo, String observacoes,
						   String regCarga, String regRepeticoes) {
		// The shared fields go to the base class first, so the image, records and finished state
		// start there with their defaults.
		super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
		this.series = series;
		this.carga = carga;
		this.repeticoes = repeticoes;
		this.intervalo = intervalo;
		this.descricao = descricao;
		this.tempo = tempo;
		this.regCarga = regCarga;
		this.regRepeticoes = regRepeticoes;
	}

	public String getSeries() {
		return series;
	}

	public String getCarga() {
		return carga;
	}

	public String getRepeticoes() {
		return repeticoes;
	}

	public String getIntervalo() {
		return intervalo;
	}

	public String getTempo() {
		return tempo;
	}

	public String getRegCarga() {
		return regCarga;
	}

	public String getRegRepeticoes() {
		return regRepeticoes;
	}

}
