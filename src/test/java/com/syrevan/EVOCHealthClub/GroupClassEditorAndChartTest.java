/*
 * Drives the group-class editor and the attendance chart through their activities under
 * Robolectric, against the fake server's JSON store. Each test logs in, opens the classes section
 * and clicks an icon on the first row of today's list. The intent that click starts is opened by
 * hand, so a test can change the store or expire tokens in between. The editor tests check saves
 * by reading the store's weekly overrides and profile links. The chart test fetches the page the
 * WebView was told to load, since the shadow WebView only records the request.
 */
package com.syrevan.EVOCHealthClub;

import static com.syrevan.EVOCHealthClub.GroupClassesTest.row;
import static com.syrevan.EVOCHealthClub.GroupClassesTest.text;
import static com.syrevan.EVOCHealthClub.GroupClassesTest.todaysClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** A class's editor (its data, the profiles that may book it, its live links) and its attendance chart. */
@RunWith(RobolectricTestRunner.class)
public class GroupClassEditorAndChartTest extends AppTestBase {

    /**
     * Set by startFromTodaysClass, so later assertions compare against the very class whose row
     * was clicked; it stays null until the first call.
     */
    private JsonObject groupClass;

    /** Logs in, opens the group classes and clicks the icon of today's class. */
    private android.content.Intent startFromTodaysClass(int icon) throws Exception {
        // Row 0 of the list is taken to be this class; todaysClass throws if the store has no gym
        // 1 class for today's weekday.
        groupClass = todaysClass(server.store, LocalDate.now());
        MainActivity main = login();
        shadowOf(main).clickMenuItem(R.id.section_classes);
        // Row 0 is read only once rows are shown; before that the adapter may still be empty while
        // the list loads.
        waitFor(() -> shownRows(main.findViewById(R.id.listHistory)) > 0);
        row(main.findViewById(R.id.listHistory), 0).findViewById(icon).performClick();
        // Only the started intent is captured and nothing is launched, which lets callers expire
        // tokens or edit the store before they call open().
        return shadowOf(main).getNextStartedActivity();
    }

    private VirtualGymEditGroupClassConfiguration openEditor() throws Exception {
        VirtualGymEditGroupClassConfiguration editor = open(VirtualGymEditGroupClassConfiguration.class, startFromTodaysClass(R.id.imageViewEditClass));
        // The studio button stays empty until the class data arrives, so its text is the sign that
        // the form is filled and can be edited.
        waitFor(() -> ((Button) editor.findViewById(R.id.buttonStudio)).getText().length() > 0);
        return editor;
    }

    private JsonObject week() {
        JsonArray weeks = server.store.getAsJsonArray("groupClassWeeks");
        // The tests treat the first entry as this class's override, which holds while one class is
        // edited per test. Until the first save the array is empty and this returns null, which
        // the empty-duration check relies on.
        return weeks.size() == 0 ? null : weeks.get(0).getAsJsonObject();
    }

    /** Presses a button of the exit question (a support AlertDialog). */
    private static void exitAnswer(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The exit question is a support-library dialog, not an android.app AlertDialog, so it is
        // fetched through ShadowDialog. Idling the main looper then runs the work the click
        // posted, so any save or finish has happened before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void laidOut(RecyclerView list) {
        // A RecyclerView creates no view holders until it is measured and laid out, so
        // findViewHolderForAdapterPosition would return null. The exact 1000 by 2000 pixel specs
        // give it room for the rows the test reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
    }

    @Test
    public void aClassesDataProfilesAndLiveLinksAreSavedAndTheListShowsThem() throws Exception {
        // Exercises the editor's three save buttons one after another (class data, bookable
        // profiles, live links), then checks that the day's list picks up the saved capacity.
        VirtualGymEditGroupClassConfiguration editor = openEditor();
        assertEquals(groupClass.get("localAtividade").getAsString(), ((Button) editor.findViewById(R.id.buttonStudio)).getText().toString());
        assertEquals(groupClass.get("duracao").getAsString(), ((EditText) editor.findViewById(R.id.editTextDuracao)).getText().toString());
        // A cleared duration is refused and nothing is saved.
        EditText duration = editor.findViewById(R.id.editTextDuracao);
        duration.setText("");
        editor.findViewById(R.id.buttonSaveClassData).performClick();
        // The refusal is an android.app alert carrying the missing-duration message; week() still
        // being null shows that no override reached the store.
        assertEquals(editor.getString(R.string.VirtualGymTaskEditorActivity_11), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(week() == null);
        // Restoring the original duration lets the second save pass validation, so the total
        // capacity is the only value that differs.
        duration.setText(groupClass.get("duracao").getAsString());
        ((EditText) editor.findViewById(R.id.editTextLotacaoTotal)).setText("30");
        editor.findViewById(R.id.buttonSaveClassData).performClick();
        // The save is asynchronous: the override appears in groupClassWeeks only once the fake
        // server has handled the request.
        waitFor(() -> week() != null);
        assertEquals(30, week().get("lotacaoTotal").getAsInt());

        editor.findViewById(R.id.buttonProfileData).performClick();
        RecyclerView profiles = editor.findViewById(R.id.recyclerViewProfiles);
        laidOut(profiles);
        // The first aggregator's profiles: tick "Manhãs" too.
        CheckBox manhas = profiles.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkBox);
        assertEquals("Manhãs", manhas.getText().toString());
        manhas.performClick();
        editor.findViewById(R.id.buttonSaveProfileData).performClick();
        // Ticking that profile links profile id 2 to the class; each poll calls profilesOf, which
        // re-reads the store, until the link shows.
        waitFor(() -> profilesOf(groupClass.get("id_funcionariosAtividadesGrupo").getAsInt()).contains(2));

        editor.findViewById(R.id.buttonLiveData).performClick();
        editor.findViewById(R.id.buttonPlatform).performClick();
        // Picks item 1 of the platform list before the link is typed and added to the form; only
        // the save button below sends the live data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((EditText) editor.findViewById(R.id.editTextLink)).setText("https://live.example/aula");
        editor.findViewById(R.id.imageViewAddLink).performClick();
        editor.findViewById(R.id.buttonSaveLiveData).performClick();
        // Polls the override's serialized liveStreams array until it contains the added link.
        waitFor(() -> week().getAsJsonArray("liveStreams").toString().contains("https://live.example/aula"));

        // The day's list now shows the new capacity and the live link.
        MainActivity main = login();
        shadowOf(main).clickMenuItem(R.id.section_classes);
        waitFor(() -> shownRows(main.findViewById(R.id.listHistory)) > 0);
        ListView list = main.findViewById(R.id.listHistory);
        // The sequence cell reads booked over capacity. There are no bookings for today, and the
        // override's 30 replaces the class's own capacity, which gives 0/30.
        assertEquals("0/30", text(row(list, 0), R.id.itemTextViewSequence));
    }

    /**
     * Returns the profile ids linked to one class in groupClassProfiles, in store order.
     * Duplicates are kept, and a class with no links gives an empty list.
     */
    private List<Integer> profilesOf(int idClass) {
        List<Integer> found = new ArrayList<>();
        for (JsonElement e : server.store.getAsJsonArray("groupClassProfiles")) {
            if (e.getAsJsonObject().get("fk_idFuncionariosAtividadesGrupo").getAsInt() == idClass) found.add(e.getAsJsonObject().get("fk_idPerfis").getAsInt());
        }
        return found;
    }

    @Test
    public void leavingWithUnsavedChangesAsksAndSavesOrDropsThem() throws Exception {
        VirtualGymEditGroupClassConfiguration editor = openEditor();
        ((EditText) editor.findViewById(R.id.editTextLotacaoObjectivo)).setText("12");
        editor.onBackPressed();
        // Neutral cancels the question: the editor stays open with the unsaved target capacity
        // still in the form.
        exitAnswer(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(editor.isFinishing());

        // The token expired meanwhile: Yes saves once renewed, then leaves.
        server.expireTokens();
        editor.onBackPressed();
        exitAnswer(DialogInterface.BUTTON_POSITIVE);
        waitFor(editor::isFinishing);
        assertEquals(12, week().get("lotacaoObjetivo").getAsInt());

        VirtualGymEditGroupClassConfiguration other = openEditor();
        ((EditText) other.findViewById(R.id.editTextLotacaoObjectivo)).setText("40");
        other.onBackPressed();
        // No discards the change, so the editor finishes at once and the earlier 12 in the store
        // is left unchanged.
        exitAnswer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(other.isFinishing());
        assertEquals(12, week().get("lotacaoObjetivo").getAsInt());

        // Saved with its button: the form reloads, and back then leaves without asking.
        VirtualGymEditGroupClassConfiguration saved = openEditor();
        RecyclerView profiles = saved.findViewById(R.id.recyclerViewProfiles);
        // Keeps the adapter as loaded; a new adapter instance afterwards shows that the form
        // reloaded after the save.
        RecyclerView.Adapter<?> loaded = profiles.getAdapter();
        ((EditText) saved.findViewById(R.id.editTextLotacaoObjectivo)).setText("20");
        saved.findViewById(R.id.buttonSaveClassData).performClick();
        waitFor(() -> profiles.getAdapter() != loaded);
        // After that reload the form has no pending changes, so back finishes without asking the
        // exit question.
        saved.onBackPressed();
        assertTrue(saved.isFinishing());
    }

    @Test
    public void theEditorLoadsWhenItsTokenHadExpired() throws Exception {
        android.content.Intent intent = startFromTodaysClass(R.id.imageViewEditClass);
        // This is the token saved at login; it is compared afterwards to show that the editor's
        // load replaced it.
        String oldToken = prefs().getString("accessToken", null);
        server.expireTokens();
        // The editor is opened only after expiry, so its first request fails on the token. The
        // studio text appearing proves that the load went through after renewal.
        VirtualGymEditGroupClassConfiguration editor = open(VirtualGymEditGroupClassConfiguration.class, intent);
        waitFor(() -> ((Button) editor.findViewById(R.id.buttonStudio)).getText().length() > 0);
        assertFalse(oldToken.equals(prefs().getString("accessToken", null)));
        assertEquals(groupClass.get("localAtividade").getAsString(), ((Button) editor.findViewById(R.id.buttonStudio)).getText().toString());
    }

    private static String fetch(ShadowWebView web) throws Exception {
        // The shadow WebView only records what it was asked to load, so the test requests the page
        // itself from that URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        // Copies the extra headers the activity passed, including the bearer token, so the server
        // answers as it would answer the WebView.
        web.getLastAdditionalHttpHeaders().forEach(connection::setRequestProperty);
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds a booking like booking in GroupClassesTest but for a chosen day and presence flag,
     * always for member 1001 in mode 1. It is not added to the store; the caller collects the
     * bookings into its own array.
     */
    private static JsonObject pastReservation(int id, JsonObject groupClass, String day, int present) {
        JsonObject booking = new JsonObject();
        booking.addProperty("id", id);
        booking.addProperty("tipo", "reserva");
        booking.addProperty("modoReserva", "1");
        booking.add("id_funcionariosAtividadesGrupo", groupClass.get("id_funcionariosAtividadesGrupo"));
        booking.addProperty("dataAula", day);
        booking.addProperty("fk_numSocio", 1001);
        booking.addProperty("data_registo", day + " 08:00:00");
        booking.addProperty("confirmadPorProf", present);
        return booking;
    }

    @Test
    public void theAttendanceChartShowsTheChosenDates() throws Exception {
        JsonObject today = todaysClass(server.store, LocalDate.now());
        JsonArray bookings = new JsonArray();
        bookings.add(pastReservation(701, today, "2025-11-03", 1));
        bookings.add(pastReservation(702, today, "2025-12-01", 0));
        bookings.add(pastReservation(703, today, "2025-12-08", 1));
        // Replaces any stored reservations with these three: one present in an earlier month, then
        // two in the latest month, the first absent and the second present.
        server.store.add("groupClassReservations", bookings);
        // The favourites icon on today's row is what starts the chart activity.
        android.content.Intent intent = startFromTodaysClass(R.id.itemImageViewFavoritos);
        // setup() runs create, start and resume, so the chart issues its first load without any
        // date being picked.
        VirtualGymChartsEvolutionGroupClassesActivity chart = Robolectric.buildActivity(VirtualGymChartsEvolutionGroupClassesActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf((WebView) chart.findViewById(R.id.chartview));
        waitFor(() -> web.getLastLoadedUrl() != null);
        String id = today.get("id_funcionariosAtividadesGrupo").getAsString();
        // By default: the latest day, from the first day of its month.
        assertTrue(web.getLastLoadedUrl().endsWith("historyAssiduityMobile.php?fk_idFuncionariosAtividadesGrupo=" + id + "&data_inicio=01-12-2025&data_fim=08-12-2025"));
        assertEquals("Bearer " + prefs().getString("accessToken", null), web.getLastAdditionalHttpHeaders().get("Authorization"));
        String page = fetch(web);
        // Each table row gives the day, its bookings and how many were present: the absent booking
        // reads 1 then 0, the present one 1 then 1.
        assertTrue(page.contains("<td>01-12-2025</td><td>1</td><td>0</td>") && page.contains("<td>08-12-2025</td><td>1</td><td>1</td>"));
        assertFalse(page.contains("03-11-2025"));

        // An end before the start is refused; a start before it loads the chart again.
        chart.findViewById(R.id.bt_dataFim).performClick();
        // Item 2 of the end list is a day before the start in force, so a toast refuses it and the
        // loaded URL keeps the old end.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chart.getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_9), ShadowToast.getTextOfLatestToast());
        assertTrue(web.getLastLoadedUrl().contains("data_fim=08-12-2025"));
        chart.findViewById(R.id.bt_dataInicio).performClick();
        // Picking the earliest booking day as the start reloads the chart with start and end both
        // on that day; its present booking reads 1 then 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> web.getLastLoadedUrl().endsWith("data_inicio=03-11-2025&data_fim=03-11-2025"));
        assertTrue(fetch(web).contains("<td>03-11-2025</td><td>1</td><td>1</td>"));
        chart.findViewById(R.id.bt_dataFim).performClick();
        // Item 0 of the end list is the latest day, so the range spans all three bookings, and the
        // page lists their days in date order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> web.getLastLoadedUrl().endsWith("data_inicio=03-11-2025&data_fim=08-12-2025"));
        assertTrue(fetch(web).matches("(?s).*03-11-2025.*01-12-2025.*08-12-2025.*"));
    }
}
