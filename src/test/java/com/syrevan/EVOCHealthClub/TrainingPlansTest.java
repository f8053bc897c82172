/*
 * Robolectric tests that drive the plan history screen and the plan editor through their real
 * views, dialogs, menus and sub-screens, then check the JSON store that the test base's server
 * keeps. Each test reaches the history through openHistory, and the editor tests open the editor
 * from the history's menu or from a row's edit button. Screens the editor starts for a result go
 * through subScreen, which fills them, checks that they finished and hands their result back, so
 * editor assertions must come after that hand-back. Dialog answers idle the main looper so that
 * the listeners have run before the next step. The token tests set the static
 * AccessTokenUtilities.maxRequest and expire the server's tokens just before the action under
 * test.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A member's plans, from the clients section's client menu, and the plan editor. */
@RunWith(RobolectricTestRunner.class)
public class TrainingPlansTest extends AppTestBase {

    /** Logs in, taps the first client (1001) and chooses the plan history in its menu. */
    private VirtualGymTrainingPlanHistoryActivity openHistory() throws InterruptedException {
        MainActivity main = login();
        ListView clients = main.findViewById(R.id.listUsersListView);
        // The row view comes straight from the adapter, so the click works even before the list
        // has laid out any children.
        clients.performItemClick(clients.getAdapter().getView(0, null, clients), 0, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The history entry is found by its label, not by its position, so a reordered client menu
        // still reaches it.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(main.getString(R.string.ManagerUtilities_9)));
        VirtualGymTrainingPlanHistoryActivity history = open(VirtualGymTrainingPlanHistoryActivity.class, shadowOf(main).getNextStartedActivity());
        // Callers read rows as soon as this returns, so it first waits until the plans have filled
        // the list.
        waitFor(() -> shownRows(history.findViewById(R.id.listViewTrainPlan)) > 0);
        return history;
    }

    /**
     * Each call builds a fresh view from the adapter, so it shows the adapter's current data and
     * carries the listeners the adapter sets; drag instead needs laid-out children and uses
     * getChildAt.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Dialog buttons answer through the main looper. */
    static void answer(int button) {
        // Only the latest dialog is touched, so the caller must first click whatever opens the
        // dialog being answered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject plan(int id) {
        // Linear search by idPlanoTreino over the live store, so callers see the server's changes
        // at once and a deleted plan gives null; historyWithCurrentPlan writes through the
        // returned object into the store.
        for (JsonElement e : server.store.getAsJsonArray("storedTrainingPlans")) {
            if (e.getAsJsonObject().get("idPlanoTreino").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject client1001() {
        // Client 1001 is taken to be the first stored client; opening a plan is checked through
        // its id_planoTreino and numEsquema.
        return server.store.getAsJsonArray("clients").get(0).getAsJsonObject();
    }

    @Test
    public void theClientsPlansAreListedNewestFirstAndTheOpenOneLeadsToItsExercises() throws Exception {
        VirtualGymTrainingPlanHistoryActivity history = openHistory();
        ListView list = history.findViewById(R.id.listViewTrainPlan);
        // Two plans, newest first: row 0 is plan number 2 and carries the "Plano em curso" mark,
        // and row 1, number 1, has that mark hidden.
        assertEquals(2, list.getAdapter().getCount());
        View current = row(list, 0);
        assertEquals("2", text(current, R.id.textViewNAvaliacao));
        assertEquals("Hipertrofia", text(current, R.id.textViewObj));
        assertEquals("2026-11-02", text(current, R.id.textViewInicio));
        assertEquals("Rui Costa", text(current, R.id.textViewProf));
        assertEquals("Plano em curso", text(current, R.id.textViewPointDescription));
        View old = row(list, 1);
        assertEquals("1", text(old, R.id.textViewNAvaliacao));
        assertEquals("2025-06-30", text(old, R.id.textViewFim));
        assertEquals(View.GONE, old.findViewById(R.id.textViewPointDescription).getVisibility());

        // The menu starts the exercises screen for the current plan, with plan 501 and client 1001
        // passed as string extras.
        shadowOf(history).clickMenuItem(R.id.itemStartTrain);
        Intent exercises = shadowOf(history).getNextStartedActivity();
        assertEquals(VirtualGymListExercisesActivity.class.getName(), exercises.getComponent().getClassName());
        assertEquals("501", exercises.getStringExtra("id_planoTreino"));
        assertEquals("1001", exercises.getStringExtra("numSocio"));
    }

    @Test
    public void aConfirmedDeleteRemovesThePlan() throws Exception {
        VirtualGymTrainingPlanHistoryActivity history = openHistory();
        ListView list = history.findViewById(R.id.listViewTrainPlan);
        row(list, 1).findViewById(R.id.buttonDelete).performClick();
        // Answering "no" must leave plan 500 in the store.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(plan(500));

        // The row is built again from the adapter, so this click reaches the same plan as before.
        row(list, 1).findViewById(R.id.buttonDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The list drops to one row only after the server has answered, so the store checks wait
        // for it.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("O plano de treino foi apagado.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(plan(500));
        assertNotNull(plan(501));
    }

    @Test
    public void aPlanWithTrainingsIsNotDeletedAndAnExpiredTokenIsRenewedFirst() throws Exception {
        VirtualGymTrainingPlanHistoryActivity history = openHistory();
        JsonObject training = new JsonObject();
        training.addProperty("numSocio", "1001");
        training.addProperty("id_planoTreino", 500);
        // A stored training linking client 1001 to plan 500 is what makes the delete refused.
        server.store.getAsJsonArray("clientTrainings").add(training);
        // This test and aFailedTokenRenewalReturnsToTheLogin differ only in maxRequest, 0 here and
        // 3 there; here the refusal still arrives from the server.
        server.expireTokens();
        AccessTokenUtilities.maxRequest = 0;

        ListView list = history.findViewById(R.id.listViewTrainPlan);
        row(list, 1).findViewById(R.id.buttonDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The message is checked for null because the latest dialog may have none; only the
        // refusal text ends the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("treinos registados"));
        assertNotNull(plan(500));
    }

    @Test
    public void aFailedTokenRenewalReturnsToTheLogin() throws Exception {
        VirtualGymTrainingPlanHistoryActivity history = openHistory();
        server.expireTokens();
        AccessTokenUtilities.maxRequest = 3;

        ListView list = history.findViewById(R.id.listViewTrainPlan);
        row(list, 1).findViewById(R.id.buttonDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the failed renewal the history finishes, starts the login screen and removes the
        // saved password, while plan 500 stays stored.
        waitFor(history::isFinishing);
        assertEquals(VirtualGymMainLoginActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        assertNull(prefs().getString("password", null));
        assertNotNull(plan(500));
    }

    @Test
    public void openingAnotherPlanStartsATrainingInIt() throws Exception {
        VirtualGymTrainingPlanHistoryActivity history = openHistory();
        ListView list = history.findViewById(R.id.listViewTrainPlan);
        // "Não" leaves the other plan closed, and tapping it again asks again.
        row(list, 1).findViewById(R.id.openPlan).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.textViewPointDescription).getVisibility());
        row(list, 1).findViewById(R.id.openPlan).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still receives it.
        waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);

        Intent exercises = shadowOf(history).getNextStartedActivity();
        assertEquals(VirtualGymListExercisesActivity.class.getName(), exercises.getComponent().getClassName());
        assertEquals("500", exercises.getStringExtra("id_planoTreino"));
        assertEquals("1", exercises.getStringExtra("numEsquema"));
        // Opening the plan also updates the client's record, so the open plan and scheme number
        // are checked in the store as well as in the intent.
        assertEquals(500, client1001().get("id_planoTreino").getAsInt());
        assertEquals(1, client1001().get("numEsquema").getAsInt());
        assertEquals("Plano em curso", text(row(list, 1), R.id.textViewPointDescription));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.textViewPointDescription).getVisibility());
        assertFalse(history.isFinishing());
        // Gson writes no spaces and keeps insertion order, so this substring match depends on
        // id_planoTreino being stored before plano.
        assertTrue(server.store.getAsJsonArray("openTrainings").toString().contains("\"id_planoTreino\":500,\"plano\":\"A\""));
    }

    // The plan editor.

    private static final String ADD = "Adicionar elemento";

    /**
     * Unlike Consumer, its method may throw checked exceptions, so fill lambdas can call waitFor.
     */
    interface Fill<T> {
        void on(T screen) throws Exception;
    }

    /** Opens the screen the editor started for a result, lets fill finish it, and hands its result back. */
    private static <T extends AppCompatActivity> void subScreen(Activity editor, Class<T> type, Fill<T> fill) throws Exception {
        // This takes the pending request off the editor's record, so each subScreen call consumes
        // exactly one screen started for a result.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        T screen = open(type, started.intent);
        fill.on(screen);
        // fill must press the screen's own save button; a screen left open fails here rather than
        // handing back an empty result.
        assertTrue(screen.isFinishing());
        // Delivers the screen's result code and data to the editor as if the screen had returned.
        shadowOf(editor).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** In the picker the editor opened: chooses the type (null keeps the one shown) and ticks one row. */
    private static void pick(Activity editor, Integer tipo, int row) throws Exception {
        subScreen(editor, VirtualGymAddExerciseActivity.class, picker -> {
            ListView list = picker.findViewById(R.id.listViewAddExercises);
            waitFor(() -> shownRows(list) > 0);
            // With a null tipo the type spinner is left as it is.
            if (tipo != null) {
                ((Spinner) picker.findViewById(R.id.spinnerTipoExercicio)).setSelection(tipo);
                // The spinner reports a selection through a posted callback, so the looper is
                // idled before a row is chosen.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // In multiple-choice mode the list's item click ticks the row; otherwise the row
            // handles its own click.
            if (list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) list.performItemClick(row(list, row), row, row);
            else row(list, row).performClick();
            picker.findViewById(R.id.buttonAdicionar).performClick();
        });
    }

    private static ListView rows(VirtualGymManageTrainPlanAtivity editor) {
        return editor.findViewById(R.id.listExercisesListView);
    }

    private static List<String> shown(VirtualGymManageTrainPlanAtivity editor) {
        List<String> names = new ArrayList<>();
        // Reads up to shownRows, each row built from the adapter; ADD rows appear under their
        // placeholder label.
        for (int i = 0; i < shownRows(rows(editor)); i++) names.add(text(row(rows(editor), i), R.id.textViewNome));
        return names;
    }

    /** Clicks a row (id 0) or one of its buttons. */
    private static void tap(VirtualGymManageTrainPlanAtivity editor, int position, int id) {
        // An id of 0 selects the row itself; any other id must be a view inside the row.
        View row = row(rows(editor), position);
        (id == 0 ? row : row.findViewById(id)).performClick();
    }

    private static void choose(int item) {
        // Items are chosen by index in the latest list dialog; the calls name what each index
        // means in that dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void popup(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the item found by id, so the popup need not
        // be displayed.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** Long-presses one row and drops it on another (the drop goes to the row's own drag listener). */
    private static void drag(VirtualGymManageTrainPlanAtivity editor, int from, int onto) {
        ListView list = rows(editor);
        // Uses laid-out children, so both rows must be on screen;
        // editingAPlanChangesItsValuesOrderAndElements sets a tall screen for this.
        list.getChildAt(from).performLongClick();
        View target = list.getChildAt(onto);
        // View offers no getter for its drag listener, so the listener is read from View's
        // internal fields and given a drop event directly, with no system drag dispatch.
        View.OnDragListener drop = ReflectionHelpers.getField(ReflectionHelpers.getField(target, "mListenerInfo"), "mOnDragListener");
        drop.onDrag(target, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
    }

    private static void leave(VirtualGymManageTrainPlanAtivity editor, int answer) {
        editor.onBackPressed();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(VirtualGymManageTrainPlanAtivity editor) throws InterruptedException {
        editor.findViewById(R.id.buttonGuardar).performClick();
        // Finishing is the only sign waited for that the save went through; a refused save never
        // finishes, so aPlanEndingBeforeItStartsIsRefusedAndTheEditorStays clicks the button
        // itself.
        waitFor(editor::isFinishing);
    }

    /**
     * Depth-first search by title through submenus that returns the first match, or null when none
     * matches.
     */
    private static MenuItem titled(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // String.valueOf turns a null title into "null", so an untitled item never throws
            // here.
            if (title.equals(String.valueOf(item.getTitle()))) return item;
            MenuItem inner = item.hasSubMenu() ? titled(item.getSubMenu(), title) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The stored plan's elements of one alternative, in order. */
    private List<String> elements(int id, String alternativa) {
        List<String> names = new ArrayList<>();
        // Filters on descricaoAlternativa; a plan created in the editor stores "Plano A", while
        // the stored plan 501 uses "A".
        for (JsonElement e : plan(id).getAsJsonArray("planElements")) {
            if (e.getAsJsonObject().get("descricaoAlternativa").getAsString().equals(alternativa)) names.add(e.getAsJsonObject().get("descricaoElemento").getAsString());
        }
        return names;
    }

    private JsonObject element(int id, int index) {
        // The index runs over all stored elements of the plan, across alternatives, in stored
        // order.
        return plan(id).getAsJsonArray("planElements").get(index).getAsJsonObject();
    }

    private VirtualGymManageTrainPlanAtivity newPlan(VirtualGymTrainingPlanHistoryActivity history) {
        // Unlike edit, this does not wait for rows, because a new plan has nothing to load.
        shadowOf(history).clickMenuItem(R.id.itemAddTrainPlan);
        return open(VirtualGymManageTrainPlanAtivity.class, shadowOf(history).getNextStartedActivity());
    }

    private VirtualGymManageTrainPlanAtivity edit(VirtualGymTrainingPlanHistoryActivity history) throws InterruptedException {
        // Row 0 is the newest plan; the editor is ready only once more than one row shows, since
        // the loaded plan fills the list.
        row(history.findViewById(R.id.listViewTrainPlan), 0).findViewById(R.id.buttonEdit).performClick();
        VirtualGymManageTrainPlanAtivity editor = open(VirtualGymManageTrainPlanAtivity.class, shadowOf(history).getNextStartedActivity());
        waitFor(() -> shownRows(rows(editor)) > 1);
        return editor;
    }

    /** The history of client 1001, whose current plan 501 ends next month. */
    private VirtualGymTrainingPlanHistoryActivity historyWithCurrentPlan() throws InterruptedException {
        // Moving the end date to one month after today keeps plan 501 current whenever the tests
        // run, so its edit button opens the editor directly instead of asking as for an old plan.
        plan(501).getAsJsonObject("planInfo").addProperty("dataFim", LocalDate.now().plusMonths(1).toString());
        return openHistory();
    }

    @Test
    public void aNewPlanIsStoredAsBuiltInTheEditorAndOpensOnThePlanScreen() throws Exception {
        VirtualGymTrainingPlanHistoryActivity history = openHistory();
        VirtualGymManageTrainPlanAtivity editor = newPlan(history);
        // The client already has two plans, so the new one is the third.
        assertEquals("3º Esquema", ((TextView) editor.findViewById(R.id.textViewNumber)).getText().toString());

        editor.findViewById(R.id.imageButtonEditGeneralInfo).performClick();
        subScreen(editor, VirtualGymManageTrainPlanGeneralInfoAtivity.class, form -> {
            ((EditText) form.findViewById(R.id.editTextNomeGeral)).setText("Força e cardio");
            ((EditText) form.findViewById(R.id.editTextNotasCliente)).setText("Beber água");
            form.findViewById(R.id.buttonGuardarGeral).performClick();
        });
        assertTrue(((TextView) editor.findViewById(R.id.textViewName)).getText().toString().startsWith("Força e cardio"));

        tap(editor, 0, 0);
        choose(0); // create a phase
        choose(0); // Aquecimento
        tap(editor, 0, R.id.imageViewOptions);
        choose(0); // add exercises to the phase
        pick(editor, 1, 0); // Cardio: Passadeira
        tap(editor, 0, 0); // open the phase
        // With the phase opened, its element follows it, then the phase's ADD row at 2 and the
        // alternative's ADD row at 3.
        assertEquals(Arrays.asList("Aquecimento", "Passadeira", ADD, ADD), shown(editor));
        tap(editor, 1, R.id.imageViewEditExercise);
        subScreen(editor, VirtualGymManageExercisesValuesActivity.class, values -> {
            // Child 0 is the first parameter row, which must be ticked before its value is kept.
            View tempo = ((LinearLayout) values.findViewById(R.id.linearLayoutParametros)).getChildAt(0);
            tempo.findViewById(R.id.checkboxParametro).performClick();
            ((EditText) tempo.findViewById(R.id.editTextValorParametro)).setText("15");
            values.findViewById(R.id.buttonGuardarValores).performClick();
        });
        // Row 3 is the alternative's ADD, so the chosen set lands at 3 and that ADD moves to 4,
        // tapped next.
        tap(editor, 3, 0);
        choose(3); // an existing set
        pick(editor, null, 0);
        tap(editor, 4, 0);
        choose(2); // group classes
        pick(editor, null, 1);
        assertEquals(Arrays.asList("Aquecimento", "Passadeira", ADD, "Circuito de core", "Body Pump", ADD), shown(editor));
        save(editor);

        // The store is expected to give the created plan id 603, which the refused-save test
        // checks was never stored.
        JsonObject plan = plan(603);
        assertEquals("Força e cardio", plan.getAsJsonObject("planInfo").get("descricao").getAsString());
        assertEquals("Beber água", plan.getAsJsonObject("planInfo").get("observacoes").getAsString());
        assertEquals(1001, plan.getAsJsonObject("planInfo").get("fk_numSocio").getAsInt());
        assertEquals("Aquecimento", plan.getAsJsonArray("planPhases").get(0).getAsJsonObject().get("descricaoFase").getAsString());
        assertEquals(Arrays.asList("Passadeira", "Circuito de core", "Body Pump"), elements(603, "Plano A"));
        assertEquals("Aquecimento", element(603, 0).get("descricaoFase").getAsString());
        assertEquals("15", element(603, 0).getAsJsonArray("prescriptionValues").get(0).getAsJsonObject().get("valorPrescrito").getAsString());
        // The chosen set is stored with its own element list, here headed by Burpees.
        assertEquals("Burpees", element(603, 1).getAsJsonArray("setElementsList").get(0).getAsJsonObject().get("descricaoElemento").getAsString());
        assertEquals("groupClass", element(603, 2).get("elementTag").getAsString());
        assertEquals("O plano de treino foi criado.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        VirtualGymTrainingPlanHistoryActivity again = open(VirtualGymTrainingPlanHistoryActivity.class, history.getIntent());
        waitFor(() -> shownRows(again.findViewById(R.id.listViewTrainPlan)) == 3);
        row(again.findViewById(R.id.listViewTrainPlan), 0).findViewById(R.id.openPlan).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        VirtualGymListExercisesActivity screen = TrainingPlanTest.openPlan(shadowOf(again).getNextStartedActivity());
        // The exercise screen lists the Passadeira and the set's Burpees, with neither the set's
        // name nor the group class.
        assertEquals(Arrays.asList("Passadeira", "Burpees"), TrainingPlanTest.titles(screen));
    }

    @Test
    @Config(qualifiers = "h1200dp") // every row laid out, for the drag
    public void editingAPlanChangesItsValuesOrderAndElements() throws Exception {
        VirtualGymManageTrainPlanAtivity editor = edit(historyWithCurrentPlan());
        assertEquals("Editar plano de treino", editor.getSupportActionBar().getTitle().toString());
        // The phase starts closed, so only its title row shows.
        assertEquals(Arrays.asList("Supino plano", "Agachamento livre", "Aquecimento", ADD), shown(editor));
        tap(editor, 0, R.id.imageViewEditExercise);
        subScreen(editor, VirtualGymManageExercisesValuesActivity.class, values -> {
            // Child 2 is Supino's third parameter; after the drag Supino is stored second, which
            // is why the 45 is read from element 1, value 2.
            View carga = ((LinearLayout) values.findViewById(R.id.linearLayoutParametros)).getChildAt(2);
            ((EditText) carga.findViewById(R.id.editTextValorParametro)).setText("45");
            values.findViewById(R.id.buttonGuardarValores).performClick();
        });
        // Dropping row 1 on row 0 puts Agachamento livre first.
        drag(editor, 1, 0);
        tap(editor, 2, 0); // open the phase
        assertEquals(Arrays.asList("Agachamento livre", "Supino plano", "Aquecimento", "Burpees", "Passadeira", "Alongamento dos isquiotibiais", ADD, ADD), shown(editor));
        // Row 3 is Burpees, the phase's first element.
        tap(editor, 3, R.id.imageViewDeleteExercise);
        save(editor);

        assertEquals(Arrays.asList("Agachamento livre", "Supino plano", "Passadeira", "Alongamento dos isquiotibiais"), elements(501, "A"));
        assertEquals("45", element(501, 1).getAsJsonArray("prescriptionValues").get(2).getAsJsonObject().get("valorPrescrito").getAsString());
        // Alternative B is not touched by this edit and keeps its elements.
        assertEquals(Arrays.asList("Circuito de core", "Pilates", "Bicicleta vertical", "Body Pump"), elements(501, "B"));
        assertEquals("Aquecimento", plan(501).getAsJsonArray("planPhases").get(0).getAsJsonObject().get("descricaoFase").getAsString());
    }

    @Test
    public void anElementCanBeDuplicatedSwappedAndGivenEquivalents() throws Exception {
        VirtualGymTrainingPlanHistoryActivity history = historyWithCurrentPlan();
        VirtualGymManageTrainPlanAtivity editor = edit(history);
        tap(editor, 0, R.id.imageViewOptions);
        popup(R.id.itemRepExe);
        tap(editor, 3, R.id.imageViewOptions);
        popup(R.id.itemChangeExe);
        pick(editor, null, 0); // the other weights exercise
        tap(editor, 0, R.id.imageViewOptions);
        popup(R.id.itemAddEq);
        pick(editor, null, 0);
        tap(editor, 0, 0); // open Supino: its equivalent shows below it
        // The equivalent shows under Supino, and the changed element follows the phase.
        assertEquals(Arrays.asList("Supino plano", "Agachamento livre", "Agachamento livre", "Aquecimento", "Agachamento livre", ADD), shown(editor));
        save(editor);

        assertEquals(Arrays.asList("Supino plano", "Agachamento livre", "Agachamento livre", "Burpees", "Passadeira", "Alongamento dos isquiotibiais", "Agachamento livre"), elements(501, "A"));
        // These asserts pin stored index 1 to a pais entry of 22 and no prescription values.
        assertEquals(22, element(501, 1).getAsJsonArray("pais").get(0).getAsInt());
        assertEquals(0, element(501, 1).getAsJsonArray("prescriptionValues").size());
        assertEquals(31, element(501, 6).get("fk_idExercicios").getAsInt());
        // The added equivalent is stored last, with exercise 31 and a negative elementId, as
        // asserted for an element that was just created.
        assertTrue(element(501, 6).get("elementId").getAsInt() < 0);

        // A newly added exercise given an equivalent: the equivalent names it in pais.
        VirtualGymManageTrainPlanAtivity again = edit(history);
        // The reopened editor shows the phase closed, so row 4 is this alternative's ADD row.
        tap(again, 4, 0); // add to the alternative
        choose(1); // add exercises
        pick(again, 1, 0); // Cardio: Passadeira
        tap(again, 4, R.id.imageViewOptions); // the new Passadeira
        popup(R.id.itemAddEq);
        pick(again, null, 0); // Bicicleta vertical
        save(again);
        // The new exercise and its equivalent are stored after the seven existing elements, and
        // the equivalent's pais holds the new element's id.
        assertEquals(element(501, 7).get("elementId"), element(501, 8).getAsJsonArray("pais").get(0));
    }

    @Test
    public void anOldPlanOffersToCreateANewPlanFromIt() throws Exception {
        VirtualGymTrainingPlanHistoryActivity history = openHistory();
        ListView list = history.findViewById(R.id.listViewTrainPlan);
        row(list, 1).findViewById(R.id.buttonEdit).performClick();
        // NEUTRAL on an old plan starts nothing.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertNull(shadowOf(history).getNextStartedActivity());

        row(list, 1).findViewById(R.id.buttonEdit).performClick();
        answer(DialogInterface.BUTTON_POSITIVE); // create a new one
        Intent intent = shadowOf(history).getNextStartedActivity();
        // The default of true means that a missing extra also fails this check.
        assertFalse(intent.getBooleanExtra("edit", true));
        VirtualGymManageTrainPlanAtivity editor = open(VirtualGymManageTrainPlanAtivity.class, intent);
        assertEquals("Criar plano de treino", editor.getSupportActionBar().getTitle().toString());
        assertTrue(((TextView) editor.findViewById(R.id.textViewName)).getText().toString().startsWith("Adaptação"));
    }

    @Test
    public void predefinedPlansLoadFromTheMenu() throws Exception {
        VirtualGymManageTrainPlanAtivity editor = newPlan(openHistory());
        Menu menu = new MenuBuilder(editor);
        // The menu is built and filled by hand, and the plan titles arrive later, so the test
        // waits for one of them.
        editor.onCreateOptionsMenu(menu);
        waitFor(() -> titled(menu, "Força do clube") != null);
        assertNull(titled(menu, "Plano do Rui"));
        assertFalse(menu.findItem(R.id.itemSaveAsPreDefined).isVisible());
        // Club plans sit two levels deep: the club-plans submenu, then a submenu per club.
        assertNotNull(titled(titled(titled(menu, "Planos pré-definidos do clube").getSubMenu(), "EVOC Lisboa").getSubMenu(), "Força do clube"));

        // A new, unchanged plan loads the personal plan without asking.
        editor.onOptionsItemSelected(titled(titled(menu, "Os meus planos pré-definidos").getSubMenu(), "Iniciação"));
        waitFor(() -> shown(editor).equals(Arrays.asList("Bicicleta vertical", ADD)));

        // The editor now holds a loaded plan, so a club plan asks before replacing it.
        editor.onOptionsItemSelected(titled(menu, "Força do clube"));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shown(editor).equals(Arrays.asList("Agachamento livre", ADD)));
    }

    @Test
    public void leavingWithChangesAsksToSaveDiscardOrStay() throws Exception {
        VirtualGymTrainingPlanHistoryActivity history = historyWithCurrentPlan();
        VirtualGymManageTrainPlanAtivity unchanged = newPlan(history);
        // A new, unchanged plan leaves at once with no dialog.
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        VirtualGymManageTrainPlanAtivity editor = edit(history);
        tap(editor, 1, R.id.imageViewDeleteExercise);
        leave(editor, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(editor.isFinishing());
        leave(editor, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(editor.isFinishing());
        // Discarding leaves the stored order exactly as it was, with the phase's elements first.
        assertEquals(Arrays.asList("Burpees", "Passadeira", "Supino plano", "Agachamento livre", "Alongamento dos isquiotibiais"), elements(501, "A"));

        VirtualGymManageTrainPlanAtivity again = edit(history);
        tap(again, 1, R.id.imageViewDeleteExercise);
        leave(again, DialogInterface.BUTTON_POSITIVE);
        waitFor(again::isFinishing);
        // Saving writes the remaining plain element before the phase's elements.
        assertEquals(Arrays.asList("Supino plano", "Burpees", "Passadeira", "Alongamento dos isquiotibiais"), elements(501, "A"));
    }

    @Test
    public void anExpiredTokenIsRenewedToLoadAndToSaveThePlan() throws Exception {
        VirtualGymTrainingPlanHistoryActivity history = historyWithCurrentPlan();
        // Tokens are expired once before loading the plan and again before saving it, so renewal
        // is needed for both requests.
        server.expireTokens();
        AccessTokenUtilities.maxRequest = 0;
        VirtualGymManageTrainPlanAtivity editor = edit(history);
        assertEquals(Arrays.asList("Supino plano", "Agachamento livre", "Aquecimento", ADD), shown(editor));

        server.expireTokens();
        AccessTokenUtilities.maxRequest = 0;
        tap(editor, 1, R.id.imageViewDeleteExercise);
        save(editor);
        assertEquals(Arrays.asList("Supino plano", "Burpees", "Passadeira", "Alongamento dos isquiotibiais"), elements(501, "A"));
    }

    @Test
    public void aPlanEndingBeforeItStartsIsRefusedAndTheEditorStays() throws Exception {
        VirtualGymManageTrainPlanAtivity editor = newPlan(openHistory());
        editor.findViewById(R.id.imageButtonEditGeneralInfo).performClick();
        subScreen(editor, VirtualGymManageTrainPlanGeneralInfoAtivity.class, form -> {
            ((EditText) form.findViewById(R.id.editTextNomeGeral)).setText("Recuperação");
            ((EditText) form.findViewById(R.id.editTextFim)).setText("2020-01-31");
            form.findViewById(R.id.buttonGuardarGeral).performClick();
        });
        // Clicked here rather than through save, because the editor must stay open.
        editor.findViewById(R.id.buttonGuardar).performClick();
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("A data de fim é anterior à data de início."));
        assertFalse(editor.isFinishing());
        // The refused plan never reaches the store.
        assertNull(plan(603));
    }
}
