package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The reservations section: a type's blocks, one block's bookings, generic bookings and PT suggestions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RoomReservationsTest.PlainTabHost.class, RoomReservationsTest.PlainTabSpec.class})
public class RoomReservationsTest extends AppTestBase {

    /** Robolectric's own TabHost shadow adds no tab views, which the block details retitle: run the real TabHost. */
    @Implements(TabHost.class)
    public static class PlainTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PlainTabSpec {
    }

    /** The day the screens open on; the blocks repeat on every day of the week. */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /** Stores a booking of the Cycling room of gym 1 today at hh:mm (45 minutes). */
    private void store(String list, String idKey, int id, int numSocio, String hhmm) {
        JsonObject booking = new JsonObject();
        booking.addProperty(idKey, id);
        booking.addProperty("fk_idTiposReserva", 1);
        booking.addProperty("fk_idGinasio", 1);
        booking.addProperty("fk_numSocio", numSocio);
        booking.addProperty("data_registo", today + " 08:00:00");
        booking.addProperty("data_reserva", today + " " + hhmm + ":00");
        booking.addProperty("dataFimReserva", today + " " + hhmm.substring(0, 3) + "45:00");
        booking.addProperty("fk_idOpcoesReserva", 11);
        booking.addProperty("observacoes", "Primeira vez");
        server.store.getAsJsonArray(list).add(booking);
    }

    private void storeEntry(int numSocio, String hhmm) {
        JsonObject entry = new JsonObject();
        entry.addProperty("fk_idTiposReserva", 1);
        entry.addProperty("fk_idGinasio", 1);
        entry.addProperty("fk_numSocio", numSocio);
        entry.addProperty("dataEntrada", today + " " + hhmm + ":00");
        server.store.getAsJsonArray("roomEntries").add(entry);
    }

    /** Today's bookings of the Cycling room: 1002 reserved at 09:00 (and came in), 1003 pre-reserved, 1005 came in unbooked. */
    private void storeTodaysBookings() {
        store("roomReservations", "idReservasTipoHorario", 50, 1002, "09:00");
        store("roomPreReservations", "idPreReservasTipoHorario", 60, 1003, "10:00");
        storeEntry(1002, "09:02");
        storeEntry(1005, "09:20");
    }

    private List<JsonObject> rows(String list, String field, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : server.store.getAsJsonArray(list)) {
            if (e.getAsJsonObject().has(field) && e.getAsJsonObject().get(field).getAsString().equals(value)) found.add(e.getAsJsonObject());
        }
        return found;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for an alert with this message (the progress dialogs are alerts too). */
    private static AlertDialog dialogSaying(String message) throws InterruptedException {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the reservations section and its Cycling room tab; returns the blocks list. */
    private ListView openCyclingBlocks(MainActivity main) throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.section_reservations);
        waitFor(() -> {
            RecyclerView categories = main.findViewById(R.id.listViewFilterCategories);
            return categories != null && categories.getAdapter() != null && categories.findViewHolderForAdapterPosition(1) != null;
        });
        RecyclerView categories = main.findViewById(R.id.listViewFilterCategories);
        View chip = categories.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Sala de Cycling", text(chip, R.id.textViewDesc));
        chip.performClick();
        waitFor(() -> shownRows(main.findViewById(R.id.listViewBlocos)) > 0);
        return main.findViewById(R.id.listViewBlocos);
    }

    /** From the blocks list, opens the 09:00-12:00 block and waits for its bookings. */
    private VirtualGymGymReservationsBlockDetails openMorningBlock(MainActivity main, ListView blocks) throws InterruptedException {
        blocks.performItemClick(row(blocks, 0), 0, 0);
        VirtualGymGymReservationsBlockDetails details = open(VirtualGymGymReservationsBlockDetails.class, shadowOf(main).getNextStartedActivity());
        waitFor(() -> ((TabHost) details.findViewById(R.id.tabHost2)).getTabWidget() != null
                && ((TabHost) details.findViewById(R.id.tabHost2)).getTabWidget().getTabCount() > 0);
        return details;
    }

    private static String tabTitle(VirtualGymGymReservationsBlockDetails details, int index) {
        return text(((TabHost) details.findViewById(R.id.tabHost2)).getTabWidget().getChildAt(index), android.R.id.title);
    }

    private static ListView showTab(VirtualGymGymReservationsBlockDetails details, String tag) {
        ((TabHost) details.findViewById(R.id.tabHost2)).setCurrentTabByTag(tag);
        return details.findViewById(R.id.listReserves);
    }

    @Test
    public void aReservationTypeShowsItsBlocksWithTheirOccupation() throws Exception {
        storeTodaysBookings();
        ListView blocks = openCyclingBlocks(login());

        assertEquals(2, blocks.getAdapter().getCount());
        assertEquals("09:00 - 12:00", text(row(blocks, 0), R.id.textViewHorario));
        assertEquals("1/10", text(row(blocks, 0), R.id.textViewOcupacao));
        assertEquals("0/12", text(row(blocks, 1), R.id.textViewOcupacao));
    }

    @Test
    public void aBlockShowsItsBookingsAndEntriesAndTakesPresenceAndRemovals() throws Exception {
        storeTodaysBookings();
        MainActivity main = login();
        VirtualGymGymReservationsBlockDetails details = openMorningBlock(main, openCyclingBlocks(main));

        assertEquals("09:00 - 12:00", text(details.findViewById(android.R.id.content), R.id.textViewDuration));
        assertEquals("Pré-reservas (1)", tabTitle(details, 0));
        assertEquals("Reservas (1)", tabTitle(details, 1));
        assertEquals("Entradas sem reserva (1)", tabTitle(details, 2));
        ListView list = details.findViewById(R.id.listReserves);
        assertEquals("Pedro Almeida", text(row(list, 0), R.id.itemTextViewNome));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.buttonConfirm).getVisibility());
        list = showTab(details, "tag3");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Nº de sócio: 1005", text(row(list, 0), R.id.itemTextViewClientInfo));

        list = showTab(details, "tag2");
        View reservation = row(list, 0);
        assertEquals("Marta Santos", text(reservation, R.id.itemTextViewNome));
        assertTrue(text(reservation, R.id.itemTextViewEntDate).endsWith(today + " 09:02:00"));
        CheckBox presence = reservation.findViewById(R.id.checkBoxGroupClasses);
        assertFalse(presence.isChecked());
        presence.performClick();
        assertEquals("Presente", presence.getText().toString());
        waitFor(() -> rows("roomReservations", "idReservasTipoHorario", "50").get(0).has("confirmadoPorProf"));
        assertEquals(1, rows("roomReservations", "idReservasTipoHorario", "50").get(0).get("confirmadoPorProf").getAsInt());

        reservation.findViewById(R.id.buttonRemove).performClick();
        AlertDialog confirm = dialogSaying("Remover a reserva do sócio 1002?");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> tabTitle(details, 1).equals("Reservas (0)"));
        assertTrue(rows("roomReservations", "idReservasTipoHorario", "50").isEmpty());
        shadowOf(details).clickMenuItem(android.R.id.home);
        assertEquals(com.syrevan.EVOCHealthClub.library.ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD, shadowOf(details).getResultCode());
    }
}
