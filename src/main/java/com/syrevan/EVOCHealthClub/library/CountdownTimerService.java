package com.syrevan.EVOCHealthClub.library;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Counts down the duration or rest time of an exercise. The screen sets the static fields and
 * starts the service; each second the remaining seconds go out as a local broadcast "time_info"
 * with the String extra "VALUE". When the count reaches zero, or the service is stopped by
 * anyone but a restart, "VALUE" is "STOPPED".
 * seconds is decremented in place, so a countdown stopped as a pause resumes from where it was
 * when the service is started again without resetting it.
 */
public class CountdownTimerService extends Service {

    private static final String TIME_INFO = "time_info";
    private static final String VALUE = "VALUE";
    private static final String STOPPED = "STOPPED";

    // Set by the screen just before it stops a running countdown to start a new one, so the old
    // instance ends without sending "STOPPED" (which would stop the new one).
    public static boolean canceledOnStart = false;
    // Seconds still to count.
    public static int seconds = 0;
    // The exercise and the timer (duration or rest) the countdown belongs to; the screen compares
    // tipoPlanoTreino and idExercicio with its own before showing a tick.
    public static String nomeExercicio = "";
    public static String label = "";
    public static String tipoPlanoTreino = "";
    public static String idExercicio = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean finished = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds--;
            if (seconds > 0) {
                sendValue(String.valueOf(seconds));
                handler.postDelayed(this, 1000);
            } else {
                seconds = 0;
                finished = true;
                sendValue(STOPPED);
                stopSelf();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        canceledOnStart = false;
        finished = false;
        handler.removeCallbacks(tick);
        if (seconds > 0) {
            handler.postDelayed(tick, 1000);
        } else {
            finished = true;
            sendValue(STOPPED);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        if (!finished && !canceledOnStart) {
            sendValue(STOPPED);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendValue(String value) {
        Intent intent = new Intent(TIME_INFO);
        intent.putExtra(VALUE, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
