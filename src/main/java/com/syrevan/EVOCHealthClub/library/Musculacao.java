/*
 * Strength exercise entry in a training plan: SubPlanoTreino keeps the shared exercise data, and
 * this class adds sets, load, repetitions, rest, agonist muscle, stretching exercise id, machine
 * number and two load records. Values are held as strings with no parsing or range checks. Sets,
 * load, repetitions, rest and both load records can be changed after creation; clone builds an
 * independent copy through the constructor.
 */
package com.syrevan.EVOCHealthClub.library;

public class Musculacao extends SubPlanoTreino {

	private String series;
	private String carga;
	private String repeticoes;
	private String intervalo;
	private String musculoAgonista;
	private String idExercicioAlongamento;
	private String numeroMaq;
	private String regCarga;
	private String regCargaRM;

	/**
	 * Shared fields go to the superclass; the maq argument is stored as numeroMaq and read back
	 * through getNumeroMaquina.
	 */
	public Musculacao(char plano, String nome, String sequencia, String series,
					  String carga, String repeticoes, String intervalo,
					  String figura, String especificacoes,
					  String idExercicio, String musculoAgonista,
					  String idExercicioAlongamento, String maq, String observacoes,
					  String regCarga, String regCargaRM) {
		super(plano, nome, sequencia, figura, especificacoes, idExercicio, observacoes);
		this.series = series;
		this.carga = carga;
		this.repeticoes = repeticoes;
		this.intervalo = intervalo;
		this.musculoAgonista = musculoAgonista;
		this.idExercicioAlongamento = idExercicioAlongamento;
		this.numeroMaq = maq;
		this.regCarga = regCarga;
		this.regCargaRM = regCargaRM;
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

	public String getMusculoAgonista() {
		return musculoAgonista;
	}

	public String getIdExercicioAlongamento() {
		return idExercicioAlongamento;
	}

	public String getNumeroMaquina() {
		return numeroMaq;
	}

	public String getRegCarga() {
		return regCarga;
	}

	public String getRegCargaRM() {
		return regCargaRM;
	}

	/**
	 * Only these six fields have setters; muscle, stretching id and machine number are fixed once
	 * built.
	 */
	public void setRegCarga(String regCarga){
		this.regCarga = regCarga;
	}

	public void setRegCargaRM(String regCargaRM){
		this.regCargaRM = regCargaRM;
	}
	
	public void setSeries(String series){
		this.series = series;
	}
	
	public void setCarga(String carga){
		this.carga = carga;
	}
	
	public void setRepeticoes(String repeticoes){
		this.repeticoes = repeticoes;
	}
	
	public void setIntervalo(String intervalo){
		this.intervalo = intervalo;
	}

	/**
	 * Builds a new object through the constructor rather than super.clone(), so Cloneable is not
	 * needed and setters on the copy leave the original alone. The argument order must match the
	 * constructor: figura and especificacoes come after intervalo, and observacoes before
	 * regCarga.
	 */
	@Override
	public Musculacao clone() {
		return new Musculacao(super.getPlano(), super.getNome(),super.getSequencia(), getSeries(), getCarga(), getRepeticoes(),
				getIntervalo(), super.getFigura(), super.getEspecificacao(), super.getIdExercicio(),
				getMusculoAgonista(), getIdExercicioAlongamento(), getNumeroMaquina(), super.getObservacoes(), getRegCarga(),
				getRegCargaRM());
	}

}
