/*
 * Carries one plan's summary as public fields that the constructor fills in one call. Objectives
 * and plan parameters are lists of ids, not descriptions, and the start and end dates stay as
 * text.
 */
package com.syrevan.EVOCHealthClub.library;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Summary of one of a member's training plans, as listed in the plan history. Serializable
 * because it travels to the plan editor as an Intent extra.
 */
public class TrainingPlanInfo implements Serializable {

    /**
     * Boxed, but the constructor takes an int, so a summary built here never has a null id.
     */
    public Integer id_planoTreino;
    public String professor;
    public int numEsquema;
    public ArrayList<Integer> objectivos;
    /** yyyy-MM-dd */
    public String inicio;
    /** yyyy-MM-dd */
    public String fim;
    public int peso;
    public int altura;
    public ArrayList<Integer> parametros;
    public String observacoes;
    public String observacoesProfessor;
    public String nomePlano;

    /**
     * The two lists are stored as given, not copied, so a later change to the caller's list shows
     * in this summary and in what it serializes.
     */
    public TrainingPlanInfo(int idPlanoTreino, String nomeProfessor, int numEsquema, ArrayList<Integer> objetivos,
                            String dataInicio, String dataFim, int peso, int altura,
                            ArrayList<Integer> planGlobalParameters, String observacoes,
                            String observacoesProfessor, String nomePlano) {
        this.id_planoTreino = idPlanoTreino;
        this.professor = nomeProfessor;
        this.numEsquema = numEsquema;
        this.objectivos = objetivos;
        this.inicio = dataInicio;
        this.fim = dataFim;
        this.peso = peso;
        this.altura = altura;
        this.parametros = planGlobalParameters;
        this.observacoes = observacoes;
        this.observacoesProfessor = observacoesProfessor;
        this.nomePlano = nomePlano;
    }
}
