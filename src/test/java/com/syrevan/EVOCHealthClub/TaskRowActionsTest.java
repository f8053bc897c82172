/*
 * Drives each action of a task row in MainActivity's tasks section and checks both the dialog the
 * app shows and the change in server.store. Rows 0 to 3 are tasks 1 to 4; actions run through
 * support AlertDialogs that are confirmed with their positive button, and the server's reply is
 * awaited as an alert with a given message. Screens a row starts for a result are opened with the
 * captured intent and their result is passed back to MainActivity by hand.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The actions of a task row in MainActivity's tasks section, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TaskRowActionsTest extends AppTestBase {

    /**
     * Set by showTasks at the start of each test; every helper below that reads rows depends on
     * it.
     */
    private MainActivity main;
    private ListView list;

    /** Logs in and opens the tasks section: rows 0-3 are tasks 1-4 of seed-tasks.json. */
    private void showTasks() throws InterruptedException {
        main = login();
        shadowOf(main).clickMenuItem(R.id.section_tasks);
        waitFor(() -> shownRows(main.findViewById(R.id.listViewTasks)) > 0);
        list = main.findViewById(R.id.listViewTasks);
    }

    private View row(int position) {
        // Each call inflates a new row view, so a view kept in a variable does not change when the
        // adapter reloads; only views whose own listeners update them show the change.
        return list.getAdapter().getView(position, null, list);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * Returns the live JsonObject from server.store, so a test can change a task's fields before
     * or during an action; it returns null when the id is not found.
     */
    private JsonObject task(int id) {
        for (JsonElement e : server.store.getAsJsonArray("tasks")) {
            if (e.getAsJsonObject().get("idTarefas").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** The last support-library dialog shown (the rows' dialogs; the progress dialogs are not). */
    private static AlertDialog dialog() {
        // Progress dialogs are android.app dialogs, not support AlertDialogs, so this scan from
        // the newest shown dialog backwards skips them and finds the row's last dialog.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    private static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private static void confirm() {
        // The positive button's handler may post work to the main looper, so idling it lets that
        // work run before the test goes on.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a reply's alert, a shown support dialog with this message, and leaves it up. */
    private static void waitForAlert(String message) throws InterruptedException {
        // The message view is checked for null first, because a dialog without a message, such as
        // a list or spinner dialog, would make dialogText fail.
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(android.R.id.message) != null
                && message.equals(dialogText(android.R.id.message)));
    }

    /** As waitForAlert, then Ok. */
    private static void closeAlert(String message) throws InterruptedException {
        waitForAlert(message);
        confirm();
    }

    private static EditText editTextIn(View view) {
        // Depth-first, it returns the first EditText found, or null if the tree has none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void archivingHidesTheTaskAndUnarchivingBringsItBack() throws Exception {
        showTasks();
        row(0).findViewById(R.id.imageViewArchive).performClick();
        // Archiving task 1 leaves three rows, and the store marks it with archived 1.
        closeAlert("Tarefa arquivada com sucesso.");
        assertEquals(1, task(1).get("archived").getAsInt());
        assertEquals(3, list.getAdapter().getCount());

        shadowOf(main).clickMenuItem(R.id.showArchivedTasksItem);
        // With archived tasks shown, the list has the four seed rows plus task 1, which was
        // archived here.
        assertEquals(5, list.getAdapter().getCount());
        row(0).findViewById(R.id.imageViewArchive).performClick();
        // The same icon now unarchives, and the dialog is left open because no later step needs
        // it.
        waitForAlert("Tarefa desarquivada com sucesso.");
        assertEquals(0, task(1).get("archived").getAsInt());
    }

    @Test
    public void aReminderIsAddedMovedAndDeleted() throws Exception {
        showTasks();
        // The store and the alert use the ISO date, while the row shows it day first, as in the
        // next line's pattern.
        String tomorrow = LocalDate.now().plusDays(1).toString();
        String shown = "Lembrete: " + LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));

        View first = row(0);
        first.findViewById(R.id.imageViewImagemLembrete).performClick();
        // A row without a reminder offers to add one, and the dialog's default date is confirmed
        // as tomorrow.
        assertEquals("Adicionar", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm();
        closeAlert("Lembrete para " + tomorrow + ".");
        // The view built before the click now shows the reminder, so the row updates its own views
        // without waiting for a reload.
        assertEquals(shown, ((TextView) first.findViewById(R.id.textViewLembrete)).getText().toString());
        assertEquals(tomorrow, task(1).get("dataLembrete").getAsString());
        // The new reminder gets id 5, after task 2's reminder 4.
        assertEquals(5, task(1).get("idLembretesTarefas").getAsInt());

        // Task 2 has reminder 4: move it to tomorrow, then delete it.
        View second = row(1);
        second.findViewById(R.id.imageViewEditarLembrete).performClick();
        confirm();
        closeAlert("Lembrete para " + tomorrow + ".");
        assertEquals(tomorrow, task(2).get("dataLembrete").getAsString());
        second.findViewById(R.id.imageViewApagarLembrete).performClick();
        waitForAlert("Lembrete apagado.");
        // After the delete, the reminder id reads as 0 and the row's label returns to the add
        // prompt.
        assertEquals(0, task(2).get("idLembretesTarefas").getAsInt());
        assertEquals("Adicionar lembrete", ((TextView) second.findViewById(R.id.textViewLembrete)).getText().toString());
    }

    @Test
    public void anObservationIsAddedToAClosedTask() throws Exception {
        showTasks();
        // Task 4 is closed: its editor icon asks for an observation.
        View closed = row(3);
        closed.findViewById(R.id.imageViewObservacoes).performClick();
        // The support alert title has the appcompat id, which is why it is read through that
        // resource and not android.R.
        assertEquals("Adicionar observação", dialogText(android.support.v7.appcompat.R.id.alertTitle));
        // The dialog's input field has no id to look up, so the first EditText in the dialog's
        // window is used.
        editTextIn(dialog().getWindow().getDecorView()).setText("Cliente satisfeito");
        // A time zone where it is now 18:xx: the note shows its time on the 24-hour clock.
        TimeZone zone = TimeZone.getDefault();
        // The offset makes the local hour 18 now: with the UTC hour at 3, floorMod(18 - 3 + 12,
        // 24) - 12 is -9, and 3 - 9 is 18 on a 24-hour clock. Offsets stay between -12 and 11.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(18 - LocalTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12)));
        try {
            confirm();
            waitForAlert("Observação adicionada.");
        } finally {
            // The default zone is restored even if the confirm fails, so other tests run in the
            // usual zone.
            TimeZone.setDefault(zone);
        }
        assertTrue(task(4).get("observacoes").getAsString().startsWith("Ana\n\nCliente satisfeito\n"));
        // (?s) lets the dot cross the note's line breaks, and the hour may be 18 or 19 because the
        // clock can pass the hour between setting the zone and stamping the note.
        assertTrue(((TextView) closed.findViewById(R.id.itemTextViewObservacoesSelected)).getText().toString().matches("(?s)Ana\n\nCliente satisfeito\n.* \\| 1[89]:.*"));
    }

    @Test
    public void theResponsibleChangesAndBecomesTheClientsManager() throws Exception {
        // Rui works in gym 1 too, so there is someone to give the task to.
        for (JsonElement e : server.store.getAsJsonArray("employees")) {
            // The employee is changed in the store before login, so the list that loads after it
            // already has employee 9 in gym 1.
            if (e.getAsJsonObject().get("numFuncionario").getAsString().equals("9")) e.getAsJsonObject().getAsJsonArray("gyms").add(1);
        }
        showTasks();
        row(0).findViewById(R.id.imageViewAtribuidor).performClick();
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.spinner) != null);
        Spinner employees = dialog().findViewById(R.id.spinner);
        assertEquals("Rui - 9", employees.getItemAtPosition(2));
        employees.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The first confirm accepts the chosen employee, and a second dialog then asks whether to
        // also make them the client's manager.
        confirm();
        assertEquals("Também gestor de Acompanhamento", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm();

        waitFor(() -> rowText(0, R.id.itemTextViewAtribuidorSelected).equals("Responsável: Rui"));
        assertEquals("9", task(1).get("numFuncionarioResponsavel").getAsString());
        for (JsonElement c : server.store.getAsJsonArray("clients")) {
            if (c.getAsJsonObject().get("numSocio").getAsInt() == 1001) {
                // The check matches the serialized text of the manager object, so it depends on
                // Gson writing the keys in this order.
                assertTrue(c.getAsJsonObject().getAsJsonArray("managers").toString().contains("{\"fk_idAreaResponsavel\":1,\"numFuncionario\":9}"));
            }
        }
    }

    @Test
    public void cancellingMarksTheTaskCancelled() throws Exception {
        showTasks();
        row(0).findViewById(R.id.itemImageViewCancelTask).performClick();
        confirm();
        waitForAlert("A tarefa n.º 1 foi cancelada.");
        // The list reloads after the cancel, so the test waits until row 0's name shows the
        // cancelled suffix.
        waitFor(() -> rowText(0, R.id.itemTextViewNome).equals("Contactar cliente\n(Cancelada)"));
        assertEquals(3, task(1).get("fk_idStatusGlobalTarefas").getAsInt());
        // The task's date has passed: status 6.
        assertEquals(6, task(1).get("fk_idStatusTarefa").getAsInt());
    }

    @Test
    public void aCancelledTaskIsReopened() throws Exception {
        // The task is set to status 3 before login, so the list loads it as cancelled and shows
        // the reopen icon.
        task(1).addProperty("fk_idStatusGlobalTarefas", 3);
        showTasks();
        assertEquals("Contactar cliente\n(Cancelada)", rowText(0, R.id.itemTextViewNome));
        View reopen = row(0).findViewById(R.id.itemImageViewReOpen);
        assertEquals(View.VISIBLE, reopen.getVisibility());
        reopen.performClick();
        confirm();
        // Reopening sets the global status back to 1, and the row name loses its suffix.
        waitFor(() -> rowText(0, R.id.itemTextViewNome).equals("Contactar cliente"));
        assertEquals(1, task(1).get("fk_idStatusGlobalTarefas").getAsInt());
    }

    @Test
    public void closingGoesThroughTheServersPageAndTheListShowsItClosed() throws Exception {
        showTasks();
        row(0).findViewById(R.id.itemImageViewCloseTask).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The task id is sent as a string extra here, unlike the int extra the editor receives.
        assertEquals("1", request.intent.getStringExtra("idTarefa"));
        VirtualGymWebCloseTask screen = open(VirtualGymWebCloseTask.class, request.intent);
        ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.webView));
        waitFor(() -> web.getLastLoadedUrl() != null);
        String url = web.getLastLoadedUrl();
        // The page URL ends with the access token stored in the preferences by login, after its
        // path numbers.
        assertTrue(url.endsWith("/FinishTask/7/1/8/" + prefs().getString("accessToken", null)));

        // The page's form, as the WebView would show and post it.
        assertTrue(fetch(url, null).contains("name=\"resposta\""));
        // The form is fetched and posted directly because the shadow WebView does not load pages;
        // the page's reply carries its result in a console.log call, and the greedy group takes
        // the text up to the last quote before the parenthesis on that line.
        Matcher console = Pattern.compile("console\\.log\\(\"(.*)\"\\)").matcher(fetch(url, "resposta=Cliente+contactado"));
        assertTrue(console.find());
        // The captured text is fed to the screen's WebChromeClient as the WebView would, and that
        // handler shows the alert.
        web.getWebChromeClient().onConsoleMessage(new ConsoleMessage(console.group(1), url, 1, ConsoleMessage.MessageLevel.LOG));
        // This alert is a framework AlertDialog, not a support one, so it is read through
        // ShadowAlertDialog and not dialog().
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A tarefa n.º 1 foi finalizada.", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(601, shadowOf(screen).getResultCode());

        // The result code 601 and the screen's result data are passed back to MainActivity by
        // hand, which makes it reload and show the task as closed.
        shadowOf(main).receiveResult(request.intent, 601, shadowOf(screen).getResultIntent());
        waitFor(() -> rowText(0, R.id.itemTextViewNome).equals("Contactar cliente\n(Fechada)"));
        assertEquals("Cliente contactado", task(1).getAsJsonArray("respostas").get(0).getAsJsonObject().get("resposta").getAsString());
    }

    /** GETs the page, or POSTs the form when given. */
    private static String fetch(String url, String form) throws Exception {
        // With no form this is a GET; setDoOutput(true) turns the request into a POST with the
        // encoded form as its body. getInputStream throws an IOException when the reply status is
        // an error.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theAnswersOfAClosedTaskOpenInTheWebView() throws Exception {
        showTasks();
        row(3).findViewById(R.id.itemImageViewReview).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GenericWebView.class.getName(), intent.getComponent().getClassName());
        // The closed task's id is sent as the string "4", and the page URL carries the same id as
        // a query parameter.
        assertEquals("4", intent.getStringExtra("idTarefas"));
        GenericWebView screen = open(GenericWebView.class, intent);
        ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.webViewGeneric));
        waitFor(() -> web.getLastLoadedUrl() != null);
        assertTrue(web.getLastLoadedUrl().endsWith("/inquiries/taskAnswersMobile.php?idTarefas=4"));
    }

    @Test
    public void contactingTheClientOffersItsChannels() throws Exception {
        showTasks();
        row(0).findViewById(R.id.itemImageViewCallCellPhone).performClick();
        ShadowAlertDialog choices = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Tipo de notificação", choices.getTitle().toString());
        // Five ways to contact the client are offered; the second is to send an email to the
        // client's address.
        assertEquals(5, choices.getItems().length);
        assertEquals("Enviar email para joao.pereira@mail.example", choices.getItems()[1].toString());
        choices.clickOnItem(0);
        assertEquals(VirtualGymNotificationSendNew.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Choosing the first item starts the notification screen and keeps the client's member
        // number in the preferences as a one-element list.
        assertEquals("[1001]", prefs().getString("arrayOfClientOrEmployee", null));
    }

    /** The client menu of a row opens the editor for its client; the task made there shows on reload. */
    @Test
    public void aTaskCreatedFromARowsClientMenuShowsAfterAReload() throws Exception {
        showTasks();
        row(0).findViewById(R.id.itemImageViewClientOptions).performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Cliente n.º 1001", menu.getTitle().toString());
        assertEquals("Criar tarefa", menu.getItems()[0].toString());
        menu.clickOnItem(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(1001, intent.getIntExtra("numSocio", 0));

        VirtualGymTaskEditorActivity editor = open(VirtualGymTaskEditorActivity.class, intent);
        assertEquals("1001", ((EditText) editor.findViewById(R.id.editTextNumSocio)).getText().toString());
        editor.findViewById(R.id.textViewDataTarefa).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so month 0 is January, as in the stored data_tarefa.
        picker.updateDate(2027, 0, 8);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.buttonGuardarTarefa).performClick();
        waitFor(editor::isFinishing);
        // The new task is expected as id 8, after the seeded tasks 1 to 7.
        assertEquals("2027-01-08", task(8).get("data_tarefa").getAsString());
        assertEquals(1001, task(8).get("fk_numSocio").getAsInt());

        shadowOf(main).clickMenuItem(R.id.refreshTasksItem);
        // Only a refresh brings the new task into the list, as row 4, making five rows.
        waitFor(() -> list.getAdapter().getCount() == 5);
        // The expected day count is computed at run time from today, so the text stays right
        // whatever day the test runs.
        assertEquals("Daqui a " + ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2027, 1, 8)) + " dias", rowText(4, R.id.itemTextViewDiff));
    }

    /** An expired token is renewed and the row's request sent again. */
    @Test
    public void aRowActionWithAnExpiredTokenIsReplayed() throws Exception {
        showTasks();
        // The token is expired after the list loaded, so only the archive request meets it and
        // must be renewed and sent again.
        server.expireTokens();
        row(2).findViewById(R.id.imageViewArchive).performClick();
        waitForAlert("Tarefa arquivada com sucesso.");
        assertEquals(1, task(3).get("archived").getAsInt());
    }

    /** Refusals show the server's title and message; nothing changes. */
    @Test
    public void theServersRefusalsShowItsTitleAndMessage() throws Exception {
        showTasks();
        // Closed elsewhere after the list loaded: the server refuses the cancel.
        task(1).addProperty("fk_idStatusGlobalTarefas", 2);
        row(0).findViewById(R.id.itemImageViewCancelTask).performClick();
        confirm();
        waitForAlert("A tarefa n.º 1 já não está aberta.");
        assertEquals("Tarefa não cancelada", dialogText(android.support.v7.appcompat.R.id.alertTitle));
        confirm();
        assertEquals(2, task(1).get("fk_idStatusGlobalTarefas").getAsInt());

        // Reopened elsewhere: the server refuses the reopen.
        task(1).addProperty("fk_idStatusGlobalTarefas", 3);
        shadowOf(main).clickMenuItem(R.id.refreshTasksItem);
        // After the refresh row 0 shows the reopen icon again, and only then is the task set back
        // to status 1, so the server sees a task it cannot reopen.
        waitFor(() -> row(0).findViewById(R.id.itemImageViewReOpen).getVisibility() == View.VISIBLE);
        View reopen = row(0).findViewById(R.id.itemImageViewReOpen);
        task(1).addProperty("fk_idStatusGlobalTarefas", 1);
        reopen.performClick();
        confirm();
        waitForAlert("Só se reabrem tarefas canceladas ou adormecidas.");
        assertEquals("Tarefa não reaberta", dialogText(android.support.v7.appcompat.R.id.alertTitle));
        // No progress dialog may be left showing after the refusal, so the refusal path must also
        // close the waiting dialog.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
    }
}
