/*
 * Shows a login form, fills in the username saved in the "com.ovg_manager" shared preferences, and
 * passes the credentials to LoginUtilities.loginEmployee along with the messageToRead extra. The
 * button stays disabled while an attempt is under way and is turned back on only through
 * loginError, the LoginUtilities.LoginClass callback. When both saved values exist and the
 * automatic-login preference is on, onCreate starts a login at once, without waiting for a click.
 */
package com.syrevan.EVOCHealthClub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syrevan.EVOCHealthClub.library.LoginUtilities;
import com.syrevan.EVOCHealthClub.library.PreferencesHelper;

import org.json.JSONException;

public class VirtualGymMainLoginActivity extends AppCompatActivity implements LoginUtilities.LoginClass {

    private EditText editTextUsername, editTextPassword;
    private Button buttonLogin;
    private String messageToRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        editTextUsername = findViewById(R.id.editTextUsername);
        editTextPassword = findViewById(R.id.editTextPassword);
        buttonLogin = findViewById(R.id.buttonLogin);
        // Taken from the launching intent (null when absent) and passed unchanged to every login
        // attempt, manual or automatic.
        messageToRead = getIntent().getStringExtra("messageToRead");

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        String username = prefs.getString("username", null);
        String password = prefs.getString("password", null);
        // Only the username is put in the form; the saved password is used only by the automatic
        // login below.
        if (username != null) {
            editTextUsername.setText(username);
        }

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is trimmed but the password is not, so spaces inside or around a
                // password are kept.
                login(editTextUsername.getText().toString().trim(), editTextPassword.getText().toString());
            }
        });

        // This runs after the click listener is attached, so the button exists and can be disabled
        // by login.
        if (username != null && password != null && new PreferencesHelper(this).getBoolAutomaticLogin()) {
            login(username, password);
        }
    }

    private void login(String username, String password) {
        // Disabling first blocks a second submission; the button comes back only through
        // loginError.
        buttonLogin.setEnabled(false);
        try {
            new LoginUtilities(this).loginEmployee(username, password, messageToRead);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException raised while building the request is handled like a failed login, so
            // the button is usable again.
            loginError();
        }
    }

    @Override
    public void loginError() {
        buttonLogin.setEnabled(true);
    }
}
