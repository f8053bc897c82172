/*
 * Tests the contact menu of a client row and the notification composer. Tapping a row's contact
 * icon opens a dialog whose entries depend on the client's data. Picking an entry starts an email
 * chooser, copies the number, dials or calls, or opens the composer. The composer is checked with
 * one client, with several clients and with employees chosen in a picker whose result is handed
 * back by hand. It is also checked with empty fields, token renewal, a refused send, and a reply
 * opened from a message given to the login screen. Sent notifications are read back from the
 * store's sentNotifications table.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Contacting a client from its row, and sending notifications to clients or employees. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends ClientMenuTestBase {

    /** Taps the contact icon of the client's row. */
    private static void contact(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.listUsersListView);
        // The row is inflated from the adapter and its icon clicked, so the row need not be on
        // screen.
        list.getAdapter().getView(row, null, list).findViewById(R.id.imageViewSendNotification).performClick();
    }

    /** Logs in and opens the app notification to the first client (João Pereira, 1001) from its row. */
    private VirtualGymNotificationSendNew notificationToFirstClient() throws InterruptedException {
        contact(login(), 0);
        pick("Enviar notificação pela app");
        // Robolectric only records started activities, so the composer is built by hand from the
        // intent the menu entry started.
        return Robolectric.buildActivity(VirtualGymNotificationSendNew.class, nextStarted()).setup().get();
    }

    private static String recipients(VirtualGymNotificationSendNew screen) {
        return ((TextView) screen.findViewById(R.id.textViewGestorCliente)).getText().toString();
    }

    private static void write(VirtualGymNotificationSendNew screen, String assunto, String mensagem) {
        ((EditText) screen.findViewById(R.id.editTextAssunto)).setText(assunto);
        ((EditText) screen.findViewById(R.id.editTextMensagem)).setText(mensagem);
        screen.findViewById(R.id.buttonSendNotification).performClick();
    }

    private JsonArray sent() {
        return server.store.getAsJsonArray("sentNotifications");
    }

    /** Changes the recipients in the picker: ticks the rows and returns its answer to the screen. */
    private static void changeRecipients(VirtualGymNotificationSendNew screen, boolean employees, int... rows) throws InterruptedException {
        // Tapping the recipients text starts the picker for a result. The picker is opened from
        // that same intent, and its answer is delivered back below.
        screen.findViewById(R.id.textViewGestorCliente).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        VirtualGymChooseForWhoSendNotification chooser = open(VirtualGymChooseForWhoSendNotification.class, request.intent);
        ListView list = chooser.findViewById(R.id.listViewDestinatarios);
        waitFor(() -> list.getAdapter().getCount() > 0);
        if (employees) {
            chooser.findViewById(R.id.radioButtonFuncionarios).performClick();
            // Switching to employees reloads the list. Waiting until its first item ends with the
            // logged-in employee's number shows the employees are listed before any row is ticked.
            waitFor(() -> String.valueOf(list.getAdapter().getItem(0)).endsWith(" - 7"));
        }
        // Each row is clicked with its position as its id; the ticked rows are added to the
        // recipient the composer started with.
        for (int row : rows) list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        chooser.findViewById(R.id.buttonConfirmar).performClick();
        // Hands the picker's result code and intent to the composer, as the system would on
        // return.
        shadowOf(screen).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    @Test
    public void contactingAClientOffersWhatItsDataAllows() throws Exception {
        MainActivity main = login();
        contact(main, 0);
        // The first client's dialog has five entries, and the second client's dialog has four,
        // lacking the app notification entry.
        assertEquals(5, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        pick("Enviar email para joao.pereira@mail.example");
        Intent chooser = nextStarted();
        // Email goes through a chooser wrapping a SENDTO intent whose mailto URI carries the
        // address.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("joao.pereira@mail.example", email.getData().getSchemeSpecificPart());

        contact(main, 0);
        pick("Copiar número 914000001");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("914000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Calling needs the phone permission; without it the dialer opens with the number.
        contact(main, 0);
        pick("Ligar para 914000001");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:914000001", dial.getData().toString());
        // Once the permission is granted, the same entry places the call directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        contact(main, 0);
        pick("Ligar para 914000001");
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:914000001", call.getData().toString());

        // Marta Santos has no app: no notification entry.
        contact(main, 1);
        assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        assertFalse(java.util.Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("Enviar notificação pela app"));
    }

    @Test
    public void sendsAnAppNotificationToTheClient() throws Exception {
        VirtualGymNotificationSendNew screen = notificationToFirstClient();
        // The composer starts with the client of the row as its only recipient.
        assertEquals("Para 1 cliente(s): 1001", recipients(screen));
        write(screen, "Avaliação física", "Olá João, a tua avaliação é amanhã às 9h. Não faltes!");
        waitFor(screen::isFinishing);
        // The screen finishes with a result code of 1001 and a toast. It leaves one notification
        // in the store with the recipient, sender, subject and message.
        assertEquals(1001, shadowOf(screen).getResultCode());
        assertEquals("Mensagem enviada.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sent().size());
        JsonObject notification = sent().get(0).getAsJsonObject();
        assertEquals("1001", notification.get("numSocioDestino").getAsString());
        assertEquals("7", notification.get("numFuncionarioRemetente").getAsString());
        assertEquals("Avaliação física", notification.get("assunto").getAsString());
        assertEquals("Olá João, a tua avaliação é amanhã às 9h. Não faltes!", notification.get("mensagem").getAsString());
    }

    @Test
    public void sendsToSeveralClientsOnceTheRecipientsChange() throws Exception {
        VirtualGymNotificationSendNew screen = notificationToFirstClient();
        // Ticking row 2 in the picker adds client 1003, so two notifications are sent, one per
        // client, and the second goes to 1003.
        changeRecipients(screen, false, 2);
        assertEquals("Para 2 cliente(s): 1001; 1003", recipients(screen));
        write(screen, "Horário de Natal", "O ginásio fecha às 13h no dia 24.");
        waitFor(screen::isFinishing);
        assertEquals(2, sent().size());
        assertEquals("1003", sent().get(1).getAsJsonObject().get("numSocioDestino").getAsString());
        assertEquals("O ginásio fecha às 13h no dia 24.", sent().get(1).getAsJsonObject().get("mensagem").getAsString());
    }

    @Test
    public void sendsToEmployeesOnceTheRecipientsChange() throws Exception {
        VirtualGymNotificationSendNew screen = notificationToFirstClient();
        // The second gym is made current before the picker opens. Ticking row 1 then picks
        // employee 9, who is stored as numFuncionarioDestino.
        prefs().edit().putString("ginasioActual", "EVOC Porto").commit();
        changeRecipients(screen, true, 1);
        assertEquals("Para 1 funcionário(s): 9", recipients(screen));
        write(screen, "Reunião", "Reunião de equipa às 18h.");
        waitFor(screen::isFinishing);
        assertEquals(1, sent().size());
        assertEquals("9", sent().get(0).getAsJsonObject().get("numFuncionarioDestino").getAsString());
    }

    @Test
    public void anEmptySubjectOrMessageIsRefused() throws Exception {
        VirtualGymNotificationSendNew screen = notificationToFirstClient();
        // Each empty field is refused with its own toast, and nothing is sent or closed.
        write(screen, "", "Olá");
        assertEquals("Escreve o assunto.", ShadowToast.getTextOfLatestToast());
        write(screen, "Olá", "");
        assertEquals("Escreve a mensagem.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(0, sent().size());
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheNotificationSentOnce() throws Exception {
        VirtualGymNotificationSendNew screen = notificationToFirstClient();
        server.expireTokens();
        // With tokens expired, the send must succeed after renewal and be stored exactly once, not
        // duplicated by the replay.
        AccessTokenUtilities.maxRequest = 0;
        write(screen, "Aula cancelada", "A aula de hoje foi cancelada.");
        waitFor(screen::isFinishing);
        assertEquals(1, sent().size());
    }

    @Test
    public void aRefusedSendKeepsTheMessageOnScreen() throws Exception {
        VirtualGymNotificationSendNew screen = notificationToFirstClient();
        // Removing the first client from the store makes the server refuse the send. The screen
        // stays open with the error dialog, and nothing is stored.
        server.store.getAsJsonArray("clients").remove(0);
        write(screen, "Aula cancelada", "A aula de hoje foi cancelada.");
        waitFor(() -> "Não foi possível enviar a mensagem. Tenta novamente.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(screen.isFinishing());
        assertEquals(0, sent().size());
    }

    @Test
    public void aMessageToReadOpensTheReplyToIt() throws Exception {
        // As a push notification would start the app: the message, its subject escaped as the app sends it.
        String message = "{\"assunto\":\"D\\\\u00favida sobre o plano\",\"fk_idFuncionarioMensagensAssunto\":\"55\","
                + "\"numSocioDestino\":\"1002\",\"nomeSocioDestino\":\"Marta Santos\",\"numFuncionarioRemetente\":\"7\"}";
        // The message goes to the login screen as an extra. After signing in and opening the main
        // screen, the next started activity must be the reply composer.
        VirtualGymMainLoginActivity login = Robolectric.buildActivity(VirtualGymMainLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VirtualGymMainLoginActivity.class).putExtra("messageToRead", message)).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText("ana.silva");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("treino2026");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(login::isFinishing);
        open(MainActivity.class, nextStarted());

        VirtualGymNotificationSendNew screen = Robolectric.buildActivity(VirtualGymNotificationSendNew.class, nextStarted()).setup().get();
        // The reply names the client of the message and shows the subject with its escape
        // resolved. The icon for editing recipients is hidden.
        assertEquals("Para: Marta Santos", recipients(screen));
        assertEquals("Dúvida sobre o plano", ((EditText) screen.findViewById(R.id.editTextAssunto)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.imageViewEdit).getVisibility());
        ((EditText) screen.findViewById(R.id.editTextMensagem)).setText("Falamos amanhã na sessão.");
        screen.findViewById(R.id.buttonSendNotification).performClick();
        waitFor(screen::isFinishing);
        // The reply keeps the message's subject id, goes back to the same client, and is the only
        // notification sent.
        JsonObject reply = sent().get(0).getAsJsonObject();
        assertEquals("1002", reply.get("numSocioDestino").getAsString());
        assertEquals("55", reply.get("fk_idFuncionarioMensagensAssunto").getAsString());
        assertEquals("Dúvida sobre o plano", reply.get("assunto").getAsString());
        assertTrue(sent().size() == 1);
    }
}
