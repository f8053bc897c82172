/*
 * Shows the day's blocks for one reservation type at the gym stored in preferences, each with its
 * occupation, and lets the user step day by day, refresh, switch gym or open a block. getBlocks is
 * the only loader: the arrows, refresh, a return from block details with the reload code, and a
 * successful token renewal all call it. Each successful load replaces blocos and refills the three
 * static duration lists that other screens read by index. diaActual is the day state that the
 * arrows change before each load, Bloco holds one block, and CustomAdapter draws blocos with
 * formatted hours and coloured occupation.
 */
package com.syrevan.EVOCHealthClub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.ConstantsNew;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The blocks of one reservation type on a day, with their occupation. Hosted by
 * VirtualGymOnlineReservActivity, which passes idTiposReserva, percentagem, esconderLotacaoCinza
 * and descricao. A block opens VirtualGymGymReservationsBlockDetails.
 */
public class VirtualGymGymReservationsFragment extends Fragment implements TokenObserver {

    /**
     * The type's duration options, read at the same index by AddReservationActivity and
     * VirtualGymGymReservationsBlockDetails: label, minutes and idOpcoesReserva.
     */
    public static List<String> opcoesDuracaoListStatic = new ArrayList<>();
    /**
     * These static lists are shared by every instance, so they describe whichever reservation type
     * the last successful getBlocks loaded.
     */
    public static List<Integer> durationsListStatic = new ArrayList<>();
    public static List<Integer> idOpcoesReservaListStatic = new ArrayList<>();

    /**
     * The request code that onActivityResult matches when the block details screen returns.
     */
    private static final int OPEN_BLOCK_DETAILS = 3000;

    /**
     * Read from the arguments; percentagem and esconderLotacaoCinza are flags compared with 1.
     */
    int idTiposReserva, percentagem, esconderLotacaoCinza;
    String descricao;

    ImageView previousButton, nextButton;
    TextView textViewDia, textViewGymAtual, textViewSemBlocos;
    ListView listViewBlocos;

    ArrayList<Bloco> blocos = new ArrayList<>();
    /**
     * Starts at the current moment when the fragment is created; only its date part is sent and
     * shown.
     */
    Calendar diaActual = Calendar.getInstance();
    ArrayList<String> spinnerArray;

    /**
     * Parses the server's block timestamps, while the other three formats build the request date,
     * the header and the row hours.
     */
    SimpleDateFormat dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateFormatDate = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat dateFormatDisplay = new SimpleDateFormat("EEEE, dd-MM-yyyy");
    SimpleDateFormat dateFormatHour = new SimpleDateFormat("HH:mm");

    SharedPreferences prefs;
    ProgressDialog progressDialog;

    /**
     * Only the value 1, for getBlocks, is used here.
     */
    private Integer requestToReload = null;
    private Subject mAccessTokenUtilities;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.gym_reservations_blocks, container, false);

        Bundle arguments = getArguments();
        // getArguments() must be non-null, so the fragment has to be created with these four
        // arguments.
        idTiposReserva = arguments.getInt("idTiposReserva");
        percentagem = arguments.getInt("percentagem");
        esconderLotacaoCinza = arguments.getInt("esconderLotacaoCinza");
        descricao = arguments.getString("descricao");

        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        previousButton = (ImageView) view.findViewById(R.id.previousButton);
        nextButton = (ImageView) view.findViewById(R.id.nextButton);
        textViewDia = (TextView) view.findViewById(R.id.textViewDia);
        textViewGymAtual = (TextView) view.findViewById(R.id.textViewGymAtual);
        textViewSemBlocos = (TextView) view.findViewById(R.id.textViewSemBlocos);
        listViewBlocos = (ListView) view.findViewById(R.id.listViewBlocos);

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.VirtualGymGymReservationsFragment_1));

        listViewBlocos.setAdapter(new CustomAdapter());
        listViewBlocos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter shows blocos in list order, so the clicked position indexes blocos
                // directly.
                openBlockDetails(blocos.get(position));
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.add carries across month and year, e.g. stepping back from the 1st of
                // March gives the last day of February.
                diaActual.add(Calendar.DAY_OF_MONTH, -1);
                getBlocks();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diaActual.add(Calendar.DAY_OF_MONTH, 1);
                getBlocks();
            }
        });

        // The gym is the one the reservations section was opened with.
        textViewGymAtual.setText(String.format(getString(R.string.VirtualGymGymReservationsFragment_5), gymName()));

        setHasOptionsMenu(true);

        getBlocks();

        return view;
    }

    /** The name in listOfGyms whose stored id is lastOpenReservesGym. */
    private String gymName() {
        // The gym id defaults to 2 when none is stored; listOfGyms holds names joined by ";", and
        // each name is itself a key whose value is that gym's id as text.
        String id = String.valueOf(prefs.getInt("lastOpenReservesGym", 2));
        // Empty pieces, such as the one left by a trailing ";", are skipped.
        for (String name : prefs.getString("listOfGyms", "").split(";"))
            if (!name.equals("") && prefs.getString(name, "").equals(id))
                return name;
        // With no matching name, the header shows an empty gym name.
        return "";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);

        // As in the group classes list: the gym chooser appears only with two or more gyms.
        spinnerArray = new ArrayList<String>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));
        menu.findItem(R.id.calendartype_filter).setVisible(spinnerArray.size() > 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.calendartype_filter:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.choose_gym_group_classes))
                        .setItems(spinnerArray.toArray(new CharSequence[spinnerArray.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The reservations section is rebuilt for the chosen gym and reopens
                                // this type's tab.
                                prefs.edit().putString("ginasioActual", spinnerArray.get(which))
                                        .putInt("lastOpenReservesGym", Integer.parseInt(prefs.getString(spinnerArray.get(which), "2")))
                                        .putInt("idTiposReservaForReload", idTiposReserva)
                                        .apply();
                                // The dialog can be answered after the fragment is detached, when
                                // there is no activity to rebuild.
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).reloadOnlineReservs();
                            }
                        });
                builder.create().show();
                return true;
            case R.id.refreshItem:
                getBlocks();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openBlockDetails(Bloco bloco) {
        Intent intent = new Intent(getContext(), VirtualGymGymReservationsBlockDetails.class);
        intent.putExtra("dataInicio", bloco.dataInicio);
        intent.putExtra("dataFim", bloco.dataFim);
        // The gym id is read again from preferences, matching the gym the blocks were loaded for.
        intent.putExtra("fk_idGinasio", prefs.getInt("lastOpenReservesGym", 2));
        // The block capacity is sent under both maxLotation and lotacao.
        intent.putExtra("maxLotation", bloco.lotacao);
        intent.putExtra("idTiposReserva", idTiposReserva);
        intent.putExtra("lotacao", bloco.lotacao);
        intent.putExtra("totalReservas", bloco.totalReservas);
        intent.putExtra("descricao", descricao);
        startActivityForResult(intent, OPEN_BLOCK_DETAILS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the reload result refreshes the list; a cancel or any other result keeps the blocks
        // shown.
        if (requestCode == OPEN_BLOCK_DETAILS && resultCode == ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD)
            getBlocks();
    }

    /** Loads the type's blocks of the chosen day and its duration options. */
    private void getBlocks() {

        // The header changes to the new day before the request, so it shows that day even if the
        // load fails.
        textViewDia.setText(dateFormatDisplay.format(diaActual.getTime()));

        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("fk_idGinasio", prefs.getInt("lastOpenReservesGym", 2));
        params.put("fk_idTiposReserva", idTiposReserva);
        params.put("data", dateFormatDate.format(diaActual.getTime()));
        params.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("apiCalendarAndSchedule.php?method=getBlocksByReservationType", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // The reply may arrive after the fragment left its activity.
                if (!isAdded())
                    return;

                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    final JSONObject obj = new JSONObject(response);

                    // The status is checked before the success key; this path returns without
                    // dismissing the dialog, which is handed to generateAccessToken.
                    if (obj.has("status") && (obj.getInt("status") < 200 || obj.getInt("status") > 299)) {
                        //Non-2xx status: request a new access token and reload afterwards
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsFragment.this);
                        // Makes onTokenChange call getBlocks again after a successful renewal.
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                        return;
                    }

                    int success = obj.getInt("successGetBlocksByReservationType");

                    if (success == 1) {

                        // Blocks are replaced only when success is 1.
                        blocos.clear();
                        JSONArray jsonArray = obj.getJSONArray("getBlocksByReservationType");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            blocos.add(new Bloco(jsonObject.getString("dataInicio"), jsonObject.getString("dataFim"),
                                    jsonObject.getInt("lotacao"), jsonObject.getInt("totalReservas")));
                        }

                        // All three lists are cleared and refilled in one loop, so entry i of each
                        // describes the same option.
                        opcoesDuracaoListStatic.clear();
                        durationsListStatic.clear();
                        idOpcoesReservaListStatic.clear();
                        JSONArray opcoes = obj.getJSONArray("opcoesReserva");
                        for (int i = 0; i < opcoes.length(); i++) {
                            JSONObject opcao = opcoes.getJSONObject(i);
                            opcoesDuracaoListStatic.add(opcao.getString("descricao"));
                            durationsListStatic.add(opcao.getInt("duracao"));
                            idOpcoesReservaListStatic.add(opcao.getInt("idOpcoesReserva"));
                        }

                        // The empty-day text shows only when the new day has no blocks.
                        textViewSemBlocos.setVisibility(blocos.size() == 0 ? View.VISIBLE : View.GONE);
                        ((BaseAdapter) listViewBlocos.getAdapter()).notifyDataSetChanged();

                    } else {
                        // On a server-side failure the reply supplies its own title and message.
                        showAlertDialogMessage(obj.getString("title"), obj.getString("message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
                // Reached after both success and a parse error; the renewal path returned earlier
                // and leaves the dialog to the token code.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The reply may arrive after the fragment has left its activity, when the dialog
                // could not be shown.
                if (!isAdded())
                    return;
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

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
     * One block: start and end as "yyyy-MM-dd HH:mm:ss" text, its capacity and its current number
     * of reservations.
     */
    class Bloco {
        String dataInicio, dataFim;
        int lotacao, totalReservas;

        Bloco(String dataInicio, String dataFim, int lotacao, int totalReservas) {
            this.dataInicio = dataInicio;
            this.dataFim = dataFim;
            this.lotacao = lotacao;
            this.totalReservas = totalReservas;
        }
    }

    /**
     * Reads blocos live, so notifyDataSetChanged after refilling that list is enough to redraw.
     */
    class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return blocos.size();
        }

        @Override
        public Object getItem(int position) {
            return blocos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // A recycled row is reused and only its texts, colour and visibility are reset below.
            if (vi == null)
                vi = LayoutInflater.from(getContext()).inflate(R.layout.item_gym_reservation_block, parent, false);

            Bloco bloco = blocos.get(position);

            TextView textViewHorario = (TextView) vi.findViewById(R.id.textViewHorario);
            TextView textViewOcupacao = (TextView) vi.findViewById(R.id.textViewOcupacao);

            try {
                // Example: a start ending in 09:00:00 and an end ending in 10:30:00 show as "09:00
                // - 10:30".
                textViewHorario.setText(dateFormatHour.format(dateFormatDataBase.parse(bloco.dataInicio)) + " - "
                        + dateFormatHour.format(dateFormatDataBase.parse(bloco.dataFim)));
            } catch (ParseException e) {
                // If either timestamp fails to parse, the raw strings are shown instead.
                textViewHorario.setText(bloco.dataInicio + " - " + bloco.dataFim);
            }

            // percentagem shows the occupation in percent instead of reservations/capacity.
            if (percentagem == 1)
                textViewOcupacao.setText(String.format(getString(R.string.VirtualGymGymReservationsFragment_4),
                        bloco.lotacao == 0 ? 0 : bloco.totalReservas * 100 / bloco.lotacao));
            else
                textViewOcupacao.setText(String.format(getString(R.string.VirtualGymGymReservationsFragment_3), bloco.totalReservas, bloco.lotacao));

            // A block without reservations is grey; esconderLotacaoCinza hides its occupation. A
            // full block is red.
            if (bloco.totalReservas == 0) {
                textViewOcupacao.setTextColor(Color.GRAY);
                textViewOcupacao.setVisibility(esconderLotacaoCinza == 1 ? View.INVISIBLE : View.VISIBLE);
            } else {
                // Full means reservations reach capacity: 20 of 20 is red, 19 of 20 black.
                textViewOcupacao.setTextColor(bloco.totalReservas >= bloco.lotacao ? Color.RED : Color.BLACK);
                textViewOcupacao.setVisibility(View.VISIBLE);
            }

            return vi;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from the shared token singleton so it no longer calls back into this
        // destroyed fragment.
        if (mAccessTokenUtilities != null)
            mAccessTokenUtilities.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onTokenChange(Integer success) {
        if (success == 1) {
            if (requestToReload != null && requestToReload == 1)
                getBlocks();
            // Cleared so a later token change does not repeat the load.
            requestToReload = null;
        } else
            ((MainActivity) getActivity()).logout();
    }
}
