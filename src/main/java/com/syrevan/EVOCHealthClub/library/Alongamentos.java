/*
 * A SubPlanoTreino entry that adds the series, tempo and musculoAgonista strings to the shared
 * fields passed up to the parent constructor; series and tempo can be changed later, while
 * musculoAgonista is fixed once the object is built.
 */
package com.syrevan.EVOCHealthClub.library;

public class Alongamentos extends SubPlanoTreino {

	private String series;
	private String tempo;
	private String musculoAgonista;

	public Alongamentos(char plano, String nome, String sequencia, String series, String tempo,
						String Figura, String especificacao, String idExercicio, String musculoAgonista, String observacoes) {
		super(plano, nome, sequencia, Figura, especificacao, idExercicio, observacoes);
		this.series = series;
		this.tempo = tempo;
		this.musculoAgonista = musculoAgonista;
	}

	public String getSeries() {
		return this.series;
	}

	public String getTempo() {
		return this.tempo;
	}

	public String getMusculoAgonista() {
		return this.musculoAgonista;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public void setTempo(String tempo) {
		this.tempo = tempo;
	}

	/**
	 * Builds a separate object by feeding every getter back into the constructor in its parameter
	 * order, so the parent fields and the three added strings all carry over; editing the copy's
	 * series or tempo leaves this object unchanged.
	 */
	public Alongamentos clone() {
		return new Alongamentos(this.getPlano(), this.getNome(), this.getSequencia(), this.getSeries(), this.getTempo(), this.getFigura(),
				this.getEspecificacao(), this.getIdExercicio(), this.getMusculoAgonista(), this.getObservacoes());
	}

}
