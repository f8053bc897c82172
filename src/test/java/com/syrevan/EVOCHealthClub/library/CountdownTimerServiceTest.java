/*
 * Runs the countdown service under Robolectric. It moves the main looper's clock forward one
 * second at a time and records the VALUE extra of each "time_info" local broadcast in arrival
 * order. Each test sets the static seconds field before starting a service, then reads both the
 * recorded values and the statics left behind. Those statics carry state from a stopped service to
 * the next one started. Each start() call builds a new service, so a resumed countdown runs in a
 * new instance that reads the old static value.
 */
package com.syrevan.EVOCHealthClub.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The countdown of the exercise screen: one "time_info" broadcast a second with the remaining
 * seconds, "STOPPED" at zero or when stopped, nothing when stopped for a restart, and a pause
 * that resumes where it was.
 */
@RunWith(RobolectricTestRunner.class)
public class CountdownTimerServiceTest {

    /**
     * The list is compared as a whole, so one extra or missing broadcast fails an assertion. JUnit
     * creates a new test instance for each method, so each test starts with an empty list.
     */
    private final List<String> values = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a VALUE extra would be recorded as null, which none of the
            // expected lists contain.
            values.add(intent.getStringExtra("VALUE"));
        }
    };
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The receiver is registered before any service starts, so the first tick is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("time_info"));
        // The flag is static, so it is reset before every test rather than assumed false after an
        // earlier one.
        CountdownTimerService.canceledOnStart = false;
    }

    @After
    public void tearDown() {
        // Unregistering keeps this instance's receiver and list from collecting broadcasts sent in
        // later tests.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Advances the main looper's clock n times by one second, running each task that falls due on
     * the way.
     */
    private static void seconds(int n) {
        for (int i = 0; i < n; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ServiceController<CountdownTimerService> start() {
        // create() runs onCreate, and startCommand(0, 1) runs onStartCommand with no flags and
        // start id 1.
        return Robolectric.buildService(CountdownTimerService.class).create().startCommand(0, 1);
    }

    @Test
    public void ticksEverySecondThenStopsAtZero() {
        CountdownTimerService.seconds = 3;
        ServiceController<CountdownTimerService> controller = start();

        // idle() runs only what is due now, so an empty list here shows that no value is sent at
        // start, only after the first second.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), values);

        seconds(1);
        // With seconds at 3, the first second sends "2": the value is counted down before it is
        // broadcast.
        assertEquals(Arrays.asList("2"), values);

        seconds(5);
        // Trace: 3 gives "2", then "1", then "STOPPED" in place of "0". The extra seconds show
        // that nothing follows.
        assertEquals(Arrays.asList("2", "1", "STOPPED"), values);
        assertEquals(0, CountdownTimerService.seconds);
        // The service ended itself through stopSelf rather than waiting to be destroyed.
        assertEquals(true, shadowOf(controller.get()).isStoppedBySelf());

        // Destroying the finished service sends nothing more.
        controller.destroy();
        seconds(2);
        assertEquals(Arrays.asList("2", "1", "STOPPED"), values);
    }

    @Test
    public void aPauseStopsTheTicksAndTheNextStartResumes() {
        CountdownTimerService.seconds = 10;
        ServiceController<CountdownTimerService> controller = start();
        seconds(3);
        // Destroying mid-count acts as the pause: it sends "STOPPED" and leaves seconds at 7, the
        // last value shown.
        controller.destroy();
        seconds(3);
        assertEquals(Arrays.asList("9", "8", "7", "STOPPED"), values);
        assertEquals(7, CountdownTimerService.seconds);

        values.clear();
        // A new service started without setting seconds picks up 7 and continues with 6 and 5.
        start();
        seconds(2);
        assertEquals(Arrays.asList("6", "5"), values);
    }

    @Test
    public void aRestartStopsTheOldCountdownSilently() {
        CountdownTimerService.seconds = 10;
        ServiceController<CountdownTimerService> old = start();
        seconds(2);

        // What the screen does: flag the restart, stop the running one, set the time, start.
        CountdownTimerService.canceledOnStart = true;
        old.destroy();
        CountdownTimerService.seconds = 5;
        start();
        seconds(1);

        // The old service sent 9 and 8. Its destruction sent no "STOPPED" because the flag was
        // set, and the new service counted 5 down to 4.
        assertEquals(Arrays.asList("9", "8", "4"), values);
        // The flag is false again afterwards, so it covers a single stop.
        assertEquals(false, CountdownTimerService.canceledOnStart);
    }
}
