/*
 * Parses a fixed configuration through fromJSON and checks the typed fields and the
 * id-to-description joins built from its arrays. It then checks that Item.clone copies deeply
 * enough that edits to the copy's child items and lists leave the original alone.
 */
package com.syrevan.EVOCHealthClub.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reading the plan configuration, naming objectives by id, and copying plan items.
 */
public class TrainingPlanConfigSingletonTest {

    /**
     * The objectives hold only ids 3, 5 and 8, so asking for 4 tests a missing id. Each array
     * pairs id with descricao, which are read back as id and desc.
     */
    private static final String CONFIG = "{\"successGetTrainingPlanConfiguration\":1,\"prolongamentoPlanoTreino\":45,"
            + "\"defaultPlanAlternatives\":[{\"id\":1,\"descricao\":\"A\"},{\"id\":2,\"descricao\":\"B\"}],"
            + "\"defaultPlanPhases\":[{\"id\":1,\"descricao\":\"Aquecimento\"}],"
            + "\"objectives\":[{\"id\":3,\"descricao\":\"Hipertrofia\"},{\"id\":5,\"descricao\":\"Perda de peso\"},{\"id\":8,\"descricao\":\"Resistência\"}],"
            + "\"trainingMaterials\":[{\"id\":2,\"descricao\":\"Halteres\"}]}";

    @Test
    public void readsTheConfigurationAndNamesObjectivesById() throws Exception {
        TrainingPlanConfigSingleton config = TrainingPlanConfigSingleton.fromJSON(new JSONObject(CONFIG));

        assertEquals(45, config.prolongamentoPlanoTreino);
        assertEquals("A", config.defaultPlanAlternatives.get(0).desc);
        assertEquals(Integer.valueOf(1), config.defaultPlanPhases.get(0).id);

        // In the order of the ids asked for; unknown ids are left out.
        assertEquals("Resistência, Hipertrofia", config.getStringsByArrayAndIds("objectives", new ArrayList<Integer>(Arrays.asList(8, 4, 3))));
        assertEquals("Halteres", config.getStringsByArrayAndIds("trainingMaterials", new ArrayList<Integer>(Arrays.asList(2))));
        // An empty list and a null list both give the empty string rather than failing.
        assertEquals("", config.getStringsByArrayAndIds("objectives", new ArrayList<Integer>()));
        assertEquals("", config.getStringsByArrayAndIds("objectives", null));
    }

    @Test
    public void cloneCopiesChildrenAndLists() {
        // The four-argument constructor stores its last argument as the tag. The three-argument
        // one checked below leaves the tag empty and the item collapsed.
        TrainingPlanConfigSingleton.Item set = new TrainingPlanConfigSingleton.Item(0, 7, "Circuito", "set");
        set.objetives = new ArrayList<Integer>(Arrays.asList(3));
        set.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();
        TrainingPlanConfigSingleton.Item exercise = new TrainingPlanConfigSingleton.Item(2, 40, "Supino", "exercise");
        // materials and otherParams are used without being assigned, so the constructor must
        // create them.
        exercise.materials.add(2);
        exercise.otherParams.put("s3Filepath", "supino.png");
        set.subItems.add(exercise);
        // The flag is set away from its default so the copy's value shows it was copied, not
        // defaulted.
        set.setColapsed(false);

        TrainingPlanConfigSingleton.Item copy = set.clone();
        // Each edit to the copy reaches a different level: a child's text, a child's list and the
        // parent's own list.
        copy.subItems.get(0).desc = "Agachamento";
        copy.subItems.get(0).materials.add(5);
        copy.objetives.add(8);

        assertEquals("set", copy.tag);
        assertEquals(false, copy.isColapsed());
        // The child is a new object, and the original's name, materials and objectives are
        // unchanged by the edits above.
        assertNotSame(exercise, copy.subItems.get(0));
        assertEquals("Supino", exercise.desc);
        assertEquals(1, exercise.materials.size());
        assertEquals(1, set.objetives.size());
        // The child's otherParams entries are carried into the copy.
        assertEquals("supino.png", copy.subItems.get(0).otherParams.get("s3Filepath"));
        assertTrue(new TrainingPlanConfigSingleton.Item(0, 1, "x").isColapsed());
        assertEquals("", new TrainingPlanConfigSingleton.Item(0, 1, "x").tag);
    }
}
