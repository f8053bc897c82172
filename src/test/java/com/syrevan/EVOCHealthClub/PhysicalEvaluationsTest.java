/*
 * Drives a client's physical-evaluation screens against the server's JSON store. These are the
 * list reached from a client row's menu, the add and edit form, deletion with confirmation, the
 * per-measure evolution list and the body-image comparison. Helpers read evaluations straight from
 * the store's physicalEvaluations array, by id or by count, and build list rows through the
 * adapter so that their text views can be checked. Most tests open the list through
 * evaluationsOfRow and act through clicks and menu items. They then wait for the form to finish or
 * a dialog to appear before checking what the server stored. Two tests expire the tokens mid-flow
 * to show the request still completes.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A client's physical evaluations, from the clients section's row menu. */
@RunWith(RobolectricTestRunner.class)
public class PhysicalEvaluationsTest extends ClientMenuTestBase {

    /**
     * Scans the whole array by idAvaliacaoFisica and returns null when no entry matches. The
     * delete tests rely on that null to show a removal.
     */
    private JsonObject evaluation(int id) {
        for (JsonElement e : server.store.getAsJsonArray("physicalEvaluations")) {
            if (e.getAsJsonObject().get("idAvaliacaoFisica").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * Counts evaluations of every client in the store, not just the opened one. It starts at 5,
     * even though the first client's list shows 3.
     */
    private int evaluationCount() {
        return server.store.getAsJsonArray("physicalEvaluations").size();
    }

    /** Logs in and opens the evaluations of the client in the row, once they show. */
    private ActivityController<VirtualGymPhysicalEvaluationActivity> evaluationsOfRow(int row) throws InterruptedException {
        // The intent comes from the client menu of the given list row after logging in. The
        // controller is returned, not just the activity, so that a test can bring the screen back
        // later.
        ActivityController<VirtualGymPhysicalEvaluationActivity> screen = start(VirtualGymPhysicalEvaluationActivity.class,
                fromClientMenu(login(), row, "Avaliações físicas"));
        // A non-null adapter means the evaluations have arrived and the list has been bound.
        waitFor(() -> list(screen.get()).getAdapter() != null);
        return screen;
    }

    private static ListView list(android.app.Activity screen) {
        return screen.findViewById(R.id.listViewPhyEval);
    }

    /**
     * Passes a null convertView, so each call builds a new row from the current data. Tests fetch
     * the row again to see later changes.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void fill(android.app.Activity editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    /**
     * Started by hand from the intent that the list screen recorded, so the editor runs in the
     * same test.
     */
    private static VirtualGymEditPhyEvalActivity editor(Intent intent) {
        return open(VirtualGymEditPhyEvalActivity.class, intent);
    }

    @Test
    public void listsTheClientsEvaluationsAndAddsOne() throws Exception {
        // The list shows newest first: row 0 is evaluation 3 with the latest registration date,
        // and row 2 is the oldest.
        ActivityController<VirtualGymPhysicalEvaluationActivity> screen = evaluationsOfRow(0);
        VirtualGymPhysicalEvaluationActivity evaluations = screen.get();
        assertEquals("Avaliações físicas do cliente", evaluations.getSupportActionBar().getTitle().toString());
        ListView list = list(evaluations);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("3", text(row(list, 0), R.id.textViewNAvaliacao));
        assertEquals("2026-12-10 09:30:00", text(row(list, 0), R.id.textViewDataRegisto));
        assertEquals("Rui", text(row(list, 1), R.id.textViewAvaliador));

        shadowOf(evaluations).clickMenuItem(R.id.itemAddPhyEval);
        Intent intent = nextStarted();
        // The editor receives the client's sex as an Integer extra taken from the list screen.
        assertEquals(Integer.valueOf(1), intent.getExtras().get("sex"));
        VirtualGymEditPhyEvalActivity editor = editor(intent);
        assertEquals("Nova avaliação física", editor.getSupportActionBar().getTitle().toString());
        fill(editor, R.id.editTextObj, "Correr 21 km em 2 horas");
        fill(editor, R.id.editTextAti, "Corrida 3x por semana");
        fill(editor, R.id.editTextNotes, "Tendinite no joelho esquerdo");
        fill(editor, R.id.editTextNextDate, "2027-03-17");
        editor.findViewById(R.id.buttonSave).performClick();
        // The editor finishes only after the save has succeeded. After that, the new record (id 6,
        // after the five seeded ones) can be read from the store.
        waitFor(editor::isFinishing);
        JsonObject saved = evaluation(6);
        // The member number and employee number are not typed in the form, yet both are stored
        // with the new record.
        assertEquals(1001, saved.get("numSocio").getAsInt());
        assertEquals(7, saved.get("fk_numFuncionario").getAsInt());
        assertEquals("Correr 21 km em 2 horas", saved.get("observacoes").getAsString());
        assertEquals("Tendinite no joelho esquerdo", saved.get("notas").getAsString());
        assertEquals("2027-03-17", saved.get("proximaAvaliacao").getAsString());

        // Bringing the list back makes it reload: four rows, with the new evaluation on top and
        // its evaluator's name shown.
        comeBack(screen);
        waitFor(() -> shownRows(list) == 4);
        assertEquals(saved.get("dataRegisto").getAsString(), text(row(list, 0), R.id.textViewDataRegisto));
        assertEquals("Ana", text(row(list, 0), R.id.textViewAvaliador));
    }

    @Test
    public void editsARecentEvaluationAndStartsANewOneFromAnOldOne() throws Exception {
        // Moves evaluation 3's registration date to now so that it counts as recent. The edit
        // button then opens it directly instead of asking first.
        server.store.getAsJsonArray("physicalEvaluations").get(2).getAsJsonObject().addProperty("dataRegisto", now());
        ListView list = list(evaluationsOfRow(0).get());

        row(list, 0).findViewById(R.id.buttonEdit).performClick();
        VirtualGymEditPhyEvalActivity editor = editor(nextStarted());
        assertEquals("Ganhar massa muscular", ((EditText) editor.findViewById(R.id.editTextObj)).getText().toString());
        assertEquals("2027-03-10", ((EditText) editor.findViewById(R.id.editTextNextDate)).getText().toString());
        fill(editor, R.id.editTextNotes, "Ombro direito sensível");
        editor.findViewById(R.id.buttonSave).performClick();
        waitFor(editor::isFinishing);
        // Editing changes the existing record in place, so the count stays at 5.
        assertEquals(5, evaluationCount());
        assertEquals("Ombro direito sensível", evaluation(3).get("notas").getAsString());

        // The first evaluation (March) is more than a month old: it asks, then starts a new one from it.
        row(list, 2).findViewById(R.id.buttonEdit).performClick();
        // An evaluation more than a month old is not edited directly; a dialog asks first.
        assertEquals("Registo com mais de um mês", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        clickPositive();
        editor = editor(nextStarted());
        assertEquals("Nova avaliação física", editor.getSupportActionBar().getTitle().toString());
        assertEquals("Perder 5 kg até ao verão", ((EditText) editor.findViewById(R.id.editTextObj)).getText().toString());
        fill(editor, R.id.editTextNextDate, "2027-06-10");
        editor.findViewById(R.id.buttonSave).performClick();
        waitFor(editor::isFinishing);
        // Confirming creates a sixth record that starts with the old evaluation's objective.
        assertEquals(6, evaluationCount());
        assertEquals("Perder 5 kg até ao verão", evaluation(6).get("observacoes").getAsString());
        assertEquals("2027-06-10", evaluation(6).get("proximaAvaliacao").getAsString());
        // The old evaluation keeps its own next-evaluation date, which shows it was copied rather
        // than overwritten.
        assertEquals("2026-06-09", evaluation(1).get("proximaAvaliacao").getAsString());
    }

    @Test
    public void deletesAnEvaluationOnceConfirmed() throws Exception {
        VirtualGymPhysicalEvaluationActivity evaluations = evaluationsOfRow(0).get();
        View second = row(list(evaluations), 1);

        second.findViewById(R.id.buttonDelete).performClick();
        // Cancelling the first confirmation must leave the record in place. The second click opens
        // a new dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        second.findViewById(R.id.buttonDelete).performClick();
        assertEquals("Apagar registo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        clickPositive();
        // The success alert appears only after the server has replied, so the wait is on its
        // title.
        waitFor(() -> "Avaliação apagada".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(4, evaluationCount());
        assertNull(evaluation(2));

        // Accepting the success alert restarts the list activity and finishes this one, rather
        // than refreshing in place.
        clickPositive();
        assertEquals(VirtualGymPhysicalEvaluationActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(true, evaluations.isFinishing());
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheDeleteReplayed() throws Exception {
        VirtualGymPhysicalEvaluationActivity evaluations = evaluationsOfRow(0).get();
        // The list has loaded with valid tokens, which now expire. The row still going away shows
        // that the delete was sent again after renewal.
        server.expireTokens();
        AccessTokenUtilities.maxRequest = 0;
        row(list(evaluations), 0).findViewById(R.id.buttonDelete).performClick();
        clickPositive();
        waitFor(() -> evaluationCount() == 4);
        assertNull(evaluation(3));
    }

    @Test
    public void theEvolutionShowsEachMeasureByDate() throws Exception {
        VirtualGymPhysicalEvaluationActivity evaluations = evaluationsOfRow(0).get();
        shadowOf(evaluations).clickMenuItem(R.id.itemGraph);
        VirtualGymPhysicalCondictionData evolution = open(VirtualGymPhysicalCondictionData.class, nextStarted());
        ListView measures = evolution.findViewById(R.id.listViewCondicaoFisica);
        waitFor(() -> measures.getAdapter() != null);
        assertEquals(3, measures.getAdapter().getCount());
        // Each item is one string: the measure's label, then one "date: value" line per
        // evaluation, oldest first.
        assertEquals("Peso (kg)\n2026-03-09: 84.2\n2026-06-15: 81.0\n2026-12-10: 79.6", measures.getAdapter().getItem(0));
        // Item 2 lists only two dates, so an evaluation without that measure adds no line.
        assertEquals("Perímetro da cintura (cm)\n2026-03-09: 96\n2026-06-15: 92", measures.getAdapter().getItem(2));
        assertEquals(View.GONE, evolution.findViewById(R.id.textViewSemDados).getVisibility());
    }

    @Test
    public void aClientWithoutEvaluationsHasNoEvolution() throws Exception {
        VirtualGymPhysicalEvaluationActivity evaluations = evaluationsOfRow(2).get();
        assertEquals(0, shownRows(list(evaluations)));
        shadowOf(evaluations).clickMenuItem(R.id.itemGraph);
        // When a client has no evaluations, the graph item starts nothing and explains why in an
        // alert instead.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("O cliente ainda não tem avaliações físicas para mostrar a evolução.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theBodyImagesOpenOnTheOldestAndNewest() throws Exception {
        VirtualGymPhysicalEvaluationActivity evaluations = evaluationsOfRow(0).get();
        shadowOf(evaluations).clickMenuItem(R.id.itemImagensCorporais);
        VirtualGymCompareImages compare = open(VirtualGymCompareImages.class, nextStarted());
        Spinner spinner1 = compare.findViewById(R.id.spinnerImagem1);
        waitFor(() -> spinner1.getAdapter() != null);
        TextView legenda1 = compare.findViewById(R.id.textViewImagem1);
        assertEquals(3, spinner1.getAdapter().getCount());
        // By default the first picture shows the oldest image and the second shows the newest.
        assertEquals("2026-03-09 - Frente", legenda1.getText().toString());
        assertEquals("2026-12-10 - Frente", ((TextView) compare.findViewById(R.id.textViewImagem2)).getText().toString());
        spinner1.setSelection(1);
        // Running the main looper lets the posted selection callback update the caption before it
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2026-06-15 - Frente", legenda1.getText().toString());
    }

    @Test
    public void compareImagesSaysWhenThereAreNotTwoImages() throws Exception {
        // Client 1004 has none.
        shadowOf(evaluationsOfRow(3).get()).clickMenuItem(R.id.itemImagensCorporais);
        // The compare screen opens anyway. The alert comes only after its images load, so the test
        // waits for a message to exist.
        open(VirtualGymCompareImages.class, nextStarted());
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null);
        assertEquals("O cliente precisa de ter pelo menos duas imagens corporais para as comparar.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anEmptyObjectiveOrABadDateIsRefused() throws Exception {
        shadowOf(evaluationsOfRow(0).get()).clickMenuItem(R.id.itemAddPhyEval);
        VirtualGymEditPhyEvalActivity editor = editor(nextStarted());
        editor.findViewById(R.id.buttonSave).performClick();
        // An empty objective is flagged on its field and nothing is sent.
        assertNotNull(((EditText) editor.findViewById(R.id.editTextObj)).getError());

        fill(editor, R.id.editTextObj, "Perder peso");
        // A next date with slashes in day-month-year order is refused; the accepted form elsewhere
        // is year-month-day with dashes.
        fill(editor, R.id.editTextNextDate, "17/03/2027");
        editor.findViewById(R.id.buttonSave).performClick();
        assertNotNull(((EditText) editor.findViewById(R.id.editTextNextDate)).getError());
        assertFalse(editor.isFinishing());
        // Both refusals keep the form open and the store at its 5 seeded records.
        assertEquals(5, evaluationCount());
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheNewEvaluationStillSaved() throws Exception {
        shadowOf(evaluationsOfRow(0).get()).clickMenuItem(R.id.itemAddPhyEval);
        VirtualGymEditPhyEvalActivity editor = editor(nextStarted());
        // The tokens expire while the form is open, so the save's first request is refused.
        // Finishing with the record stored shows the save was renewed and sent again.
        server.expireTokens();
        AccessTokenUtilities.maxRequest = 0;
        fill(editor, R.id.editTextObj, "Perder peso");
        fill(editor, R.id.editTextNextDate, "2027-03-17");
        editor.findViewById(R.id.buttonSave).performClick();
        waitFor(editor::isFinishing);
        assertEquals("Perder peso", evaluation(6).get("observacoes").getAsString());
    }
}
