/*
 * Covers signing in. Good credentials reach the main screen and leave the employee, the gym list
 * and the modules in shared preferences. A wrong password shows an error and keeps the login
 * screen usable. Stored credentials sign in without any input, and logout removes the password.
 * The last test drives token renewal directly: a request sent with an expired token gets a 401
 * body, then an observer on the token utilities replays it once a new token is generated.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void goodCredentialsOpenTheMainScreenAndStoreTheEmployeeAndGyms() throws Exception {
        MainActivity main = login();
        assertFalse(main.isFinishing());
        assertEquals("7", prefs().getString("numFuncionario", null));
        assertEquals("Ana", prefs().getString("nickname", null));
        // The gyms are stored as one string of names, each followed by a semicolon. The first name
        // becomes the current gym, and each name is also a key holding its id as a string, 2 for
        // the second gym.
        assertEquals("EVOC Lisboa;EVOC Porto;", prefs().getString("listOfGyms", null));
        assertEquals("EVOC Lisboa", prefs().getString("ginasioActual", null));
        assertEquals("2", prefs().getString("EVOC Porto", null));
        assertEquals("[\"2\",\"5\"]", prefs().getString("arrayModulos", null));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnTheLoginScreen() throws Exception {
        // setup() creates, starts and resumes the activity before the fields are typed into.
        VirtualGymMainLoginActivity login = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText("ana.silva");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("errada");
        login.findViewById(R.id.buttonLogin).performClick();
        // The login reply is asynchronous; the error dialog appearing shows it has arrived.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Erro no login", shadowOf(dialog).getTitle().toString());
        // After the failure the button must be enabled again, no other screen started and no
        // password stored.
        assertTrue(login.findViewById(R.id.buttonLogin).isEnabled());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(prefs().getString("password", null));
    }

    @Test
    public void storedCredentialsLogInByThemselvesAndLogoutForgetsThePassword() throws Exception {
        // With credentials already saved, the login screen signs in on its own, finishes and
        // starts the main screen.
        prefs().edit().putString("username", "ana.silva").putString("password", "treino2026").commit();
        VirtualGymMainLoginActivity login = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        waitFor(login::isFinishing);
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        MainActivity main = open(MainActivity.class, started);
        // Logout finishes the main screen at once, clears the stored password and starts the login
        // screen again.
        shadowOf(main).clickMenuItem(R.id.logoutItem);
        assertTrue(main.isFinishing());
        assertNull(prefs().getString("password", null));
        assertEquals(VirtualGymMainLoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheWaitingRequestGoesOn() throws Exception {
        login();
        // Kept so that a request can be sent with a token the server no longer accepts.
        String oldToken = prefs().getString("accessToken", null);
        server.expireTokens();
        final List<String> replies = new ArrayList<>();
        final AccessTokenUtilities tokens = (AccessTokenUtilities) AccessTokenUtilities.getInstance();
        // Records each reply body, or the word failure, so the test can count replies. The 401
        // arrives through onSuccess, with the status in the body.
        final AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                replies.add(new String(body));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                replies.add("failure");
            }
        };
        // Forces the client to send the expired token with this request.
        RestClient.currentToken = oldToken;
        RequestParams params = new RequestParams("method", "getAllGymsOfEmployees");
        params.put("numFuncionario", "7");
        RestClient.get("apiUsers.php", params, handler);
        waitFor(() -> replies.size() == 1);
        assertTrue(replies.get(0).contains("\"status\":401"));

        // The observer must be called with 1 after generation. It then replays the same request,
        // and the second reply must hold the gym list.
        tokens.registerObserver(result -> {
            assertEquals(Integer.valueOf(1), result);
            RestClient.get("apiUsers.php", params, handler);
        });
        // Starts token generation directly instead of through a failing request.
        tokens.generateAccessToken(null, org.robolectric.RuntimeEnvironment.getApplication(), null);
        waitFor(() -> replies.size() == 2);
        assertNotEquals(oldToken, prefs().getString("accessToken", null));
        assertTrue(replies.get(1).contains("EVOC Porto"));
    }
}
