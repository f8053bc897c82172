/*
 * Exercises a client's questionnaire history screen and the anamnesis form, both opened from the
 * client list's row menu. A helper opens the history for one questionnaire type and waits for its
 * adapter. The tests then read rows, tap row buttons and confirm dialogs. Adding or editing opens
 * a web view whose page the test plays itself over HTTP: it fetches the page with the view's
 * headers, then posts the form with the token scraped from that page. Results are checked in the
 * server store's questionnaire and answer tables, including after deletion, a missing record,
 * token renewal and an anamnesis save.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.syrevan.EVOCHealthClub.library.LoginUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A client's questionnaires of a type and the anamnesis form, from the clients section's row menu. */
@RunWith(RobolectricTestRunner.class)
public class InquiriesTest extends ClientMenuTestBase {

    /** Logs in and opens client 1003's PAR-Q questionnaires (third row), once they show. */
    private ActivityController<VirtualGymInquiryHistoryActivity> questionnaires() throws InterruptedException {
        // The extra is compared with a boxed Integer, so an extra put as another type, such as a
        // String or a long, would fail here.
        Intent intent = fromClientMenu(login(), 2, "Questionário PAR-Q");
        assertEquals(Integer.valueOf(1), intent.getExtras().get("idTipoQuestionario"));
        ActivityController<VirtualGymInquiryHistoryActivity> screen = start(VirtualGymInquiryHistoryActivity.class, intent);
        // Waiting for a non-null adapter rather than for a row count also lets an empty history
        // count as loaded.
        waitFor(() -> list(screen.get()).getAdapter() != null);
        return screen;
    }

    private static ListView list(VirtualGymInquiryHistoryActivity screen) {
        return screen.findViewById(R.id.listViewPhyEval);
    }

    /**
     * Clicks a button on a freshly inflated row instead of on the laid-out child, so the position
     * need not be on screen.
     */
    private static void click(ListView list, int position, int button) {
        list.getAdapter().getView(position, null, list).findViewById(button).performClick();
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The questionnaire page the web view loaded, once loaded. */
    private static ShadowWebView page(Intent intent) throws InterruptedException {
        // The shadow only records the URL and headers the activity loads; request does the actual
        // fetch.
        ShadowWebView web = shadowOf((WebView) open(GenericWebView.class, intent).findViewById(R.id.webViewGeneric));
        waitFor(() -> web.getLastLoadedUrl() != null);
        return web;
    }

    /**
     * What the page answers: its HTML, with the web view's headers, or once its form is posted as a
     * WebView posts it (no header; the page's token field), the result.
     */
    private static String request(ShadowWebView web, String form) throws Exception {
        // When posting, the page is fetched first and the hidden token input's value is pulled out
        // of its HTML with a dot-all regex. For example, a page containing name="token"
        // value="abc" yields abc, which is then appended to the form.
        String token = form == null ? null : request(web, null).replaceFirst("(?s).*name=\"token\" value=\"([^\"]*)\".*", "$1");
        HttpURLConnection connection = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        // A plain fetch copies every extra header the web view was given. A post sends none of
        // them, only the url-encoded form, as a WebView form submission would.
        if (form == null) web.getLastAdditionalHttpHeaders().forEach(connection::setRequestProperty);
        else {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write((form + "&token=" + token).getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test here, before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Scans a store table for the row with this idQuestionarios and returns null when none
     * matches, which the delete tests rely on. Every row must have that field, or getAsInt is
     * called on null.
     */
    private JsonObject find(String table, int idQuestionarios) {
        for (JsonElement e : server.store.getAsJsonArray(table)) {
            if (e.getAsJsonObject().get("idQuestionarios").getAsInt() == idQuestionarios) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void listsTheClientsQuestionnairesAndAddsOne() throws Exception {
        ActivityController<VirtualGymInquiryHistoryActivity> screen = questionnaires();
        assertEquals("Questionário PAR-Q", screen.get().getSupportActionBar().getTitle().toString());
        ListView list = list(screen.get());
        // The history starts with two questionnaires for this client, the newer one first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2026-11-20 18:00:00", text(list, 0, R.id.textViewDataRegisto));
        assertEquals("Rui", text(list, 1, R.id.textViewAvaliador));

        shadowOf(screen.get()).clickMenuItem(R.id.itemAddPhyEval);
        ShadowWebView web = page(nextStarted());
        // The form URL carries the client, the questionnaire type and the employee number stored
        // at login.
        assertTrue(web.getLastLoadedUrl().endsWith("/inquiries/inquiryMobile.php?numSocio=1003&fk_idTipoQuestionario=1&numFuncionario=7"));
        assertTrue(request(web, null).contains("Tens algum problema cardíaco?"));
        request(web, "q0=N%C3%A3o&q1=Sim&guardar=1");

        // Coming back to the history must reload it, so a third row appears at the top. The new
        // questionnaire gets id 12 in both tables, and its answers are kept as a JSON array in
        // question order.
        comeBack(screen);
        waitFor(() -> shownRows(list) == 3);
        assertEquals("Ana", text(list, 0, R.id.textViewAvaliador));
        assertEquals("[\"Não\",\"Sim\"]", find("inquiryAnswers", 12).get("respostas").toString());
        assertEquals(1003, find("inquiries", 12).get("fk_numSocio").getAsInt());
    }

    @Test
    public void editsARecentQuestionnaireAndStartsANewOneFromAnOldOne() throws Exception {
        // Stamping questionnaire 11 with the current time makes it recent enough to be edited in
        // place.
        find("inquiries", 11).addProperty("dataRegisto", now());
        ListView list = list(questionnaires().get());

        // A recent questionnaire reopens prefilled with edit=1. Saving replaces its answers and
        // leaves four questionnaires in the store.
        click(list, 0, R.id.buttonEdit);
        ShadowWebView web = page(nextStarted());
        assertTrue(web.getLastLoadedUrl().endsWith("&idQuestionarios=11&edit=1"));
        assertTrue(request(web, null).contains("value=\"Muito bom\""));
        request(web, "q0=Bom&q1=Sim&guardar=1");
        assertEquals("[\"Bom\",\"Sim\"]", find("inquiryAnswers", 11).get("respostas").toString());
        assertEquals(4, server.store.getAsJsonArray("inquiries").size());

        // Questionnaire 3 (November) is more than a month old: it asks, then starts a new one from it.
        click(list, 1, R.id.buttonEdit);
        // After the question is confirmed, the form opens with edit=0, so saving adds a fifth
        // questionnaire with id 12 and leaves questionnaire 3 unchanged.
        clickPositive();
        web = page(nextStarted());
        assertTrue(web.getLastLoadedUrl().endsWith("&idQuestionarios=3&edit=0"));
        request(web, "q0=Sim&q1=N%C3%A3o&guardar=1");
        assertEquals(5, server.store.getAsJsonArray("inquiries").size());
        assertEquals("[\"Sim\",\"Não\"]", find("inquiryAnswers", 12).get("respostas").toString());
    }

    @Test
    public void deletesAQuestionnaireOnceConfirmed() throws Exception {
        ListView list = list(questionnaires().get());
        // Deleting asks first. Only the positive button sends the request, after which the
        // questionnaire and its answers are both gone and the older row moves to the top.
        click(list, 0, R.id.buttonDelete);
        assertEquals("Apagar registo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        clickPositive();
        waitFor(() -> shownRows(list) == 1);
        assertNull(find("inquiries", 11));
        assertNull(find("inquiryAnswers", 11));
        assertEquals("2026-11-02 16:30:00", text(list, 0, R.id.textViewDataRegisto));
    }

    @Test
    public void aQuestionnaireAlreadyGoneShowsTheServersMessage() throws Exception {
        ListView list = list(questionnaires().get());
        click(list, 0, R.id.buttonDelete);
        // Removing the record between the question and the confirmation makes the server answer
        // with its not-found message, shown under an error title.
        server.store.getAsJsonArray("inquiries").remove(find("inquiries", 11));
        clickPositive();
        waitFor(() -> "O questionário não existe.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals("Erro", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheDeleteReplayed() throws Exception {
        ListView list = list(questionnaires().get());
        // Tokens expire on the server before the delete, so the row disappears only if the app
        // renews the token and sends the delete again.
        server.expireTokens();
        AccessTokenUtilities.maxRequest = 0;
        click(list, 0, R.id.buttonDelete);
        clickPositive();
        waitFor(() -> shownRows(list) == 1);
        assertNull(find("inquiries", 11));
    }

    /**
     * The form lays out its children in pairs, a question label and then its answer field, so the
     * loop steps by two. A question that is not shown returns null, as the pregnancy one does for
     * a client whose header shows sex M.
     */
    private static EditText answer(LinearLayout perguntas, String question) {
        for (int i = 0; i < perguntas.getChildCount(); i += 2) {
            if (((TextView) perguntas.getChildAt(i)).getText().toString().equals(question)) return (EditText) perguntas.getChildAt(i + 1);
        }
        return null;
    }

    /**
     * Returns client 1001's stored answer to a question id, or null when there is none.
     */
    private String savedAnswer(int idPergunta) {
        for (JsonElement e : server.store.getAsJsonArray("anamnesisAnswers")) {
            JsonObject answer = e.getAsJsonObject();
            if (answer.get("fk_numSocio").getAsInt() == 1001 && answer.get("fk_idPergunta").getAsInt() == idPergunta) return answer.get("resposta").getAsString();
        }
        return null;
    }

    @Test
    public void withoutTheNewQuestionnairesTheAnamnesisFormIsFilledIn() throws Exception {
        // Turns the new questionnaires off in the server's store, so the anamnesis form is the one
        // opened.
        server.store.add("newInquiry", new JsonPrimitive(0));
        LoginUtilities.newInquiry = false; // as in an app started afresh: the flag is only ever set
        VirtualGymFichaAnamneseActivity ficha = open(VirtualGymFichaAnamneseActivity.class, fromClientMenu(login(), 0, "Ficha de anamnese"));
        LinearLayout perguntas = ficha.findViewById(R.id.linearLayoutPerguntas);
        waitFor(() -> perguntas.getChildCount() > 0);
        assertEquals("Ficha de anamnese", ficha.getSupportActionBar().getTitle().toString());
        assertTrue(((TextView) ficha.findViewById(R.id.textViewCliente)).getText().toString().startsWith("Cliente n.º 1001 · Sexo: M · Idade: "));
        // Eight children make four question and answer pairs.
        assertEquals(8, perguntas.getChildCount());
        assertNull(answer(perguntas, "Estás grávida?"));
        assertEquals("Entorse no tornozelo em 2022", answer(perguntas, "Tiveste alguma lesão ou cirurgia?").getText().toString());

        answer(perguntas, "Tomas alguma medicação?").setText("Ibuprofeno");
        answer(perguntas, "Fumas?").setText("Sim, 5 por dia");
        // Saving closes the screen. Afterwards the two edited answers and the untouched prefilled
        // one must all be in the store.
        ficha.findViewById(R.id.buttonSave).performClick();
        waitFor(ficha::isFinishing);
        assertEquals("Ibuprofeno", savedAnswer(2));
        assertEquals("Sim, 5 por dia", savedAnswer(4));
        assertEquals("Entorse no tornozelo em 2022", savedAnswer(3));
    }
}
