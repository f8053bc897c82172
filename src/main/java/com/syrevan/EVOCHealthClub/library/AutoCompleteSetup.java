/*
 * Wires an EditText to a paged, server-backed suggestion list shown in a ListView. Typing a
 * non-empty, non-integer term cancels and restarts a one-second timer; when it fires, the panel is
 * shown and the first page is requested with reset set. Scrolling to the bottom of the list
 * requests the next page until a short page marks the end. Each response is matched against
 * requestGeneration and the current searchTerm, so answers to older searches are dropped instead
 * of mixing into the list.
 */
package com.syrevan.EVOCHealthClub.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.VirtualGymCalendarActivity;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoCompleteSetup {

    Context context;

    EditText editTextNumSocio;
    ListView listViewAutoCorrect;
    LinearLayout linearLayoutAutoCorrect;
    ProgressBar progressBarAddMoreItems;
    TextView textViewNoClientFound;
    CustomAutoCompleteAdapter.AutoCompleteInterface classInterface;

    /**
     * Last text read from the field; it is sent as the query and compared with each response's
     * captured term.
     */
    String searchTerm = "";
    CustomAutoCompleteAdapter adapter;
    /**
     * Set once a page returns fewer than pageSize rows; while true, scrolling no longer fetches.
     */
    boolean lastpage = false;
    /**
     * Null means no page has been requested since the last reset; the first request turns it into
     * 1.
     */
    Integer page;
    int pageSize = 5;
    int pageOffset;

    /**
     * When true, the next text change skips the search and the flag is cleared again at the end of
     * afterTextChanged.
     */
    public Boolean fromAutoCompleteSelected= false;
    /**
     * Blocks repeated page requests from onScroll while one is in flight.
     */
    boolean isLoadingMoreItems = false;
    /**
     * Bumped on every reset so callbacks from earlier searches can tell they are out of date.
     */
    int requestGeneration;
    CustomAutoCompleteAdapter.AutoCompleteItem autoCompleteItemChoosen;

    SharedPreferences prefs;

    public AutoCompleteSetup(Context context, EditText editTextNumSocio, ListView listViewAutoCorrect, LinearLayout linearLayoutAutoCorrect,
                             ProgressBar progressBarAddMoreItems, TextView textViewNoClientFound,
                             CustomAutoCompleteAdapter.AutoCompleteInterface classInterface) {
        this.context = context;
        this.editTextNumSocio = editTextNumSocio;
        this.listViewAutoCorrect = listViewAutoCorrect;
        this.linearLayoutAutoCorrect = linearLayoutAutoCorrect;
        this.progressBarAddMoreItems = progressBarAddMoreItems;
        this.textViewNoClientFound = textViewNoClientFound;
        this.classInterface = classInterface;

        prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        editTextNumSocio.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // Any edit, even one that will not search, drops the previously chosen suggestion.
                autoCompleteItemChoosen = null;

            }

            @Override
            public void afterTextChanged(Editable s) {

                if(fromAutoCompleteSelected==false) {

                    if(adapter!=null) {
                        adapter.clear();
                    }

                    searchTerm = s.toString();

                    // Empty or whole-number input never starts the delayed search; it cancels any
                    // pending one and hides the panel.
                    if (!searchTerm.equals("") && !VirtualGymCalendarActivity.isInteger(searchTerm)) {
                        resetDisconnectTimer();
                    } else {
                        stopDisconnectTimer();
                        linearLayoutAutoCorrect.setVisibility(View.GONE);
                    }

                }

                fromAutoCompleteSelected = false;

            }

        });

        listViewAutoCorrect.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //is the bottom item visible & not loading more items?
                if (firstVisibleItem == 0 && visibleItemCount == 0) {
                    return;
                }

                // Fires when the last row is on screen, nothing is loading and more pages may
                // exist; for example, 5 rows with first 2 and 3 visible gives 2 + 3 == 5 and
                // fetches page 2.
                if ((firstVisibleItem + visibleItemCount == totalItemCount && !isLoadingMoreItems) && !lastpage) {
                    getAutoCompleteUserData(false);
                }

            }
        });

    }

    /**
     * Created with the no-argument Handler, so the callback runs on the looper of the thread that
     * built this object.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchCallback = new Runnable(){
        public void run(){
            linearLayoutAutoCorrect.setVisibility(View.VISIBLE);
            getAutoCompleteUserData(true);
        }
    };


    /**
     * Debounce: each call cancels the pending search and schedules a new one, so the request goes
     * out one second after the last qualifying edit.
     */
    public void resetDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    public void stopDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
    }


    /**
     * Shared by the timer (reset true, new search) and scrolling (reset false, next page); the
     * loading flag and spinner are set before the request and cleared in the callbacks.
     */
    private void getAutoCompleteUserData(boolean reset) {

        isLoadingMoreItems= true;
        progressBarAddMoreItems.setVisibility(View.VISIBLE);
        textViewNoClientFound.setVisibility(View.GONE);

        RequestParams params = new RequestParams();

        // Dropping the adapter makes the first response create and attach a fresh one instead of
        // adding to the old list.
        if(reset== true) {
            adapter=null;
            page= null;
            lastpage= false;
            requestGeneration++;
        }

        if(page== null) {
            page=1;
        }
        else {
            page++;
        }

        // Converts the 1-based page to a row offset; page 3 with pageSize 5 gives (3 - 1) * 5 =
        // 10.
        pageOffset= (page - 1)* pageSize;

        params.put("pageOffset", pageOffset);
        params.put("pageSize", pageSize);

        // Two-step lookup: the value stored under "ginasioActual" is itself used as the key whose
        // value is sent.
        params.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));

        if(VirtualGymCalendarActivity.isInteger(searchTerm)){
            params.put("numSocio", searchTerm);
        }
        else {
            params.put("name", searchTerm);
        }

        // Captured now so the callbacks can compare them with the fields after later edits or
        // resets.
        final int generation = requestGeneration;
        final String requestTerm = searchTerm;
        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php?method=getAutoCompleteUserData", params, new AsyncHttpResponseHandler() {
            @Override

            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Stale response from an earlier search or a changed term: it returns without
                // touching the list, the spinner or the loading flag.
                if (generation != requestGeneration || !requestTerm.equals(searchTerm)) {
                    return;
                }
                String responseString = null;
                try {
                    // If decoding fails the empty string makes the JSON parse throw, which lands
                    // in the catch that clears the loading state.
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    responseString = "";
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    Integer success = jsonObject.getInt("successGetAutoComplete");
                    if (success == 1) {
                        ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> autoCompleteUserDataList = new ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem>();
                        JSONArray jsonArray2;
                        jsonArray2= jsonObject.getJSONArray("getAutoComplete");

                        //check if no more pages
                        if (jsonArray2.length() < pageSize){
                            lastpage= true;
                        }

                        for(int i = 0; i< jsonArray2.length(); i++) {
                            JSONObject jobject= jsonArray2.getJSONObject(i);

                            // The secondary text is "status | numSocio", with " | ginasioCliente"
                            // appended only when the row carries that field.
                            if(jobject.has("ginasioCliente"))
                                autoCompleteUserDataList.add(new CustomAutoCompleteAdapter.AutoCompleteItem(jobject.getInt("numSocio"), jobject.getString("nome"), jobject.getString("status")+" | "+ jobject.getString("numSocio") + " | " + jobject.getString("ginasioCliente")));
                            else
                                autoCompleteUserDataList.add(new CustomAutoCompleteAdapter.AutoCompleteItem(jobject.getInt("numSocio"), jobject.getString("nome"), jobject.getString("status")+" | "+ jobject.getString("numSocio")));

                        }

                        // A null adapter means this is the first page after a reset; later pages
                        // are handed to update on the existing adapter.
                        if (adapter == null) {
                            adapter = new CustomAutoCompleteAdapter(autoCompleteUserDataList, context, classInterface);
                            listViewAutoCorrect.setAdapter(adapter);
                        }
                        else {
                            adapter.update(autoCompleteUserDataList);
                        }

                        // Checks the adapter's total count, so the message appears only when
                        // nothing at all matched, not when a later page is empty.
                        if(adapter.getCount()==0)
                            textViewNoClientFound.setVisibility(View.VISIBLE);

                    }

                    // Reached also when successGetAutoComplete is not 1; the list stays as it was
                    // but loading ends.
                    isLoadingMoreItems = false;
                    progressBarAddMoreItems.setVisibility(View.GONE);

                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();

                    isLoadingMoreItems = false;
                    progressBarAddMoreItems.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only the generation is checked here, so a failure for an older term within the
                // same search still clears the loading state.
                if (generation != requestGeneration) {
                    return;
                }

                isLoadingMoreItems = false;
                progressBarAddMoreItems.setVisibility(View.GONE);
            }
        });

    }

}
