/*
 * Drives the exercise data-entry screen under Robolectric, reaching it from a training plan opened
 * with helpers from TrainingPlanTest and checking each outcome both on screen and in the JSON held
 * in server.store. The record helper opens the plan at most once per test. It clicks a row's
 * register button, keeps the started intent in dataIntent and opens the entry screen from it.
 * Tests then read the history list through history, submit values through enter, look saved
 * records up by id with stored and find dialogs by title with shown. page repeats a chart
 * WebView's request over HTTP to read what it would display.
 */
package com.syrevan.EVOCHealthClub;

import static com.syrevan.EVOCHealthClub.TrainingPlanTest.lastRecords;
import static com.syrevan.EVOCHealthClub.TrainingPlanTest.openPlan;
import static com.syrevan.EVOCHealthClub.TrainingPlanTest.planIntent;
import static com.syrevan.EVOCHealthClub.TrainingPlanTest.row;
import static com.syrevan.EVOCHealthClub.TrainingPlanTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.CountdownTimerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/** Recording a client's exercise data, its history, the countdowns and the evolution charts. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseDataTest extends AppTestBase {

    /**
     * Shared between record and the tests: a test that opens the plan itself before calling record
     * gets that same plan reused, and tests read its rows afterwards to check the last recorded
     * values.
     */
    private VirtualGymListExercisesActivity plan;
    /**
     * Kept so that receiveResult can hand the entry screen's result back to the plan with the very
     * intent that started it.
     */
    private Intent dataIntent;

    /** The data entry of the plan's exercise at this row, once its history is shown. */
    private VirtualGymInsertDataActivity record(int position) throws InterruptedException {
        // Lazy open, so only the first record call in a test builds the plan.
        if (plan == null) plan = openPlan(planIntent(this));
        row(plan, R.id.listExercisesListView, position).findViewById(R.id.itemButtonRegistar).performClick();
        // The click is expected to have started the entry screen, and this takes the intent it
        // used.
        dataIntent = shadowOf(plan).getNextStartedActivity();
        VirtualGymInsertDataActivity data = open(VirtualGymInsertDataActivity.class, dataIntent);
        // Returning before the history adapter exists would let history count the rows of a list
        // that has not loaded yet.
        waitFor(() -> ((ListView) data.findViewById(R.id.listViewHistoricByParameter)).getAdapter() != null);
        return data;
    }

    private static List<String> history(Activity data) {
        List<String> values = new ArrayList<>();
        // The bound comes from shownRows, so a list with nothing shown yields an empty result
        // rather than an error.
        for (int i = 0; i < shownRows(data.findViewById(R.id.listViewHistoricByParameter)); i++) {
            // Each entry is a row's value text such as "37.5 kg", newest first, as the tests'
            // expected lists show.
            values.add(text(row(data, R.id.listViewHistoricByParameter, i), R.id.textViewHistoricValor));
        }
        return values;
    }

    private static void enter(VirtualGymInsertDataActivity data, String value) {
        ((EditText) data.findViewById(R.id.editTextValor)).setText(value);
        // Calls the submit handler directly with a null view, so the text set just above is the
        // value that gets sent.
        data.inserirEvolucoesTreinoServidor(null);
    }

    private JsonObject stored(int id) {
        // A linear scan of the server's evolutionRecords array that returns the first record with
        // this id, or null once none matches, which is how a deletion is confirmed.
        for (JsonElement e : server.store.getAsJsonArray("evolutionRecords")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** A dialog on screen with this title (a wait dialog may have come up after it). */
    private static AlertDialog shown(String title) {
        // All shown dialogs are searched, not just the latest, since a later dialog may cover this
        // one; String.valueOf turns a null title into "null" instead of throwing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) return (AlertDialog) dialog;
        }
        return null;
    }

    private static String page(ShadowWebView web) throws Exception {
        // A real request to the URL the WebView last loaded, since ShadowWebView only records what
        // it was asked to load.
        HttpURLConnection connection = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        // Copies the extra headers the WebView loaded with, the bearer token among them, so the
        // server answers as it would have for the WebView.
        web.getLastAdditionalHttpHeaders().forEach(connection::setRequestProperty);
        // Any status other than 200 fails the test here, before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void pickAParameterSeeItsHistoryAndRecordAValueThatReachesAGoal() throws Exception {
        VirtualGymInsertDataActivity data = record(2);
        assertEquals("Supino plano", text(data.getWindow().getDecorView(), R.id.TextViewNomeExercicio));
        assertEquals("Carga", text(data.getWindow().getDecorView(), R.id.spinnerTipoValor));
        assertEquals(List.of("37.5 kg", "35 kg"), history(data));

        // Switching to the second parameter, which has no values, empties the list; switching back
        // must reload the same two values.
        data.findViewById(R.id.spinnerTipoValor).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> shownRows(data.findViewById(R.id.listViewHistoricByParameter)) == 0);
        assertEquals("Carga (RM)", text(data.getWindow().getDecorView(), R.id.spinnerTipoValor));
        data.findViewById(R.id.spinnerTipoValor).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> history(data).size() == 2);

        // The new value must come out first as "45 kg", and the input field must be left empty for
        // the next one.
        enter(data, "45");
        waitFor(() -> history(data).size() == 3);
        assertEquals("45 kg", history(data).get(0));
        assertEquals("", ((EditText) data.findViewById(R.id.editTextValor)).getText().toString());
        JsonObject saved = stored(4);
        // All seven fields are compared as one list, so a mismatch shows every value at once.
        assertEquals(List.of("1001", "30", "6", "3", "45", "7", "A"), List.of(saved.get("numSocio").getAsString(), saved.get("idExercicio").getAsString(),
                saved.get("fk_idRelacaoEvolucaoGruposTreino").getAsString(), saved.get("type").getAsString(), saved.get("valor").getAsString(),
                saved.get("fk_numFuncionario").getAsString(), saved.get("plano").getAsString()));
        AlertDialog goals = shown("Metas atingidas");
        // The expected day count follows the clock: a start date ten days before today gives 10,
        // so the message check holds on any day the test runs.
        long days = ChronoUnit.DAYS.between(LocalDate.of(2025, 10, 1), LocalDate.now());
        assertEquals("Parabéns! Meta atingida:\nSupino com 40 kg em " + days + " dia(s).\n", shadowOf(goals).getMessage().toString());

        // Back on the plan, the exercise's row shows the value as its last record.
        shadowOf(plan).receiveResult(dataIntent, shadowOf(data).getResultCode(), shadowOf(data).getResultIntent());
        // The entry screen must finish with RESULT_OK; once fed back, row 2 of the plan shows the
        // new value as its last record.
        assertEquals(Activity.RESULT_OK, shadowOf(data).getResultCode());
        assertEquals(List.of("45 kg"), lastRecords(row(plan, R.id.listExercisesListView, 2)));
    }

    @Test
    public void valuesAreRefusedWhenEmptyPastTheHeartRateLimitOrOutOfTheParametersRule() throws Exception {
        VirtualGymInsertDataActivity data = record(1);
        assertEquals("Passadeira", text(data.getWindow().getDecorView(), R.id.TextViewNomeExercicio));
        // Record count before any attempt, compared at the end to show that no refused value
        // reached the server.
        int records = server.store.getAsJsonArray("evolutionRecords").size();
        enter(data, "");
        assertEquals("Introduza um valor.", ShadowToast.getTextOfLatestToast());

        data.findViewById(R.id.spinnerTipoValor).performClick();
        // Item 2 is the heart-rate parameter, whose history holds a single value of 150 bpm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> history(data).equals(List.of("150 bpm")));
        // 230 exceeds the 220 bpm ceiling, so a toast refuses it before anything is sent.
        enter(data, "230");
        assertEquals("A F.C. máxima não pode ser superior a 220 bpm.", ShadowToast.getTextOfLatestToast());

        // A decimal is refused for this parameter with a dialog rather than a toast.
        enter(data, "150.5");
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Valor inválido", shadowOf(invalid).getTitle().toString());
        assertEquals("O valor introduzido não é válido.\nIntroduza um número inteiro.", shadowOf(invalid).getMessage().toString());
        // Runs anything queued on the main looper, so a request sent by mistake would show up in
        // the count below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(records, server.store.getAsJsonArray("evolutionRecords").size());
    }

    @Test
    public void aRecordedValueIsEditedAndDeleted() throws Exception {
        VirtualGymInsertDataActivity data = record(2);
        row(data, R.id.listViewHistoricByParameter, 0).findViewById(R.id.imageButtonHistoricEdit).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The edit dialog's view is the EditText, already filled with the newest value.
        EditText value = (EditText) shadowOf(edit).getView();
        assertEquals("37.5", value.getText().toString());
        value.setText("38");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> history(data).get(0).equals("38 kg"));
        // The newest value is the record with id 2, so the edit must reach it on the server.
        assertEquals("38", stored(2).get("valor").getAsString());

        // Deleting the newest value leaves the one before it as the plan row's last record.
        row(data, R.id.listViewHistoricByParameter, 0).findViewById(R.id.imageButtonHistoricDelete).performClick();
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja eliminar o registo de 38 kg (2025-10-20 18:40)?", shadowOf(delete).getMessage().toString());
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> history(data).equals(List.of("35 kg")));
        assertEquals("Registo eliminado.", ShadowToast.getTextOfLatestToast());
        assertNull(stored(2));
        // The plan row updates without any receiveResult call, so the change must reach it while
        // the entry screen is still open.
        assertEquals(List.of("35 kg"), lastRecords(row(plan, R.id.listExercisesListView, 2)));
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheHistoryRecordAndDeleteReplayed() throws Exception {
        // The plan is opened before the tokens expire, so that record reuses it and only the entry
        // screen's own requests meet stale tokens.
        plan = openPlan(planIntent(this));
        server.expireTokens();
        VirtualGymInsertDataActivity data = record(2);
        waitFor(() -> history(data).size() == 2);

        // Tokens expire again before the insert and again before the delete, so each of the three
        // requests has to renew the token and be replayed.
        server.expireTokens();
        enter(data, "39");
        waitFor(() -> history(data).size() == 3);

        server.expireTokens();
        // Row 2 is the oldest of the three values, held as record id 1.
        row(data, R.id.listViewHistoricByParameter, 2).findViewById(R.id.imageButtonHistoricDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the server removal and the shorter list are awaited, since each is a separate
        // outcome of the replayed delete.
        waitFor(() -> stored(1) == null);
        waitFor(() -> history(data).size() == 2);
    }

    @Test
    public void theDurationAndRestCountdownsRunPauseAndStop() throws Exception {
        VirtualGymInsertDataActivity data = record(0);
        TextView timer = data.findViewById(R.id.textViewTimer);
        // Row 0's exercise starts its duration countdown at 40 seconds.
        assertEquals("40", timer.getText().toString());
        data.findViewById(R.id.imageViewPlay).performClick();
        // Play only asks for the service; Robolectric does not run it, so the next line builds and
        // starts it by hand.
        assertEquals(CountdownTimerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        ServiceController<CountdownTimerService> service = Robolectric.buildService(CountdownTimerService.class).create().startCommand(0, 1);
        // Three one-second steps of the main looper bring the display from 40 to 37.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("37", timer.getText().toString());

        // Pause: the service stops, the remaining time stays and a new start goes on from it.
        data.findViewById(R.id.imageViewPlay).performClick();
        // Destroys the service that the pause click asked to stop; the display must keep 37
        // afterwards.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("37", timer.getText().toString());
        data.findViewById(R.id.imageViewPlay).performClick();
        // Starting again seeds the service's static seconds with the remaining 37, not the full
        // 40.
        assertEquals(37, CountdownTimerService.seconds);

        // Rest: switching stops the duration; its countdown runs to the end and shows its time again.
        data.findViewById(R.id.buttonRest).performClick();
        assertEquals("30", timer.getText().toString());
        data.findViewById(R.id.imageViewPlay).performClick();
        // The rest countdown starts at its own 30 seconds, separate from the duration.
        assertEquals(30, CountdownTimerService.seconds);
        // A second start command for the rest run, with its own start id.
        Robolectric.buildService(CountdownTimerService.class).create().startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("29", timer.getText().toString());
        // Twenty-nine more seconds take 29 down to 0, after which the display must show the full
        // rest time of 30 again.
        for (int i = 0; i < 29; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("30", timer.getText().toString());
    }

    @Test
    public void theEvolutionChartsLoadWithAFreshTokenForAWeekAMonthTwoMonthsAndThePlan() throws Exception {
        plan = openPlan(planIntent(this));
        // Through the one-exercise screen, which hands the plan on to the data entry.
        ((ListView) plan.findViewById(R.id.listExercisesListView)).performItemClick(row(plan, R.id.listExercisesListView, 2), 2, 2);
        VirtualGymMainActivity main = open(VirtualGymMainActivity.class, shadowOf(plan).getNextStartedActivity());
        main.findViewById(R.id.bt_registo).performClick();
        VirtualGymInsertDataActivity data = open(VirtualGymInsertDataActivity.class, shadowOf(main).getNextStartedActivity());
        waitFor(() -> history(data).size() == 2);
        enter(data, "41");
        waitFor(() -> history(data).size() == 3);

        // The token held before the charts open, kept to show that opening them renews it.
        String token = prefs().getString("accessToken", null);
        data.openChartsEvolution(null);
        VirtualGymChartsEvolutionActivity charts = open(VirtualGymChartsEvolutionActivity.class, shadowOf(data).getNextStartedActivity());
        ShadowWebView web = shadowOf((WebView) charts.findViewById(R.id.chartview));
        waitFor(() -> web.getLastLoadedUrl() != null);
        assertEquals("Carga", charts.getSupportActionBar().getTitle().toString());
        // The %d placeholder is the interval in days, filled with 7, 30 and 60 in turn.
        String url = Constants.BASE_URL + "charts/evolution.php?width=0&height=0&widthC=540&heightC=235&numSocio=1001&idExe=30&interval=%d&attribute=new&id=6&desc=Carga&unidade=kg";
        assertEquals(String.format(url, 7), web.getLastLoadedUrl());
        String fresh = prefs().getString("accessToken", null);
        assertFalse(fresh.equals(token));
        assertEquals("Bearer " + fresh, web.getLastAdditionalHttpHeaders().get("Authorization"));
        String week = page(web);
        // The week page must hold the value of 41 just entered and leave out the older 37.5 value.
        assertTrue(week.contains("Últimos 7 dias") && week.contains("<td>41</td>") && !week.contains("<td>37.5</td>"));

        charts.showLastMonth(null);
        waitFor(() -> web.getLastLoadedUrl().equals(String.format(url, 30)));
        charts.showLast2Month(null);
        waitFor(() -> web.getLastLoadedUrl().equals(String.format(url, 60)));
        assertTrue(page(web).contains("Últimos 60 dias"));

        shadowOf(charts).clickMenuItem(R.id.itemGeneralChart);
        waitFor(() -> web.getLastLoadedUrl().startsWith(Constants.URL_GERAL_CHARTS));
        // The plan view is queried by member number and plan id rather than by exercise.
        assertTrue(web.getLastLoadedUrl().endsWith("&numSocio=1001&id_planoTreino=501"));
        assertTrue(page(web).contains("Plano de treino 501"));
    }
}
