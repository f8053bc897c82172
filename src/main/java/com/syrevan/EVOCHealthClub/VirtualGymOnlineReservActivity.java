/*
 * Loads the reservation types for the stored gym from a REST endpoint and shows them as a
 * horizontal row of selectable chips. The content area below shows a child fragment that matches
 * the chosen chip. onCreateView binds views through importAssets and then calls
 * getBlocksReservationTypes. A successful reply fills dinamicFilterItems and calls
 * configTabLayout, which builds the adapter and then changeFragment. If the reply body carries a
 * non-2xx status, the fragment registers as a token observer, marks requestToReload and asks for a
 * new token; onTokenChange then repeats the load or logs out. Shared preferences hold the gym id
 * and a one-shot reservation type id used to restore the selection.
 */
package com.syrevan.EVOCHealthClub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymOnlineReservActivity extends Fragment implements TokenObserver {

    /**
     * Label of the fixed first chip; set from a string resource in onCreateView and possibly
     * replaced by the server's groupClassesMobileLabel before the adapter constructor reads it.
     */
    String groupClassesMobileLabel = "";

    ImageView imageViewIcon;
    TextView textViewDescricao;
    LinearLayout linearLayoutEmpty;

    RecyclerView listViewFilterCategories;
    CustomHorizontalFilterAdapter customAdapterFilter;

    /**
     * Server reservation types; the adapter copies them when constructed, so this list must be
     * filled before configTabLayout runs.
     */
    ArrayList<Filter> dinamicFilterItems;

    /**
     * Set to 1 only while a token refresh started by a failed load is pending; onTokenChange reads
     * it to decide whether to repeat the load.
     */
    private Integer requestToReload = null;

    SharedPreferences prefs;
    ProgressDialog progressDialog;

    /**
     * Kept so onDestroy can unregister; it stays null when no token refresh was requested.
     */
    private Subject mAccessTokenUtilities;

    /**
     * Must run before getBlocksReservationTypes, which reads prefs and shows progressDialog.
     */
    public void importAssets(View view) {
        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        imageViewIcon = view.findViewById(R.id.imageViewIcon);
        textViewDescricao = view.findViewById(R.id.textViewDescricao);
        listViewFilterCategories = view.findViewById(R.id.listViewFilterCategories);

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.VirtualGymOnlineReservActivity_1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        groupClassesMobileLabel = getString(R.string.VirtualGymOnlineReservActivity_2);

        // Masking screenLayout keeps only the screen size class, so large and extra-large screens
        // are locked to landscape and smaller ones to portrait.
        int actualOrientation = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if(actualOrientation >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        View view = inflater.inflate(R.layout.online_reservs_layout, container, false);

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        importAssets(view);

        getBlocksReservationTypes();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.online_reservs_menu, menu);
    }

    /** The PT's availability, where a session is suggested to a client. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.checkPtAvailability) {
            startActivity(new Intent(getContext(), VirtualGymCheckPtAvailability.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getBlocksReservationTypes() {


        // With no stored gym, the first entry of the semicolon-separated listOfGyms is used as a
        // preference key whose string value is parsed as the gym id, falling back to "2".
        if (!prefs.contains("lastOpenReservesGym")) {

            String listIdsGyms = prefs.getString("listOfGyms", "");

            ArrayList<String> list = new ArrayList<> (Arrays.asList(listIdsGyms.split(";")));

            if ( list.size() > 0 ) {

                prefs.edit().putInt("lastOpenReservesGym", Integer.parseInt(prefs.getString(list.get(0), "2"))).apply();
            }
        }

        progressDialog.show();

        // Recreated on every load, so a reload after a token refresh does not duplicate chips.
        dinamicFilterItems = new ArrayList<>();

        RequestParams params = new RequestParams();

        params.put("fk_idGinasio", prefs.getInt("lastOpenReservesGym", 2));

        // Read fresh from preferences on each call, so a retried load uses the token that was just
        // refreshed.
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiCalendarAndSchedule.php?method=getBlocksReservationTypes", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // If decoding fails, the response stays empty, both JSON parses below throw, and
                // the user gets the no-communication alert from the second catch.
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    final JSONObject obj = new JSONObject(response);

                    // The body's own status is checked apart from the HTTP code. With status 401
                    // the refresh path runs, with 200 it falls through, and with no status key
                    // this check is skipped.
                    if (obj.has("status")) {

                        if (obj.getInt("status") < 200 || obj.getInt("status") > 299) {
                            //Non-2xx status: request a new access token and reload afterwards
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();

                            mAccessTokenUtilities.registerObserver(VirtualGymOnlineReservActivity.this);

                            requestToReload = 1;

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                            // The progress dialog is handed to generateAccessToken instead of
                            // being dismissed here.
                            return;
                        }
                    }

                } catch (JSONException e2) {
                    e2.printStackTrace();
                }

                try {

                    // Parsed again because the first parse lived in its own try block; a missing
                    // successGetBlocksReservationTypes key throws into the communication-error
                    // catch.
                    final JSONObject obj = new JSONObject(response);

                    Integer success = Integer.valueOf(obj.getInt("successGetBlocksReservationTypes"));

                    if (success == 1) {

                        JSONArray jsonArray = new JSONArray();

                        // A missing array leaves the empty one, so success with no types shows
                        // only the fixed chip.
                        if (obj.has("getBlocksReservationTypes"))
                            jsonArray = obj.getJSONArray("getBlocksReservationTypes");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            Filter filter = new Filter(
                                    jsonObject.getInt("idTiposReserva"),
                                    jsonObject.getString("descricao"));

                            // Each item must carry both integers; one missing key throws and
                            // discards the whole list.
                            filter.percentagem = jsonObject.getInt("percentagem");
                            filter.esconderLotacaoCinza = jsonObject.getInt("esconderLotacaoCinza");

                            dinamicFilterItems.add(filter);
                        }

                        if (obj.has("groupClassesMobileLabel"))
                            groupClassesMobileLabel = obj.getString("groupClassesMobileLabel");

                        // Must follow the label override, since the adapter constructor reads
                        // groupClassesMobileLabel.
                        configTabLayout();

                        progressDialog.dismiss();

                    } else {

                        // A failure reply must include title and message; if either is missing,
                        // the catch shows the generic alert instead.
                        showAlertDialogMessage(obj.getString("title"), obj.getString("message"));
                        progressDialog.dismiss();
                    }

                } catch (JSONException e) {

                    e.printStackTrace();

                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismiss();
                }
            }

            // Reached for transport errors and for responses the HTTP library treats as failures,
            // so the body is not parsed here.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }

        });
    }

    public void configTabLayout() {

        // The same manager is given to the adapter, so its click handler can query which positions
        // are visible.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        customAdapterFilter = new CustomHorizontalFilterAdapter(linearLayoutManager);

        listViewFilterCategories.setAdapter(customAdapterFilter);
        listViewFilterCategories.setLayoutManager(linearLayoutManager);

        // The row is hidden when the server sent no types; the adapter still holds the fixed chip,
        // so changeFragment still shows the group classes content.
        if (dinamicFilterItems != null) {
            if (dinamicFilterItems.size() == 0)
                listViewFilterCategories.setVisibility(View.GONE);
        } else
            listViewFilterCategories.setVisibility(View.GONE);

        changeFragment();
    }

    public void changeFragment() {

        Fragment fragment;

        // Reads the adapter's selection, so customAdapterFilter must exist first. Id 0 opens the
        // class list; any other id opens the reservations fragment with that filter's fields as
        // arguments.
        int selectedItem = customAdapterFilter.activeID;
        Filter activeFilterItem = customAdapterFilter.activeFilter;

        if (selectedItem == 0) {

            fragment = new VirtualGymListClassesActivity();
        } else {

            fragment = new VirtualGymGymReservationsFragment();

            Bundle argument = new Bundle();
            argument.putInt("idTiposReserva", selectedItem);
            argument.putInt("percentagem", activeFilterItem.percentagem);
            argument.putInt("esconderLotacaoCinza", activeFilterItem.esconderLotacaoCinza);
            argument.putString("descricao", activeFilterItem.descricao);
            fragment.setArguments(argument);
        }

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();

        // Fragments are tagged with the type id. If one with that tag is still held by the child
        // manager it is reused and the new instance is dropped. Each switch adds a back-stack
        // entry under the same tag.
        Fragment cachedFragment = childFragmentManager.findFragmentByTag(String.valueOf(selectedItem));

        if (cachedFragment == null) {
            transaction.replace(R.id.content, fragment, String.valueOf(selectedItem)).addToBackStack(String.valueOf(selectedItem));
            transaction.commit();
        } else {
            transaction.replace(R.id.content, cachedFragment, String.valueOf(selectedItem)).addToBackStack(String.valueOf(selectedItem));
            transaction.commit();
        }
    }

    /**
     * The OK button only closes the dialog.
     */
    public void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}

        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

        alertDialog.create().show();
    }

    /**
     * vi keeps the whole row so the adapter can attach the click listener to it.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {

        View vi;

        TextView textViewDesc;

        public ViewHolderFilters(View v) {

            super(v);

            vi = v;

            textViewDesc = v.findViewById(R.id.textViewDesc);
        }
    }

    /**
     * Chips are identified by id rather than position, both for highlighting and for choosing the
     * content fragment.
     */
    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        ArrayList<Filter> filterItems;
        LinearLayoutManager linearLayoutManager;

        /**
         * Kept in step with activeFilter.id; both are updated together on every change.
         */
        int activeID;
        Filter activeFilter;

        public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager) {

            this.linearLayoutManager = linearLayoutManager;

            filterItems = new ArrayList<>();

            // Fixed first chip with id 0, which changeFragment maps to the class list.
            filterItems.add(new Filter(0, groupClassesMobileLabel));

            for (Filter tipoReserva : dinamicFilterItems)
                filterItems.add(tipoReserva);

            activeID = 0;
            activeFilter = filterItems.get(0);

            // Restores a saved selection; the default 0 matches the fixed chip. For example, a
            // saved 5 with types [3, 5] makes activeID 5. If several chips match, the last one
            // wins.
            for (Filter tipoReserva : filterItems)
                if (tipoReserva.id == prefs.getInt("idTiposReservaForReload", 0)) {
                    activeID = tipoReserva.id;
                    activeFilter = tipoReserva;
                }

            // Removed straight away, so the restore applies to one adapter build only.
            prefs.edit().remove("idTiposReservaForReload").apply();
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.multimedia_horizontal_filter_item, parent, false);
            return new ViewHolderFilters(v);
        }

        @Override
        public void onBindViewHolder(ViewHolderFilters holder, final int position) {

            final Filter item = filterItems.get(position);

            holder.textViewDesc.setText(item.descricao);

            // The highlight follows id, so the active chip stays marked wherever it sits in the
            // list.
            if (item.id == activeID) {
                holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                holder.textViewDesc.setTypeface(null, Typeface.BOLD);
            } else {
                holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
                holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
            }

            // The size is in raw pixels, so the text looks smaller on denser screens.
            holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);

            holder.vi.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Tapping the already active chip does nothing, so no duplicate back-stack
                    // entry is added.
                    if (activeID != item.id) {

                        activeID = item.id;
                        activeFilter = item;

                        changeFragment();

                        // Rebinds every row, so the old chip loses its highlight.
                        notifyDataSetChanged();

                        // A tapped chip at the first visible position is scrolled fully into view.
                        // A tapped chip at the last visible position is moved to the leading edge
                        // with a 1 px offset.
                        if (linearLayoutManager.findFirstVisibleItemPosition() == position)
                            linearLayoutManager.scrollToPosition(position);
                        else if (linearLayoutManager.findLastVisibleItemPosition() == position)
                            linearLayoutManager.scrollToPositionWithOffset(position,1);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }
    }

    /**
     * The constructor leaves percentagem and esconderLotacaoCinza at 0, which is what the fixed
     * chip keeps.
     */
    class Filter {

        int id;
        String descricao;
        int percentagem;
        int esconderLotacaoCinza;

        Filter(int id, String descricao) {
            this.id = id;
            this.descricao = descricao;
        }
    }

    @Override
    public void onDestroy() {
        // Registration happens only in the refresh path, so the null check covers fragments that
        // never refreshed.
        if (mAccessTokenUtilities != null)
            mAccessTokenUtilities.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onTokenChange(Integer success) {

        // Any value other than 1 logs out through the host activity, which must be a MainActivity
        // for the cast to work.
        if ( success == 1 ) {

            if ( requestToReload != null && requestToReload == 1)
                getBlocksReservationTypes();

            // Cleared whether or not a reload ran, so a later token change does not repeat the
            // load.
            requestToReload = null;

        } else
            ((MainActivity) getActivity()).logout();
    }
}
