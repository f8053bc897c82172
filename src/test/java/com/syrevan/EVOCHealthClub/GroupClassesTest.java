/*
 * Tests the group-classes section: the day's list with its filter chips, day paging and gym
 * switch, and one session's screen with its tabs, search, filter, presence marks, removals,
 * blocks, new bookings and messages. Static helpers add and find bookings in the fake server's
 * JSON store and read list rows by asking adapters for fresh views; the editor and chart tests
 * import some of them. Most session tests start from openSession, which seeds bookings of every
 * kind for today's class before the list loads, so the screen sees them on its first request.
 * Polled conditions and main-looper idling wait out the asynchronous server calls.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The group-classes section: a day's classes, and one session's people with what can be done to them. */
@RunWith(RobolectricTestRunner.class)
public class GroupClassesTest extends AppTestBase {

    /**
     * ISO date (year-month-day) of the day this class is loaded; every booking built here uses it
     * as the class day, and bookingsOf filters on it.
     */
    static final String TODAY = LocalDate.now().toString();

    /** Today's class of gym 1 in the store (there is one every weekday). */
    static JsonObject todaysClass(JsonObject store, LocalDate day) {
        // Returns the first class of gym 1 whose weekday number matches the day's ISO weekday (1
        // for Monday through 7 for Sunday); if there is none, the AssertionError fails the test.
        for (JsonElement c : store.getAsJsonArray("groupClasses")) {
            JsonObject groupClass = c.getAsJsonObject();
            if (groupClass.get("fk_idGinasio").getAsInt() == 1 && groupClass.get("dia_semana").getAsInt() == day.getDayOfWeek().getValue()) return groupClass;
        }
        throw new AssertionError();
    }

    static JsonObject booking(JsonObject store, int id, String tipo, String modo, JsonObject groupClass, int numSocio, String guest) {
        // Builds a booking for today and appends it to groupClassReservations. The returned object
        // is the one held in the array, so changing it changes the store. confirmadPorProf starts
        // at 0 (not present), and the guest name is set only when one is given.
        JsonObject booking = new JsonObject();
        booking.addProperty("id", id);
        booking.addProperty("tipo", tipo);
        booking.addProperty("modoReserva", modo);
        booking.add("id_funcionariosAtividadesGrupo", groupClass.get("id_funcionariosAtividadesGrupo"));
        booking.addProperty("dataAula", TODAY);
        booking.addProperty("fk_numSocio", numSocio);
        booking.addProperty("data_registo", TODAY + " 08:00:00");
        booking.addProperty("confirmadPorProf", 0);
        if (guest != null) booking.addProperty("nomeSocioConvidado", guest);
        store.getAsJsonArray("groupClassReservations").add(booking);
        return booking;
    }

    static List<JsonObject> bookingsOf(JsonObject store, String tipo, int numSocio) {
        // Matches type, member number and today's date together, in store order; bookings of other
        // days are skipped and no match gives an empty list. Guests are booked under member number
        // 1000000, so asking for that number returns every guest booking of the given type.
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : store.getAsJsonArray("groupClassReservations")) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("tipo").getAsString().equals(tipo) && b.get("fk_numSocio").getAsInt() == numSocio && b.get("dataAula").getAsString().equals(TODAY)) found.add(b);
        }
        return found;
    }

    static String text(View root, int id) {
        // A view with that id that is not a TextView makes the cast throw ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View row(ListView list, int position) {
        // Passing no recycled view makes the adapter inflate and bind a new row on each call, so
        // rows can be read and clicked without the ListView being laid out.
        return list.getAdapter().getView(position, null, list);
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads every adapter position in adapter order, not only the rows that would fit on
        // screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(text(row(list, i), R.id.itemTextViewNome));
        return names;
    }

    static void idle(long millis) {
        // Advances the main looper's clock by that many milliseconds, running tasks posted with
        // delays up to then; the tests call it after typing into search fields.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The latest dialog once it shows the message, then its button pressed. */
    static void answer(String message, int button) throws InterruptedException {
        // String.valueOf turns a missing message into the text "null" instead of throwing, so
        // polling continues until a showing dialog carries the wanted text anywhere in its
        // message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(message));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the work the button's handler posted, so the caller's next check sees its effect on
        // the store or the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in and opens the group-classes section, once it shows today's classes. */
    MainActivity openClasses() throws Exception {
        MainActivity main = login();
        shadowOf(main).clickMenuItem(R.id.section_classes);
        waitFor(() -> shownRows(main.findViewById(R.id.listHistory)) > 0);
        return main;
    }

    /**
     * Today's class with live places and people in every tab: reservations of 1001 and 1002, a
     * live guest, a pre-reservation of 1003 and a guest on the waiting list; then its session
     * screen opened from its row's info icon.
     */
    VirtualGymDetailsGroupClasses_ClassesSector openSession() throws Exception {
        JsonObject groupClass = todaysClass(server.store, LocalDate.now());
        // An online capacity of 10 is set before the screen loads, so the class also offers online
        // places next to its in-person ones.
        groupClass.addProperty("lotacaoTotalOnline", "10");
        // Members 1001 to 1003 come from the store; guests use 1000000 with their name in
        // nomeSocioConvidado. Mode 2 marks the online booking, which the tests find under the
        // online tab.
        booking(server.store, 101, "reserva", "1", groupClass, 1001, null);
        booking(server.store, 102, "reserva", "1", groupClass, 1002, null);
        booking(server.store, 103, "reserva", "2", groupClass, 1000000, "Rita Online");
        booking(server.store, 104, "preReserva", "1", groupClass, 1003, null);
        booking(server.store, 105, "listaEspera", "1", groupClass, 1000000, "Rui Espera");
        MainActivity main = openClasses();
        ListView classes = main.findViewById(R.id.listHistory);
        // The count is 2 over the in-person capacity: only the two mode 1 reservations count,
        // while the online guest, the pre-reservation and the waiting-list guest do not.
        assertEquals("2/" + groupClass.get("lotacaoTotal").getAsString(), text(row(classes, 0), R.id.itemTextViewSequence));
        row(classes, 0).findViewById(R.id.itemImageViewInfo).performClick();
        // The info icon starts the session screen, and open() runs that intent as the activity
        // under test.
        VirtualGymDetailsGroupClasses_ClassesSector session = open(VirtualGymDetailsGroupClasses_ClassesSector.class, shadowOf(main).getNextStartedActivity());
        // listReserves first shows the default tab, so rows appearing there mean the session's
        // bookings have loaded.
        waitFor(() -> shownRows(session.findViewById(R.id.listReserves)) > 0);
        return session;
    }

    /**
     * In these tests the default tab holds pre-reservations, tag2 reservations, tag3 the waiting
     * list and tag4 online bookings.
     */
    static void tab(VirtualGymDetailsGroupClasses_ClassesSector session, String tag) {
        ((TabHost) session.findViewById(R.id.tabHost2)).setCurrentTabByTag(tag);
    }

    @SuppressWarnings("unchecked")
    static View chip(RecyclerView chips, int position) {
        // Creates a holder of view type 0 for every position and binds it, so a chip can be read
        // and clicked without laying out the RecyclerView.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = chips.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(chips, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void aDaysClassesFilterByKindAndActivityAndTheNextDayShowsItsOwn() throws Exception {
        // deepCopy keeps the edits below off today's class; the copy keeps the same gym and
        // weekday, so it also lands on today's list.
        JsonObject online = todaysClass(server.store, LocalDate.now()).deepCopy();
        online.addProperty("id_funcionariosAtividadesGrupo", 399);
        online.addProperty("id_AtividadesGrupo", 29);
        online.addProperty("nomeAtividade", "Cycling Online");
        // An in-person capacity of 0 with 12 online places makes this copy an online-only class.
        online.addProperty("lotacaoTotal", "0");
        online.addProperty("lotacaoTotalOnline", "12");
        server.store.getAsJsonArray("groupClasses").add(online);
        String todays = todaysClass(server.store, LocalDate.now()).get("nomeAtividade").getAsString();
        MainActivity main = openClasses();
        ListView list = main.findViewById(R.id.listHistory);
        assertEquals(2, list.getAdapter().getCount());

        RecyclerView chips = main.findViewById(R.id.listViewFilterCategories);
        // Chips: all, in person, online, then one per activity of the week.
        chip(chips, 1).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(todays, text(row(list, 0), R.id.itemTextViewTitle));
        chip(chips, 2).performClick();
        // Only the online label on each row is checked here, not which classes pass, so the count
        // is bounded just from below.
        assertTrue(list.getAdapter().getCount() >= 1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) assertTrue(row(list, i).findViewById(R.id.textViewTipoOnline).getVisibility() == View.VISIBLE);
        // Activity chips start at index 3; the loop clicks the one labelled with the copy's
        // activity name.
        for (int i = 3; i < chips.getAdapter().getItemCount(); i++) {
            View chip = chip(chips, i);
            if (text(chip, R.id.textViewDesc).equals("Cycling Online")) chip.performClick();
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Cycling Online", text(row(list, 0), R.id.itemTextViewTitle));
        // Chip 0 clears the filter and both classes return.
        chip(chips, 0).performClick();
        assertEquals(2, list.getAdapter().getCount());

        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // Tomorrow's list holds only its own class; the online copy shares today's weekday and
        // does not appear.
        main.findViewById(R.id.nextButton).performClick();
        waitFor(() -> list.getAdapter().getCount() > 0 && text(row(list, 0), R.id.itemTextViewTitle).equals(todaysClass(server.store, tomorrow).get("nomeAtividade").getAsString()));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aWeekWithoutClassesSaysSoAndItsChipsStillTap() throws Exception {
        // An empty class array for the week makes the section show its no-classes message, which
        // is dismissed before the chips are tapped.
        server.store.add("groupClasses", new JsonArray());
        MainActivity main = login();
        shadowOf(main).clickMenuItem(R.id.section_classes);
        answer(main.getString(R.string.VirtualGymListClassesActivity_7), DialogInterface.BUTTON_POSITIVE);
        // Tapping a kind chip on an empty week must not fail, and the list stays at zero rows.
        chip(main.findViewById(R.id.listViewFilterCategories), 1).performClick();
        assertEquals(0, shownRows(main.findViewById(R.id.listHistory)));
    }

    @Test
    public void switchingTheGymShowsTheOtherGymsClasses() throws Exception {
        // A copy moved to gym 2 under its own id, with a distinct name so the test can spot it in
        // the list.
        JsonObject porto = todaysClass(server.store, LocalDate.now()).deepCopy();
        porto.addProperty("id_funcionariosAtividadesGrupo", 398);
        porto.addProperty("fk_idGinasio", 2);
        porto.addProperty("nomeAtividade", "Body Balance Porto");
        server.store.getAsJsonArray("groupClasses").add(porto);
        MainActivity main = openClasses();
        shadowOf(main).clickMenuItem(R.id.calendartype_filter);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the gym chooser holds gym 2's name.
        assertEquals("EVOC Porto", chooser.getListView().getAdapter().getItem(1).toString());
        shadowOf(chooser).clickOnItem(1);
        // Choosing a gym stores both its name and its id in preferences; the list then reloads and
        // the header shows the same name.
        assertEquals("EVOC Porto", prefs().getString("ginasioActual", ""));
        assertEquals(2, prefs().getInt("lastOpenReservesGym", 0));
        waitFor(() -> {
            ListView list = main.findViewById(R.id.listHistory);
            return shownRows(list) > 0 && text(row(list, 0), R.id.itemTextViewTitle).equals("Body Balance Porto");
        });
        assertEquals("EVOC Porto", ((TextView) main.findViewById(R.id.textViewGymAtual)).getText().toString());
    }

    @Test
    public void aSessionShowsItsPeopleByTabAndSearchesAndFiltersThem() throws Exception {
        VirtualGymDetailsGroupClasses_ClassesSector session = openSession();
        ListView list = session.findViewById(R.id.listReserves);
        // The default tab lists the pre-reserved member, tag2 the two in-person reservations, tag3
        // the waiting-list guest and tag4 the online guest.
        assertEquals(List.of("Pedro Almeida"), names(list));
        tab(session, "tag2");
        assertEquals(List.of("João Pereira", "Marta Santos"), names(list));
        tab(session, "tag3");
        assertEquals(List.of("Rui Espera"), names(list));
        tab(session, "tag4");
        assertEquals(List.of("Rita Online"), names(list));

        tab(session, "tag2");
        shadowOf(session).clickMenuItem(R.id.action_search);
        ((EditText) session.findViewById(R.id.inputSearch)).setText("sant");
        // The clock moves on a second after typing before the list is read. The partial lower-case
        // text matches only one of the two reservation names.
        idle(1000);
        assertEquals(List.of("Marta Santos"), names(list));
        // Refresh brings both reservations back.
        session.findViewById(R.id.buttonRefresh).performClick();
        assertEquals(2, list.getAdapter().getCount());

        // Present ones only: João is marked present in the store before the screen loads.
        row(list, 0).findViewById(R.id.checkBoxGroupClasses).performClick();
        // The tick reaches the store as confirmadPorProf 1 on member 1001's booking before the
        // filter is used.
        waitFor(() -> bookingsOf(server.store, "reserva", 1001).get(0).get("confirmadPorProf").getAsInt() == 1);
        shadowOf(session).clickMenuItem(R.id.action_filter);
        Dialog filter = ShadowDialog.getLatestDialog();
        View options = filter.findViewById(R.id.linearLayoutDinamicFilters);
        ArrayList<View> absent = new ArrayList<>();
        // The absentees option is found by its visible text within the filter dialog's options
        // layout.
        options.findViewsWithText(absent, session.getString(R.string.ausentes), View.FIND_VIEWS_WITH_TEXT);
        absent.get(0).performClick();
        ((android.support.v7.app.AlertDialog) filter).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the filter is applied, only the booking marked present is left in the list.
        assertEquals(List.of("João Pereira"), names(list));
    }

    @Test
    public void aSessionThatFailsToLoadStillSwitchesToItsReservationsTab() throws Exception {
        MainActivity main = openClasses();
        // Removing today's class after the list has shown it leaves a row whose session can no
        // longer be loaded from the store.
        server.store.getAsJsonArray("groupClasses").remove(todaysClass(server.store, LocalDate.now()));
        row(main.findViewById(R.id.listHistory), 0).findViewById(R.id.itemImageViewInfo).performClick();
        VirtualGymDetailsGroupClasses_ClassesSector session = open(VirtualGymDetailsGroupClasses_ClassesSector.class, shadowOf(main).getNextStartedActivity());
        // A toast with the load-failure text is the sign that the session load failed.
        waitFor(() -> session.getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_4).equals(ShadowToast.getTextOfLatestToast()));
        tab(session, "tag2");
        // Even after the failure the reservations tab can be selected, and its mark-all-present
        // button stays hidden.
        assertEquals(View.GONE, session.findViewById(R.id.buttonCheckAllAsPresent).getVisibility());
    }

    @Test
    public void presenceIsMarkedForOneRowOrForAllAndABookingIsRemoved() throws Exception {
        VirtualGymDetailsGroupClasses_ClassesSector session = openSession();
        ListView list = session.findViewById(R.id.listReserves);
        tab(session, "tag2");
        // Row 1 of the reservations tab is member 1002's booking.
        row(list, 1).findViewById(R.id.checkBoxGroupClasses).performClick();
        waitFor(() -> bookingsOf(server.store, "reserva", 1002).get(0).get("confirmadPorProf").getAsInt() == 1);

        // Mark-all asks first; after Yes the remaining member, 1001, is marked as well.
        shadowOf(session).clickMenuItem(R.id.checkAsPresent);
        answer(session.getString(R.string.checkReserves_1), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> bookingsOf(server.store, "reserva", 1001).get(0).get("confirmadPorProf").getAsInt() == 1);

        row(list, 0).findViewById(R.id.buttonRemove).performClick();
        // The removal question names the member number, which the wait matches on.
        answer("1001", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> names(list).equals(List.of("Marta Santos")));
        assertTrue(bookingsOf(server.store, "reserva", 1001).isEmpty());

        // A booking gone from the server: unmarking it is refused and the row stays marked.
        server.store.getAsJsonArray("groupClassReservations").remove(bookingsOf(server.store, "reserva", 1002).get(0));
        row(list, 0).findViewById(R.id.checkBoxGroupClasses).performClick();
        // The refusal arrives as a toast; String.valueOf keeps the poll from failing while no
        // toast exists yet.
        waitFor(() -> "A reserva já não existe.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The row is fetched fresh, so the check reflects the adapter's data: the row stays
        // ticked.
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.checkBoxGroupClasses)).isChecked());
    }

    @Test
    public void aBlockedMemberCantPreReserveUntilUnblocked() throws Exception {
        VirtualGymDetailsGroupClasses_ClassesSector session = openSession();
        ListView list = session.findViewById(R.id.listReserves);
        // Row 0 of the default tab is the pre-reserved member 1003; this view is kept so its
        // unblock button can be checked and clicked later.
        View row = row(list, 0);
        row.findViewById(R.id.buttonBlock).performClick();
        // Item 0 of the block choices blocks pre-reservations for seven days from today.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Index 2 of the store's clients is the record the block date is checked on.
        JsonObject pedro = server.store.getAsJsonArray("clients").get(2).getAsJsonObject();
        waitFor(() -> row.findViewById(R.id.buttonUnBlock).getVisibility() == View.VISIBLE);
        assertEquals(LocalDate.now().plusDays(7).toString(), pedro.get("dataBloqueioPreReservasMobile").getAsString());

        // Removing the pre-reservation and booking a new one is refused while blocked.
        row(list, 0).findViewById(R.id.buttonRemove).performClick();
        answer("1003", DialogInterface.BUTTON_POSITIVE);
        // While the member is blocked, removing the pre-reservation itself still works.
        waitFor(() -> bookingsOf(server.store, "preReserva", 1003).isEmpty());
        shadowOf(session).clickMenuItem(R.id.itemAdd);
        // The add screen opened from the session's menu stays open across both tries below.
        AddReservationActivity add = open(AddReservationActivity.class, shadowOf(session).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.editTextNumSocio)).setText("1003");
        add.findViewById(R.id.buttonAddReservation).performClick();
        // The refusal's message names the member as blocked, and the store still has no
        // pre-reservation afterwards.
        answer("impedido", DialogInterface.BUTTON_POSITIVE);
        assertTrue(bookingsOf(server.store, "preReserva", 1003).isEmpty());

        row.findViewById(R.id.buttonUnBlock).performClick();
        // Unblocking writes the text null into the block date, which is why getAsString is
        // compared to "null".
        waitFor(() -> pedro.get("dataBloqueioPreReservasMobile").getAsString().equals("null"));
        add.findViewById(R.id.buttonAddReservation).performClick();
        // The same add screen, now allowed, books the pre-reservation. A pre-reservation reports
        // result 2002 to the session, while the reservation added in the suggestions test reports
        // 2001.
        answer(session.getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_21), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, bookingsOf(server.store, "preReserva", 1003).size());
        assertEquals(2002, shadowOf(add).getResultCode());
    }

    @Test
    public void aPreReservationIsConfirmedEvenWhenTheTokenHadExpired() throws Exception {
        VirtualGymDetailsGroupClasses_ClassesSector session = openSession();
        String oldToken = prefs().getString("accessToken", null);
        // Tokens are expired after the screen has loaded, so the confirm request first meets an
        // expired token; the different token stored afterwards shows it was renewed.
        server.expireTokens();
        // Confirm on row 0 of the default tab turns member 1003's pre-reservation into a
        // reservation.
        row(session.findViewById(R.id.listReserves), 0).findViewById(R.id.buttonConfirm).performClick();
        answer("Reserva efetuada com sucesso.", DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.isFinishing());
        assertTrue(!oldToken.equals(prefs().getString("accessToken", null)));
        assertEquals(1, bookingsOf(server.store, "reserva", 1003).size());
        // The pre-reservation is not removed; it stays in the store with confirmadPorProf set to
        // 1, next to the new reservation.
        assertEquals(1, bookingsOf(server.store, "preReserva", 1003).get(0).get("confirmadPorProf").getAsInt());
        // The screen restarts itself with openReservationsTab. The reloaded screen shows the three
        // reservations without any tab switch.
        Intent again = shadowOf(session).getNextStartedActivity();
        assertTrue(again.hasExtra("openReservationsTab"));
        VirtualGymDetailsGroupClasses_ClassesSector reloaded = open(VirtualGymDetailsGroupClasses_ClassesSector.class, again);
        waitFor(() -> shownRows(reloaded.findViewById(R.id.listReserves)) == 3);
        assertEquals(List.of("João Pereira", "Marta Santos", "Pedro Almeida"), names(reloaded.findViewById(R.id.listReserves)));
    }

    @Test
    public void theTickedOnesGetAnSmsAnEmailOrAnAppMessage() throws Exception {
        VirtualGymDetailsGroupClasses_ClassesSector session = openSession();
        tab(session, "tag2");
        // Select all ticks both reservations, and the three sends below go to the ticked members.
        session.findViewById(R.id.buttonSelectAll).performClick();

        shadowOf(session).clickMenuItem(R.id.sendSms);
        Intent sms = shadowOf(session).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The sms URI joins the ticked members' phone numbers with semicolons.
        assertEquals("sms: 914000001;914000002", sms.getData().toString());

        shadowOf(session).clickMenuItem(R.id.sendEmail);
        // The email intent arrives wrapped in a chooser, so the SENDTO intent is read from
        // EXTRA_INTENT.
        Intent email = shadowOf(session).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // The addresses after mailto are likewise joined with semicolons.
        assertEquals("joao.pereira@mail.example;marta.santos@mail.example", email.getData().getSchemeSpecificPart());

        // Marta has no app: she is named, and the message goes to João only.
        shadowOf(session).clickMenuItem(R.id.sendNotification);
        // The app-message question names member 1002, who has no app, before going on.
        answer("1002", DialogInterface.BUTTON_POSITIVE);
        Intent app = shadowOf(session).getNextStartedActivity();
        assertEquals(VirtualGymNotificationSendNew.class.getName(), app.getComponent().getClassName());
        assertEquals("CLIENT", prefs().getString("TypeOfRequest", ""));
        // The recipients pass through preferences: request type CLIENT and an array text holding
        // only 1001.
        assertEquals("[1001]", prefs().getString("arrayOfClientOrEmployee", ""));
    }

    @Test
    public void aMemberFromTheSuggestionsAGuestAndSeveralGuestsAreBooked() throws Exception {
        VirtualGymDetailsGroupClasses_ClassesSector session = openSession();
        tab(session, "tag2");
        shadowOf(session).clickMenuItem(R.id.itemAdd);
        AddReservationActivity add = open(AddReservationActivity.class, shadowOf(session).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.editTextNumSocio)).setText("Ped");
        // After part of a name is typed, the clock moves on a second so the suggestion list can
        // fill.
        idle(1000);
        ListView suggestions = add.findViewById(R.id.listViewAutoCorrect);
        waitFor(() -> shownRows(suggestions) == 1);
        View suggestion = row(suggestions, 0);
        assertEquals("Pedro Almeida", text(suggestion, R.id.textView));
        suggestion.performClick();
        // Clicking the suggestion puts that member's number in the member field.
        assertEquals("1003", ((EditText) add.findViewById(R.id.editTextNumSocio)).getText().toString());
        ((EditText) add.findViewById(R.id.editTextObs)).setText("Primeira aula");
        add.findViewById(R.id.buttonAddReservation).performClick();
        answer(session.getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_19), DialogInterface.BUTTON_POSITIVE);
        // Result 2001 reports a reservation back to the session.
        assertEquals(2001, shadowOf(add).getResultCode());
        assertEquals("Primeira aula", bookingsOf(server.store, "reserva", 1003).get(0).get("observacoes").getAsString());

        shadowOf(session).clickMenuItem(R.id.itemAddGuest);
        AddReservationActivity guest = open(AddReservationActivity.class, shadowOf(session).getNextStartedActivity());
        ((EditText) guest.findViewById(R.id.editTextSocio)).setText("Carla Convidada");
        guest.findViewById(R.id.buttonAddReservation).performClick();
        answer(session.getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_19), DialogInterface.BUTTON_POSITIVE);
        // Index 1, since openSession's online guest is also a reservation under 1000000 and comes
        // first in the store.
        assertEquals("Carla Convidada", bookingsOf(server.store, "reserva", 1000000).get(1).get("nomeSocioConvidado").getAsString());

        // Several guests: more than the places left is refused, then two are booked.
        int before = bookingsOf(server.store, "reserva", 1000000).size();
        shadowOf(session).clickMenuItem(R.id.itemAddMultipleGuest);
        AddReservationActivity several = open(AddReservationActivity.class, shadowOf(session).getNextStartedActivity());
        EditText count = several.findViewById(R.id.editTextCount);
        // The hint's limit is the lotacao extra less the two in-person reservations already
        // booked.
        assertEquals("Max: " + (Integer.parseInt(session.getIntent().getStringExtra("lotacao")) - 2), count.getHint().toString());
        count.setText("99");
        several.findViewById(R.id.buttonAddReservation).performClick();
        // 99 exceeds the free places, so the message mentions them and nothing is booked.
        answer("livres", DialogInterface.BUTTON_POSITIVE);
        count.setText("2");
        several.findViewById(R.id.buttonAddReservation).performClick();
        answer("Reservas efetuadas", DialogInterface.BUTTON_POSITIVE);
        // The refused try added nothing, so exactly two guest reservations were added in all.
        assertEquals(before + 2, bookingsOf(server.store, "reserva", 1000000).size());
    }
}
