/*
 * Checks the personal-training availability screen after login: it waits for the day's slots to
 * load, checks that there is one slot and that there are three duration choices, then taps the
 * slot. It then reads the next started Intent to confirm that the reservation form opens in
 * suggestion mode, with today's date joined to the slot's start and fixed gym, task-type and
 * schedule-type extras.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CheckPtAvailabilityTest extends AppTestBase {

    @Test
    public void showsTheDaysSlotsAndASlotOpensTheSuggestionForm() throws Exception {
        login();
        VirtualGymCheckPtAvailability activity = open(VirtualGymCheckPtAvailability.class,
                new Intent(RuntimeEnvironment.getApplication(), VirtualGymCheckPtAvailability.class));
        ListView list = activity.findViewById(R.id.listViewDisponibilidade);
        // Polls until a row appears, because the rows arrive only after the screen is opened;
        // asserting the count straight after opening could see an empty adapter.
        waitFor(() -> list.getAdapter().getCount() > 0);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("10:00 - 12:00   Personal Training", ((Map<?, ?>) list.getAdapter().getItem(0)).get("linha1"));
        // The durations are a static list read straight from the activity class; its first entry
        // pairs the number 30 with its label.
        assertEquals(3, VirtualGymCheckPtAvailability.durations.size());
        assertEquals(30, VirtualGymCheckPtAvailability.durations.get(0).descInt);
        assertEquals("30 minutos", VirtualGymCheckPtAvailability.durations.get(0).descString);

        // getView builds a fresh view for row 0 to pass as the clicked view, and performItemClick
        // runs the list's item-click listener with position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent form = shadowOf(activity).getNextStartedActivity();
        // The expected start joins the date on which the test runs to the slot's 10:00 start, so
        // the assertion does not depend on a fixed day.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals("com.syrevan.EVOCHealthClub.AddReservationActivity", form.getComponent().getClassName());
        assertEquals("SUGESTIONS", form.getStringExtra("type"));
        assertEquals(today + " 10:00:00", form.getStringExtra("dataInicio"));
        assertEquals(1, form.getIntExtra("fk_idGinasio", 0));
        assertEquals(5, form.getIntExtra("fk_idTipoTarefa", 0));
        // The schedule types travel as a String extra, unlike the two ids read with getIntExtra,
        // whose default 0 would fail the check if the extra were missing.
        assertEquals("4", form.getStringExtra("tiposHorario"));
    }
}
