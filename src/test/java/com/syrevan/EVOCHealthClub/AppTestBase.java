package com.syrevan.EVOCHealthClub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

/** Starts the stand-in server before any app class reads BASE_URL, and waits for its replies. */
public abstract class AppTestBase {

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        // Picasso takes its context from its ContentProvider, which Robolectric doesn't start.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).build());
        } catch (IllegalStateException alreadySet) {
        }
    }

    /**
     * Lets the replies to requests still under way reach their screens now: a late one would
     * otherwise land in the next test's main looper.
     */
    @After
    public void drainReplies() throws InterruptedException {
        for (int quiet = 0, i = 0; quiet < 5 && i < 250; i++) {
            Thread.sleep(20);
            quiet = server.busy() ? 0 : quiet + 1;
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException lateReplyOfAFinishedScreen) {
            }
        }
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds (loopj answers on it). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out waiting for the stand-in's reply");
    }

    /** Logs in through the login screen and returns the MainActivity it opens, once its clients show. */
    protected MainActivity login() throws InterruptedException {
        VirtualGymMainLoginActivity login = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText("ana.silva");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("treino2026");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(login::isFinishing);
        MainActivity main = open(MainActivity.class, shadowOf(login).getNextStartedActivity());
        waitFor(() -> shownRows(main.findViewById(R.id.listUsersListView)) > 0);
        return main;
    }

    /** The rows a list shows, 0 while it has none or isn't there. */
    protected static int shownRows(View list) {
        return list instanceof AdapterView && ((AdapterView<?>) list).getAdapter() != null ? ((AdapterView<?>) list).getAdapter().getCount() : 0;
    }

    protected static <T extends AppCompatActivity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
