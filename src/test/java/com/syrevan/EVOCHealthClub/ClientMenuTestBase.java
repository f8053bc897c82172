package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The clients section's row menu, as the tests of the jobs that start from it use it. */
public abstract class ClientMenuTestBase extends AppTestBase {

    /** Taps the client's row and picks the entry of the menu it opens; returns the Intent it started. */
    protected static Intent fromClientMenu(MainActivity main, int position, String entry) {
        ListView list = main.findViewById(R.id.listUsersListView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        pick(entry);
        return nextStarted();
    }

    /** Picks the entry of the list dialog on screen. */
    protected static void pick(String entry) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(entry);
        if (index < 0) throw new AssertionError(entry + " not in " + Arrays.toString(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(index);
    }

    protected static Intent nextStarted() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    protected static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen kept with its controller, to come back to it later. */
    protected static <T extends android.app.Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Coming back to the screen from the one it started. */
    protected static void comeBack(ActivityController<?> screen) {
        screen.pause().stop().restart().start().resume();
    }

    protected static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }
}
