/*
 * Robolectric tests that log in, open the calendar section and drive its WeekView through the
 * loader and listeners the screen installed. Each test checks both the event names the week view
 * gets and the rows in the server's JSON store. open() moves three tasks onto day() in the store
 * before logging in, so the first week load already holds them. Editors that the calendar starts
 * are built on their own with follow(), and their results reach the calendar only through
 * giveBack(). Most checks poll with waitFor, because loopj replies arrive on the main looper.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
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
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** The calendar section: its week of tasks, schedule entries and blocks, and what its events offer. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends AppTestBase {

    /**
     * Set by open(), so each test works on a new login.
     */
    private MainActivity main;
    /**
     * The WeekView of the calendar fragment found in R.id.container.
     */
    private WeekView week;

    /** The day the test's events are on: today, or Saturday on a Sunday (the stand-in's weeks start on Monday). */
    static LocalDate day() {
        // The Sunday shift keeps every test event inside the same Monday-based week as the store's
        // other entries; the cancellation test compares against LocalDate.now() because of it.
        LocalDate today = LocalDate.now();
        return today.getDayOfWeek() == DayOfWeek.SUNDAY ? today.minusDays(1) : today;
    }

    static Calendar at(LocalDate date, int hour) {
        // GregorianCalendar counts months from zero, hence getMonthValue() - 1, so a month value
        // of 3 becomes 2; minutes are always 0.
        return new GregorianCalendar(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), hour, 0);
    }

    /** Moves a task of the store to day() between two times. */
    static void taskOnTheDay(JsonElement tasks, int id, String from, String to) {
        for (JsonElement e : tasks.getAsJsonArray()) {
            JsonObject task = e.getAsJsonObject();
            // Only the row with the matching idTarefas is changed, and it is changed in place, so
            // the next reply from the server already shows the move; an unknown id changes
            // nothing.
            if (task.get("idTarefas").getAsInt() != id) continue;
            task.addProperty("data_tarefa", day().toString());
            // The start is split into a date and a time with seconds added ("10:00" becomes
            // "10:00:00"), while the end is a single date-time string.
            task.addProperty("hora_tarefa", from + ":00");
            task.addProperty("dataFimTarefa", day() + " " + to + ":00");
        }
    }

    /** Logs in and opens the calendar section; its week view is drawn as the screen draws it. */
    static WeekView openCalendar(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.section_calendar);
        // Runs the menu's fragment commit now; without it, findFragmentById would still return
        // null.
        main.getSupportFragmentManager().executePendingTransactions();
        WeekView week = ((VirtualGymCalendarActivity) main.getSupportFragmentManager().findFragmentById(R.id.container)).mWeekView;
        // The view is drawn at once so it has a size before any test reads its visible days or
        // loads events.
        draw(week);
        return week;
    }

    static void draw(WeekView week) {
        // An exact phone-sized 720 by 1280; the layout and the draw both use this size.
        week.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY));
        week.layout(0, 0, 720, 1280);
        week.draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
    }

    /** The names of the events the week view gets for the week of a day, once it has drawn. */
    static List<String> shown(WeekView week, LocalDate date) {
        // Drawing first lets the view take in any reload the screen has triggered since the last
        // draw.
        draw(week);
        WeekViewLoader loader = week.getWeekViewLoader();
        List<String> names = new ArrayList<>();
        // Asks the loader directly for the period that holds midnight of the day;
        // toWeekViewPeriodIndex gives a double, and it is cast to the int index that onLoad takes.
        for (WeekViewEvent e : loader.onLoad((int) loader.toWeekViewPeriodIndex(at(date, 0)))) names.add(e.getName());
        return names;
    }

    private List<String> shown() {
        return shown(week, day());
    }

    private WeekViewEvent event(String nameEnd) {
        WeekViewLoader loader = week.getWeekViewLoader();
        // This does not draw first, so callers run shown() before it to let the latest load
        // through; it returns the first name that matches, or null.
        for (WeekViewEvent e : loader.onLoad((int) loader.toWeekViewPeriodIndex(at(day(), 0)))) {
            if (e.getName().endsWith(nameEnd)) return e;
        }
        return null;
    }

    private void open() throws InterruptedException {
        // Tasks 2, 3 and 4 move to day() before the login, so the first week load includes them.
        taskOnTheDay(server.store.get("tasks"), 2, "10:00", "10:30");
        taskOnTheDay(server.store.get("tasks"), 3, "11:00", "11:30");
        taskOnTheDay(server.store.get("tasks"), 4, "18:00", "19:00");
        main = login();
        week = openCalendar(main);
        // The week then shows seven events: three tasks, three schedule entries and one block.
        waitFor(() -> shown().size() == 7);
    }

    /** Taps an event, once the week view has it, and returns its details dialog. */
    private Dialog tap(String nameEnd) throws InterruptedException {
        // Waits until the reloaded week holds the event, because a tap on a missing event would
        // return the empty dialog.
        waitFor(() -> shown().size() > 0 && event(nameEnd) != null);
        return tapNow(nameEnd);
    }

    /** The details of an event as the week view has it now, or a dialog without the button while it has none. */
    private Dialog tapNow(String nameEnd) {
        WeekViewEvent event = shown().isEmpty() ? null : event(nameEnd);
        // An empty dialog makes findViewById return null instead of throwing, which is what
        // offers() needs while polling.
        if (event == null) return new Dialog(main);
        // Goes through the screen's own click listener, which shows the details dialog that
        // getLatestDialog then returns.
        week.getEventClickListener().onEventClick(event, new RectF());
        return ShadowDialog.getLatestDialog();
    }

    private boolean offers(String nameEnd, int button) {
        // Taps again on every call, so under waitFor it keeps polling until a reload shows the
        // event in its new state.
        View view = tapNow(nameEnd).findViewById(button);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static void pick(int item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The screens use both the framework and the support AlertDialog, so either one is
        // unwrapped to reach its list.
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        // No row view is needed; the position and the id are both the item's index.
        list.performItemClick(null, item, item);
    }

    private static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(button)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(button)).performClick();
        // Idling the looper runs whatever the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // Cast only to the framework AlertDialog, so it is called only when the latest dialog is
        // one.
        return shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Whether an alert with the message was shown (the week's reload may show its progress after it). */
    private static boolean alerted(String message) {
        // Searches every dialog shown, not just the latest, since the week's reload may have put a
        // progress dialog over the alert.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.AlertDialog
                && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage())));
    }

    private JsonObject row(String table, String key, int id) {
        // A linear scan of a store table; it gives null once a row is deleted, which the deletion
        // checks wait for.
        for (JsonElement e : server.store.getAsJsonArray(table)) {
            if (e.getAsJsonObject().get(key).getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** Follows an editor the calendar started, and hands its result back. */
    private <T extends android.support.v7.app.AppCompatActivity> T follow(Class<T> type, ShadowActivity.IntentForResult[] request) {
        // The one-element array hands the request back to the caller, which needs it later for
        // giveBack.
        request[0] = shadowOf(main).getNextStartedActivityForResult();
        // Checks the class before building, so a wrong target fails here rather than inside the
        // editor.
        assertEquals(type.getName(), request[0].intent.getComponent().getClassName());
        return open(type, request[0].intent);
    }

    private void giveBack(ShadowActivity.IntentForResult request, android.app.Activity editor) {
        // Delivers the editor's own result code and intent to the calendar, as its
        // onActivityResult would get them.
        shadowOf(main).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void theWeekShowsInOneThreeOrSevenDaysAndGoesToADateAndBackToToday() throws Exception {
        open();
        // containsAll rather than equals, so the order the loader returns the events in doesn't
        // matter.
        assertTrue(shown().containsAll(List.of("10:00 - 10:30 - Marta Santos", "08:00 - 12:00 - Horário de trabalho - Ana",
                "18:00 - 21:00 - Horário de trabalho - Rui", "07:00 - 09:00 - Manutenção")));
        shadowOf(main).clickMenuItem(R.id.action_week_view);
        assertEquals(7, week.getNumberOfVisibleDays());
        shadowOf(main).clickMenuItem(R.id.action_day_view);
        assertEquals(1, week.getNumberOfVisibleDays());
        shadowOf(main).clickMenuItem(R.id.action_three_day_view);
        assertEquals(3, week.getNumberOfVisibleDays());

        // Five weeks ahead lies outside the weeks already loaded, so the go-to must load that week
        // from the server.
        LocalDate later = day().plusWeeks(5);
        taskOnTheDay(server.store.get("tasks"), 1, "09:00", "09:30");
        // taskOnTheDay has set the times and day()'s date; these two lines then move both ends to
        // the later date and keep 09:00 to 09:30.
        row("tasks", "idTarefas", 1).addProperty("data_tarefa", later.toString());
        row("tasks", "idTarefas", 1).addProperty("dataFimTarefa", later + " 09:30:00");
        shadowOf(main).clickMenuItem(R.id.action_GoTo);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(later.getYear(), later.getMonthValue() - 1, later.getDayOfMonth());
        picker.findViewById(R.id.date_time_set).performClick();
        waitFor(() -> shown(week, later).contains("09:00 - 09:30 - João Pereira"));
        // The three-day view chosen just before puts the picked date first.
        assertEquals(later.getDayOfMonth(), week.getFirstVisibleDay().get(Calendar.DAY_OF_MONTH));

        shadowOf(main).clickMenuItem(R.id.action_today);
        // Draws so the jump back to today is applied before the first visible day is read.
        draw(week);
        assertEquals(LocalDate.now().getDayOfMonth(), week.getFirstVisibleDay().get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void searchFilterAndASavedFilterNarrowTheWeek() throws Exception {
        open();
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutInput).getVisibility());
        ((EditText) main.findViewById(R.id.inputSearch)).setText("marta");
        assertEquals(List.of("10:00 - 10:30 - Marta Santos"), shown());
        ((EditText) main.findViewById(R.id.inputSearch)).setText("1003");
        assertEquals(List.of("11:00 - 11:30 - Pedro Almeida"), shown());
        main.findViewById(R.id.buttonClean).performClick();
        // Clearing the search brings back all seven events.
        assertEquals(7, shown().size());

        // The filter dialog: schedule types on, "Disponibilidade PT" off. The block that names
        // only that schedule type goes with it.
        shadowOf(main).clickMenuItem(R.id.action_filter2);
        LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutDinamicFilters);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals("Disponibilidade PT")) row.performClick();
        }
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(shown().contains("14:00 - 16:00 - Disponibilidade PT - Ana"));
        assertFalse(shown().contains("07:00 - 09:00 - Manutenção"));
        // Seven minus the hidden schedule entry and the block.
        assertEquals(5, shown().size());

        // The saved filter "Os meus clientes" (Ana's) from the submenu: Rui's task goes.
        shadowOf(main).clickMenuItem(101);
        // The saved filter reloads from the server, so the test waits for the change instead of
        // checking at once.
        waitFor(() -> !shown().contains("11:00 - 11:30 - Pedro Almeida"));
        assertEquals("Os meus clientes", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aLongPressAddsAScheduleEntryTheStandInRefusesWhenItOverlaps() throws Exception {
        open();
        // A long press on an empty slot on the Monday of day()'s week at 9:00; pick(0) then takes
        // the first choice of the menu, a schedule entry.
        LocalDate monday = day().with(DayOfWeek.MONDAY);
        week.getEmptyViewLongPressListener().onEmptyViewLongPress(at(monday, 9));
        pick(0);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        VirtualGymCreateEventActivity editor = follow(VirtualGymCreateEventActivity.class, request);
        // The editor gets the pressed slot as "yyyy-MM-dd HH:mm".
        assertEquals(monday + " 09:00", request[0].intent.getStringExtra("date"));
        // Waits for the employee list to load; the choice defaults to the logged-in employee,
        // number 7.
        waitFor(() -> ((TextView) editor.findViewById(R.id.buttonChooseFunc)).getText().toString().equals("Ana - 7"));
        editor.findViewById(R.id.buttonChooseDisp).performClick();
        pick(0);
        assertEquals("Horário de trabalho", ((TextView) editor.findViewById(R.id.buttonChooseDisp)).getText().toString());
        // The second hour icon sets the end, so the entry runs from 9:00 to 10:00.
        editor.findViewById(R.id.imageViewAddHour2).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(10, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) editor.findViewById(R.id.editTextTitle)).setText("Reforço");
        editor.findViewById(R.id.buttonSave).performClick();
        // That slot meets an entry the store already holds, so the server refuses it and the
        // editor stays open for a new try.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && message().equals("Já existe um horário neste período."));
        assertFalse(editor.isFinishing());

        // The start moves to 19:00 before the end moves to 20:30, so the start never falls after
        // the end.
        editor.findViewById(R.id.imageViewAddHour1).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(19, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        editor.findViewById(R.id.imageViewAddHour2).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(20, 30);
        press(DialogInterface.BUTTON_POSITIVE);
        editor.findViewById(R.id.buttonSave).performClick();
        waitFor(editor::isFinishing);
        // The saved entry is the store's row with id 4, on the same Monday and for employee 7.
        JsonObject added = row("staffSchedules", "id", 4);
        assertEquals(monday + " 19:00:00", added.get("start").getAsString());
        assertEquals("7", added.get("numFuncionario").getAsString());
        giveBack(request[0], editor);
        // The calendar shows its confirmation only once the editor's result is handed back.
        assertEquals("O horário foi guardado.", message());
        waitFor(() -> shown().contains("19:00 - 20:30 - Horário de trabalho - Ana"));

        // The menu's add offers a task too: the task editor opens on the current time.
        shadowOf(main).clickMenuItem(R.id.add_task);
        pick(1);
        Intent task = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VirtualGymTaskEditorActivity.class.getName(), task.getComponent().getClassName());
        // The extra defaults to true here, so false proves the editor was told it is a new task.
        assertFalse(task.getBooleanExtra("edit", true));
    }

    @Test
    public void aBlockIsAddedWithItsRestrictionsEditedAndDeleted() throws Exception {
        open();
        // An empty slot on day() at 20:00; pick(2) below then takes the third schedule type.
        week.getEmptyViewLongPressListener().onEmptyViewLongPress(at(day(), 20));
        pick(0);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        VirtualGymCreateEventActivity editor = follow(VirtualGymCreateEventActivity.class, request);
        waitFor(() -> ((TextView) editor.findViewById(R.id.buttonChooseFunc)).getText().toString().equals("Ana - 7"));
        editor.findViewById(R.id.buttonChooseDisp).performClick();
        pick(2);
        editor.findViewById(R.id.buttonConfigBlock).performClick();
        // Select all marks every employee of the block, which the store then records as both 7 and
        // 9.
        ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutSelectAll).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        editor.findViewById(R.id.imageViewAddHour2).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(22, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) editor.findViewById(R.id.editTextTitle)).setText("Limpeza");
        editor.findViewById(R.id.buttonSave).performClick();
        waitFor(editor::isFinishing);
        JsonObject block = row("scheduleBlocks", "id", 2);
        assertEquals(day() + " 20:00:00", block.get("start").getAsString());
        // Compared as JSON text, so the order of the employees matters.
        assertEquals("[7,9]", block.get("employees").toString());
        giveBack(request[0], editor);
        waitFor(() -> shown().contains("20:00 - 22:00 - Limpeza"));

        tap("07:00 - 09:00 - Manutenção").findViewById(R.id.buttonEditarAG).performClick();
        VirtualGymCreateEventActivity blockEditor = follow(VirtualGymCreateEventActivity.class, request);
        // The block flag tells the editor to open an existing block rather than a schedule entry.
        assertTrue(request[0].intent.getBooleanExtra("block", false));
        ((EditText) blockEditor.findViewById(R.id.editTextTitle)).setText("Manutenção geral");
        blockEditor.findViewById(R.id.buttonSave).performClick();
        waitFor(blockEditor::isFinishing);
        assertEquals("Manutenção geral", row("scheduleBlocks", "id", 1).get("titulo").getAsString());
        // Only the title changes; the block keeps its single employee.
        assertEquals("[7]", row("scheduleBlocks", "id", 1).get("employees").toString());

        tap("20:00 - 22:00 - Limpeza").findViewById(R.id.buttonDeleteAG).performClick();
        // Three separate waits: the row leaves the store, the week reloads without the block, and
        // the alert appears.
        waitFor(() -> row("scheduleBlocks", "id", 2) == null);
        waitFor(() -> !shown().contains("20:00 - 22:00 - Limpeza"));
        waitFor(() -> alerted("O bloqueio foi removido."));
    }

    @Test
    public void aScheduleEntryIsEditedWithItsEmployeeOfferedAsItsTypeAllowsAndDeleted() throws Exception {
        // Rui works at gym 1 too, so the entry can be handed to him.
        for (JsonElement e : server.store.getAsJsonArray("employees")) {
            if (e.getAsJsonObject().get("numFuncionario").getAsString().equals("9")) e.getAsJsonObject().getAsJsonArray("gyms").add(1);
        }
        open();
        // "Horário de trabalho" may be edited by anyone (podeEditar 2) though only created by its own (podeCriar 1).
        tap("08:00 - 12:00 - Horário de trabalho - Ana").findViewById(R.id.buttonEditarAG).performClick();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        VirtualGymCreateEventActivity editor = follow(VirtualGymCreateEventActivity.class, request);
        // The employee list travels with the intent, which is why the employee button shows when
        // editing.
        assertTrue(request[0].intent.hasExtra("arrayFunc"));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.buttonChooseFunc).getVisibility());
        ((EditText) editor.findViewById(R.id.editTextTitle)).setText("Receção");
        editor.findViewById(R.id.buttonChooseFunc).performClick();
        // The second employee in the list, number 9.
        pick(1);
        assertEquals("Rui - 9", ((TextView) editor.findViewById(R.id.buttonChooseFunc)).getText().toString());
        editor.findViewById(R.id.buttonSave).performClick();
        waitFor(editor::isFinishing);
        assertEquals("Receção", row("staffSchedules", "id", 1).get("titulo").getAsString());
        assertEquals("9", row("staffSchedules", "id", 1).get("numFuncionario").getAsString());
        giveBack(request[0], editor);

        // The expired token is renewed and the deletion replayed.
        server.expireTokens();
        tap("14:00 - 16:00 - Disponibilidade PT - Ana").findViewById(R.id.buttonDeleteAG).performClick();
        // The row leaving the store shows that the replayed request reached the server.
        waitFor(() -> row("staffSchedules", "id", 2) == null);
        waitFor(() -> !shown().contains("14:00 - 16:00 - Disponibilidade PT - Ana"));
        waitFor(() -> alerted("O horário foi removido."));
    }

    @Test
    public void aGymChangedInTheClassesSectionAfterTheCalendarShowsTheOtherGymsClasses() throws Exception {
        // A copy of today's class, moved to gym 2 under a different name, so the classes list can
        // show which gym it loaded.
        JsonObject porto = GroupClassesTest.todaysClass(server.store, LocalDate.now()).deepCopy();
        porto.addProperty("fk_idGinasio", 2);
        porto.addProperty("nomeAtividade", "Body Balance Porto");
        server.store.getAsJsonArray("groupClasses").add(porto);
        open();
        shadowOf(main).clickMenuItem(R.id.section_classes);
        waitFor(() -> shownRows(main.findViewById(R.id.listHistory)) > 0);
        shadowOf(main).clickMenuItem(R.id.calendartype_filter);
        // Item 1 of the chooser is the second gym.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> shownRows(main.findViewById(R.id.listHistory)) > 0
                && GroupClassesTest.text(GroupClassesTest.row(main.findViewById(R.id.listHistory), 0), R.id.itemTextViewTitle).equals("Body Balance Porto"));
    }

    @Test
    public void aSlotsReservationSuggestionsOpen() throws Exception {
        open();
        // Kept before another tap replaces the latest dialog; the kept dialog still holds its own
        // views.
        Dialog details = tap("14:00 - 16:00 - Disponibilidade PT - Ana");
        // A working-hours entry hides the suggestions button that the availability slot offers.
        assertEquals(View.GONE, tap("08:00 - 12:00 - Horário de trabalho - Ana").findViewById(R.id.buttonViewSugestions).getVisibility());
        details.findViewById(R.id.buttonViewSugestions).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The slot lies on the Tuesday of the week, and its start goes to the reservation list
        // with seconds added.
        assertEquals(day().with(DayOfWeek.TUESDAY) + " 14:00:00", intent.getStringExtra("dataInicio"));
        // 120 minutes, from 14:00 to 16:00.
        assertEquals(120, intent.getIntExtra("duracao", 0));
        assertEquals("5", intent.getStringExtra("tiposHorario"));
        VirtualGymPTListOfReservationsActivity suggestions = open(VirtualGymPTListOfReservationsActivity.class, intent);
        assertFalse(suggestions.isFinishing());
    }

    @Test
    public void aTaskIsEditedFinishedThroughTheCloseTaskPageAndItsAnswersShown() throws Exception {
        open();
        Dialog details = tap("10:00 - 10:30 - Marta Santos");
        assertEquals("Avaliação física", ((TextView) details.findViewById(R.id.textViewTitulo)).getText().toString());
        details.findViewById(R.id.buttonEditar).performClick();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        VirtualGymTaskEditorActivity editor = follow(VirtualGymTaskEditorActivity.class, request);
        // The editor opens on task 2, the first of the three tasks open() moved.
        assertEquals(2, request[0].intent.getIntExtra("idTarefa", 0));
        ((EditText) editor.findViewById(R.id.editTextNumSocio)).setText("1005");
        editor.findViewById(R.id.buttonGuardarTarefa).performClick();
        waitFor(editor::isFinishing);
        giveBack(request[0], editor);
        // After the client change the event's title becomes "Protegido", so the rest of the test
        // finds it by that name.
        waitFor(() -> shown().contains("10:00 - 10:30 - Protegido"));

        tap("10:00 - 10:30 - Protegido").findViewById(R.id.buttonFinalizar).performClick();
        VirtualGymWebCloseTask close = follow(VirtualGymWebCloseTask.class, request);
        ShadowWebView web = shadowOf((WebView) close.findViewById(R.id.webView));
        waitFor(() -> web.getLastLoadedUrl() != null);
        // The page's path ends with the token saved in the preferences.
        assertTrue(web.getLastLoadedUrl().contains("/FinishTask/7/2/8/" + prefs().getString("accessToken", "")));
        // A plain GET returns the form; the POST below sends the answer.
        assertTrue(page(web.getLastLoadedUrl(), null).contains("<form method=\"post\">"));
        String done = page(web.getLastLoadedUrl(), "resposta=Feita");
        assertTrue(done.contains("console.log(\"1##A tarefa n.º 2 foi finalizada.\")"));
        // Robolectric's WebView runs no page script, so the console message the reply would log is
        // passed to the chrome client by hand.
        web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("1##A tarefa n.º 2 foi finalizada.", "", 1, ConsoleMessage.MessageLevel.LOG));
        press(DialogInterface.BUTTON_POSITIVE);
        // The close page sets this result code, which giveBack then hands to the calendar.
        assertEquals(601, shadowOf(close).getResultCode());
        giveBack(request[0], close);
        assertEquals(2, row("tasks", "idTarefas", 2).get("fk_idStatusGlobalTarefas").getAsInt());

        // Polls until the reloaded task offers its answers, then reads the status text from that
        // same dialog.
        waitFor(() -> offers("10:00 - 10:30 - Protegido", R.id.buttonCheckInquiry));
        assertEquals("Tarefa concluída", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewStatus)).getText().toString());
        tap("18:00 - 19:00 - Sofia Rodrigues").findViewById(R.id.buttonCheckInquiry).performClick();
        Intent answers = shadowOf(main).getNextStartedActivity();
        assertEquals(GenericWebView.class.getName(), answers.getComponent().getClassName());
        // The task id travels as a string extra, not an int.
        assertEquals("4", answers.getStringExtra("idTarefas"));
    }

    private static String page(String url, String form) throws Exception {
        // A GET when form is null; setDoOutput below turns the request into a POST of the form
        // text.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            // Reads the whole reply at once as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aTaskIsCancelledReopenedAndItsClientContacted() throws Exception {
        open();
        Dialog details = tap("11:00 - 11:30 - Pedro Almeida");
        // This task doesn't offer the finish button in its details.
        assertEquals(View.GONE, details.findViewById(R.id.buttonFinalizar).getVisibility());
        details.findViewById(R.id.buttonCancelar).performClick();
        // Confirms the cancellation in the question dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> row("tasks", "idTarefas", 3).get("fk_idStatusGlobalTarefas").getAsInt() == 3);
        // day() falls before today only on a Sunday, when it is Saturday, and then the task gets 6
        // instead of 7.
        assertEquals(day().isBefore(LocalDate.now()) ? 6 : 7, row("tasks", "idTarefas", 3).get("fk_idStatusTarefa").getAsInt());
        assertEquals("A tarefa n.º 3 foi cancelada.", message());

        // Polls until a reload shows the cancelled task with its reopen button.
        waitFor(() -> offers("11:00 - 11:30 - Pedro Almeida", R.id.buttonReOpen));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonReOpen).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> row("tasks", "idTarefas", 3).get("fk_idStatusGlobalTarefas").getAsInt() == 1);

        tap("11:00 - 11:30 - Pedro Almeida").findViewById(R.id.imageViewSendNotification).performClick();
        // Only checks that the notification choice opens; no notification is sent.
        assertEquals("Tipo de notificação", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        tap("11:00 - 11:30 - Pedro Almeida").findViewById(R.id.imageViewClientMenu).performClick();
        assertEquals("Cliente n.º 1003", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // The fourth item of the client menu opens the client's physical evaluations, with the
        // client number as a string.
        pick(3);
        Intent evaluations = shadowOf(main).getNextStartedActivity();
        assertEquals(VirtualGymPhysicalEvaluationActivity.class.getName(), evaluations.getComponent().getClassName());
        assertEquals("1003", evaluations.getStringExtra("numSocio"));
    }
}
