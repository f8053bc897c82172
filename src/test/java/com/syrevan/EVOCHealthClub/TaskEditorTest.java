/*
 * Drives VirtualGymTaskEditorActivity with the intent extras its callers send, then checks what
 * the save button writes to server.store or why it refuses. Each test logs in, sets the editor's
 * static task type lists and opens the editor; saves that succeed are awaited until the activity
 * finishes, and refusals are checked by the dialog shown, the editor staying open and the store
 * still having 7 tasks.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TaskEditorTest extends AppTestBase {

    /** Logs in, then leaves the task types as the calendar and the task list do (seed-tasks.json's types). */
    private void loginWithTaskTypes() throws Exception {
        login();
        // The editor reads these static lists, so they are set here before any editor is opened;
        // as statics they keep their values across tests in the same JVM. The last list of each
        // type holds its duration choices in minutes.
        VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>(Arrays.asList(
                new VirtualGymTaskEditorActivity.TipoTarefa(1, "Contactar cliente", 0, 2, 2, 2, 2, new ArrayList<>()),
                new VirtualGymTaskEditorActivity.TipoTarefa(2, "Avaliação física", 1, 2, 1, 1, 1, new ArrayList<>(Arrays.asList(30, 60))),
                new VirtualGymTaskEditorActivity.TipoTarefa(3, "Aula experimental", 1, 0, 1, 0, 1, new ArrayList<>(Arrays.asList(45)))));
        // The descriptions are in the same order as the types, so an index in one list names the
        // same type in the other.
        VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>(Arrays.asList("Contactar cliente", "Avaliação física", "Aula experimental"));
    }

    /**
     * A linear scan by idTarefas that returns null when no task has the id, so a later get() on
     * the result fails with a NullPointerException instead of a clear assertion.
     */
    private static JsonObject task(JsonObject store, int id) {
        for (JsonElement e : store.getAsJsonArray("tasks")) {
            if (e.getAsJsonObject().get("idTarefas").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Selection callbacks are posted to the main looper, so idling it runs the editor's
        // onItemSelected work before the next step reads state that depends on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addingFromTheCalendarCreatesTheTaskInTheStore() throws Exception {
        loginWithTaskTypes();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymTaskEditorActivity.class);
        intent.putExtra("edit", false);
        intent.putExtra("date", "2026-04-02 15:30");
        VirtualGymTaskEditorActivity editor = open(VirtualGymTaskEditorActivity.class, intent);

        Spinner tipos = editor.findViewById(R.id.spinnerTipoTarefa);
        // Three types are set, but the spinner lists two, and position 1 is the one saved as type
        // 2.
        assertEquals("only the types the employee may create", 2, tipos.getCount());
        select(tipos, 1);
        // Type 2 offers 30 and 60, so position 1 picks 60 minutes: a start of 15:30 then ends at
        // 16:30, the time checked in dataFimTarefa.
        select(editor.findViewById(R.id.spinnerDuracao), 1);
        // The date extra is shown day first, the reverse of its year-first form in the intent.
        assertEquals("02-04-2026", ((TextView) editor.findViewById(R.id.textViewDataTarefa)).getText().toString());
        ((EditText) editor.findViewById(R.id.editTextNumSocio)).setText("1003");
        ((EditText) editor.findViewById(R.id.editTextObservacoesTarefa)).setText("Trazer a ficha");
        editor.findViewById(R.id.buttonGuardarTarefa).performClick();
        waitFor(editor::isFinishing);

        assertEquals(101, shadowOf(editor).getResultCode());
        assertEquals("Tarefa criada", shadowOf(editor).getResultIntent().getStringExtra("title"));
        // The store holds 7 tasks before the save, and the new task is expected under id 8.
        JsonObject created = task(server.store, 8);
        assertEquals(2, created.get("fk_idTipoTarefa").getAsInt());
        assertEquals(1003, created.get("fk_numSocio").getAsInt());
        assertEquals(1, created.get("fk_idGinasio").getAsInt());
        assertEquals("2026-04-02", created.get("data_tarefa").getAsString());
        assertEquals("15:30:00", created.get("hora_tarefa").getAsString());
        assertEquals("2026-04-02 16:30:00", created.get("dataFimTarefa").getAsString());
        // The responsible is stored as the string "7", which is also the number the editing test
        // passes as numFuncionarioResponsavel.
        assertEquals("7", created.get("numFuncionarioResponsavel").getAsString());
        assertEquals("Trazer a ficha", created.get("observacoes").getAsString());
    }

    @Test
    public void aMissingDateIsRefusedAndNothingIsSent() throws Exception {
        loginWithTaskTypes();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymTaskEditorActivity.class);
        intent.putExtra("edit", false);
        intent.putExtra("numSocio", Integer.valueOf(1001));
        VirtualGymTaskEditorActivity editor = open(VirtualGymTaskEditorActivity.class, intent);
        assertEquals("1001", ((EditText) editor.findViewById(R.id.editTextNumSocio)).getText().toString());
        // With no date extra, the date label shows four dashes, the case the save must refuse.
        assertEquals("----", ((TextView) editor.findViewById(R.id.textViewDataTarefa)).getText().toString());

        editor.findViewById(R.id.buttonGuardarTarefa).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal is shown as a dialog with the editor's own string resource, before anything
        // is sent, so the store keeps its 7 tasks.
        assertEquals(editor.getString(R.string.VirtualGymTaskEditorActivity_11), shadowOf(dialog).getMessage().toString());
        assertFalse(editor.isFinishing());
        assertEquals(7, server.store.getAsJsonArray("tasks").size());
    }

    @Test
    public void editingChangesTheTaskInTheStore() throws Exception {
        loginWithTaskTypes();
        // The extras the task row (and the calendar) send for task 2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymTaskEditorActivity.class);
        intent.putExtra("edit", true);
        intent.putExtra("idTarefa", 2);
        intent.putExtra("idTipoTarefa", 2);
        intent.putExtra("numSocio", 1002);
        intent.putExtra("data_tarefa", "2026-03-12");
        intent.putExtra("hora_tarefa", "10:00:00");
        intent.putExtra("dataFimTarefa", "2026-03-12 10:30:00");
        intent.putExtra("fk_idGinasio", Integer.valueOf(1));
        intent.putExtra("numFuncionarioResponsavel", 7);
        intent.putExtra("type", "T");
        VirtualGymTaskEditorActivity editor = open(VirtualGymTaskEditorActivity.class, intent);

        Spinner tipos = editor.findViewById(R.id.spinnerTipoTarefa);
        Spinner duracoes = editor.findViewById(R.id.spinnerDuracao);
        assertEquals("Avaliação física", tipos.getSelectedItem());
        // The duration spinner starts at 30 because the extras give 10:00 to 10:30; picking
        // position 1 (60) moves only the end to 11:00.
        assertEquals("30", duracoes.getSelectedItem());
        assertEquals("10:00", ((TextView) editor.findViewById(R.id.textViewHoraTarefa)).getText().toString());
        ((EditText) editor.findViewById(R.id.editTextNumSocio)).setText("1005");
        select(duracoes, 1);
        editor.findViewById(R.id.buttonGuardarTarefa).performClick();
        waitFor(editor::isFinishing);

        assertEquals(101, shadowOf(editor).getResultCode());
        JsonObject edited = task(server.store, 2);
        assertEquals(1005, edited.get("fk_numSocio").getAsInt());
        assertEquals("10:00:00", edited.get("hora_tarefa").getAsString());
        assertEquals("2026-03-12 11:00:00", edited.get("dataFimTarefa").getAsString());
        // The edit replaces task 2 in place: the task count stays at 7.
        assertEquals(7, server.store.getAsJsonArray("tasks").size());
    }

    @Test
    public void anUnknownClientIsRefusedByTheServerAndTheEditorStaysOpen() throws Exception {
        loginWithTaskTypes();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymTaskEditorActivity.class);
        // No edit extra is given, and the test expects a new task to be created, as with edit
        // false.
        intent.putExtra("date", "2026-04-02 15:30");
        VirtualGymTaskEditorActivity editor = open(VirtualGymTaskEditorActivity.class, intent);
        ((EditText) editor.findViewById(R.id.editTextNumSocio)).setText("4242");
        editor.findViewById(R.id.buttonGuardarTarefa).performClick();
        // The progress dialog is an AlertDialog too: wait for the one after it.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        // The check is only on the word sócio, so any refusal message that names the client
        // passes.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("sócio"));
        assertFalse(editor.isFinishing());
        assertEquals(7, server.store.getAsJsonArray("tasks").size());
    }
}
