package com.syrevan.EVOCHealthClub;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Observable;

/** The host of the app's sections, opened after the login. */
public class MainActivity extends AppCompatActivity {

    /** Announces the name of the current gym when it changes. */
    public static class MessageObservable extends Observable {
        public String s;

        public void setS(String s) {
            this.s = s;
            setChanged();
            notifyObservers(s);
        }
    }

    public MessageObservable ms = new MessageObservable();
    private int currentSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A message to read (e.g. from a push notification) is the JSON of the message: its keys are
        // the extras of VirtualGymNotificationSendNew's reply mode, which opens to answer it. Plain
        // text is only shown.
        String messageToRead = getIntent().getStringExtra("messageToRead");
        if (messageToRead != null && savedInstanceState == null) {
            try {
                JSONObject message = new JSONObject(messageToRead);
                Intent reply = new Intent(this, VirtualGymNotificationSendNew.class);
                for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    reply.putExtra(key, message.getString(key));
                }
                startActivity(reply);
            } catch (JSONException notJson) {
                Toast.makeText(this, messageToRead, Toast.LENGTH_LONG).show();
            }
        }
        if (savedInstanceState == null) {
            showSection(R.id.section_clients);
        } else {
            currentSection = savedInstanceState.getInt("currentSection");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentSection", currentSection);
    }

    private void showSection(int sectionId) {
        Fragment fragment = newSection(sectionId);
        currentSection = sectionId;
        // The group classes and the reservations set no title of their own; the other sections do.
        if (sectionId == R.id.section_classes) setActionBarTitle(getString(R.string.section_classes));
        if (sectionId == R.id.section_reservations) setActionBarTitle(getString(R.string.section_reservations));
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private Fragment newSection(int sectionId) {
        if (sectionId == R.id.section_clients) return new VirtualGymListUsersActivity();
        if (sectionId == R.id.section_tasks) return new VirtualGymListTasksActivity();
        if (sectionId == R.id.section_calendar) return new VirtualGymCalendarActivity();
        if (sectionId == R.id.section_classes) return new VirtualGymListClassesActivity();
        if (sectionId == R.id.section_reservations) return new VirtualGymOnlineReservActivity();
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.logoutItem) {
            logout();
            return true;
        }
        if (id == R.id.section_clients || id == R.id.section_tasks || id == R.id.section_calendar
                || id == R.id.section_classes || id == R.id.section_reservations) {
            showSection(id);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void logout() {
        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        prefs.edit().remove("password").commit();

        Intent i = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /** Called when the current gym changes: the open section and the observers follow it. */
    public void reloadOnlineReservs() {
        ms.setS(getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("ginasioActual", ""));
        if (currentSection == R.id.section_reservations || currentSection == R.id.section_classes) {
            showSection(currentSection);
        }
    }
}
