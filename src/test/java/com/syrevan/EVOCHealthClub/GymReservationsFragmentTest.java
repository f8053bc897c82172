/*
 * Drives the gym reservations fragment under Robolectric. Each test logs in, chooses a gym through
 * a preference, attaches the fragment with a reservation type in its arguments, and waits for its
 * list of time blocks to fill from the server's store. The tests check several things: the times
 * and occupation counts each row shows, the static duration and option lists the fragment fills,
 * and the details screen that a row click starts, with its extras. They also check the reload
 * after a details result and the server's message for a type the gym lacks.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GymReservationsFragmentTest extends AppTestBase {

    /**
     * Builds the fragment with the arguments it reads and swaps it into the main screen's
     * container. commitNow attaches it synchronously, so getView is ready when this returns. Only
     * idTiposReserva varies. descricao is the text the details intent is expected to carry back.
     */
    private VirtualGymGymReservationsFragment open(MainActivity main, int idTiposReserva) {
        VirtualGymGymReservationsFragment fragment = new VirtualGymGymReservationsFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("idTiposReserva", idTiposReserva);
        arguments.putInt("percentagem", 0);
        arguments.putInt("esconderLotacaoCinza", 0);
        arguments.putString("descricao", "Sala de Cycling");
        fragment.setArguments(arguments);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        return fragment;
    }

    /**
     * Inflates the row at this position afresh from the adapter, with no view to recycle, and
     * reads one of its text views. The result reflects the adapter's current data even for rows
     * not laid out on screen.
     */
    private static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTypesBlocksOfTheDayWithTheirOccupationAndOpensOne() throws Exception {
        MainActivity main = login();
        // Chooses gym 1, which matches the seeded reservation's fk_idGinasio and the fk_idGinasio
        // extra expected on the details intent.
        prefs().edit().putInt("lastOpenReservesGym", 1).commit();
        // Building the reservation times from today's date keeps the reservation inside today's
        // blocks whenever the test runs.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JsonObject reservation = new JsonObject();
        reservation.addProperty("idReservasTipoHorario", 99);
        reservation.addProperty("fk_idTiposReserva", 1);
        reservation.addProperty("fk_idGinasio", 1);
        reservation.addProperty("fk_numSocio", 1003);
        reservation.addProperty("data_reserva", today + " 09:30:00");
        reservation.addProperty("dataFimReserva", today + " 10:30:00");
        // The reservation starts at 09:30, so it falls in the morning block and makes it 1 of 10.
        // The evening block stays at 0 of 12.
        server.store.getAsJsonArray("roomReservations").add(reservation);

        VirtualGymGymReservationsFragment fragment = open(main, 1);
        ListView list = fragment.getView().findViewById(R.id.listViewBlocos);
        // The list fills only after the server replies, so the test polls instead of asserting at
        // once.
        waitFor(() -> list.getAdapter().getCount() > 0);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("09:00 - 12:00", text(list, 0, R.id.textViewHorario));
        assertEquals("1/10", text(list, 0, R.id.textViewOcupacao));
        assertEquals("17:00 - 21:00", text(list, 1, R.id.textViewHorario));
        assertEquals("0/12", text(list, 1, R.id.textViewOcupacao));
        // The fragment fills these static lists as it loads. They line up by index in these
        // expectations: 45 minutes pairs with 45 and option 11, and 1 hour with 60 and option 12.
        assertEquals(Arrays.asList("45 minutos", "1 hora"), VirtualGymGymReservationsFragment.opcoesDuracaoListStatic);
        assertEquals(Arrays.asList(45, 60), VirtualGymGymReservationsFragment.durationsListStatic);
        assertEquals(Arrays.asList(11, 12), VirtualGymGymReservationsFragment.idOpcoesReservaListStatic);

        // Clicking the first row must start the block details activity. Its extras carry the
        // block's full start and end times, the gym, the type, a capacity of 10 as both
        // maxLotation and lotacao, the one reservation counted, and the description from the
        // arguments.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals("com.syrevan.EVOCHealthClub.VirtualGymGymReservationsBlockDetails", details.getComponent().getClassName());
        assertEquals(today + " 09:00:00", details.getStringExtra("dataInicio"));
        assertEquals(today + " 12:00:00", details.getStringExtra("dataFim"));
        assertEquals(1, details.getIntExtra("fk_idGinasio", 0));
        assertEquals(1, details.getIntExtra("idTiposReserva", 0));
        assertEquals(10, details.getIntExtra("maxLotation", 0));
        assertEquals(10, details.getIntExtra("lotacao", 0));
        assertEquals(1, details.getIntExtra("totalReservas", 0));
        assertEquals("Sala de Cycling", details.getStringExtra("descricao"));
    }

    @Test
    public void aBlockDetailsReloadShowsTheNewOccupation() throws Exception {
        MainActivity main = login();
        // For gym 2 with type 2, the first block starts empty at 0 of 6.
        prefs().edit().putInt("lastOpenReservesGym", 2).commit();
        VirtualGymGymReservationsFragment fragment = open(main, 2);
        ListView list = fragment.getView().findViewById(R.id.listViewBlocos);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("0/6", text(list, 0, R.id.textViewOcupacao));

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JsonObject reservation = new JsonObject();
        reservation.addProperty("fk_idTiposReserva", 2);
        reservation.addProperty("fk_idGinasio", 2);
        reservation.addProperty("data_reserva", today + " 10:00:00");
        server.store.getAsJsonArray("roomReservations").add(reservation);
        // Simulates the details screen returning the reload result. The fragment must fetch again
        // and count the reservation just added to the store, so the row moves to 1 of 6.
        fragment.onActivityResult(3000, com.syrevan.EVOCHealthClub.library.ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD, new Intent());
        waitFor(() -> text(list, 0, R.id.textViewOcupacao).equals("1/6"));
    }

    @Test
    public void aTypeTheGymDoesNotOfferShowsTheServersMessage() throws Exception {
        MainActivity main = login();
        prefs().edit().putInt("lastOpenReservesGym", 2).commit();
        // This test expects type 3 to be one that gym 2 does not offer, so the server answers with
        // a message instead of blocks.
        open(main, 3);
        // The progress dialog is an AlertDialog too: wait for the one with the server's message.
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && "Este tipo de reserva não existe neste ginásio.".equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        // Once the message dialog is the latest one, its title must be the reservations heading.
        assertEquals("Reservas", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }
}
