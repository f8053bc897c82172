/*
 * Drives the clients section of the main screen after login against the test server's JSON store.
 * The section is exercised through paging, searching by number and by name, the filter dialog, the
 * stored filter and the toggle, changing a responsible, the row menu's entries, expired and failed
 * token renewal, and empty results. Tests edit server.store before or during a run, and some read
 * it back afterwards to check what the app sent. The helpers share the main and list fields that
 * start() sets, so every test calls start() before touching the list. Waits poll because replies
 * arrive asynchronously.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrevan.EVOCHealthClub.library.LoginUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The clients section: browse, search, filter, change a responsible, the client menu. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest extends AppTestBase {

    /**
     * Set by start(); list is reassigned when the section is reopened and replaces its list view.
     */
    private MainActivity main;
    private ListView list;

    /**
     * Logs in and keeps the clients list view; every helper that reads rows needs this to have
     * run.
     */
    private void start() throws InterruptedException {
        main = login();
        list = main.findViewById(R.id.listUsersListView);
    }

    /**
     * Builds a fresh row view from the adapter rather than reading the one on screen, so any
     * loaded position can be read whether or not it is scrolled into view.
     */
    private String rowText(int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Collects the name of every adapter row in order, for comparing against expected lists and
     * for counting duplicates.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(rowText(i, R.id.itemTextViewNome));
        return names;
    }

    /**
     * Returns the store's own JsonObject rather than a copy, so changing it changes what the
     * server serves later. It returns null when no client has the number.
     */
    private JsonObject client(int numSocio) {
        for (JsonElement e : server.store.getAsJsonArray("clients")) {
            if (e.getAsJsonObject().get("numSocio").getAsInt() == numSocio) return e.getAsJsonObject();
        }
        return null;
    }

    /** Waits until the list is loaded again and shows the given number of rows. */
    private void waitForRows(int count) throws InterruptedException {
        // Also requires that no progress dialog is showing, so that a reload expecting the same
        // count it already shows, such as 30 before and after, is not taken as finished before it
        // runs.
        waitFor(() -> shownRows(list) == count && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    /** Taps a client's row and picks the entry with this label from its menu. */
    private void choose(int position, String label) {
        // The row's position is passed as both the view position and the id argument is 0; the
        // menu that opens is then searched by its label.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Picks by label rather than by index, so the test follows the menu's text whatever order
        // the entries take.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(label));
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Native graphics make text wrap as on a device, which the row-height check below depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void browsePageByPageSearchByNumberAndNameClearAndReload() throws Exception {
        JsonArray clients = server.store.getAsJsonArray("clients");
        // Adds 25 clients, 2001 to 2025, each a deep copy of client 1003 so that renumbering and
        // renaming them leaves 1003 untouched. With the 5 stored clients this makes 30: a first
        // page of 25, and 5 more after scrolling.
        for (int n = 2001; n <= 2025; n++) {
            JsonObject extra = client(1003).deepCopy();
            extra.addProperty("numSocio", n);
            extra.addProperty("nome", "Cliente " + n);
            clients.add(extra);
        }
        start();
        assertEquals(25, shownRows(list));
        // A row measured as the list measures it (its width, any height; NATIVE graphics wrap text
        // as a device does) is far shorter than the list.
        View row = list.getAdapter().getView(0, null, list);
        // A height spec of 0 is UNSPECIFIED with size 0, so the row takes its natural height at
        // the list's exact width.
        row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), 0);
        assertTrue(row.getMeasuredHeight() < list.getHeight());
        // Scrolling to the end asks for the next page.
        list.setSelection(24);
        // Scrolling to row 24, the last of the first page, should load the second page: 25 plus 5
        // rows.
        waitForRows(30);
        assertEquals("Cliente 2025", rowText(29, R.id.itemTextViewNome));

        EditText search = main.findViewById(R.id.inputSearch);
        search.setText("1002");
        // Only a key-down Enter is sent here, which is enough to start a search by member number.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForRows(1);
        assertEquals("Marta Santos", rowText(0, R.id.itemTextViewNome));

        // A real Enter press sends key down and key up: the search runs once, each client shows once.
        search.setText("Cliente 201");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // "Cliente 201" matches 2010 to 2019, which is 10 names. If the search ran on both key
        // down and key up, the rows would be doubled to 20 while the distinct names stayed at 10,
        // so both counts are checked.
        drainReplies();
        assertEquals(10, names().stream().distinct().count());
        assertEquals(10, shownRows(list));

        // A name is searched a second after the last keystroke, words in any order, accents ignored.
        search.setText("pereira joao");
        // No Enter is sent; advancing the main looper's clock by one second is what lets the
        // delayed search run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForRows(1);
        assertEquals("João Pereira", rowText(0, R.id.itemTextViewNome));

        // The refresh button should empty the search box and bring back the 30 rows loaded before
        // searching.
        main.findViewById(R.id.buttonRefresh).performClick();
        waitForRows(30);
        assertEquals("", search.getText().toString());

        // The reload asks again for the pages loaded so far and shows them once.
        client(1001).addProperty("nome", "João Pereira Lopes");
        shadowOf(main).clickMenuItem(R.id.refreshItem);
        waitForRows(30);
        assertEquals("João Pereira Lopes", rowText(0, R.id.itemTextViewNome));
    }

    @Test
    public void filterWithTheDialogWithAStoredFilterAndWithTheToggle() throws Exception {
        start();
        shadowOf(main).clickMenuItem(R.id.calendartype_filter);
        // The filter dialog is the support-library AlertDialog, not the framework one the other
        // helpers read.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout rows = dialog.findViewById(R.id.linearLayoutDinamicFilters);
        // Rows: Sexo, Masculino, Feminino, Responsável, Ana - 7, Rui - 9, Ordenar, its key, its direction.
        ((CheckBox) rows.getChildAt(1)).setChecked(false);
        ((RadioGroup) rows.getChildAt(7)).getChildAt(1).performClick();
        ((RadioGroup) rows.getChildAt(8)).getChildAt(1).performClick();
        // Unticking one sex and choosing the second option of the sort key and of the direction
        // should leave two clients in that order.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(2);
        assertEquals(List.of("Sofia Rodrigues", "Marta Santos"), names());

        // The stored filter from the submenu: Ana's own clients.
        shadowOf(main).clickMenuItem(101);
        waitForRows(2);
        assertEquals(List.of("João Pereira", "Sofia Rodrigues"), names());
        // The title and the toggle label change with the stored filter, and the label carries the
        // row count in brackets.
        assertEquals("Os meus clientes", main.getSupportActionBar().getTitle().toString());
        Button clube = main.findViewById(R.id.botaoClube);
        Button prof = main.findViewById(R.id.botaoProf);
        assertEquals("OS MEUS CLIENTES (2)", prof.getText().toString());

        // The club toggle drops the stored filter and goes back to all 5 clients, updating its own
        // label and the title.
        clube.performClick();
        waitForRows(5);
        assertEquals("CLIENTES DO CLUBE (5)", clube.getText().toString());
        assertEquals("Clientes do clube", main.getSupportActionBar().getTitle().toString());
    }

    /** Rui works at gym 1 too, so there is someone else to choose. */
    private void ruiAtLisboa() {
        // Adds gym 1 to employee 9's gyms in the store. Callers run this before start() so that
        // the employee list loaded for the dialog includes Rui.
        for (JsonElement e : server.store.getAsJsonArray("employees")) {
            if (e.getAsJsonObject().get("numFuncionario").getAsString().equals("9")) e.getAsJsonObject().getAsJsonArray("gyms").add(1);
        }
    }

    /** Opens the change-responsible dialog of the first row and picks an employee and an area. */
    private android.support.v7.app.AlertDialog pickResponsible(int employee, int area) throws InterruptedException {
        // Uses row 0, which is client 1001 according to the store checks that follow.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewChangeManager).performClick();
        // The dialog appears only after its employees have loaded, so the helper polls for it
        // before touching the spinners.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(employee);
        ((Spinner) dialog.findViewById(R.id.spinner2)).setSelection(area);
        // Runs the main looper so the spinners' selection callbacks fire before the positive
        // button reads them.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper again so whatever the button posts, a confirmation dialog or a
        // toast, is present when the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void changeAClientsResponsible() throws Exception {
        ruiAtLisboa();
        start();
        // Before the change, the row lists Ana as responsible for the exercise room.
        assertTrue(rowText(0, R.id.itemTextViewEmail).contains("Sala de exercício: Ana"));
        // Employees: placeholder, Ana - 7, Rui - 9; areas: placeholder, Acompanhamento, Comercial, Sala de exercício.
        pickResponsible(2, 3);
        AlertDialog confirm = latestDialog();
        assertEquals("Queres alterar o responsável da área Sala de exercício do cliente João Pereira para Rui?",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a dialog that is neither the confirmation nor a progress dialog, which is the
        // result message.
        waitFor(() -> latestDialog() != confirm && !(latestDialog() instanceof ProgressDialog));
        assertEquals("Responsável alterado.", shadowOf(latestDialog()).getMessage().toString());
        // A single manager entry holding employee 9 shows that the responsible was replaced, not
        // added alongside Ana.
        JsonArray managers = client(1001).getAsJsonArray("managers");
        assertEquals(1, managers.size());
        assertEquals(9, managers.get(0).getAsJsonObject().get("numFuncionario").getAsInt());

        // Its OK loads the list again.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reload is asynchronous, so the test polls until row 0 shows the new responsible.
        waitFor(() -> rowText(0, R.id.itemTextViewEmail).contains("Sala de exercício: Rui"));
    }

    @Test
    public void confirmingWithNoEmployeeChosenIsRefused() throws Exception {
        ruiAtLisboa();
        start();
        // Employee index 0 is the placeholder, so the dialog must refuse it.
        android.support.v7.app.AlertDialog dialog = pickResponsible(0, 3);
        assertEquals("Escolhe um funcionário", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // The dialog closes with only a toast, and the store still names employee 7, so nothing
        // was sent.
        assertEquals(7, client(1001).getAsJsonArray("managers").get(0).getAsJsonObject().get("numFuncionario").getAsInt());
    }

    @Test
    public void theClientMenuOpensEachEntrysScreen() throws Exception {
        start();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Cliente n.º 1001", shadowOf(latestDialog()).getTitle().toString());
        assertEquals(List.of("Criar tarefa", "Plano de treino", "Histórico de planos de treino", "Avaliações físicas", "Questionário PAR-Q", "Cancelar"),
                Arrays.stream(shadowOf(latestDialog()).getItems()).map(CharSequence::toString).toList());

        choose(0, "Criar tarefa");
        // Only this entry and the training-plan entry wait for a started screen, because both
        // start it after a reply; the later entries are read straight after the pick.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent task = shadowOf(main).getNextStartedActivity();
        assertEquals(VirtualGymTaskEditorActivity.class.getName(), task.getComponent().getClassName());
        assertFalse(task.getBooleanExtra("edit", true));
        // The member number is compared as a boxed int here, while the plan, history and
        // evaluation screens receive it as a String.
        assertEquals(1001, task.getExtras().get("numSocio"));
        // The task-type descriptions are filled into a static list on the editor class while this
        // entry loads.
        assertEquals("Aula experimental", VirtualGymTaskEditorActivity.todosTiposTarefasDescs.get(2));

        choose(0, "Plano de treino");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent plan = shadowOf(main).getNextStartedActivity();
        assertEquals(VirtualGymListExercisesActivity.class.getName(), plan.getComponent().getClassName());
        assertEquals("1001", plan.getStringExtra("numSocio"));
        assertEquals("501", plan.getStringExtra("id_planoTreino"));

        choose(0, "Histórico de planos de treino");
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(VirtualGymTrainingPlanHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(List.of("1001", "2", "501"), List.of(history.getStringExtra("numSocio"), history.getStringExtra("numEsquema"), history.getStringExtra("id_planoTreino")));

        choose(0, "Avaliações físicas");
        Intent evaluations = shadowOf(main).getNextStartedActivity();
        assertEquals(VirtualGymPhysicalEvaluationActivity.class.getName(), evaluations.getComponent().getClassName());
        assertEquals(List.of("1001", "M"), List.of(evaluations.getStringExtra("numSocio"), evaluations.getStringExtra("sex")));

        choose(0, "Questionário PAR-Q");
        Intent inquiry = shadowOf(main).getNextStartedActivity();
        assertEquals(VirtualGymInquiryHistoryActivity.class.getName(), inquiry.getComponent().getClassName());
        // The expected age is computed from the client's birth date with Period, so it stays right
        // on any day the test runs.
        String age = String.valueOf(Period.between(LocalDate.of(1988, 6, 21), LocalDate.now()).getYears());
        assertEquals(List.of("1001", "M", age), List.of(inquiry.getStringExtra("numSocio"), inquiry.getStringExtra("sex"), inquiry.getStringExtra("age")));
        assertEquals(1, inquiry.getIntExtra("idTipoQuestionario", 0));
        assertEquals("Questionário PAR-Q", inquiry.getStringExtra("title"));
    }

    @Test
    public void expiredTokensAreRenewedAndTheFiltersAndTaskTypesAskedAgain() throws Exception {
        start();
        // Tokens expire before the section is reopened, so loading its filters must renew them
        // first.
        server.expireTokens();
        shadowOf(main).clickMenuItem(R.id.section_clients);
        // Reopening the section replaces the list view, so the wait requires a new view holding 5
        // rows, and the field is updated after it.
        waitFor(() -> main.findViewById(R.id.listUsersListView) != list && shownRows(main.findViewById(R.id.listUsersListView)) == 5);
        list = main.findViewById(R.id.listUsersListView);

        // A second expiry forces the task-type load behind "Criar tarefa" to renew the token as
        // well.
        server.expireTokens();
        choose(0, "Criar tarefa");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(1001, shadowOf(main).getNextStartedActivity().getExtras().get("numSocio"));
    }

    @Test
    public void aFailedTokenRenewalWhileLoadingEmployeesLogsOut() throws Exception {
        start();
        server.expireTokens();
        // The first employee's password is changed in the store so that renewing with the saved
        // credentials fails.
        server.store.getAsJsonArray("employees").get(0).getAsJsonObject().addProperty("password", "mudada");
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewChangeManager).performClick();
        // The failed renewal should finish the main screen, start the login screen and remove the
        // saved password.
        waitFor(main::isFinishing);
        assertEquals(VirtualGymMainLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(prefs().getString("password", null));
    }

    @Test
    public void aSearchWithNoMatchShowsTheServersTitleAndMessage() throws Exception {
        start();
        EditText search = main.findViewById(R.id.inputSearch);
        search.setText("Zé Ninguém");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Waits past the progress dialog to the server's reply dialog, whose title and message are
        // checked and which comes with an empty list.
        waitFor(() -> !(latestDialog() instanceof ProgressDialog));
        assertEquals("Pesquisa", shadowOf(latestDialog()).getTitle().toString());
        assertEquals("Não foram encontrados clientes.", shadowOf(latestDialog()).getMessage().toString());
        assertEquals(0, shownRows(list));
    }

    @Test
    public void withSeveralPlansOneIsChosenAndWithNoneTheEmployeeIsTold() throws Exception {
        start();
        // Row 3 is client 1004, who has two active plans, so a chooser with two entries opens
        // instead of the plan screen; picking the second starts plan 505.
        choose(3, "Plano de treino");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog plans = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = plans.findViewById(R.id.spinner);
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        plans.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent plan = shadowOf(main).getNextStartedActivity();
        assertEquals(List.of("1004", "505"), List.of(plan.getStringExtra("numSocio"), plan.getStringExtra("id_planoTreino")));

        // Row 2 has no active plan, so a toast appears and no screen is started.
        choose(2, "Plano de treino");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("O cliente não tem planos de treino ativos.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withNoTaskTypesTheLoadingDialogCloses() throws Exception {
        // JsonObject.add replaces the stored task types with an empty array.
        server.store.add("taskTypes", new JsonArray());
        start();
        choose(0, "Criar tarefa");
        // Right after the pick, the latest dialog must be the loading one; the cast fails
        // otherwise. With no task types it should close without starting the editor.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aProtectedClientOffersOnlyCancelAndWithoutNewInquiriesTheAnamnesisOpens() throws Exception {
        // The store flag and the static LoginUtilities flag are both turned off before login, so
        // the menu offers the anamnesis form instead of the PAR-Q entries.
        server.store.addProperty("newInquiry", 0);
        LoginUtilities.newInquiry = false;
        start();
        // Row 4 is a protected client whose menu holds only Cancel.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 0);
        assertEquals(List.of("Cancelar"), Arrays.stream(shadowOf(latestDialog()).getItems()).map(CharSequence::toString).toList());

        // Row 1 is client 1002, female and born in 1979, whose menu now includes the anamnesis
        // form.
        choose(1, "Ficha de anamnese");
        Intent anamnesis = shadowOf(main).getNextStartedActivity();
        assertEquals(VirtualGymFichaAnamneseActivity.class.getName(), anamnesis.getComponent().getClassName());
        String age = String.valueOf(Period.between(LocalDate.of(1979, 12, 3), LocalDate.now()).getYears());
        assertEquals(List.of("1002", "F", age), List.of(anamnesis.getStringExtra("numSocio"), anamnesis.getStringExtra("sex"), anamnesis.getStringExtra("age")));
        // The title travels as a string resource id in an int extra, not as text.
        assertEquals(R.string.VirtualGymListUsersActivity_4, anamnesis.getIntExtra("title", 0));
    }
}
