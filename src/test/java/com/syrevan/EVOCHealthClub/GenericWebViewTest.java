/*
 * Checks GenericWebView against the test server: a closed task's answers load with a newly issued
 * bearer token, and a page destroyed before any reply arrives must not act on replies that come
 * afterwards. loaded returns the WebView's shadow once a URL has been loaded, and fetch repeats
 * that load over HTTP with the same headers to read the page body.
 */
package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GenericWebViewTest extends AppTestBase {

    /** The page as the WebView gets it: its URL with the headers it loaded it with. */
    private static String fetch(String url, Map<String, String> headers) throws Exception {
        // A real request, because ShadowWebView only records the URL and headers it was given.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(connection::setRequestProperty);
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static ShadowWebView loaded(GenericWebView screen) throws InterruptedException {
        ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.webViewGeneric));
        // The URL stays null until the token request is answered, so the wait also covers the
        // renewal.
        waitFor(() -> web.getLastLoadedUrl() != null);
        return web;
    }

    @Test
    public void theAnswersOfAClosedTaskLoadWithAFreshToken() throws Exception {
        login();
        String oldToken = prefs().getString("accessToken", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericWebView.class);
        intent.putExtra("idTarefas", "4");
        // The title is passed as a string resource id, which the screen turns into "Respostas da
        // tarefa".
        intent.putExtra("customBarName", R.string.check_responses);
        GenericWebView screen = open(GenericWebView.class, intent);

        ShadowWebView web = loaded(screen);
        assertEquals("Respostas da tarefa", screen.getTitle().toString());
        assertTrue(web.getLastLoadedUrl().endsWith("/inquiries/taskAnswersMobile.php?idTarefas=4"));
        String token = prefs().getString("accessToken", null);
        // The token from login must have been replaced before the page loaded.
        assertTrue(!token.equals(oldToken));
        assertEquals("Bearer " + token, web.getLastAdditionalHttpHeaders().get("Authorization"));
        assertTrue(fetch(web.getLastLoadedUrl(), web.getLastAdditionalHttpHeaders()).contains("Perder peso"));
    }

    @Test
    public void aPageClosedBeforeItsTokenCameIsNotToldOfTheTokenLater() throws Exception {
        login();
        // Overwrites the stored password so the last assertion can show it was left exactly as set
        // here.
        prefs().edit().putString("password", "errada").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericWebView.class);
        intent.putExtra("idTarefas", "4");
        ActivityController<GenericWebView> page;
        // The stand-in answers no request while its lock is held, so the page closes first.
        synchronized (server) {
            page = Robolectric.buildActivity(GenericWebView.class, intent).setup();
            // The page goes through pause, stop and destroy while no reply can arrive.
            page.pause().stop().destroy();
        }
        // Replies held back during the lock are delivered only now, after the page is gone.
        drainReplies();

        // A late reply must not start any activity from the destroyed page.
        assertNull(shadowOf(page.get()).getNextStartedActivity());
        assertEquals("errada", prefs().getString("password", null));
    }
}
