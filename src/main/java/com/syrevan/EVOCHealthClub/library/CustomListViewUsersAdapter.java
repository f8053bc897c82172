/*
 * Binds gym client rows to a ListView. Each row shows the client's member number, name, managers
 * or nickname, birth date and day count, a side bar colored by that day count against the client's
 * ratio, and buttons to send a notification or change the client's responsible staff member. The
 * adapter renders items, the list shared with the activity, and keeps arraylist, a snapshot taken
 * at construction from which filter rebuilds items. Changing a manager runs as a chain: the row
 * button stores the client and opens ManagerUtilities, which calls back onSelectedAreaAndProf. A
 * confirm dialog then leads to changeManager's POST, and a successful reply makes the activity
 * reload its customer pages.
 */
package com.syrevan.EVOCHealthClub.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.EVOCHealthClub.R;
import com.syrevan.EVOCHealthClub.VirtualGymListUsersActivity;
import com.syrevan.EVOCHealthClub.lazyImages.ImageLoader;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the ManagerUtilities.Observer for its own change-manager flow; only
 * onSelectedAreaAndProf acts, and the other callbacks have empty bodies.
 */
public class CustomListViewUsersAdapter extends BaseAdapter implements ManagerUtilities.Observer {


    /**
     * Background alpha as a percentage of 255: it steps by sumValueColor between 90 and 50, so
     * rows drawn in order get 90, 70, 50, 70, 90, 70, ...
     */
    int startValueColor = 90;
    int endValueColor = 50;
    int valueColor = startValueColor;
    int sumValueColor = 20;
    /**
     * Direction of the step, kept across getView calls, so the sequence follows the order in which
     * rows are first drawn, not their positions.
     */
    private boolean isUp = true;
    Context context;
    LayoutInflater inflater;
    public ImageLoader imageLoader;
    private VirtualGymListUsersActivity.ListViewItem selectedClient;
    /**
     * Maps row number (position + 1) to its hex color string, so a recycled or redrawn row keeps
     * the color it got the first time; nothing clears it, so colors stay tied to positions after
     * filtering too.
     */
    private HashMap<Integer, String> arrayOfColor;
    private List<VirtualGymListUsersActivity.ListViewItem> items;
    /**
     * Full copy of the items taken in the constructor; filter always rebuilds items from this
     * copy.
     */
    private ArrayList<VirtualGymListUsersActivity.ListViewItem> arraylist;
    private int lastPosition = -1;
    /**
     * Static, so one role order applies to every adapter instance; each role produces one line,
     * and textIndexes is sized from an item's managers map, so this list is expected to hold no
     * more roles than that map.
     */
    public static ArrayList<String> managerOrder;
    /**
     * Read in getView through configManagerButton, so a change shows only on rows bound after it
     * is set.
     */
    boolean canUpdateManagers = false;
    ManagerUtilities managerUtilities;
    /**
     * selectedClient, selectedArea and selectedProf are set before the confirm dialog and read
     * later by changeManager, so they must stay set until the request is built.
     */
    private ManagerUtilities.SpinnerItem selectedArea;
    private ManagerUtilities.Funcionario selectedProf;
    VirtualGymListUsersActivity virtualGymListUsersActivity;


    public CustomListViewUsersAdapter(Activity context, List<VirtualGymListUsersActivity.ListViewItem> items, VirtualGymListUsersActivity virtualGymListUsersActivity) {
        super();
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.virtualGymListUsersActivity = virtualGymListUsersActivity;
        imageLoader = new ImageLoader(this.context.getApplicationContext());
        // The image cache is emptied each time an adapter is built, so client photos are fetched
        // again.
        imageLoader.clearCache();
        arrayOfColor = new HashMap<Integer, String>();
        arraylist = new ArrayList<>();
        arraylist.addAll(items);
    }

    public void setCanUpdateManagers(boolean canUpdateManagers) {
        this.canUpdateManagers = canUpdateManagers;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        final VirtualGymListUsersActivity.ListViewItem item = items.get(position);
        final int currentRow = position + 1;

        if (convertView == null)
            vi = inflater.inflate(R.layout.item_list_users, null);

        RelativeLayout relativeLayoutExercises = vi.findViewById(R.id.itemRelativeLayoutExercises);
        final ImageView itemImageViewExercise = vi.findViewById(R.id.itemImageViewExercise);
        final ImageView imageViewDataNascimento = vi.findViewById(R.id.imageViewDataNascimento);
        final ImageView imageViewManager = vi.findViewById(R.id.imageViewManager);
        final ImageView imageViewSendNotification = vi.findViewById(R.id.imageViewSendNotification);
        final ImageView imageViewChangeManager = vi.findViewById(R.id.imageViewChangeManager);


        final TextView itemTextViewNome = vi.findViewById(R.id.itemTextViewNome);
        final TextView itemTextViewNumSocio = vi.findViewById(R.id.itemTextViewNumSocio);


        TextView itemTextViewNumSocio2 = vi.findViewById(R.id.itemTextViewNumSocio2);
        TextView itemTextViewDataInscricao = vi.findViewById(R.id.itemTextViewDataInscricao);
        final TextView itemTextViewEmail = vi.findViewById(R.id.itemTextViewEmail);
        TextView itemTextViewDataNascimento = vi.findViewById(R.id.itemTextViewDataNascimento);
        TextView itemTextViewSexo = vi.findViewById(R.id.itemTextViewSexo);
        TextView itemTextViewCodRegisto = vi.findViewById(R.id.itemTextViewCodRegisto);

        TextView itemTextViewIdPlanoTreino = vi.findViewById(R.id.itemTextViewIdPlanoTreino);
        TextView itemTextViewNumEsquema = vi.findViewById(R.id.itemTextViewNumEsquema);

        View sideBar = vi.findViewById(R.id.barraLateral);
        RelativeLayout.LayoutParams sideBarParams = (RelativeLayout.LayoutParams) sideBar.getLayoutParams();
        // Zeroes the bar's height first, so a recycled row's old bar height does not carry into
        // this row's layout before it is measured below.
        sideBarParams.height = 0;
        sideBar.setLayoutParams(sideBarParams);

        if (item.codRegisto != null) {
            String codRegisto = String.format(context.getString(R.string.CustomListViewUsersAdapter_1), item.codRegisto);
            itemTextViewCodRegisto.setText(codRegisto);
        } else {
            itemTextViewCodRegisto.setText("");
        }

        // Only the first time a row number is seen is a new color computed and the bounce state
        // advanced; later calls reuse the stored string.
        if (!arrayOfColor.containsKey(currentRow)) {

            // Row background alpha bounces between startValueColor and endValueColor
            if (valueColor == startValueColor) {
                isUp = false;
            } else if (valueColor == endValueColor) {
                isUp = true;
            }

            // Row 1 keeps the starting 90 without a step; every other new row moves valueColor by
            // 20 in the current direction.
            if (isUp && currentRow != 1) {
                valueColor = valueColor + sumValueColor;
            } else if (!isUp && currentRow != 1) {
                valueColor = valueColor - sumValueColor;
            }


            double pc = valueColor;
            pc = pc / 100;


            double val = (255.0 * pc);

            // Example: for row 2, valueColor goes from 90 to 70, so pc is 0.7, val is 178.5, it
            // rounds to 179, and the alpha hex is "b3"; values from 50 to 90 always give two hex
            // digits.
            String hex = Integer.toHexString((int) Math.round((float) val));

            // The alpha pair is placed in front of the gymColor resource and uppercased, so the
            // result must be a string that Color.parseColor accepts.
            String finalHex = ("#" + hex + context.getResources().getString(R.string.gymColor)).toUpperCase();

            vi.setBackgroundColor(Color.parseColor(finalHex));
            arrayOfColor.put(currentRow, finalHex);
        } else {
            String colorToHexFromMap = arrayOfColor.get(currentRow);
            vi.setBackgroundColor(Color.parseColor(colorToHexFromMap));
        }

        itemTextViewNome.setText(item.name);
        itemTextViewNumSocio.setText(item.numSocio);
        itemTextViewNumSocio2.setText(item.numSocio);


        // With managers present, the manager icon view is hidden and the managers are listed
        // inside the text view instead, one line each.
        if (!item.managers.isEmpty()) {


            imageViewManager.setVisibility(View.GONE);
            itemTextViewEmail.setVisibility(View.VISIBLE);

            StringBuilder b = new StringBuilder();
            // Records the offset at which each manager line starts, so the two leading spaces of
            // that line can be replaced by image spans below.
            int[] textIndexes = new int[item.managers.size()];
            int i = 0;
            if (managerOrder != null) {
                for (String role : managerOrder) {
                    textIndexes[i] = b.length();
                    b.append("  ").append(role).append(": ").append(item.managers.get(role)).append("\n");
                    i++;
                }
            } else {
                // Without managerOrder, lines follow the map's own iteration order.
                for (String role : item.managers.keySet()) {
                    textIndexes[i] = b.length();
                    b.append("  ").append(role).append(": ").append(item.managers.get(role)).append("\n");
                    i++;
                }
            }

            SpannableString finalResult = new SpannableString(b.toString());
            Drawable imageMan = context.getResources().getDrawable(R.drawable.client_manager);
            imageMan.setBounds(0, 0, dp2px(20), dp2px(20));
            Drawable transparentDrawable = context.getResources().getDrawable(android.R.color.transparent);
            transparentDrawable.setBounds(dp2px(10), dp2px(10), dp2px(10), dp2px(10));
            for (int j = 0; j < textIndexes.length; j++) {
                ImageSpan span = new ImageSpan(imageMan, ImageSpan.ALIGN_BOTTOM);
                ImageSpan span2 = new ImageSpan(transparentDrawable, ImageSpan.ALIGN_BOTTOM);
                // The first space of each line is drawn as the 20dp manager icon, and the second
                // space is covered by a transparent drawable span.
                finalResult.setSpan(span, textIndexes[j], textIndexes[j] + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                finalResult.setSpan(span2, textIndexes[j] + 1, textIndexes[j] + 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            itemTextViewEmail.setText(finalResult);

        } else if (!item.nickname.equals("null")) {
            imageViewManager.setVisibility(View.VISIBLE);
            itemTextViewEmail.setVisibility(View.VISIBLE);
            itemTextViewEmail.setText(String.format(context.getString(R.string.CustomListViewUsersAdapter_2), item.nickname));
        } else {
            imageViewManager.setVisibility(View.VISIBLE);
            itemTextViewEmail.setVisibility(View.VISIBLE);
            itemTextViewEmail.setText(R.string.CustomListViewUsersAdapter_3);
        }

        itemTextViewDataNascimento.setText(String.format(context.getString(R.string.CustomListViewUsersAdapter_4), item.dataNascimento));
        itemTextViewSexo.setText(item.sexo);
        itemTextViewIdPlanoTreino.setText(item.id_planoTreino);
        itemTextViewNumEsquema.setText(item.numEsquema);

        imageLoader.DisplayImage(item.image, itemImageViewExercise);


        int daysPassed = 0;
        try {
            // If countDays is not a number, the fixed text is shown and daysPassed stays 0, which
            // later colors the bar as if no days had passed.
            daysPassed = Integer.parseInt(item.countDays);
            if (daysPassed == 1) {
                itemTextViewDataInscricao.setText(String.format(context.getString(R.string.CustomListViewUsersAdapter_5), item.countDays));
            } else {
                itemTextViewDataInscricao.setText(String.format(context.getString(R.string.CustomListViewUsersAdapter_6), item.countDays));
            }
        } catch (Exception e) {
            itemTextViewDataInscricao.setText(R.string.CustomListViewUsersAdapter_7);
        }

        itemTextViewDataInscricao.setContentDescription(item.dataInscricao);
        itemTextViewEmail.setContentDescription(item.email);
        itemTextViewDataNascimento.setContentDescription(item.dataNascimento);

        int ratio = 0;
        try {
            // A missing or non-numeric ratio leaves it at 0.
            ratio = Integer.parseInt(item.ratio);
        } catch (Exception ignored) {
        }
        try {
            // Example: with ratio 7, fewer than 10 days gives green, 10 to 12 gives yellow, and 13
            // or more gives red; the three ranges cover every value.
            if (daysPassed < (ratio + 3)) {
                sideBar.setBackgroundColor(Color.rgb(141, 198, 63));
            } else if (daysPassed >= ratio + 3 && daysPassed < ratio + 6) {
                sideBar.setBackgroundColor(Color.rgb(211, 195, 41));
            } else if (daysPassed >= (ratio + 6)) {
                sideBar.setBackgroundColor(Color.rgb(213, 24, 0));
            }
        } catch (Exception e) {
            itemTextViewNome.setText(item.name);
        }
        // Member numbers longer than 4 characters are drawn at 8sp instead of 12sp so they fit.
        if (itemTextViewNumSocio2.getText().toString().length() > 4) {
            itemTextViewNumSocio2.setTextSize(8);
        } else {
            itemTextViewNumSocio2.setTextSize(12);
        }


        // A client named "Protegido" has its birth date and day count blanked out, including the
        // accessibility descriptions set just above.
        if (item.name.equals("Protegido")) {
            imageViewDataNascimento.setVisibility(View.INVISIBLE);
            itemTextViewDataNascimento.setText("");
            itemTextViewDataNascimento.setContentDescription("");
            itemTextViewDataInscricao.setText("");
            itemTextViewDataInscricao.setContentDescription("");
        } else {
            imageViewDataNascimento.setVisibility(View.VISIBLE);
        }

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
        // The enter animation runs on every bind, including when a recycled row is rebound during
        // scrolling.
        vi.startAnimation(animation);
        lastPosition = position;
        // measure(0, 0) passes UNSPECIFIED specs, which leave the middle column no width, so this
        // height is far too tall; the layout aligns the bar's bottom with the content instead.
        relativeLayoutExercises.measure(0, 0);
        // The measured height is written back to the bar so the bar is given a non-zero height
        // again after the reset above.
        sideBarParams.height = relativeLayoutExercises.getMeasuredHeight();
        sideBar.setLayoutParams(sideBarParams);


        // Counts the contact channels: the app flag being "1", a non-empty email and a non-empty
        // phone; the send button is shown only if at least one is present.
        int totalContactsOptions = 0;

        if (item.hasApp.equals("1")) {
            totalContactsOptions++;
        }
        if (!item.email.equals("")) {
            totalContactsOptions++;
        }
        if (!item.telefone.equals("")) {
            totalContactsOptions++;
        }

        if (totalContactsOptions == 0) {
            imageViewSendNotification.setVisibility(View.GONE);
        } else {
            imageViewSendNotification.setVisibility(View.VISIBLE);
        }

        imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The member number is parsed with Integer.parseInt, so it is expected to hold
                // only digits.
                NotificationsUtilites.chooseNotificationToSend(context, item.email, item.telefone, item.hasApp, Integer.parseInt(item.numSocio));

            }
        });


        configManagerButton(imageViewChangeManager, item);

        return vi;
    }

    /**
     * Shows the change-manager button only when canUpdateManagers is true; the listener captures
     * this row's item for the click.
     */
    private void configManagerButton(ImageView imageViewChangeManager, final VirtualGymListUsersActivity.ListViewItem item) {
        if (canUpdateManagers) {
            imageViewChangeManager.setVisibility(View.VISIBLE);
            imageViewChangeManager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedClient = item;
                    // A fresh ManagerUtilities is made for each click with this adapter as the
                    // observer, and its area and staff choice later arrives in
                    // onSelectedAreaAndProf.
                    managerUtilities = new ManagerUtilities(context, inflater, CustomListViewUsersAdapter.this);
                    managerUtilities.setSpinnerTitleMessage(context.getString(R.string.CustomListViewUsersAdapter_8));
                    managerUtilities.getAllEmployees(0, 2);
                }
            });
        } else {
            imageViewChangeManager.setVisibility(View.GONE);

        }
    }

    /**
     * Rebuilds items in place and notifies the list. Event code 0 matches the member number
     * exactly, ignoring case; any other code matches names, with accents stripped.
     */
    public void filter(String charText, int eventCode, String gymId) {

        charText = charText.toLowerCase(Locale.getDefault());
        // The member-number search keeps accents, since only the name search strips them.
        if (eventCode == 0) {
        } else {
            charText = StringUtils.stripAccents(charText);
        }
        // items is the same list the activity passed in, so the activity's list changes as well.
        items.clear();
        if (charText.length() == 0) {
            // An empty query restores every row from the snapshot.
            items.addAll(arraylist);
        } else {

            for (VirtualGymListUsersActivity.ListViewItem wp : arraylist) {

                if (eventCode == 0) { //Member number

                    String phoneNumber = wp.numSocio.toLowerCase(Locale.getDefault());
                    if (phoneNumber.equalsIgnoreCase(charText)) {
                        items.add(wp);
                    }
                } else { //Nome

                    // Each space-separated word becomes a quoted lookahead. For example, "ana
                    // silva" requires both "ana" and "silva" anywhere in the name, in any order,
                    // so "Silva, Ana Maria" matches; repeated spaces add empty words, which match
                    // anything.
                    String[] names = charText.toLowerCase().split(" ");
                    StringBuilder regEx = new StringBuilder("^");
                    for (String name : names) {
                        regEx.append("(?=.*" + Pattern.quote(name) + ")");
                    }
                    regEx.append(".*$");

                    // The name is lowercased and stripped of accents just like the query, so
                    // "José" is found by "jose".
                    if (StringUtils.stripAccents(wp.name.toLowerCase()).matches(regEx.toString())) {
                        items.add(wp);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Converts dp to pixels, rounding to nearest: at density 1.5, 20dp gives 30.5, which truncates
     * to 30 px; at density 2.0 it gives 40 px.
     */
    protected int dp2px(int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }


    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem msg, int eventCode) {

    }

    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem area) {

    }

    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario prof) {

    }

    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem area, ManagerUtilities.Funcionario prof) {
        // Both the area and the staff member must be chosen; otherwise nothing happens and no
        // dialog opens.
        if (area != null && prof != null) {
            selectedArea = area;
            selectedProf = prof;

            // The confirmation text is built from four string resources around the area's
            // description, the client's name and the staff member's name.
            String alertMessage = context.getString(R.string.CustomListViewUsersAdapter_9) + selectedArea.desc + context.getString(R.string.CustomListViewUsersAdapter_10) + selectedClient.name + context.getString(R.string.CustomListViewUsersAdapter_11) + selectedProf.getName() + context.getString(R.string.CustomListViewUsersAdapter_12);
            showAlertDialogConfirm(context.getString(R.string.warning), alertMessage);

        }
    }

    /**
     * A non-cancelable Yes/No dialog; only Yes calls changeManager, and No just closes it.
     */
    private void showAlertDialogConfirm(String title, String message) {
        // Create an Alert Dialog with message
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeManager();
                    }
                });
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void changeManager() {

        // The progress dialog is stored on the activity and dismissed in both response callbacks.
        virtualGymListUsersActivity.progressDialog2 = ProgressDialog.show(
                virtualGymListUsersActivity.getActivity(), "",
                context.getString(R.string.CustomListViewUsersAdapter_13));
        JSONObject jsonobj = new JSONObject();
        SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", 0);
        try {
            jsonobj.put("fk_idAreaResponsavel", selectedArea.id);
            // The signed-in staff number is read from the "com.ovg_manager" preferences,
            // defaulting to an empty string when absent.
            jsonobj.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
            jsonobj.put("numFuncionarioResponsavel", selectedProf.getId());
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(selectedClient.numSocio);
            // The clients are sent as an array, here holding only the selected client's member
            // number.
            jsonobj.put("socios", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If a JSONException occurred above, the body holds only the fields added before it.
        StringEntity params = new StringEntity(jsonobj.toString(), "UTF-8");


        // The static token is refreshed from preferences before the call, so RestClient sends the
        // current access token.
        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
        RestClient.postJson(context, Constants.BASE_URL, "apiUsers.php?method=updateClientsResponsables", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringData = "";
                String title = context.getString(R.string.CustomListViewUsersAdapter_14);
                String message = "";

                try {
                    stringData = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject myJson = new JSONObject(stringData);
                    // Success means the reply's "successUpdateClientsResponsables" field parses to
                    // 1; a missing field or invalid JSON falls into the catch below.
                    int success = Integer.parseInt(myJson.getString("successUpdateClientsResponsables"));

                    if (myJson.has("title")) {
                        // The server's title and message, when present, replace the defaults.
                        title = myJson.getString("title");
                    }

                    if (myJson.has("message")) {
                        message = myJson.getString("message");
                    }
                    // Only a confirmed success makes the OK button reload the list.
                    boolean positiveButton = success == 1;


                    showAlertDialogMessage(title, message, positiveButton);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parsing failure shows the generic error text and does not trigger a
                    // reload.
                    showAlertDialogMessage(context.getString(R.string.CustomListViewUsersAdapter_14), context.getString(R.string.CustomListViewUsersAdapter_16), false);

                }

                virtualGymListUsersActivity.progressDialog2.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // HTTP failures show the same generic error as a malformed reply.
                showAlertDialogMessage(context.getString(R.string.CustomListViewUsersAdapter_14), context.getString(R.string.CustomListViewUsersAdapter_16), false);
                virtualGymListUsersActivity.progressDialog2.dismiss();
            }
        });

    }

    /**
     * A non-cancelable message dialog; positiveButton decides whether pressing OK reloads the
     * activity's customers.
     */
    private void showAlertDialogMessage(String title, String message, boolean positiveButton) {
        // Create an Alert Dialog with message
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After a change the list is loaded again, as "Atualizar" does, to show it.
                if (positiveButton) {
                    // The activity's items are cleared before the reload, and true is passed for
                    // the first page.
                    virtualGymListUsersActivity.items = null;
                    virtualGymListUsersActivity.getCustomersByPage(true, null);
                }
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
