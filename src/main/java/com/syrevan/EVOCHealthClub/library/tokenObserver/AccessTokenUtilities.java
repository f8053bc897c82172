/*
 * Renews the access token as one shared subject. A TokenObserver registers, then
 * generateAccessToken reads the saved username and password and posts them to the employee login.
 * On success it saves the new token to the preferences and to RestClient.currentToken, then
 * notifies with 1; any other outcome notifies with 0. notifyObservers copies the list and clears
 * it before calling out, so each registration hears exactly one outcome, and an observer may
 * register again from inside its callback without disturbing the loop.
 */
package com.syrevan.EVOCHealthClub.library.tokenObserver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Renews the access token by logging in again with the stored credentials, then tells the
 * waiting observers: 1 when a new token is stored, 0 when it can't be had (they log out).
 */
public class AccessTokenUtilities implements Subject {

    /**
     * Counts the calls that got past the credential check, across the whole process. This class
     * only increments it, so the fourth call and every later one fail at once unless something
     * resets it.
     */
    public static int maxRequest = 0;
    private static final int MAX_REQUESTS = 3;
    private static AccessTokenUtilities instance;
    private final ArrayList<TokenObserver> observers = new ArrayList<>();

    public static Subject getInstance() {
        if (instance == null) {
            instance = new AccessTokenUtilities();
        }
        return instance;
    }

    @Override
    public void registerObserver(TokenObserver observer) {
        // A second registration of the same observer is ignored, so it is still called only once
        // per outcome.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void removeObserver(TokenObserver observer) {
        observers.remove(observer);
    }

    private void notifyObservers(Integer result) {
        // Work on a copy: the original list is emptied before the first callback runs.
        ArrayList<TokenObserver> toNotify = new ArrayList<>(observers);
        observers.clear();
        for (TokenObserver observer : toNotify) {
            observer.onTokenChange(result);
        }
    }

    public void generateAccessToken(Activity activity, Context context, final ProgressDialog progressDialog) {
        final SharedPreferences preferences = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        String username = preferences.getString("username", null);
        String password = preferences.getString("password", null);
        // The || stops at the first true test, so the counter goes up only when both credentials
        // exist; missing credentials never use up an attempt.
        if (username == null || password == null || ++maxRequest > MAX_REQUESTS) {
            fail(progressDialog);
            return;
        }
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("username", username);
            jsonParams.put("password", password);
            jsonParams.put("typeOS", 8);
            jsonParams.put("appNameID", context.getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        RestClient.postJson(context, Constants.BASE_URL, "apiUsers.php?method=loginUserEmployee", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject response = new JSONObject(new String(responseBody, "UTF-8"));
                    // getInt throws when the field is missing, and the catch below turns that into
                    // a failure, just like any value other than 1.
                    if (response.getInt("successLoginUserEmployee") == 1) {
                        String token = response.getString("token");
                        // commit writes at once, so anything that reads the preferences during an
                        // observer's replay already gets the new token.
                        preferences.edit().putString("accessToken", token).commit();
                        RestClient.currentToken = token;
                        notifyObservers(1);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fail(progressDialog);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                fail(progressDialog);
            }
        });
    }

    /**
     * The progress dialog is closed only if one was given and is still showing; the observers are
     * told 0 either way.
     */
    private void fail(ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        notifyObservers(0);
    }
}
