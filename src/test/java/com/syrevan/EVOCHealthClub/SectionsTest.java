package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

/** After login, MainActivity's sections open and show what the stand-in holds. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest extends AppTestBase {

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void theClientsSectionOpensFirstWithTheClubsClients() throws Exception {
        MainActivity main = login();
        ListView list = main.findViewById(R.id.listUsersListView);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("João Pereira", rowText(list, 0, R.id.itemTextViewNome));
        assertEquals("1005", rowText(list, 4, R.id.itemTextViewNumSocio));
    }

    @Test
    public void theGroupClassesSectionShowsTodaysClassesOfTheCurrentGym() throws Exception {
        MainActivity main = login();
        shadowOf(main).clickMenuItem(R.id.section_classes);
        waitFor(() -> shownRows(main.findViewById(R.id.listHistory)) > 0);
        ListView list = main.findViewById(R.id.listHistory);
        String todays = null;
        for (JsonElement c : server.store.getAsJsonArray("groupClasses")) {
            JsonObject groupClass = c.getAsJsonObject();
            if (groupClass.get("fk_idGinasio").getAsInt() == 1 && groupClass.get("dia_semana").getAsInt() == LocalDate.now().getDayOfWeek().getValue()) {
                todays = groupClass.get("nomeAtividade").getAsString();
            }
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(todays, rowText(list, 0, R.id.itemTextViewTitle));
    }

    @Test
    public void theReservationsSectionShowsTheGymsReservationCategories() throws Exception {
        MainActivity main = login();
        shadowOf(main).clickMenuItem(R.id.section_reservations);
        waitFor(() -> {
            RecyclerView categories = main.findViewById(R.id.listViewFilterCategories);
            return categories != null && categories.getAdapter() != null;
        });
        RecyclerView categories = main.findViewById(R.id.listViewFilterCategories);
        int typesOfGym1 = 0;
        for (JsonElement t : server.store.getAsJsonArray("reservationTypes")) {
            if (t.getAsJsonObject().getAsJsonArray("ginasios").contains(new JsonPrimitive(1))) typesOfGym1++;
        }
        // The group classes' tab, then one per reservation type of the current gym.
        assertEquals(1 + typesOfGym1, categories.getAdapter().getItemCount());
    }
}
