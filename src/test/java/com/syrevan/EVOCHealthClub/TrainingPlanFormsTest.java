/*
 * Tests the plan editor's screens under Robolectric: the exercise picker, the general-info form
 * for a plan part or a set, the prescription-values screen and the member's training-data list.
 * Each test opens an activity with an Intent of extras, drives its widgets, then reads the result
 * code and result Intent through the activity's shadow. The two private helpers read what a list's
 * adapter would render and change a spinner so that its listener has already run before the next
 * assertion. Tests that reach the server log in first through the inherited helpers and wait for
 * the adapter, which is filled asynchronously.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrevan.EVOCHealthClub.library.TrainingPlanConfigSingleton;
import com.syrevan.EVOCHealthClub.library.TrainingPlanConfigSingleton.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** The plan editor's picker and forms, and the member's training data. */
@RunWith(RobolectricTestRunner.class)
public class TrainingPlanFormsTest extends AppTestBase {

    /**
     * Builds every row afresh with getView(i, null, list), so rows are read even if the ListView
     * was never laid out; a row with a textViewNome child gives that child's text, and any other
     * row is cast to a TextView and must be one.
     */
    private static ArrayList<String> shownTexts(ListView list) {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.textViewNome);
            texts.add((name != null ? name : (TextView) row).getText().toString());
        }
        return texts;
    }

    /**
     * setSelection alone does not deliver onItemSelected; idling the main looper runs it, so the
     * list has been refiltered before the caller asserts.
     */
    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedExercisesAndSetsComeBackAsTheResult() throws Exception {
        login();
        VirtualGymAddExerciseActivity picker = open(VirtualGymAddExerciseActivity.class,
                new Intent().putExtra("hideSets", false));
        ListView list = picker.findViewById(R.id.listViewAddExercises);
        Spinner tipo = picker.findViewById(R.id.spinnerTipoExercicio);
        // Exercises arrive asynchronously, so the test waits for an adapter that has at least one
        // row before reading it.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Under the spinner's initial type only one exercise is listed.
        assertEquals(Arrays.asList("Burpees"), shownTexts(list));

        // Nothing ticked: refused.
        picker.findViewById(R.id.buttonAdicionar).performClick();
        // Pressing add with nothing ticked leaves the picker open instead of returning a result.
        assertFalse(picker.isFinishing());

        // Position 2 swaps the list to that type's two exercises, in the order the adapter holds
        // them.
        choose(tipo, 2); // Musculação
        assertEquals(Arrays.asList("Supino plano", "Agachamento livre"), shownTexts(list));
        ((EditText) picker.findViewById(R.id.editTextPesquisa)).setText("agach");
        // The lowercase query "agach" matches the capitalised "Agachamento livre" and drops
        // "Supino plano", so filtering ignores case.
        assertEquals(Arrays.asList("Agachamento livre"), shownTexts(list));
        // The row view's own click handler ticks the exercise; after it the picker's
        // exitDialogFlag is true.
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(picker.exitDialogFlag);

        // Changing the type and clearing the search must not lose the exercise already ticked, as
        // the result below shows.
        choose(tipo, 5); // Conjuntos
        ((EditText) picker.findViewById(R.id.editTextPesquisa)).setText("");
        assertEquals(Arrays.asList("Circuito de core"), shownTexts(list));
        // Sets are ticked through the ListView's item click, not the row's own click as for the
        // exercise above.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        picker.findViewById(R.id.buttonAdicionar).performClick();
        // With two picks the add button finishes the picker.
        assertTrue(picker.isFinishing());
        assertEquals(10001, shadowOf(picker).getResultCode());
        // The picks come back as one serializable list of Item under "addedExercises", in the
        // order they were ticked: the exercise first, then the set.
        ArrayList<Item> added = (ArrayList<Item>) shadowOf(picker).getResultIntent().getSerializableExtra("addedExercises");
        assertEquals(2, added.size());
        assertEquals("exercise", added.get(0).tag);
        assertEquals(Integer.valueOf(31), added.get(0).id);
        assertEquals("Agachamento livre", added.get(0).desc);
        assertEquals(3, added.get(0).idMainCategory);
        // The exercise carries its three sub-items and the set its round count and its own
        // exercises, so the caller gets everything needed without another load.
        assertEquals(3, added.get(0).subItems.size());
        assertEquals("set", added.get(1).tag);
        assertEquals(3, added.get(1).nRondas);
        assertEquals("Burpees", added.get(1).subItems.get(0).desc);
    }

    @Test
    public void changingAnExerciseOffersTheOthersOfItsTypeAndTakesOnlyOne() throws Exception {
        login();
        // The extras hide sets and the GC type, fix the main category to 3, name the exercise
        // being replaced by id 30 and allow only one pick.
        VirtualGymAddExerciseActivity picker = open(VirtualGymAddExerciseActivity.class, new Intent()
                .putExtra("hideSets", true).putExtra("hideGC", true).putExtra("idMainCategory", 3)
                .putExtra("fk_idExercicios", Integer.valueOf(30)).putExtra("singleSelection", true));
        ListView list = picker.findViewById(R.id.listViewAddExercises);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Only four types remain in the spinner, against at least six positions in the first test.
        assertEquals(4, ((Spinner) picker.findViewById(R.id.spinnerTipoExercicio)).getCount());
        // Of the two exercises of category 3, the one with id 30 is left out, so only "Agachamento
        // livre" is offered.
        assertEquals(Arrays.asList("Agachamento livre"), shownTexts(list));

        choose(picker.findViewById(R.id.spinnerTipoExercicio), 1); // Cardio
        // Ticking two rows in single-selection mode makes the add button refuse, so the picker
        // stays open.
        list.getAdapter().getView(0, null, list).performClick();
        list.getAdapter().getView(1, null, list).performClick();
        picker.findViewById(R.id.buttonAdicionar).performClick();
        assertFalse(picker.isFinishing());
    }

    @Test
    public void generalInfoRefusesAnEmptyOrRepeatedNameAndReturnsTheValues() throws Exception {
        MainActivity main = login();
        // The config singleton for "7" must exist before the form opens, because the form turns
        // objective ids into names through it; the test waits until getSingletonInstance() returns
        // it.
        TrainingPlanConfigSingleton.getSingletonInstance(main, success -> { }, "7");
        waitFor(() -> TrainingPlanConfigSingleton.getSingletonInstance() != null);

        // Type 5 with an empty name, objectives 1 and 3, and "AQUECIMENTO" as a name already
        // taken.
        VirtualGymManageTrainPlanGeneralInfoAtivity form = open(VirtualGymManageTrainPlanGeneralInfoAtivity.class, new Intent()
                .putExtra("type", 5).putExtra("name", "")
                .putExtra("objectives", new ArrayList<>(Arrays.asList(1, 3)))
                .putExtra("parameters", new ArrayList<Integer>())
                .putExtra("namestoValidate", new ArrayList<>(Arrays.asList("AQUECIMENTO"))));
        // Objective ids 1 and 3 are shown as their names, joined by ", " after the "Objetivos: "
        // label.
        assertEquals("Objetivos: Hipertrofia, Resistência", ((TextView) form.findViewById(R.id.textViewObjetivos)).getText().toString());
        EditText nome = form.findViewById(R.id.editTextNomeGeral);

        // An empty name is refused.
        form.findViewById(R.id.buttonGuardarGeral).performClick();
        assertFalse(form.isFinishing());
        // "aquecimento" differs from the taken "AQUECIMENTO" only in case and is still refused, so
        // the repeat check ignores case.
        nome.setText("aquecimento");
        form.findViewById(R.id.buttonGuardarGeral).performClick();
        assertFalse(form.isFinishing());

        nome.setText("Força");
        form.findViewById(R.id.buttonGuardarGeral).performClick();
        // A new name finishes the form, and the result echoes the type, the name and the objective
        // ids unchanged.
        assertTrue(form.isFinishing());
        assertEquals(10001, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        assertEquals(5, result.getIntExtra("type", 0));
        assertEquals("Força", result.getStringExtra("name"));
        assertEquals(Arrays.asList(1, 3), result.getIntegerArrayListExtra("objectives"));
    }

    @Test
    public void generalInfoOfASetReturnsItsRounds() {
        ArrayList<Item> exercises = new ArrayList<>(Arrays.asList(new Item(1, 10, "Burpees", "exercise")));
        // Opens with no login or server: a set of type 7 with one exercise and its round values
        // and client notes all passed in as extras.
        VirtualGymManageTrainPlanGeneralInfoAtivity form = open(VirtualGymManageTrainPlanGeneralInfoAtivity.class, new Intent()
                .putExtra("type", 7).putExtra("name", "Circuito")
                .putExtra("objectives", new ArrayList<Integer>()).putExtra("parameters", new ArrayList<Integer>())
                .putExtra("exercises", exercises).putExtra("nRondas", 3).putExtra("durRondas", 60).putExtra("intRondas", 30)
                .putExtra("notasCliente", "Sem pausas").putExtra("namestoValidate", new ArrayList<String>()));
        // The set's exercises are listed by their desc after the "Exercícios: " label.
        assertEquals("Exercícios: Burpees", ((TextView) form.findViewById(R.id.textViewExerciciosSet)).getText().toString());
        ((EditText) form.findViewById(R.id.editTextNRondas)).setText("4");
        form.findViewById(R.id.buttonGuardarGeral).performClick();

        Intent result = shadowOf(form).getResultIntent();
        // Only the rounds were edited, from 3 to 4; duration, interval, notes and the exercise
        // list come back as passed in.
        assertEquals(4, result.getIntExtra("nRondas", 0));
        assertEquals(60, result.getIntExtra("durRondas", 0));
        assertEquals(30, result.getIntExtra("intRondas", 0));
        assertEquals("Sem pausas", result.getStringExtra("notasCliente"));
        assertEquals("Burpees", ((ArrayList<Item>) result.getSerializableExtra("exercises")).get(0).desc);
    }

    @Test
    public void valuesScreenReturnsThePrescriptionValues() {
        // Two prescription parameters plus one item tagged "exerciseEq"; the first already holds a
        // value and the second is empty.
        Item series = new Item(0, 1, "Séries");
        series.result = "3";
        Item reps = new Item(0, 2, "Repetições");
        reps.result = "";
        Item equivalente = new Item(3, 31, "Agachamento livre", "exerciseEq");
        equivalente.subItems = new ArrayList<>();
        VirtualGymManageExercisesValuesActivity values = open(VirtualGymManageExercisesValuesActivity.class, new Intent()
                .putExtra("hideFase", true).putExtra("observacoes", "Costas direitas")
                .putExtra("prescriptionParameters", new ArrayList<>(Arrays.asList(series, reps, equivalente)))
                .putExtra("idMainCategory", 3).putExtra("materials", new ArrayList<>(Arrays.asList(1)))
                .putExtra("id", Integer.valueOf(30)));
        LinearLayout rows = values.findViewById(R.id.linearLayoutParametros);
        // Only the two parameters get rows; the "exerciseEq" item gets none.
        assertEquals(2, rows.getChildCount());

        // Ticked without a value: refused.
        rows.getChildAt(1).findViewById(R.id.checkboxParametro).performClick();
        // The second row was ticked while its value is empty, so saving is refused.
        values.findViewById(R.id.buttonGuardarValores).performClick();
        assertFalse(values.isFinishing());

        ((EditText) rows.getChildAt(1).findViewById(R.id.editTextValorParametro)).setText("12");
        values.findViewById(R.id.buttonGuardarValores).performClick();
        // With "12" typed, saving finishes the screen.
        assertTrue(values.isFinishing());
        assertEquals(10001, shadowOf(values).getResultCode());
        Intent result = shadowOf(values).getResultIntent();
        ArrayList<Item> prescription = (ArrayList<Item>) result.getSerializableExtra("prescriptionParameters");
        // All three items come back in their original order, including the "exerciseEq" one that
        // had no row.
        assertEquals(3, prescription.size());
        assertEquals("3", prescription.get(0).result);
        // The first row was never clicked, yet it returns with addParameter true and its value "3"
        // kept.
        assertTrue(prescription.get(0).addParameter);
        assertEquals("12", prescription.get(1).result);
        assertTrue(prescription.get(1).addParameter);
        assertEquals("exerciseEq", prescription.get(2).tag);
        // Notes and material ids passed in come back unchanged in the result.
        assertEquals("Costas direitas", result.getStringExtra("observacoes"));
        assertEquals(Arrays.asList(1), result.getIntegerArrayListExtra("materials"));
    }

    @Test
    public void valuesOfSeveralExercisesLeaveDifferingOnesUnticked() {
        // One parameter marked as already added but with hasDifferentValues set, as when several
        // exercises are edited together.
        Item reps = new Item(0, 2, "Repetições");
        reps.result = "10";
        reps.addParameter = true;
        reps.hasDifferentValues = true;
        HashMap<Integer, Integer> numberPerId = new HashMap<>();
        // Maps parameter id 2 to a count of 3, which the row label shows.
        numberPerId.put(2, 3);
        VirtualGymManageExercisesValuesActivity values = open(VirtualGymManageExercisesValuesActivity.class, new Intent()
                .putExtra("hideFase", true).putExtra("prescriptionParameters", new ArrayList<>(Arrays.asList(reps)))
                .putExtra("numberPerId", numberPerId));
        LinearLayout rows = values.findViewById(R.id.linearLayoutParametros);
        // The count from numberPerId is appended to the parameter's name: 3 gives "Repetições (3
        // exercícios)".
        assertEquals("Repetições (3 exercícios)", ((TextView) rows.getChildAt(0).findViewById(R.id.checkboxParametro)).getText().toString());
        values.findViewById(R.id.buttonGuardarValores).performClick();
        ArrayList<Item> prescription = (ArrayList<Item>) shadowOf(values).getResultIntent().getSerializableExtra("prescriptionParameters");
        // Saving without touching the row returns addParameter false although it came in true, so
        // a value that differs among exercises is not applied to all of them.
        assertFalse(prescription.get(0).addParameter);
    }

    @Test
    public void trainingDataShowsTheMembersTrainingsNewestFirst() throws Exception {
        login();
        // Tokens are expired before the screen opens, so the list only fills if the load gets
        // through an expired token.
        server.expireTokens();
        VirtualGymTrainingDataActivity data = open(VirtualGymTrainingDataActivity.class, new Intent().putExtra("numSocio", 1201));
        ListView list = data.findViewById(R.id.listViewTreinos);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Two trainings, the later one first; each row shows the date and time, the plan letter
        // and the count of finished exercises, separated by " · ".
        assertEquals("2026-03-04 19:05 · PLANO B · 5 exercícios finalizados", list.getAdapter().getItem(0));
        assertEquals("2026-03-02 18:40 · PLANO A · 6 exercícios finalizados", list.getAdapter().getItem(1));
    }
}
