/*
 * Tests a client's current-plan screen end to end against the test server held by the base class:
 * reaching it from the client menu, listing a plan's exercises, stepping through them one at a
 * time, starting, recording and finishing a training, pictures and videos, token renewal and
 * refused replies. The static helpers open the plan and read rows, titles, last records and
 * picture colours as plain values, so each test can compare whole lists at once. Tests check both
 * what the screens show and what the server's JSON store holds after each call. Results of started
 * activities are delivered by hand through the shadows, because Robolectric only records an
 * activity start.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StandInServer;

/** A client's current plan: its exercises, one exercise at a time, starting and finishing a training. */
@RunWith(RobolectricTestRunner.class)
public class TrainingPlanTest extends AppTestBase {

    /** Logs in and follows "Plano de treino" in João Pereira's menu to the intent of his plan. */
    static Intent planIntent(AppTestBase test) throws InterruptedException {
        // Clicks the first client row through its rendered view, then chooses the menu entry by
        // its label rather than its position, and waits until the main screen has queued the start
        // it returns.
        MainActivity main = test.login();
        ListView clients = main.findViewById(R.id.listUsersListView);
        clients.performItemClick(clients.getAdapter().getView(0, null, clients), 0, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf("Plano de treino"));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Waits until rows are shown and the latest dialog, the one shown during loading, is no longer
     * showing; the check assumes such a dialog was shown, since getLatestDialog() is null
     * otherwise.
     */
    static VirtualGymListExercisesActivity openPlan(Intent intent) throws InterruptedException {
        VirtualGymListExercisesActivity plan = open(VirtualGymListExercisesActivity.class, intent);
        waitFor(() -> shownRows(plan.findViewById(R.id.listExercisesListView)) > 0 && !ShadowDialog.getLatestDialog().isShowing());
        return plan;
    }

    /**
     * Returns a freshly built view for that position, so it reflects the adapter's data at the
     * time of the call.
     */
    static View row(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Takes the count from shownRows and reads each row's title in order.
     */
    static List<String> titles(VirtualGymListExercisesActivity plan) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < shownRows(plan.findViewById(R.id.listExercisesListView)); i++) {
            titles.add(text(row(plan, R.id.listExercisesListView, i), R.id.itemTextViewTitle));
        }
        return titles;
    }

    /** The values a row shows under "last records". */
    static List<String> lastRecords(View row) {
        // Each child of the records layout holds one value in its textViewValue.
        ViewGroup records = row.findViewById(R.id.itemLinearLayoutLastRecords);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < records.getChildCount(); i++) values.add(text(records.getChildAt(i), R.id.textViewValue));
        return values;
    }

    /** The colour at the middle of a picture, 0 while it shows none or a drawable that is no bitmap. */
    static int colour(View image) {
        // Pictures still loading leave a drawable that is no BitmapDrawable and give 0, which lets
        // waitFor poll until the real picture arrives.
        if (!(((ImageView) image).getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
        // Only the middle pixel is read, and it is compared with an entry of PICTURE_COLOURS
        // below.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Scans the array for the object whose "numSocio" reads as "1001"; getAsString matches it
     * whether the JSON holds a number or a string, and null comes back when none matches.
     */
    private static JsonObject client1001(JsonArray array) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().get("numSocio").getAsString().equals("1001")) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void theClientsPlanShowsItsLettersExercisesCountsAndClassesMap() throws Exception {
        VirtualGymListExercisesActivity plan = openPlan(planIntent(this));
        assertEquals("PLANO A", text(plan.getWindow().getDecorView(), R.id.spinnerPlanoTreino));
        assertEquals("2º Esquema", text(plan.getWindow().getDecorView(), R.id.numEsquemaTextView));
        assertEquals("2026-11-02", text(plan.getWindow().getDecorView(), R.id.inicioPlanoTextView));
        assertEquals("2027-02-26", text(plan.getWindow().getDecorView(), R.id.fimPlanoTextView));
        // The body-fat value is shown with its label, and the icon beside it is the green one for
        // 18.5.
        assertEquals("% M.G.: 18.5", text(plan.getWindow().getDecorView(), R.id.numIMCTextView));
        ImageView imc = plan.findViewById(R.id.iconIMCImageView);
        assertEquals(R.drawable.icon_imc_green, shadowOf(((BitmapDrawable) imc.getDrawable()).getBitmap()).getCreatedFromResId());
        assertEquals(List.of("Burpees", "Passadeira", "Supino plano", "Agachamento livre", "Alongamento dos isquiotibiais"), titles(plan));
        // No training has been started, so none of the five exercises is finished.
        assertEquals("Exercícios finalizados: 0/5", text(plan.getWindow().getDecorView(), R.id.textviewFinalizados));
        View supino = row(plan, R.id.listExercisesListView, 2);
        assertEquals("Máquina Nº: 7", text(supino, R.id.itemTextViewMaquina));
        // Each row shows its last record with a unit: the strength exercise in kg, the cardio one
        // in bpm.
        assertEquals(List.of("37.5 kg"), lastRecords(supino));
        assertEquals(List.of("150 bpm"), lastRecords(row(plan, R.id.listExercisesListView, 1)));
        // With no open training only the "new training" action is visible.
        assertEquals(View.VISIBLE, plan.findViewById(R.id.textviewNovoTreino).getVisibility());
        assertEquals(View.GONE, plan.findViewById(R.id.textviewFinalizarTreino).getVisibility());

        plan.findViewById(R.id.imageButtonShowColorCode).performClick();
        Intent counts = shadowOf(plan).getNextStartedActivity();
        // The colour-code button only records the start, so the types screen is built by hand from
        // that Intent.
        VirtualGymPlanosListViewActivity types = Robolectric.buildActivity(VirtualGymPlanosListViewActivity.class, counts).setup().get();
        ListView typeList = types.findViewById(R.id.listExercisesListView);
        // Four types with counts 1, 1, 2 and 1, which add up to the five exercises of plan A.
        for (int i = 0; i < 4; i++) assertEquals(i == 2 ? "2" : "1", text(row(types, R.id.listExercisesListView, i), R.id.itemTextViewNumberExercises));
        typeList.performItemClick(row(types, R.id.listExercisesListView, 1), 1, 1);
        // Clicking a type on this screen does not finish it, unlike when it is opened to pick a
        // type.
        assertFalse(types.isFinishing());

        plan.findViewById(R.id.spinnerPlanoTreino).performClick();
        AlertDialog letters = ShadowAlertDialog.getLatestAlertDialog();
        // The letter spinner opens an AlertDialog of the plan's letters, in order.
        assertEquals(List.of("PLANO A", "PLANO B"), Arrays.stream(shadowOf(letters).getItems()).map(CharSequence::toString).toList());
        shadowOf(letters).clickOnItem(1);
        // Choosing the second letter swaps the list to plan B's exercises and updates the
        // spinner's text.
        assertEquals(List.of("Burpees", "Bicicleta vertical"), titles(plan));
        assertEquals("PLANO B", text(plan.getWindow().getDecorView(), R.id.spinnerPlanoTreino));

        plan.findViewById(R.id.botaoMapaAulas).performClick();
        ExpandableListView classes = plan.findViewById(R.id.expandableListExercisesListView);
        assertEquals(View.VISIBLE, classes.getVisibility());
        // The classes map shows an expandable list with one group per weekday, "QUARTA-FEIRA"
        // being the second.
        assertEquals(2, classes.getExpandableListAdapter().getGroupCount());
        assertEquals("QUARTA-FEIRA", text(classes.getExpandableListAdapter().getGroupView(1, true, null, classes), R.id.lblListHeader));
        View pilates = classes.getExpandableListAdapter().getChildView(0, 0, true, null, classes);
        assertEquals("Pilates", text(pilates, R.id.itemTextViewTitle));
        assertEquals("Professor: Ana", text(pilates, R.id.itemProfessor));
        // A class row joins the room and its start and end times as "room | start - end".
        assertEquals("Estúdio 1 | 09:00 - 09:50", text(pilates, R.id.itemTextViewData));
        plan.findViewById(R.id.botaoPlanoTreino).performClick();
        // Going back to the plan hides the map and keeps plan B, the letter chosen before.
        assertEquals(View.GONE, classes.getVisibility());
        assertEquals(List.of("Burpees", "Bicicleta vertical"), titles(plan));
    }

    @Test
    public void oneExerciseAtATimeWithNextPreviousTypesStretchAndNotes() throws Exception {
        VirtualGymListExercisesActivity plan = openPlan(planIntent(this));
        ListView list = plan.findViewById(R.id.listExercisesListView);
        // Clicking the third row opens the exercise screen on that exercise.
        list.performItemClick(row(plan, R.id.listExercisesListView, 2), 2, 2);
        VirtualGymMainActivity main = open(VirtualGymMainActivity.class, shadowOf(plan).getNextStartedActivity());
        View screen = main.getWindow().getDecorView();
        // The number shown is the one-based position, 3 for the third row; the other values are
        // the exercise's prescription.
        assertEquals(List.of("Plano A", "Supino plano", "Nº: 3", "MUSCULAÇÃO", "4", "40", "10", "60''"),
                List.of(text(screen, R.id.textViewPlano), text(screen, R.id.nomeExercicioTextView), text(screen, R.id.numExerciseTextView),
                        text(screen, R.id.planoTreinoTextView), text(screen, R.id.seriesTextView), text(screen, R.id.repeticoesTextView),
                        text(screen, R.id.cargaTextView), text(screen, R.id.intervaloTextView)));

        main.findViewById(R.id.bt_info_icon).performClick();
        // The info icon opens a dialog naming the stretch linked to this exercise.
        assertEquals("Alongamento dos isquiotibiais", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textDialog));

        // Two steps forward from position 3 reach the fifth and last exercise, the stretch, whose
        // register button is hidden.
        main.findViewById(R.id.nextButton).performClick();
        main.findViewById(R.id.nextButton).performClick();
        assertEquals("Alongamento dos isquiotibiais", text(screen, R.id.nomeExercicioTextView));
        assertEquals(View.GONE, main.findViewById(R.id.bt_registo).getVisibility());
        // Next from the last exercise wraps to the first.
        main.findViewById(R.id.nextButton).performClick();
        assertEquals("Burpees", text(screen, R.id.nomeExercicioTextView));
        // Previous from the first wraps to the fifth, and once more to the fourth, "Agachamento
        // livre".
        main.findViewById(R.id.previousButton).performClick();
        main.findViewById(R.id.previousButton).performClick();
        assertEquals("Agachamento livre", text(screen, R.id.nomeExercicioTextView));

        main.findViewById(R.id.planoTreinoTextView).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        // Clicking the type label starts the types screen for a result; it is built by hand, its
        // first type is picked, and its result is handed back through receiveResult.
        VirtualGymPlanosListViewActivity types = Robolectric.buildActivity(VirtualGymPlanosListViewActivity.class, pick).setup().get();
        ((ListView) types.findViewById(R.id.listExercisesListView)).performItemClick(row(types, R.id.listExercisesListView, 0), 0, 0);
        shadowOf(main).receiveResult(pick, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        // Picking the functional type jumps to that type's first exercise and shows the type's
        // name.
        assertEquals("Burpees", text(screen, R.id.nomeExercicioTextView));
        assertEquals("TREINO FUNCIONAL", text(screen, R.id.planoTreinoTextView));
        // Its notes button stays hidden in every type; its handler finds the functional exercise's notes.
        main.findViewById(R.id.bt_observations).performClick();
        // The notes dialog shows the functional exercise's notes in its text view.
        assertEquals("Aterrar com os joelhos fletidos", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.text));
    }

    @Test
    public void startRecordAndFinishATrainingThenSeeItInTheTrainingData() throws Exception {
        VirtualGymListExercisesActivity plan = openPlan(planIntent(this));
        plan.findViewById(R.id.textviewNovoTreino).performClick();
        // Starting a training is asynchronous; the finish action becomes visible once the server
        // has accepted it.
        waitFor(() -> plan.findViewById(R.id.textviewFinalizarTreino).getVisibility() == View.VISIBLE);
        // The server's open training records the client, the plan id, the letter and the staff
        // member's number.
        JsonObject training = server.store.getAsJsonArray("openTrainings").get(0).getAsJsonObject();
        assertEquals(List.of("1001", "501", "A", "7"), List.of(training.get("numSocio").getAsString(),
                training.get("id_planoTreino").getAsString(), training.get("plano").getAsString(), training.get("numFuncionario").getAsString()));

        // The register button of the third row opens the data screen for that exercise, whose
        // history starts with two rows.
        row(plan, R.id.listExercisesListView, 2).findViewById(R.id.itemButtonRegistar).performClick();
        VirtualGymInsertDataActivity data = open(VirtualGymInsertDataActivity.class, shadowOf(plan).getNextStartedActivity());
        waitFor(() -> shownRows(data.findViewById(R.id.listViewHistoricByParameter)) == 2);
        ((EditText) data.findViewById(R.id.editTextValor)).setText("42.5");
        // Calls the button's handler directly with a null view, which posts the value; the history
        // then grows to three rows.
        data.inserirEvolucoesTreinoServidor(null);
        waitFor(() -> shownRows(data.findViewById(R.id.listViewHistoricByParameter)) == 3);

        // Finishing opens a support-library AlertDialog, so the test waits until the latest dialog
        // is of that class.
        plan.findViewById(R.id.textviewFinalizarTreino).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The message ends with a summary of what was recorded in this training: the exercise and
        // its load, shown as 42 for the 42.5 typed.
        assertTrue(text(confirm.getWindow().getDecorView(), android.R.id.message).endsWith("\n\nSupino plano\n\tCarga: 42\n"));
        Spinner questions = confirm.findViewById(R.id.spinner);
        EditText answer = confirm.findViewById(R.id.editText);
        // Two questions are asked through one spinner and one answer field, in this order.
        assertEquals(List.of("Perceção de esforço", "Peso corporal"), List.of(questions.getAdapter().getItem(0), questions.getAdapter().getItem(1)));
        answer.setText("7");
        // The first answer is typed, then the spinner is moved and the looper idled so its
        // listener runs before the second answer is typed; each answer stays with its own
        // question.
        questions.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        answer.setText("79.5");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> plan.findViewById(R.id.textviewNovoTreino).getVisibility() == View.VISIBLE);
        // Once the server accepts, a toast names the finished plan's letter and the "new training"
        // action returns.
        assertEquals("O treino do plano A foi finalizado.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.store.getAsJsonArray("openTrainings").size());
        // The training is no longer open, and one finalization per question is stored with its
        // answer and the training's id.
        assertEquals("[{\"idEvolucoesTreino\":20,\"resposta\":\"7\",\"idTreino\":1},{\"idEvolucoesTreino\":21,\"resposta\":\"79.5\",\"idTreino\":1}]",
                server.store.getAsJsonArray("trainingFinalizations").toString());

        plan.findViewById(R.id.imageButtonGoToData).performClick();
        VirtualGymTrainingDataActivity done = open(VirtualGymTrainingDataActivity.class, shadowOf(plan).getNextStartedActivity());
        waitFor(() -> shownRows(done.findViewById(R.id.listViewTreinos)) == 1);
        JsonObject finished = client1001(server.store.getAsJsonArray("clientTrainings"));
        // The training-data row uses the date the server stored for the client, the letter and one
        // finished exercise, the one recorded above.
        assertEquals(finished.get("data").getAsString() + " · PLANO A · 1 exercícios finalizados",
                ((TextView) row(done, R.id.listViewTreinos, 0)).getText().toString());
    }

    @Test
    public void theExercisesPictureComesToItsRowAndTheExerciseScreen() throws Exception {
        VirtualGymListExercisesActivity plan = openPlan(planIntent(this));
        int musculacao = StandInServer.PICTURE_COLOURS.get("musculacao");
        // Pictures load asynchronously, so the test polls the third row until its middle pixel has
        // the strength type's colour.
        waitFor(() -> colour(row(plan, R.id.listExercisesListView, 2).findViewById(R.id.itemImageViewExercise)) == musculacao);
        ((ListView) plan.findViewById(R.id.listExercisesListView)).performItemClick(row(plan, R.id.listExercisesListView, 2), 2, 2);
        VirtualGymMainActivity main = open(VirtualGymMainActivity.class, shadowOf(plan).getNextStartedActivity());
        assertEquals("Supino plano", text(main.getWindow().getDecorView(), R.id.nomeExercicioTextView));
        // The exercise screen is checked without waiting and already shows the same picture.
        assertEquals(musculacao, colour(main.findViewById(R.id.imageExercise)));
        // The cardio row's picture arrives with its own type's colour.
        waitFor(() -> colour(row(plan, R.id.listExercisesListView, 1).findViewById(R.id.itemImageViewExercise))
                == StandInServer.PICTURE_COLOURS.get("cardioFitness"));
    }

    @Test
    public void anExercisesVideoPlaysWhereThePlanGivesOne() throws Exception {
        VirtualGymListExercisesActivity plan = openPlan(planIntent(this));
        // The cardio row has no video, so its button is hidden, while the first row shows one.
        assertEquals(View.GONE, row(plan, R.id.listExercisesListView, 1).findViewById(R.id.itemButtonVideo).getVisibility());
        View burpees = row(plan, R.id.listExercisesListView, 0);
        assertEquals(View.VISIBLE, burpees.findViewById(R.id.itemButtonVideo).getVisibility());
        burpees.findViewById(R.id.itemButtonVideo).performClick();
        Dialog video = ShadowDialog.getLatestDialog();
        // The video dialog's content holds a VideoView as its first child, which is given the
        // exercise's video URI and started.
        VideoView view = (VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://videos.fitnessapp.example/exercises/10.mp4", shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheLoadAndStartReplayedAFailedRenewalLogsOut() throws Exception {
        Intent intent = planIntent(this);
        // The token saved at login, kept to show below that a new one replaced it.
        String token = prefs().getString("accessToken", null);
        server.expireTokens();
        VirtualGymListExercisesActivity plan = openPlan(intent);
        // With the tokens expired, opening the plan still lists all five exercises, and the stored
        // access token has changed, so the token was renewed and the load replayed.
        assertFalse(token.equals(prefs().getString("accessToken", null)));
        assertEquals(5, titles(plan).size());

        server.expireTokens();
        // Starting a training after another expiry still succeeds, so the start is replayed as
        // well.
        plan.findViewById(R.id.textviewNovoTreino).performClick();
        waitFor(() -> plan.findViewById(R.id.textviewFinalizarTreino).getVisibility() == View.VISIBLE);
        assertEquals(1, server.store.getAsJsonArray("openTrainings").size());

        server.expireTokens();
        // A wrong stored password makes the renewal fail.
        prefs().edit().putString("password", "errada").commit();
        VirtualGymListExercisesActivity again = open(VirtualGymListExercisesActivity.class, intent);
        waitFor(again::isFinishing);
        // A failed renewal finishes the plan screen, opens the login screen and removes the stored
        // password.
        assertEquals(VirtualGymMainLoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().contains("password"));
    }

    @Test
    public void refusedRepliesLeaveNoDialogUpAndShowTheirErrors() throws Exception {
        Intent intent = planIntent(this);
        // A plan of another client: the load fails and the wait dialog goes away.
        VirtualGymListExercisesActivity other = open(VirtualGymListExercisesActivity.class,
                new Intent(intent).putExtra("id_planoTreino", "504"));
        // With a plan id of another client the load is refused, the dialog closes and no row is
        // shown.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, shownRows(other.findViewById(R.id.listExercisesListView)));

        VirtualGymListExercisesActivity plan = openPlan(intent);
        // The member's own app opened a training of A meanwhile: a new one is refused.
        JsonObject open = new JsonObject();
        open.addProperty("idTreino", 9);
        open.addProperty("numSocio", "1001");
        open.addProperty("id_planoTreino", 501);
        open.addProperty("plano", "A");
        // An open training of plan A is added straight into the server's store, so the app does
        // not know of it when the start is pressed.
        server.store.getAsJsonArray("openTrainings").add(open);
        plan.findViewById(R.id.textviewNovoTreino).performClick();
        // The start is refused and a toast says so.
        waitFor(() -> "Não foi possível iniciar um novo treino.".equals(ShadowToast.getTextOfLatestToast()));

        // A finalization answer out of its rule: the server refuses, the training stays open.
        VirtualGymListExercisesActivity reloaded = openPlan(intent);
        reloaded.findViewById(R.id.textviewFinalizarTreino).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.editText)).setText("15");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer "15" is refused by the server; a toast reports it and the training stays
        // open.
        waitFor(() -> "Não foi possível finalizar o treino.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.store.getAsJsonArray("openTrainings").size());
    }
}
