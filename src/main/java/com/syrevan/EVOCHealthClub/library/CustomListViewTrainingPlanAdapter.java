/*
 * Backs the training-plan history list. It draws each plan as a coloured row with edit, delete and
 * start buttons, and sends delete and start requests to the server. The constructor finds the
 * highest plan number and passes it and its id to the history activity. getView builds the rows
 * and caches one generated background colour per position. Delete and start requests go through
 * RestClient using the token stored in shared preferences. If a reply carries a status outside
 * 200–299, the adapter registers as a token observer, records which request to repeat and asks
 * AccessTokenUtilities for a new token; onTokenChange then repeats that request or returns the
 * user to login.
 */
package com.syrevan.EVOCHealthClub.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.R;
import com.syrevan.EVOCHealthClub.VirtualGymListUsersActivity;
import com.syrevan.EVOCHealthClub.VirtualGymMainLoginActivity;
import com.syrevan.EVOCHealthClub.VirtualGymManageTrainPlanAtivity;
import com.syrevan.EVOCHealthClub.VirtualGymTrainingPlanHistoryActivity;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomListViewTrainingPlanAdapter extends BaseAdapter implements TokenObserver {

	/**
	 * Cast to VirtualGymTrainingPlanHistoryActivity in getView and in the start-plan paths, so it
	 * must be that activity. It also hosts the progress dialog and toasts, and it is the activity
	 * finished when starting a plan fails.
	 */
	Activity activity;

	// Observer
	private Subject mAccessTokenUtilities;
	/**
	 * Which request to repeat once a new token arrives. It is set just before generateAccessToken
	 * is called, then read and reset to null by onTokenChange.
	 */
	private Integer requestToReload = null;
	/**
	 * The plan whose delete was interrupted by a token refresh; read only when requestToReload is
	 * 1.
	 */
	private TrainingPlanInfo infoToReload;

	// Declare Variables
	Context context;
	LayoutInflater inflater;
	/**
	 * Same list object the caller passed in, so a successful delete also removes the plan from the
	 * caller's list.
	 */
	private List<TrainingPlanInfo> items;


    /**
     * Highest numEsquema found by the constructor, and the id of that plan. Both stay 0 when the
     * list is empty or no plan number is above 0.
     */
    Integer mostRecentPlan = 0;
    Integer idUltimoPlanoTreino = 0;
    Integer numSocio;
    /**
     * Id of the plan currently open; null or 0 means none, and then every row hides its start
     * button. Rows compare their id_planoTreino to it with equals.
     */
    Integer idPlanoTreinoOpen = 0;

    // Setters and getters
    public void setIdPlanoTreinoOpen(Integer id){
        idPlanoTreinoOpen = id;
    }

    // Progress dialog;
    private ProgressDialog progressDialog;

    /**
     * Receives the most recent plan values, hosts the delete result dialogs and reloads the plans
     * afterwards, and handles the return to login.
     */
    VirtualGymTrainingPlanHistoryActivity historyActivity;

    // Struct to store each row color
    private HashMap<Integer, String> arrayOfColor;

    /**
     * Row shade as a percentage. It moves between startValueColor (90) and endValueColor (50) in
     * steps of sumValueColor (20); isUp says whether the next step adds or subtracts.
     */
    int valueColor;
    int startValueColor;
    int endValueColor = 50;
    int sumValueColor = 20;
    private boolean isUp = true;

	/**
	 * numSocio is the member used by every request and by the editor intent.
	 */
	public CustomListViewTrainingPlanAdapter(Activity activity, Context context, List<TrainingPlanInfo> items,
                                             Integer numSocio, VirtualGymTrainingPlanHistoryActivity activity1) {
		this.context = context;
		this.items = items;
        this.activity = activity;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.numSocio = numSocio;
        this.historyActivity = activity1;
        // SET COLORS
        startValueColor = 90;
        // The shade walk starts at the top value, so the first row drawn gets 90.
        valueColor = startValueColor;

        // Get the most recent plan
        for(TrainingPlanInfo tPInfo : items){
            // The test is strictly greater, so when two plans share the top number the first one
            // in the list wins.
            if(tPInfo.numEsquema > mostRecentPlan) {
                mostRecentPlan = tPInfo.numEsquema;
                idUltimoPlanoTreino = tPInfo.id_planoTreino;
            }
        }
        // The results are written into the history activity's fields instead of being returned.
        activity1.ultimoEsquema = mostRecentPlan;
        activity1.idUltimoPlanoTreino = idUltimoPlanoTreino;

        arrayOfColor = new HashMap<>();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public TrainingPlanInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Inflates a new row on every call and fills its texts, colour and three buttons. Each
	 * listener captures this position's item, so a button always acts on the plan shown in its
	 * row.
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// Get the current position's information
		final TrainingPlanInfo item = items.get(position);
		// Inflate the layout for a row.
		final View row = inflater.inflate(R.layout.training_plan_row, null);

        // Set the colour
        if(!arrayOfColor.containsKey(position + 1)){

            // Direction flips only at the two ends: at 90 it turns downward and at 50 upward.
            // Between them it keeps its last direction.
            if(valueColor == startValueColor)
                isUp = false;
            else if(valueColor == endValueColor)
                isUp = true;

            // Position 0 takes the current value without a step. With a fresh adapter drawing rows
            // 0, 1, 2, 3, 4, 5 in order, the shades are 90, 70, 50, 70, 90, 70. The walk advances
            // once per newly seen position, so the pattern depends on the order in which rows are
            // first drawn.
            if(isUp && position + 1 != 1)
                valueColor += sumValueColor;
            else if(!isUp && position + 1 != 1)
                valueColor -= sumValueColor;

            // Scales the percentage to 0–255. 90 gives 229.5, rounded to 230, hex e6, uppercased
            // to E6; 70 gives 178.5 → 179 → B3; 50 gives 127.5 → 128 → 80. Every value from 50 to
            // 90 gives exactly two hex digits.
            double d = (valueColor / 100.0) * 255.0;
            // The two digits go right after # and before the gymColor resource string. The whole
            // string is uppercased before Color.parseColor reads it.
            String thiColor = ("#" + Integer.toHexString(Math.round((float) d)) +
                    context.getResources().getString(R.string.gymColor)).toUpperCase();
            row.setBackgroundColor(Color.parseColor(thiColor));
            // Cached under position + 1, so a redrawn row reuses its first colour and does not
            // advance the walk again.
            arrayOfColor.put(position + 1, thiColor);
        } else {
            row.setBackgroundColor(Color.parseColor(arrayOfColor.get(position + 1)));
        }

        // Calculate the actual number of plan
        Integer numberPlan = (getCount()) - position;

		final TrainingPlanConfigSingleton singletonInstance = TrainingPlanConfigSingleton.getSingletonInstance();

		// Get reference to TextView
		final TextView numEsquema;
		final TextView objectivos;
		final TextView inicio;
		final TextView fim;
		final TextView professor;
        final TextView pointDescription;

        final ImageView openImage;
        ImageButton planOpen;
		// Set the TextView
		numEsquema = (TextView) row.findViewById(R.id.textViewNAvaliacao);
		objectivos = (TextView) row.findViewById(R.id.textViewObj);
		inicio = (TextView) row.findViewById(R.id.textViewInicio);
		fim = (TextView) row.findViewById(R.id.textViewFim);
		professor = (TextView) row.findViewById(R.id.textViewProf);
        pointDescription = (TextView) row.findViewById(R.id.textViewPointDescription);
        // Open image
        openImage = (ImageView) row.findViewById(R.id.imageViewOpen);
        // Open plan button - disable or enable
        planOpen = (ImageButton) row.findViewById(R.id.openPlan);


		numEsquema.setText("" + item.numEsquema);
		// Objective ids are turned into display text by the config singleton's lookup in its
		// objectives array.
		objectivos.setText(singletonInstance.getStringsByArrayAndIds("objectives", item.objectivos));
		inicio.setText(item.inicio);
		fim.setText(item.fim);
		professor.setText(item.professor);

		// Verify the plan training
        if (item.id_planoTreino.equals(idPlanoTreinoOpen)) {
            // Point description visible
            openImage.setVisibility(View.VISIBLE);
            // The marker and its note appear only on the row whose plan id equals
            // idPlanoTreinoOpen; other rows hide them and clear the text.
            pointDescription.setVisibility(View.VISIBLE);
            pointDescription.setText(R.string.CustomListViewTrainingPlanAdapter_1);
        } else {
            // Point description
            openImage.setVisibility(View.GONE);
            pointDescription.setVisibility(View.GONE);
            pointDescription.setText("");
        }

        // Edit button
        ImageButton buttonEdit = (ImageButton)row.findViewById(R.id.buttonEdit);

        // A plan that ended more than a month ago opens a choice dialog first. Other plans go
        // straight to editing, and so does any end date that does not parse as yyyy-MM-dd.
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verify if training plan end, one month ago
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Date oneMonthAgo = new Date();
                // Date.setMonth normalises out-of-range months, so in January this rolls back to
                // December of the previous year.
                oneMonthAgo.setMonth(oneMonthAgo.getMonth() - 1);
                Date thisEndDate = null;
                try {
                    // A parse failure is only logged; thisEndDate stays null and the check below
                    // lets the edit through.
                    thisEndDate = format.parse(item.fim);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if(thisEndDate != null && thisEndDate.before(oneMonthAgo)){
                    showAlertDialogMessageError(context.getString(R.string.warning),
                            context.getString(R.string.CustomListViewTrainingPlanAdapter_2), parent, item);
                } else {
                    editTrainingPlan(true,item);
                }
            }
        });

        // Delete button
        ImageButton planDelete = (ImageButton)row.findViewById(R.id.buttonDelete);
        // The plan is deleted only after the user confirms. The dialog cannot be cancelled, so the
        // user must press Yes or No.
        planDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(v.getRootView().getContext());
                // Set title
                alert.setTitle(R.string.CustomListViewTrainingPlanAdapter_9);
                // Set message
                alert.setMessage(R.string.CustomListViewTrainingPlanAdapter_10);
                // This alert dialog cannot be cancelable
                alert.setCancelable(false);
                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePlan(item);
                    }
                });
                alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Show alert
                AlertDialog completeAlert = alert.create();
                completeAlert.show();
            }
        });

        // Start buttons get a listener only while some plan is open. With none open (null or 0),
        // every row hides the button.
        if(idPlanoTreinoOpen != null && idPlanoTreinoOpen != 0){
            planOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If user clicked in the plan open
                    if(item.id_planoTreino.equals(idPlanoTreinoOpen))  {
                        // Go to screen
                        ((VirtualGymTrainingPlanHistoryActivity) activity).startCurrentTrain();
                    } else {
                        // Start new training
                        startTrainingPlanRequestAux(row, item);
                    }
                }
            });
        } else {
            planOpen.setVisibility(View.GONE);
        }

		return row;
	}

    /**
     * Asks the user to confirm switching the open plan. On Yes, idPlanoTreinoOpen changes before
     * startTrainingPlanRequest runs, because the request body reads that field and not the item.
     */
    public void startTrainingPlanRequestAux(View view, final TrainingPlanInfo item){
        AlertDialog.Builder alert = new AlertDialog.Builder(view.getRootView().getContext());
        // Set title
        alert.setTitle(R.string.CustomListViewTrainingPlanAdapter_3);
        // Set message
        alert.setMessage(R.string.CustomListViewTrainingPlanAdapter_4);
        // This alert dialog cannot be cancelable
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set the new plan open
                idPlanoTreinoOpen = item.id_planoTreino;
                // Tell the activity which plan is now open
                ((VirtualGymTrainingPlanHistoryActivity) activity).changePlantOpen(item.id_planoTreino, item.numEsquema);
                VirtualGymListUsersActivity.reloadOnResume = true;
                startTrainingPlanRequest();
            }
        });
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Show alert
        AlertDialog completeAlert = alert.create();
        completeAlert.show();
    }

    // Start new plan training
    public void startTrainingPlanRequest() {
        // ProgressDialog.show can throw when the activity's window is not available; the exception
        // is swallowed and the request is still sent.
        try {
            progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.start_trian_progress_message));
        } catch (Exception e) {
        }

        final Activity callerActivity = activity;
        JSONObject jsonParams = new JSONObject();

        try {
            // The body holds the member number, the open plan id and the employee number from
            // preferences, which is an empty string if none is stored.
            jsonParams.put("numSocio", numSocio);
            jsonParams.put("id_planoTreino", idPlanoTreinoOpen);

            // Get the employee number
            SharedPreferences mPrefs = this.activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            String numFunc = mPrefs.getString("numFuncionario", "");

            jsonParams.put("numFuncionario", numFunc);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        SharedPreferences mPrefs = this.activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // RestClient.currentToken is a static field, so each request reloads the stored token just
        // before sending.
        RestClient.currentToken = mPrefs.getString("accessToken", "accessToken");

        RestClient.postJson(callerActivity, Constants.BASE_URL, "api.php?method=startTrainningPlan", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                String json = "";
                try {
                    json = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    try {
                        // A body with a status field outside 200–299 is treated as an expired
                        // token. The adapter then registers as observer, marks request 2, closes
                        // the progress dialog and asks for a new token; onTokenChange runs this
                        // method again later. A body that is not JSON is only logged here, and the
                        // parse below then fails into the error path.
                        JSONObject jsonObjToken = new JSONObject(json);
                        // When token expired
                        if (jsonObjToken.has("status")) {
                            if (jsonObjToken.getInt("status") < 200 ||
                                    jsonObjToken.getInt("status") > 299) {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(CustomListViewTrainingPlanAdapter.this);
                                requestToReload = 2;
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(activity, context, null);
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    JSONObject jsonObject = null;

                    jsonObject = new JSONObject(json);

                    // The flag arrives as a string and is parsed to an int. A missing key or a
                    // non-numeric value throws and ends in the catch below.
                    Integer success = Integer.parseInt(jsonObject.getString("successStartTrainningPlan"));

                    // On success the training resumes through the activity, and the rows are
                    // redrawn so their start buttons follow the new idPlanoTreinoOpen. Any other
                    // value shows a toast and finishes the history activity.
                    if (success == 1) {
                        // Start train
                        ((VirtualGymTrainingPlanHistoryActivity) activity).startCurrentTrain();
                        notifyDataSetChanged();
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(activity, R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                        activity.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(activity, R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                    activity.finish();
                }
            }

            // HTTP error statuses and transport errors also close the history screen after the
            // error toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                progressDialog.dismiss();
                Toast.makeText(activity, R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                activity.finish();
            }
        });
    }

    /**
     * Opens the plan editor for info. b is true for editing the existing plan and false when the
     * user picks Create new. The whole TrainingPlanInfo is passed as an extra along with
     * numEsquema and numSocio. NEW_TASK is needed because context is not an Activity here.
     */
    public void editTrainingPlan(Boolean b,TrainingPlanInfo info){
        Intent manageTraining = new Intent(context,
                VirtualGymManageTrainPlanAtivity.class);
        manageTraining.putExtra("numEsquema", info.numEsquema);
        manageTraining.putExtra("numSocio", numSocio);
        manageTraining.putExtra("edit",b);
        manageTraining.putExtra("trainingPlanInfo",info);
        manageTraining.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(manageTraining);
    }

    // Delete plan information
    private void deletePlan(final TrainingPlanInfo info){
        // Sent as GET query parameters: the member number, and the plan id under the key
        // fk_idPlanoTreino.
        RequestParams params = new RequestParams();
        params.put("numSocio",numSocio);
        params.put("fk_idPlanoTreino",info.id_planoTreino);

        // Get the access token
        SharedPreferences mPrefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // Then we can use the access token
        RestClient.currentToken = mPrefs.getString("accessToken", "accessToken");

        RestClient.get("api.php?method=deleteTrainingPlan", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                String json = "";
                try {
                    json = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    // Same expired-token check as in the start request, but it marks request 1 and
                    // saves info so onTokenChange can delete the same plan. No progress dialog is
                    // open here, so there is none to close.
                    JSONObject jsonObjToken = new JSONObject(json);
                    // When token expired
                    if (jsonObjToken.has("status")) {
                        if (jsonObjToken.getInt("status") < 200 ||
                                jsonObjToken.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(CustomListViewTrainingPlanAdapter.this);
                            requestToReload = 1;
                            infoToReload = info;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(activity, context, null);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject deletePlanJSON = new JSONObject(json);
                    // Result codes: 1 removes the plan locally and reports success; 2 and any
                    // other value each show their own message. All three use the same title.
                    Integer success = deletePlanJSON.getInt("successDeleteTrainingPlan");

                    if(success == 1) {
                        // Remove from array the deleted item
                        items.remove(info);
                        notifyDataSetChanged();
                        showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5),
                                context.getString(R.string.CustomListViewTrainingPlanAdapter_6));
                    } else if (success == 2) {
                        showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5),
                                context.getString(R.string.CustomListViewTrainingPlanAdapter_7));
                    } else {
                        showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5),
                                context.getString(R.string.CustomListViewTrainingPlanAdapter_8));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing or non-integer result key shows the generic failure message, as
                    // onFailure below does.
                    showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5),
                            context.getString(R.string.CustomListViewTrainingPlanAdapter_8));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5),
                        context.getString(R.string.CustomListViewTrainingPlanAdapter_8));
            }
        });
    }

    // Warning for a plan that ended over a month ago: create a new plan or edit it
    private void showAlertDialogMessageError(String title, String msg, View view, final TrainingPlanInfo item) {
        // The dialog takes its context from the list's root view, not from the adapter's context
        // field.
        AlertDialog.Builder alert = new AlertDialog.Builder(view.getRootView().getContext());
        // Set title
        alert.setTitle(title);
        // Set message
        alert.setMessage(msg);
        // This alert dialog cannot be cancelable
        alert.setCancelable(false);
        // Create new opens the editor with edit set to false, Edit opens it with true, and Cancel
        // only closes the dialog.
        alert.setPositiveButton(R.string.create_new, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editTrainingPlan(false,item);
            }
        });
        alert.setNegativeButton(R.string.edit_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editTrainingPlan(true,item);
            }
        });
        alert.setNeutralButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Show alert
        AlertDialog completeAlert = alert.create();
        completeAlert.show();
    }

    // Success and error message for delete plan
    private void showAlertDialogMessage(String title, String msg) {
        // Built on historyActivity. Pressing Ok asks that activity to fetch all plan info again,
        // whatever the delete result was.
        AlertDialog.Builder alert = new AlertDialog.Builder(historyActivity);
        // Set title
        alert.setTitle(title);
        // Set message
        alert.setMessage(msg);
        // This alert dialog cannot be cancelable
        alert.setCancelable(false);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                historyActivity.getAllTrainingPlanInfo();
            }
        });
        // Show alert icon
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        // Show alert
        AlertDialog completeAlert = alert.create();
        completeAlert.show();
    }

    // Observer pattern
    // Retry the pending request (1 = delete plan, 2 = start training) or go back to login
    @Override
    public void onTokenChange(Integer token) {

        // Only 1 triggers a retry; any other value logs the user out.
        if (token == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    // A delete retry needs the saved plan. infoToReload is cleared either way, so
                    // a later refresh cannot reuse it.
                    if (infoToReload != null) {
                        deletePlan(infoToReload);
                    }
                    infoToReload = null;
                }
                if (requestToReload == 2)
                    startTrainingPlanRequest();
            }
            // Cleared after every call with 1. A repeated request that meets an expired token
            // again registers anew and sets the flag again.
            requestToReload = null;
        } else {
            // Go back to login
            ListaPlanoTreino listaPlanoTreino = ListaPlanoTreino.getSingletonInstance();
            // Before returning to login, this discards the cached plan-list singleton and removes
            // the stored password.
            listaPlanoTreino.removeSingletonInstance();
            SharedPreferences mPrefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            mPrefs.edit().remove("password").commit();
            Intent loginIntent = new Intent(context, VirtualGymMainLoginActivity.class);
            // CLEAR_TOP closes any activities above an existing login activity in the task.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // context is the Application context; the history activity starts login and closes.
            historyActivity.startActivity(loginIntent);
            historyActivity.finish();
        }
    }
}
