package com.syrevan.EVOCHealthClub.library;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The member's loaded training plan, shared by the plan screens: every exercise of every plan
 * letter in the order the server sent them (group classes under the letter 'Z'), the evolutions
 * that can be recorded per exercise group, and the questions answered when a training is
 * finished. Types are named by the exercise's simple class name ("TreinoFuncional",
 * "CardioFitness", "Musculacao", "Alongamentos").
 */
public class ListaPlanoTreino {

    private static ListaPlanoTreino singletonInstance;

    private ArrayList<SubPlanoTreino> exercicios = new ArrayList<>();
    private HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino = new HashMap<>();
    private ArrayList<EvolucaosPlanoTreino> evolucoesFinalizarPlanoTreino = new ArrayList<>();

    public static ListaPlanoTreino getSingletonInstance() {
        if (singletonInstance == null) {
            singletonInstance = new ListaPlanoTreino();
        }
        return singletonInstance;
    }

    /**
     * Forgets the shared plan; the next getSingletonInstance() gives a new, empty one.
     */
    public void removeSingletonInstance() {
        singletonInstance = null;
    }

    public void insereExercicio(SubPlanoTreino exercicio) {
        exercicios.add(exercicio);
    }

    public int receberTamanho() {
        return exercicios.size();
    }

    public int receberExerciciosPorPlano(char plano) {
        return receberListaExercicios(plano).size();
    }

    public int receberExerciciosPorTipo(String tipo, char plano) {
        int n = 0;
        for (SubPlanoTreino exercicio : exercicios) {
            if (exercicio.getPlano() == plano && eDoTipo(exercicio, tipo))
                n++;
        }
        return n;
    }

    /**
     * The list itself: every entry of every plan letter, group classes included, in plan order.
     */
    public ArrayList<SubPlanoTreino> receberTodosExercicios() {
        return exercicios;
    }

    /**
     * The exercises of one plan letter, in plan order.
     */
    public ArrayList<SubPlanoTreino> receberListaExercicios(char plano) {
        ArrayList<SubPlanoTreino> lista = new ArrayList<>();
        for (SubPlanoTreino exercicio : exercicios) {
            if (exercicio.getPlano() == plano)
                lista.add(exercicio);
        }
        return lista;
    }

    /**
     * The exercise of that type and plan with that sequence, or null. Only an exercise of the
     * given type is returned, so the caller's cast to that type is safe.
     */
    public SubPlanoTreino receberExerciciosPelaSequencia(String tipo, char plano, String sequencia) {
        for (SubPlanoTreino exercicio : exercicios) {
            if (exercicio.getPlano() == plano && eDoTipo(exercicio, tipo) && exercicio.getSequencia().equals(sequencia))
                return exercicio;
        }
        return null;
    }

    /**
     * The exercise id of the first exercise with that name, or null.
     */
    public String receberIdExerciciosPorNome(String nome) {
        for (SubPlanoTreino exercicio : exercicios) {
            if (exercicio.getNome().equals(nome))
                return exercicio.getIdExercicio();
        }
        return null;
    }

    /**
     * The first exercise of that type in the plan, or null if the plan has none.
     */
    public SubPlanoTreino receberPrimeiroExercicio(String tipo, char plano) {
        for (SubPlanoTreino exercicio : receberListaExercicios(plano)) {
            if (eDoTipo(exercicio, tipo))
                return exercicio;
        }
        return null;
    }

    /**
     * The exercise after the one with this sequence, in plan order; after the last comes the
     * first again. If no exercise has this sequence, the plan's first. Null only for an empty
     * plan.
     */
    public SubPlanoTreino receberProximoExercicio(int sequencia, char plano) {
        ArrayList<SubPlanoTreino> lista = receberListaExercicios(plano);
        if (lista.isEmpty())
            return null;
        int indice = indicePelaSequencia(lista, sequencia);
        if (indice < 0)
            return lista.get(0);
        return lista.get((indice + 1) % lista.size());
    }

    /**
     * The exercise before the one with this sequence, in plan order; before the first comes the
     * last. If no exercise has this sequence, the plan's last. Null only for an empty plan.
     */
    public SubPlanoTreino receberAnteriorExercicio(int sequencia, char plano) {
        ArrayList<SubPlanoTreino> lista = receberListaExercicios(plano);
        if (lista.isEmpty())
            return null;
        int indice = indicePelaSequencia(lista, sequencia);
        if (indice < 0)
            return lista.get(lista.size() - 1);
        return lista.get((indice - 1 + lista.size()) % lista.size());
    }

    /**
     * The exercise of that type and plan with that exercise id, or null.
     */
    public SubPlanoTreino receberExercicioPorId(String tipo, char plano, String id) {
        for (SubPlanoTreino exercicio : exercicios) {
            if (exercicio.getPlano() == plano && eDoTipo(exercicio, tipo) && exercicio.getIdExercicio().equals(id))
                return exercicio;
        }
        return null;
    }

    /**
     * Evolutions per exercise group (idGruposPlanoTreino): 1 functional training, 2 cardio,
     * 3 weight training.
     */
    public HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> getEvolucoesPlanoTreino() {
        return evolucoesPlanoTreino;
    }

    public void setEvolucoesPlanoTreino(HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino) {
        this.evolucoesPlanoTreino = evolucoesPlanoTreino;
    }

    public void addEvolucoesFinalizarPlanoTreino(EvolucaosPlanoTreino evolucao) {
        evolucoesFinalizarPlanoTreino.add(evolucao);
    }

    /**
     * The list itself: the finish dialog writes each answer into its resposta.
     */
    public ArrayList<EvolucaosPlanoTreino> getEvolucoesFinalizarPlanoTreino() {
        return evolucoesFinalizarPlanoTreino;
    }

    private static boolean eDoTipo(SubPlanoTreino exercicio, String tipo) {
        return exercicio.getClass().getSimpleName().equals(tipo);
    }

    private static int indicePelaSequencia(ArrayList<SubPlanoTreino> lista, int sequencia) {
        for (int i = 0; i < lista.size(); i++) {
            try {
                if (Integer.parseInt(lista.get(i).getSequencia().trim()) == sequencia)
                    return i;
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }
}
