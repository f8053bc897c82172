/*
 * Covers the reservations section for the Cycling room: the room's blocks with their occupation,
 * one block's three tabs of pre-reservations, reservations and unbooked entries, adding members
 * and guests, server refusals, and session suggestions from the trainers' availability. Before
 * each test, the room's three booking arrays in the server store are replaced with empty ones.
 * Tests then add exactly the bookings they need, timed on today's date. Navigation helpers go from
 * the main screen to the categories, then the blocks list, then the morning block's details. Each
 * step waits for the screen to load before returning, and child activities are started by hand
 * from the intents that the parent recorded. Two custom shadows let the real TabHost build the tab
 * views whose titles the tests read.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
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

    // Paired with the TabHost shadow, this stops Robolectric from replacing TabSpec, so indicators
    // are created by the framework code.
    @Implements(TabHost.TabSpec.class)
    public static class PlainTabSpec {
    }

    /** The day the screens open on; the blocks repeat on every day of the week. */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /** Whatever day it is, the rooms start with only the bookings a test stores. */
    @Before
    public void emptyRooms() {
        // JsonObject.add replaces any existing member of that name, so seeded and earlier data in
        // the three arrays is dropped.
        for (String list : new String[]{"roomReservations", "roomPreReservations", "roomEntries"}) server.store.add(list, new JsonArray());
    }

    /** Stores a booking of the Cycling room of gym 1 today at hh:mm (45 minutes). */
    private void store(String list, String idKey, int id, int numSocio, String hhmm) {
        // The fields mirror a stored booking. The id key differs between reservations and
        // pre-reservations, so it is passed in.
        JsonObject booking = new JsonObject();
        booking.addProperty(idKey, id);
        booking.addProperty("fk_idTiposReserva", 1);
        booking.addProperty("fk_idGinasio", 1);
        booking.addProperty("fk_numSocio", numSocio);
        booking.addProperty("data_registo", today + " 08:00:00");
        booking.addProperty("data_reserva", today + " " + hhmm + ":00");
        // substring(0, 3) keeps "HH:", so the end is always that hour's :45. For example, "09:00"
        // ends at "09:45:00", which is 45 minutes only for a start on the hour.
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
        // Ids 50 and 60 are the keys the tests later look up with rows(). Only the reservation is
        // counted in the block's occupation.
        store("roomReservations", "idReservasTipoHorario", 50, 1002, "09:00");
        store("roomPreReservations", "idPreReservasTipoHorario", 60, 1003, "10:00");
        // Member 1002's entry matches the reservation and shows as its entry time. Member 1005 has
        // no booking, so that entry goes to the unbooked-entries tab.
        storeEntry(1002, "09:02");
        storeEntry(1005, "09:20");
    }

    // Compares values with getAsString, so numeric ids are passed as text such as "50". Objects
    // without the field are skipped. The returned objects are the store's own, not copies.
    private List<JsonObject> rows(String list, String field, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : server.store.getAsJsonArray(list)) {
            if (e.getAsJsonObject().has(field) && e.getAsJsonObject().get(field).getAsString().equals(value)) found.add(e.getAsJsonObject());
        }
        return found;
    }

    // Each call builds a new row with a null convertView, so a test must fetch the row again to
    // see changes the adapter has made since.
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
            // Progress dialogs are alerts too, so only a showing alert with exactly this message
            // ends the wait. String.valueOf turns a missing message into "null" rather than
            // failing.
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button click posted before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the reservations section, once its categories show. */
    private static void openReservations(MainActivity main) throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.section_reservations);
        waitFor(() -> {
            RecyclerView categories = main.findViewById(R.id.listViewFilterCategories);
            // A view holder at position 1 exists only once the RecyclerView has bound at least two
            // category chips.
            return categories != null && categories.getAdapter() != null && categories.findViewHolderForAdapterPosition(1) != null;
        });
    }

    /** Opens the reservations section and its Cycling room tab; returns the blocks list. */
    private ListView openCyclingBlocks(MainActivity main) throws InterruptedException {
        openReservations(main);
        RecyclerView categories = main.findViewById(R.id.listViewFilterCategories);
        // Position 1 is the Cycling room category; the next line checks that.
        View chip = categories.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Sala de Cycling", text(chip, R.id.textViewDesc));
        chip.performClick();
        // The blocks list fills only after the category click has loaded its blocks.
        waitFor(() -> shownRows(main.findViewById(R.id.listViewBlocos)) > 0);
        return main.findViewById(R.id.listViewBlocos);
    }

    /** From the blocks list, opens the 09:00-12:00 block and waits for its bookings. */
    private VirtualGymGymReservationsBlockDetails openMorningBlock(MainActivity main, ListView blocks) throws InterruptedException {
        // Row 0 is the morning block. The click starts the details activity from the main screen,
        // and the test then launches it by hand from the recorded intent.
        blocks.performItemClick(row(blocks, 0), 0, 0);
        VirtualGymGymReservationsBlockDetails details = open(VirtualGymGymReservationsBlockDetails.class, shadowOf(main).getNextStartedActivity());
        // The tab widget having tabs means the bookings have loaded and the details screen has
        // built its three tabs.
        waitFor(() -> ((TabHost) details.findViewById(R.id.tabHost2)).getTabWidget() != null
                && ((TabHost) details.findViewById(R.id.tabHost2)).getTabWidget().getTabCount() > 0);
        return details;
    }

    private static String tabTitle(VirtualGymGymReservationsBlockDetails details, int index) {
        // Reads the indicator's android.R.id.title text, which exists only because the real
        // TabHost code builds the indicators.
        return text(((TabHost) details.findViewById(R.id.tabHost2)).getTabWidget().getChildAt(index), android.R.id.title);
    }

    // All three tabs share the listReserves view. tag2 shows reservations and tag3 shows unbooked
    // entries; the screen opens on the pre-reservations tab.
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
        // The morning block has 10 places. Of today's stored bookings, only one counts, which
        // gives 1/10.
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
        // Pre-reservation rows offer a confirm button.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.buttonConfirm).getVisibility());
        list = showTab(details, "tag3");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Nº de sócio: 1005", text(row(list, 0), R.id.itemTextViewClientInfo));

        list = showTab(details, "tag2");
        View reservation = row(list, 0);
        assertEquals("Marta Santos", text(reservation, R.id.itemTextViewNome));
        assertTrue(text(reservation, R.id.itemTextViewEntDate).endsWith(today + " 09:02:00"));
        // The same checkbox marks presence and is ticked for selection; it starts unticked even
        // though the member came in.
        CheckBox presence = reservation.findViewById(R.id.checkBoxGroupClasses);
        assertFalse(presence.isChecked());
        presence.performClick();
        assertEquals("Presente", presence.getText().toString());
        // The presence change goes to the server. Waiting for confirmadoPorProf to appear shows
        // the request has landed.
        waitFor(() -> rows("roomReservations", "idReservasTipoHorario", "50").get(0).has("confirmadoPorProf"));
        assertEquals(1, rows("roomReservations", "idReservasTipoHorario", "50").get(0).get("confirmadoPorProf").getAsInt());

        // The SMS to the ticked ones opens without the phone permission.
        details.findViewById(R.id.buttonSelectAll).performClick();
        shadowOf(details).clickMenuItem(R.id.sendSms);
        // Only the ticked reservation's phone number ends up in the sms URI.
        assertEquals("sms: 914000002", shadowOf(details).getNextStartedActivity().getData().toString());

        reservation.findViewById(R.id.buttonRemove).performClick();
        ok(dialogSaying("Remover a reserva do sócio 1002?"));
        // After the confirmed removal, the reservations tab title drops to a count of 0.
        waitFor(() -> tabTitle(details, 1).equals("Reservas (0)"));
        assertTrue(rows("roomReservations", "idReservasTipoHorario", "50").isEmpty());
        shadowOf(details).clickMenuItem(android.R.id.home);
        // Going up through home returns the reload code, so the blocks list knows to refresh its
        // occupation.
        assertEquals(com.syrevan.EVOCHealthClub.library.ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD, shadowOf(details).getResultCode());
    }

    @Test
    public void aBookingsRowContactsTheClientAndOpensTheClientMenu() throws Exception {
        storeTodaysBookings();
        MainActivity main = login();
        VirtualGymGymReservationsBlockDetails details = openMorningBlock(main, openCyclingBlocks(main));
        View reservation = row(showTab(details, "tag2"), 0);

        reservation.findViewById(R.id.imageViewSendNotification).performClick();
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tipo de notificação", String.valueOf(shadowOf(contact).getTitle()));
        assertEquals(Arrays.asList("Enviar email para marta.santos@mail.example", "Copiar email marta.santos@mail.example",
                "Ligar para 914000002", "Copiar número 914000002"), Arrays.asList(shadowOf(contact).getItems()).stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()));
        shadowOf(contact).clickOnItem(0);
        // Item 0 starts a chooser, so the mailto intent is the one wrapped in EXTRA_INTENT.
        Intent email = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", email.getScheme());
        assertEquals("marta.santos@mail.example", email.getData().getSchemeSpecificPart());

        reservation.findViewById(R.id.itemImageViewClientOptions).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        assertEquals("Cliente n.º 1002", String.valueOf(shadowOf(menu).getTitle()));
    }

    /** Opens the add form from the block's menu on the reservations tab. */
    private AddReservationActivity openAddForm(VirtualGymGymReservationsBlockDetails details, int menuItem) {
        // The add menu items are used with the reservations tab selected.
        showTab(details, "tag2");
        shadowOf(details).clickMenuItem(menuItem);
        return open(AddReservationActivity.class, shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void aMemberIsBookedAtTheChosenStartForTheChosenDuration() throws Exception {
        MainActivity main = login();
        VirtualGymGymReservationsBlockDetails details = openMorningBlock(main, openCyclingBlocks(main));
        AddReservationActivity form = openAddForm(details, R.id.itemAdd);
        Spinner starts = form.findViewById(R.id.spinner);
        // Starts run from 09:00 to 11:30 in half-hour steps. Index 2 is therefore 10:00, and a
        // 60-minute choice still ends by 12:00.
        assertEquals("09:00", starts.getItemAtPosition(0));
        assertEquals("11:30", starts.getItemAtPosition(starts.getCount() - 1));
        starts.setSelection(2);
        ((Spinner) form.findViewById(R.id.spinner2)).setSelection(1);
        // Idling lets the two spinner selections reach their listeners before the form is filled
        // and sent.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.editTextNumSocio)).setText("1004");
        ((EditText) form.findViewById(R.id.editTextObs)).setText("Bicicleta 3");
        form.findViewById(R.id.buttonAddReservation).performClick();

        ok(dialogSaying("Reserva registada."));
        // 2001 is the result that tells the details screen to reload.
        assertEquals(2001, shadowOf(form).getResultCode());
        JsonObject booked = rows("roomReservations", "observacoes", "Bicicleta 3").get(0);
        assertEquals(1004, booked.get("fk_numSocio").getAsInt());
        assertEquals(today + " 10:00:00", booked.get("data_reserva").getAsString());
        assertEquals(today + " 11:00:00", booked.get("dataFimReserva").getAsString());
        // Duration index 1 gave a 10:00 to 11:00 booking, stored with option 12.
        assertEquals(12, booked.get("fk_idOpcoesReserva").getAsInt());

        // Robolectric does not pass results back between activities, so the form's 2001 is
        // delivered by hand to trigger the reload.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent, 2001, new Intent());
        waitFor(() -> tabTitle(details, 1).equals("Reservas (1)"));
        assertEquals("Sofia Rodrigues", text(row(details.findViewById(R.id.listReserves), 0), R.id.itemTextViewNome));
    }

    @Test
    public void aGuestAndSeveralGuestPlacesAreBooked() throws Exception {
        MainActivity main = login();
        VirtualGymGymReservationsBlockDetails details = openMorningBlock(main, openCyclingBlocks(main));
        AddReservationActivity form = openAddForm(details, R.id.itemAddGuest);
        ((EditText) form.findViewById(R.id.editTextSocio)).setText("Rita Lopes");
        form.findViewById(R.id.buttonAddReservation).performClick();
        dialogSaying("Reserva registada.");
        // Guest bookings have no member, so they are stored under member number 1000000 with the
        // guest's name. Untouched spinners give the first start, 09:00, and a 45-minute length.
        JsonObject guest = rows("roomReservations", "fk_numSocio", "1000000").get(0);
        assertEquals("Rita Lopes", guest.get("nomeSocioConvidado").getAsString());
        assertEquals(today + " 09:00:00", guest.get("data_reserva").getAsString());
        assertEquals(today + " 09:45:00", guest.get("dataFimReserva").getAsString());

        form = openAddForm(details, R.id.itemAddMultipleGuest);
        assertEquals("Max: 10", String.valueOf(((EditText) form.findViewById(R.id.editTextCount)).getHint()));
        ((EditText) form.findViewById(R.id.editTextCount)).setText("3");
        form.findViewById(R.id.buttonAddReservation).performClick();
        dialogSaying("3 reservas registadas.");
        // The single guest plus 3 from the multiple-guest form gives 4 rows.
        assertEquals(4, rows("roomReservations", "fk_numSocio", "1000000").size());
    }

    @Test
    public void theServerRefusesAnUnknownMemberAndMoreGuestsThanFreePlaces() throws Exception {
        MainActivity main = login();
        VirtualGymGymReservationsBlockDetails details = openMorningBlock(main, openCyclingBlocks(main));
        // Both refusals below must leave the array at this size.
        int before = server.store.getAsJsonArray("roomReservations").size();
        AddReservationActivity form = openAddForm(details, R.id.itemAdd);
        ((EditText) form.findViewById(R.id.editTextNumSocio)).setText("9999");
        form.findViewById(R.id.buttonAddReservation).performClick();
        // An unknown member is refused by the server, and the form stays open for correction.
        ok(dialogSaying("O sócio 9999 não existe."));
        assertFalse(form.isFinishing());

        form = openAddForm(details, R.id.itemAddMultipleGuest);
        ((EditText) form.findViewById(R.id.editTextCount)).setText("11");
        form.findViewById(R.id.buttonAddReservation).performClick();
        // The emptied rooms leave all 10 places free, so asking for 11 is refused before anything
        // is stored.
        ok(dialogSaying("Só há 10 lugares livres neste bloco."));
        assertFalse(form.isFinishing());
        assertEquals(before, server.store.getAsJsonArray("roomReservations").size());
    }

    @Test
    public void anExpiredTokenIsRenewedAndThePresenceChangeReplayed() throws Exception {
        storeTodaysBookings();
        MainActivity main = login();
        VirtualGymGymReservationsBlockDetails details = openMorningBlock(main, openCyclingBlocks(main));
        View reservation = row(showTab(details, "tag2"), 0);
        server.expireTokens();
        reservation.findViewById(R.id.checkBoxGroupClasses).performClick();
        // Even with expired tokens, the presence value reaches the stored reservation.
        waitFor(() -> rows("roomReservations", "idReservasTipoHorario", "50").get(0).has("confirmadoPorProf"));
        assertEquals(1, rows("roomReservations", "idReservasTipoHorario", "50").get(0).get("confirmadoPorProf").getAsInt());
    }

    @Test
    public void aBookingRemovedMeanwhileRevertsThePresenceAndCannotBeDeleted() throws Exception {
        storeTodaysBookings();
        MainActivity main = login();
        VirtualGymGymReservationsBlockDetails details = openMorningBlock(main, openCyclingBlocks(main));
        View reservation = row(showTab(details, "tag2"), 0);
        // The reservation is deleted behind the screen's back. The list still shows it, so the
        // next actions hit a missing record.
        server.store.getAsJsonArray("roomReservations").remove(rows("roomReservations", "idReservasTipoHorario", "50").get(0));

        CheckBox presence = reservation.findViewById(R.id.checkBoxGroupClasses);
        presence.performClick();
        waitFor(() -> "Esta reserva já não existe.".equals(ShadowToast.getTextOfLatestToast()));
        ListView list = details.findViewById(R.id.listReserves);
        // The row fetched again shows the presence unticked after the failed update.
        assertFalse(((CheckBox) row(list, 0).findViewById(R.id.checkBoxGroupClasses)).isChecked());

        row(list, 0).findViewById(R.id.buttonRemove).performClick();
        ok(dialogSaying("Remover a reserva do sócio 1002?"));
        // The delete after confirmation is refused too, in an alert titled with the tab's name.
        assertEquals("Reservas", String.valueOf(shadowOf(dialogSaying("Esta reserva já não existe.")).getTitle()));
    }

    @Test
    public void aSessionIsSuggestedToAClientFromThePtsAvailability() throws Exception {
        MainActivity main = login();
        openReservations(main);
        shadowOf(main).clickMenuItem(R.id.checkPtAvailability);
        VirtualGymCheckPtAvailability availability = open(VirtualGymCheckPtAvailability.class, shadowOf(main).getNextStartedActivity());
        ListView slots = availability.findViewById(R.id.listViewDisponibilidade);
        // The availability list fills from the server, and its first slot opens the form at 10:00
        // - 10:30.
        waitFor(() -> shownRows(slots) > 0);
        slots.performItemClick(row(slots, 0), 0, 0);
        AddReservationActivity form = open(AddReservationActivity.class, shadowOf(availability).getNextStartedActivity());
        assertEquals("10:00 - 10:30", text(form.findViewById(android.R.id.content), R.id.textViewTime));

        form.findViewById(R.id.relativeLayoutDuration).performClick();
        // Duration item 1 with an 11:15 start ends at 12:00, which is the 45 minutes stored as
        // duracao below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        form.findViewById(R.id.relativeLayoutTime).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker time = picker.findViewById(R.id.time_picker);
        time.setHour(11);
        time.setMinute(15);
        // date_time_set confirms the picker and rewrites the form's time range.
        picker.findViewById(R.id.date_time_set).performClick();
        assertEquals("11:15 - 12:00", text(form.findViewById(android.R.id.content), R.id.textViewTime));
        ((EditText) form.findViewById(R.id.editTextNumSocio)).setText("1002");
        ((EditText) form.findViewById(R.id.editTextObs)).setText("Avaliação inicial");
        form.findViewById(R.id.buttonAddReservation).performClick();

        ok(dialogSaying("Sugestão registada."));
        assertEquals(2001, shadowOf(form).getResultCode());
        // Suggestions go to taskSugestions, not to the room arrays. The date and start time are
        // stored in separate fields, and the member number is stored as text.
        JsonObject sugestion = rows("taskSugestions", "obs", "Avaliação inicial").get(0);
        assertEquals("1002", sugestion.get("fk_numSocio").getAsString());
        assertEquals(today, sugestion.get("data_tarefa").getAsString());
        assertEquals("11:15:00", sugestion.get("hora_tarefa").getAsString());
        assertEquals(45, sugestion.get("duracao").getAsInt());
        assertEquals(1, sugestion.get("fk_idGinasio").getAsInt());
    }
}
