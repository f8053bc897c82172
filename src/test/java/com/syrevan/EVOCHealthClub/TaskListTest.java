/*
 * Checks MainActivity's tasks section: the rows it loads for the logged-in employee and gym, the
 * archived rows added on request, a reload after an expired token, and a row's editor saving a
 * change that the list then shows. Each test sets main and list through showTasks before it reads
 * rows.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskListTest extends AppTestBase {

    /**
     * Set by each test after login and read by showTasks and clients(), so showTasks must not run
     * before main is set.
     */
    private MainActivity main;
    private ListView list;

    /** Opens MainActivity's tasks section and waits for the stand-in's tasks. */
    private void showTasks() throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.section_tasks);
        // The list view and its adapter appear only after the section loads, so both are checked
        // for null before the list is kept.
        waitFor(() -> main.findViewById(R.id.listViewTasks) != null && ((ListView) main.findViewById(R.id.listViewTasks)).getAdapter() != null);
        list = main.findViewById(R.id.listViewTasks);
    }

    /** The "Sócio nº … - name" line of each row. */
    private List<String> clients() {
        // Each row is built fresh through getView with a null view, so every call reads the texts
        // the adapter binds at that moment.
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.itemTextViewClientInfo)).getText().toString());
        }
        return rows;
    }

    @Test
    public void theListShowsTheEmployeesTasksOfTheCurrentGymAndTheArchivedOnRequest() throws Exception {
        main = login();
        showTasks();
        assertEquals("Tarefas", main.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Sócio nº 1001 - João Pereira", "Sócio nº 1002 - Marta Santos",
                "Sócio nº 1003 - Pedro Almeida", "Sócio nº 1004 - Sofia Rodrigues"), clients());
        assertEquals("Acompanhamento", VirtualGymListTasksActivity.managerAreas.get(1).desc);
        // Loading the tasks section also fills the static lists that other screens read: manager
        // areas and task type descriptions.
        assertEquals(2, VirtualGymTaskEditorActivity.todosTiposTarefasDescs.indexOf("Aula experimental"));

        shadowOf(main).clickMenuItem(R.id.showArchivedTasksItem);
        // Showing archived tasks adds one row to the four open ones, giving 5.
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheListStillLoads() throws Exception {
        main = login();
        // The tokens are expired after login and before the section loads, so the list's first
        // request meets a rejected token and must be renewed to give 4 rows.
        server.expireTokens();
        showTasks();
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void aRowsEditorSavesAndTheListReloadsWithTheChange() throws Exception {
        main = login();
        showTasks();
        // Task 2 (type with podeEditar 1, Ana responsible): the row's editor icon opens the editor.
        list.getAdapter().getView(1, null, list).findViewById(R.id.imageViewObservacoes).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, request.intent.getIntExtra("idTarefa", 0));
        // The editor is opened with the exact intent the row started, so the test uses the same
        // extras the row sends.
        VirtualGymTaskEditorActivity editor = open(VirtualGymTaskEditorActivity.class, request.intent);
        ((EditText) editor.findViewById(R.id.editTextNumSocio)).setText("1005");
        editor.findViewById(R.id.buttonGuardarTarefa).performClick();
        waitFor(editor::isFinishing);

        // Robolectric does not return the editor's result to MainActivity by itself, so it is
        // passed on here with the same intent, code and data.
        shadowOf(main).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // After the reload, row 1 shows the new member number and its client name as the list
        // renders it.
        waitFor(() -> clients().get(1).equals("Sócio nº 1005 - Protegido"));
        for (JsonElement e : server.store.getAsJsonArray("tasks")) {
            if (e.getAsJsonObject().get("idTarefas").getAsInt() == 2) assertEquals(1005, e.getAsJsonObject().get("fk_numSocio").getAsInt());
        }
    }
}
