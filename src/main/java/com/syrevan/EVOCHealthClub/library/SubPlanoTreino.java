package com.syrevan.EVOCHealthClub.library;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

/**
 * Base of every entry of a training plan (TreinoFuncional, CardioFitness, Musculacao,
 * Alongamentos, AulasGrupo). It is an Observable so that a list can be told when the
 * exercise's image arrives after the plan was shown.
 */
public class SubPlanoTreino extends Observable {

	private char plano;
	private String nome;
	private String sequencia;
	private String figura;
	private String especificacao;
	private String idExercicio;
	private String observacoes;
	private Bitmap imageExercise;
	private ArrayList<Record> lastRecord = new ArrayList<>();
	private String video;
	private Boolean finalizado = false;
	private Date datafinalizado;
	private int id_planoExercicio;

	public SubPlanoTreino(char plano, String nome, String sequencia, String figura,
						  String especificacao, String idExercicio, String observacoes) {
		this.plano = plano;
		this.nome = nome;
		this.sequencia = sequencia;
		this.figura = figura;
		this.especificacao = especificacao;
		this.idExercicio = idExercicio;
		this.observacoes = observacoes;
	}

	public char getPlano() {
		return plano;
	}

	public String getNome() {
		return nome;
	}

	public String getSequencia() {
		return sequencia;
	}

	public String getFigura() {
		return figura;
	}

	public String getEspecificacao() {
		return especificacao;
	}

	public String getIdExercicio() {
		return idExercicio;
	}

	public String getObservacoes() {
		return observacoes;
	}

	/**
	 * Null until the image is loaded.
	 */
	public Bitmap getImageExercise() {
		return imageExercise;
	}

	/**
	 * Stores the loaded image and tells the observers (the lists showing this exercise).
	 */
	public void setImageExercise(Bitmap imageExercise) {
		this.imageExercise = imageExercise;
		setChanged();
		notifyObservers();
	}

	/**
	 * The list itself, so a new or edited record is seen by every screen showing the exercise.
	 */
	public ArrayList<Record> getLastRecord() {
		return lastRecord;
	}

	public void addLastRecord(Record record) {
		lastRecord.add(record);
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public Boolean getFinalizado() {
		return finalizado;
	}

	/**
	 * Marking an exercise finished keeps the moment it happened; unmarking clears it.
	 */
	public void setFinalizado(boolean finalizado) {
		if (finalizado && !this.finalizado)
			datafinalizado = new Date();
		else if (!finalizado)
			datafinalizado = null;
		this.finalizado = finalizado;
	}

	public Date getDatafinalizado() {
		return datafinalizado;
	}

	public void setId_planoExercicio(int id_planoExercicio) {
		this.id_planoExercicio = id_planoExercicio;
	}

	/**
	 * Last value recorded for one evolution of the exercise, e.g. registo "40" with abreviatura
	 * "kg".
	 */
	public static class Record {
		public int id;
		public int idRelacaoEvolucaoGruposTreino;
		public String registo;
		public int idEvolucoesTreino;
		public String descricao;
		public String iconName;
		public String abreviatura;

		public Record(int id, int fk_idRelacaoEvolucaoGruposTreino, String registo, int idEvolucoesTreino,
					  String descricao, String iconName, String abreviatura) {
			this.id = id;
			this.idRelacaoEvolucaoGruposTreino = fk_idRelacaoEvolucaoGruposTreino;
			this.registo = registo;
			this.idEvolucoesTreino = idEvolucoesTreino;
			this.descricao = descricao;
			this.iconName = iconName;
			this.abreviatura = abreviatura;
		}
	}
}
