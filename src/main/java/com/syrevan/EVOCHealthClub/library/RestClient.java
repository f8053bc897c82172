/*
 * Sends REST calls through a new asynchronous client for each request. Each request carries
 * "Bearer " plus whatever token currentToken holds at that moment. get targets paths under
 * Constants.BASE_URL, while postJson takes its base URL from the caller and posts a JSON body.
 */
package com.syrevan.EVOCHealthClub.library;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

import java.util.Locale;

public class RestClient {

    public static String currentToken = "accessToken";
    /**
     * Read once, when the class loads, in a form such as "pt_PT". Later locale changes are not
     * picked up.
     */
    public static String lang = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

    private static AsyncHttpClient client() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Authorization", "Bearer " + currentToken);
        return client;
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client().get(Constants.BASE_URL + url, params, responseHandler);
    }

    public static void postJson(Context context, String baseUrl, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
        client().post(context, baseUrl + url, entity, "application/json", responseHandler);
    }
}
