/*
 * Fills the plan singleton with six exercises of five kinds over plans A, B and Z, then checks
 * each lookup against them, by identity where an exercise is returned. Both setUp and tearDown
 * remove the singleton, so every test starts from a new, empty instance and leaves none behind for
 * other test classes. Plan A holds sequences 1 to 4 inserted in order. The next and previous
 * expectations rely on that order and on plans A and B being kept apart.
 */
package com.syrevan.EVOCHealthClub.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The lookups the plan screens rely on: per-plan and per-type counts, first/next/previous
 * exercise, and lookups by sequence, id and name.
 */
public class ListaPlanoTreinoTest {

    private ListaPlanoTreino lista;
    /**
     * These fields are kept so assertSame can check that lookups return the inserted objects
     * themselves.
     */
    private TreinoFuncional a1;
    private Musculacao a2;
    private Musculacao a3;
    private Alongamentos a4;
    private CardioFitness b1;
    private AulasGrupo z1;

    @Before
    public void setUp() {
        // Getting the instance first makes sure one exists to remove, so the next call builds a
        // fresh one.
        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
        lista = ListaPlanoTreino.getSingletonInstance();
        a1 = new TreinoFuncional('A', "Burpees", "1", "3", "0", "10", "30", "", "", "11", "", "0", "", "", "");
        a2 = musculacao('A', "Supino", "2", "21", "41");
        a3 = musculacao('A', "Remada", "3", "22", "0");
        // The stretch's "41" matches the linked stretch id given to a2, which is how a2 finds a4
        // in the by-id lookup. a3 passes "0", which no stretch carries.
        a4 = new Alongamentos('A', "Peitoral", "4", "1", "30", "", "", "41", "", "");
        // "31" is the id that the name lookup for "Passadeira" returns.
        b1 = new CardioFitness('B', "Passadeira", "1", "20", "8", "2", "140", "", "", "31", "", "", "", "");
        z1 = new AulasGrupo('Z', "Pilates", "1", "0", "18:00", "50", "200", "Sala 1", "Ana", "7", "", "", "P1", "20", "", "51", "");
        for (SubPlanoTreino ex : new SubPlanoTreino[]{a1, a2, a3, a4, b1, z1})
            lista.insereExercicio(ex);
    }

    @After
    public void tearDown() {
        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
    }

    /**
     * Only plan, name, sequence, id and linked stretch id vary; every other argument is fixed.
     */
    private static Musculacao musculacao(char plano, String nome, String sequencia, String id, String idAlongamento) {
        return new Musculacao(plano, nome, sequencia, "3", "40", "10", "60", "", "", id, "", idAlongamento, "0", "", "", "");
    }

    @Test
    public void countsPerPlanAndPerType() {
        // Six in all: four in A and one each in B and Z. A plan with nothing gives 0, not an
        // error.
        assertEquals(6, lista.receberTamanho());
        assertEquals(4, lista.receberExerciciosPorPlano('A'));
        assertEquals(1, lista.receberExerciciosPorPlano('B'));
        assertEquals(1, lista.receberExerciciosPorPlano('Z'));
        assertEquals(0, lista.receberExerciciosPorPlano('C'));

        // Counts are per type and plan: A has two Musculacao, and CardioFitness counts only in B.
        assertEquals(1, lista.receberExerciciosPorTipo("TreinoFuncional", 'A'));
        assertEquals(2, lista.receberExerciciosPorTipo("Musculacao", 'A'));
        assertEquals(1, lista.receberExerciciosPorTipo("Alongamentos", 'A'));
        assertEquals(0, lista.receberExerciciosPorTipo("CardioFitness", 'A'));
        assertEquals(1, lista.receberExerciciosPorTipo("CardioFitness", 'B'));
        // The plan list keeps insertion order, so index 1 is a2.
        assertEquals(a2, lista.receberListaExercicios('A').get(1));
    }

    @Test
    public void nextAndPreviousFollowThePlanOrderAndWrapAround() {
        // Next follows the sequence: 1 gives a2 and 3 gives a4, while 4, the last, wraps to a1.
        // B's single exercise is its own next.
        assertSame(a2, lista.receberProximoExercicio(1, 'A'));
        assertSame(a4, lista.receberProximoExercicio(3, 'A'));
        assertSame(a1, lista.receberProximoExercicio(4, 'A'));
        assertSame(b1, lista.receberProximoExercicio(1, 'B'));

        // Previous mirrors it: 3 gives a2, and 1 wraps back to a4.
        assertSame(a2, lista.receberAnteriorExercicio(3, 'A'));
        assertSame(a4, lista.receberAnteriorExercicio(1, 'A'));
        assertNull(lista.receberProximoExercicio(1, 'C'));
    }

    @Test
    public void lookupsMatchTypePlanSequenceIdAndName() {
        // The first Musculacao of A is a2, not a1, which comes first in the plan but is another
        // type.
        assertSame(a2, lista.receberPrimeiroExercicio("Musculacao", 'A'));
        assertSame(b1, lista.receberPrimeiroExercicio("CardioFitness", 'B'));
        assertNull(lista.receberPrimeiroExercicio("CardioFitness", 'A'));

        assertSame(a3, lista.receberExerciciosPelaSequencia("Musculacao", 'A', "3"));
        // Another type at that sequence is not returned, so the caller's cast stays safe.
        assertNull(lista.receberExerciciosPelaSequencia("TreinoFuncional", 'A', "3"));
        assertNull(lista.receberExerciciosPelaSequencia("Musculacao", 'B', "3"));

        // The stretch linked to a weight exercise.
        assertSame(a4, lista.receberExercicioPorId("Alongamentos", 'A', a2.getIdExercicioAlongamento()));
        // a3's linked id "0" matches no stretch, so the lookup gives null.
        assertNull(lista.receberExercicioPorId("Alongamentos", 'A', a3.getIdExercicioAlongamento()));

        // The name lookup takes no plan, so it finds the plan B exercise and returns its id as
        // text. A name not present gives null.
        assertEquals("31", lista.receberIdExerciciosPorNome("Passadeira"));
        assertNull(lista.receberIdExerciciosPorNome("Agachamento"));
    }

    @Test
    public void removingTheSingletonGivesAnEmptyPlan() {
        EvolucaosPlanoTreino pergunta = new EvolucaosPlanoTreino(9, "Cansaço", "", "INT", "^[0-9]+$");
        lista.addEvolucoesFinalizarPlanoTreino(pergunta);
        // The answer starts as the empty text given to the constructor.
        assertEquals("", lista.getEvolucoesFinalizarPlanoTreino().get(0).resposta);

        lista.removeSingletonInstance();
        ListaPlanoTreino nova = ListaPlanoTreino.getSingletonInstance();
        // Removal discards the instance: the next get builds another one, with no exercises and no
        // evolutions.
        assertNotSame(lista, nova);
        assertEquals(0, nova.receberTamanho());
        assertEquals(0, nova.getEvolucoesFinalizarPlanoTreino().size());
        assertEquals(0, nova.getEvolucoesPlanoTreino().size());
    }
}
