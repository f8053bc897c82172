package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** A member's plans, from the clients section's client menu. */
@RunWith(RobolectricTestRunner.class)
public class TrainingPlanHistoryTest extends AppTestBase {

    /** Logs in, taps the first client (1001) and chooses the plan history in its menu. */
    private VirtualGymTrainingPlanHistoryActivity openHistory() throws InterruptedException {
        MainActivity main = login();
        ListView clients = main.findViewById(R.id.listUsersListView);
        clients.performItemClick(clients.getAdapter().getView(0, null, clients), 0, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(main.getString(R.string.ManagerUtilities_9)));
        VirtualGymTrainingPlanHistoryActivity history = open(VirtualGymTrainingPlanHistoryActivity.class, shadowOf(main).getNextStartedActivity());
        waitFor(() -> shownRows(history.findViewById(R.id.listViewTrainPlan)) > 0);
        return history;
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    private JsonObject plan(int id) {
        for (JsonElement e : server.store.getAsJsonArray("storedTrainingPlans")) {
            if (e.getAsJsonObject().get("idPlanoTreino").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject client1001() {
        return server.store.getAsJsonArray("clients").get(0).getAsJsonObject();
    }

    @Test
    public void theClientsPlansAreListedNewestFirstAndTheOpenOneLeadsToItsExercises() throws Exception {
        VirtualGymTrainingPlanHistoryActivity history = openHistory();
        ListView list = history.findViewById(R.id.listViewTrainPlan);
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
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(plan(500));

        row(list, 1).findViewById(R.id.buttonDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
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
        server.store.getAsJsonArray("clientTrainings").add(training);
        server.expireTokens();
        AccessTokenUtilities.maxRequest = 0;

        ListView list = history.findViewById(R.id.listViewTrainPlan);
        row(list, 1).findViewById(R.id.buttonDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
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
        waitFor(history::isFinishing);
        assertEquals(VirtualGymMainLoginActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        assertNull(prefs().getString("password", null));
        assertNotNull(plan(500));
    }

    @Test
    public void openingAnotherPlanStartsATrainingInIt() throws Exception {
        VirtualGymTrainingPlanHistoryActivity history = openHistory();
        ListView list = history.findViewById(R.id.listViewTrainPlan);
        row(list, 1).findViewById(R.id.openPlan).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);

        Intent exercises = shadowOf(history).getNextStartedActivity();
        assertEquals(VirtualGymListExercisesActivity.class.getName(), exercises.getComponent().getClassName());
        assertEquals("500", exercises.getStringExtra("id_planoTreino"));
        assertEquals("1", exercises.getStringExtra("numEsquema"));
        assertEquals(500, client1001().get("id_planoTreino").getAsInt());
        assertEquals(1, client1001().get("numEsquema").getAsInt());
        assertEquals("Plano em curso", text(row(list, 1), R.id.textViewPointDescription));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.textViewPointDescription).getVisibility());
        assertFalse(history.isFinishing());
        assertTrue(server.store.getAsJsonArray("clientTrainings").toString().contains("\"id_planoTreino\":500"));
    }
}
