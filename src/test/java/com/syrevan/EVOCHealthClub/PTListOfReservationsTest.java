/*
 * Opens the personal-trainer reservations list for one calendar slot and checks which suggestions
 * fall inside that slot. The slot helper builds the launching intent from the slot's start and its
 * length in minutes, and adds fixed gym and schedule-type extras. Each test logs in and opens the
 * activity with that intent. It then waits for the list to fill, or for the empty-state text to
 * appear, before asserting.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PTListOfReservationsTest extends AppTestBase {

    /**
     * dataInicio is a full timestamp and duracao is in minutes. For example, 60 from 10:00 gives
     * the 10:00 - 11:00 range that the first test expects in the header.
     */
    private static Intent slot(String dataInicio, int duracao) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymPTListOfReservationsActivity.class);
        intent.putExtra("dataInicio", dataInicio);
        intent.putExtra("duracao", duracao);
        intent.putExtra("idGinasio", "1");
        intent.putExtra("tiposHorario", "4");
        intent.putExtra("fromCalendar", 1);
        return intent;
    }

    @Test
    public void showsTheSuggestionsInsideTheSlot() throws Exception {
        login();
        VirtualGymPTListOfReservationsActivity activity = open(VirtualGymPTListOfReservationsActivity.class, slot("2026-03-02 10:00:00", 60));
        ListView list = activity.findViewById(R.id.listViewSugestoes);
        // The adapter fills after the activity opens, so the count is checked only once rows are
        // present.
        waitFor(() -> list.getAdapter().getCount() > 0);

        // The 11:00 suggestion starts after this one-hour slot.
        assertEquals(1, list.getAdapter().getCount());
        // Each adapter item is a map: linha1 holds the time range, member number and name, and
        // linha2 holds the session description.
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals("10:00 - 11:00   1001 - João Pereira", row.get("linha1"));
        assertEquals("Treino de força", row.get("linha2"));
        // The header text ends with the slot's own range, which is the start plus duracao.
        assertTrue(((TextView) activity.findViewById(R.id.textViewHorario)).getText().toString().endsWith("10:00 - 11:00"));
    }

    @Test
    public void aSlotWithoutSuggestionsSaysSo() throws Exception {
        login();
        VirtualGymPTListOfReservationsActivity activity = open(VirtualGymPTListOfReservationsActivity.class, slot("2026-03-03 10:00:00", 120));
        TextView empty = activity.findViewById(R.id.textViewSemSugestoes);
        // The empty-state text becoming visible shows that loading has finished, so the zero row
        // count that follows is meaningful.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) activity.findViewById(R.id.listViewSugestoes)).getAdapter().getCount());
    }
}
