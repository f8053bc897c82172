/*
 * Checks that, after login, each section of MainActivity shows what server.store holds: the
 * clients section opens first, the group classes are filtered to the current gym and today, the
 * calendar shows the week's entries, and the reservation categories match the gym. The expected
 * values for group classes and reservations are computed from server.store itself, so these two
 * tests still hold if the seed data changes.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

/** After login, MainActivity's sections open and show what the stand-in holds. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest extends AppTestBase {

    /**
     * Passing null as the recycled view makes getView inflate a new row each time, so the text
     * read is what the adapter binds for that position and not what an earlier call left in the
     * view.
     */
    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void theClientsSectionOpensFirstWithTheClubsClients() throws Exception {
        MainActivity main = login();
        ListView list = main.findViewById(R.id.listUsersListView);
        // The client list is the first screen without any menu click: five rows, checked by the
        // name of the first and the member number of the last.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("João Pereira", rowText(list, 0, R.id.itemTextViewNome));
        assertEquals("1005", rowText(list, 4, R.id.itemTextViewNumSocio));
    }

    @Test
    public void theGroupClassesSectionShowsTodaysClassesOfTheCurrentGym() throws Exception {
        MainActivity main = login();
        shadowOf(main).clickMenuItem(R.id.section_classes);
        // The section loads asynchronously, so the test waits for rows before it reads the title
        // or the adapter.
        waitFor(() -> shownRows(main.findViewById(R.id.listHistory)) > 0);
        assertEquals("Aulas de grupo", main.getSupportActionBar().getTitle().toString());
        ListView list = main.findViewById(R.id.listHistory);
        String todays = null;
        for (JsonElement c : server.store.getAsJsonArray("groupClasses")) {
            JsonObject groupClass = c.getAsJsonObject();
            // getDayOfWeek().getValue() is ISO numbering, with Monday as 1 and Sunday as 7, so on
            // a Wednesday only gym 1's classes with dia_semana 3 match; if several matched, todays
            // would keep the last one.
            if (groupClass.get("fk_idGinasio").getAsInt() == 1 && groupClass.get("dia_semana").getAsInt() == LocalDate.now().getDayOfWeek().getValue()) {
                todays = groupClass.get("nomeAtividade").getAsString();
            }
        }
        // Exactly one of today's classes for gym 1 is expected, and it must be the one found in
        // the store.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(todays, rowText(list, 0, R.id.itemTextViewTitle));
    }

    @Test
    public void theCalendarSectionShowsTheWeeksTasksSchedulesAndBlocks() throws Exception {
        CalendarTest.taskOnTheDay(server.store.get("tasks"), 2, "10:00", "10:30");
        MainActivity main = login();
        WeekView week = CalendarTest.openCalendar(main);
        waitFor(() -> !CalendarTest.shown(week, CalendarTest.day()).isEmpty());
        assertEquals("Calendário", main.getSupportActionBar().getTitle().toString());
        // Task 2 moved to this week; the seeded schedule entries and the block are placed in it.
        assertEquals(Set.of("10:00 - 10:30 - Marta Santos", "08:00 - 12:00 - Horário de trabalho - Ana",
                "14:00 - 16:00 - Disponibilidade PT - Ana", "18:00 - 21:00 - Horário de trabalho - Rui", "07:00 - 09:00 - Manutenção"),
                new HashSet<>(CalendarTest.shown(week, CalendarTest.day())));
    }

    @Test
    public void theReservationsSectionShowsTheGymsReservationCategories() throws Exception {
        MainActivity main = login();
        shadowOf(main).clickMenuItem(R.id.section_reservations);
        // The reservations view and its adapter are created after the click, so both are checked
        // for null before the test goes on.
        waitFor(() -> {
            RecyclerView categories = main.findViewById(R.id.listViewFilterCategories);
            return categories != null && categories.getAdapter() != null;
        });
        RecyclerView categories = main.findViewById(R.id.listViewFilterCategories);
        int typesOfGym1 = 0;
        for (JsonElement t : server.store.getAsJsonArray("reservationTypes")) {
            // Only types whose ginasios array lists gym 1 count; Gson compares number primitives
            // by value, so a stored 1 matches new JsonPrimitive(1).
            if (t.getAsJsonObject().getAsJsonArray("ginasios").contains(new JsonPrimitive(1))) typesOfGym1++;
        }
        // The group classes' tab, then one per reservation type of the current gym.
        assertEquals(1 + typesOfGym1, categories.getAdapter().getItemCount());
    }
}
