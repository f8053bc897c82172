/*
 * Shows the current gym's tasks, employee schedule slots and blocked periods in a WeekView and
 * loads them from a REST API one week at a time. On creation getAllMobileFilters fetches the
 * filter definitions and permissions. getFuncFilter runs last, sets filterDone and triggers the
 * first load; before that, getCalendarAndSchedule returns early. Each week's response is parsed
 * into WeekViewEvent objects kept in events under a year-plus-week key, and filterEvents copies
 * the events that pass the selected filters and search text into eventsFiltered, which is what the
 * loader hands back to the view. Edits, cancellations, reopenings and deletions go to other
 * activities or POST endpoints; afterwards the visible week's key is removed from eventsFiltered
 * so the loader fetches that week again. When a response carries a non-2xx status, the request is
 * recorded in requestToReload with its arguments, a new access token is requested, and
 * onTokenChange replays the request.
 */
package com.syrevan.EVOCHealthClub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.ConstantsNew;
import com.syrevan.EVOCHealthClub.library.DinamicFilterDialog;
import com.syrevan.EVOCHealthClub.library.Filtro;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.ManagerUtilities;
import com.syrevan.EVOCHealthClub.library.NotificationsUtilites;
import com.syrevan.EVOCHealthClub.library.RestClient;
import com.syrevan.EVOCHealthClub.library.StringUtils;
import com.syrevan.EVOCHealthClub.library.TipoFiltros;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to WeekView taps and long presses, to token changes through TokenObserver, and to
 * ManagerUtilities callbacks. The ManagerUtilities callbacks and the event long press have empty
 * bodies here.
 */
public class VirtualGymCalendarActivity extends Fragment implements
        WeekView.EventClickListener, WeekView.EventLongPressListener,
        WeekView.EmptyViewLongPressListener,TokenObserver,ManagerUtilities.Observer {

    /**
     * Values for mWeekViewType. The menu handlers compare against the current value and only
     * reconfigure the view when the type actually changes.
     */
    private static final int TYPE_DAY_VIEW = 1;
    private static final int TYPE_THREE_DAY_VIEW = 2;
    private static final int TYPE_WEEK_VIEW = 3;

    /**
     * requestToReload holds the request to replay once a fresh token arrives: 1 filters, 6 week
     * load, 7 cancel task, 8 delete slot, 9 delete block, 10 reopen task. yearToReload and
     * monthToReload keep the arguments for 6; monthToReload receives the week number, not a month.
     */
    private Integer requestToReload = null,yearToReload = null,monthToReload = null;
    /**
     * Task details to replay for request 7 or 10. eventToReload plays the same role for 8 and 9;
     * onTokenChange sets both back to null after use.
     */
    private HashMap<String,String> itemToReload = null;
    private WeekViewEvent eventToReload = null;

    /**
     * Progress dialog shared by every request in this fragment. importarAssets,
     * getAllMobileFilters, cancelTask and reopenTask may each replace it, so callbacks dismiss
     * whichever instance the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    private NameObserver nameObserver;
    /**
     * Gate for getCalendarAndSchedule. It is false until getFuncFilter has built every filter map,
     * and NameObserver clears it again while the filters reload for another gym.
     */
    private boolean filterDone = false;
    /**
     * Unfiltered events per week, keyed by the year digits followed by the unpadded week number,
     * the same string toWeekViewPeriodIndex turns into a number. filterEvents reads every list in
     * this map.
     */
    private HashMap<String, List<WeekViewEvent>> events = new HashMap<>();
    /**
     * Filtered events per week under the same keys; this is what onLoad returns. Removing a key
     * makes the next onLoad call getCalendarAndSchedule for that week, which is how each action
     * here forces a reload.
     */
    private HashMap<String, List<WeekViewEvent>> eventsFiltered = new HashMap<>();
    /**
     * Countdown of week responses before filterEvents first runs. Starting at 3, the first
     * response leaves 2, the second 1, and the third 0, which triggers filtering. After that it
     * stays at 0, so every later response filters again.
     */
    private int n = 3;
    /**
     * Event detail dialog built by showDialog. onResume dismisses it when a reload key is pending,
     * and the dialog buttons close it after starting their action.
     */
    private Dialog dialog;
    private LinearLayout linearLayoutInput;
    private EditText inputSearch;
    private TextView textViewSearch;
    private Button buttonClean;
    /**
     * Current search text, applied by filterEvents. importarAssets puts it back into the search
     * field before the text listener is attached.
     */
    private String searchTerm = "";
    /**
     * Token source obtained from AccessTokenUtilities when a response reports a bad status.
     * onDestroy unregisters this fragment from it.
     */
    private Subject mAccessTokenUtilities;
    private Boolean selectAllDisp;
    private Boolean selectAllTarefas;
    private Boolean selectAllCargos;
    private Boolean selectAllConfirm;
    private boolean selectAllFunc;
    /**
     * Schedule-slot types with their create, edit and remove permissions and day limits, built by
     * getDispFilter. addDisp, showDialog and the slot edit button read it.
     */
    public static List<Filtro> filtrosDispKeys;
    /**
     * Employees as Filtro entries labelled nickname plus number. getFuncFilter builds it, and
     * getCalendarAndSchedule appends employees who have tasks but were not listed.
     */
    public static List<Filtro> filtrosFuncKeys;
    /**
     * Task types with their permission integers, built by getTaskFilter. configTaskDialogButtons
     * looks up the clicked task's type here.
     */
    public static List<Filtro> filtrosTarefasKeys;
    private List<Filtro> filtrosCargosKeys;
    private List<Filtro> filtrosConfirmKeys;
    /**
     * Id-to-selected maps built next to the Filtro lists above. Within this fragment filterEvents
     * does not read them; it reads dynamicFilter instead. getCalendarAndSchedule does keep
     * filtroFunc up to date.
     */
    public HashMap<Integer, Boolean> filtroDisp;
    public HashMap<Integer, Boolean> filtroFunc;
    public HashMap<Integer, Boolean> filtroTarefas;
    public HashMap<Integer, Boolean> filtroCargos;
    public HashMap<Integer, Boolean> filtroConfirm;
    /**
     * Filter types returned by the server, in response order. displayChoosenFitler sets their
     * active flag and filterResult, and filterEvents reads them for the filters that have no list
     * of values.
     */
    private ArrayList<TipoFiltros> allFilters;
    /**
     * The same TipoFiltros objects indexed by tableName, so filterEvents can ask whether a given
     * filter type is currently active.
     */
    private HashMap<String, TipoFiltros> allFiltersByTableName;
    /**
     * Per-tableName select-all flag, created as true by saveFilterList.
     */
    private HashMap<String, Boolean> dynamicSelectAll;
    /**
     * Per-tableName list of selectable Filtro values, filled by saveFilterList and handed to
     * DinamicFilterDialog. getStringArrays and displayChoosenFitler walk these lists.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    /**
     * Per-tableName map from value id to selected state, mirrored from dynamicFilterKeys.
     * filterEvents decides visibility from these maps.
     */
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    /**
     * Maps a role description to its cod_cargo. Events carry only the role text, so filterEvents
     * uses this map to look up the role's selection by id.
     */
    public HashMap<String, Integer> cargosId;
    /**
     * Names of the server-defined custom filters, kept index-aligned with customFilterID. Entry i
     * of one list belongs to entry i of the other, both for the submenu and for the selection
     * lookup.
     */
    ArrayList<String> customFilterDescs;
    ArrayList<Integer> customFilterID;

    /**
     * The three-day view is the starting mode, matching the three-day setup the layout is expected
     * to apply.
     */
    private int mWeekViewType = TYPE_THREE_DAY_VIEW;
    public WeekView mWeekView;

    private SharedPreferences prefs;
    /**
     * Open ranges of member numbers that classify a task's member as employee or guest for the
     * member-type filter. getAllMobileFilters reads them from the filter response.
     */
    Integer maxNumSocioEmployee,minNumSocioEmployee,minNumSocioGuest,maxNumSocioGuest;
    /**
     * Offsets added to server ids so that tasks, temporary tasks (TEMP_TASK), schedule slots
     * (DISP) and blocks (BLOCK) cannot share a WeekViewEvent id. Every request that sends an id
     * back subtracts the same offset, for example block 7 becomes event 20000007 and is sent as 7
     * again.
     */
    private static final int BLOCK_ID_CORRETION = 20000000;
    private static final int DISP_ID_CORRETION = 10000000;
    private static final int TEMP_TASK_ID_CORRETION = 30000000;

    /**
     * Number of task types the user may create (podeCriar 1 or 2). When it is 0, add skips the
     * chooser and opens the slot creator directly.
     */
    private Integer nTasksToCreate = 0;
    /**
     * Action bar title: the default calendar title, or the name of the selected custom filter.
     */
    String actionBarMenu = "";


    /**
     * Called each time the view is created. It resets the per-view caches and filter state, binds
     * the widgets, starts the asynchronous filter download and wires the WeekView callbacks and
     * loader.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.calendar,container,false);

        // Large and extra-large screens are locked to landscape and every other size to portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Starts with the default title; the filter response can replace it with a predefined
        // custom filter's name.
        actionBarMenu = getString(R.string.VirtualGymCalendarActivity_1);

        // The fragment instance can outlive its view, so the caches and filter maps are cleared
        // here. filterDone is reset so the loader requests nothing until the new filters are in.
        filterDone = false;
        if(events != null) {
            events.clear();
        }
        if(allFilters != null) {
            allFilters.clear();
        }
        if(allFiltersByTableName != null) {
            allFiltersByTableName.clear();
        }
        if(dynamicFilterKeys != null) {
            dynamicFilterKeys.clear();
        }
        if(dynamicFilter != null) {
            dynamicFilter.clear();
        }
        if(dynamicSelectAll != null) {
            dynamicSelectAll.clear();
        }
        // Must run before anything below. It assigns mWeekView and progressDialog, and both the
        // listener setup and getAllMobileFilters use them.
        importarAssets(rootView);
        // prefs has to be set before getAllMobileFilters, which reads the gym, employee number and
        // role from it.
        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // Returns at once; the response handler builds the filters and then triggers the first
        // week load.
        getAllMobileFilters();

        setHasOptionsMenu(true);
        // Set an action when any event is clicked.
        mWeekView.setOnEventClickListener(this);

        // The week view loads its events per week through this loader.
        mWeekView.setWeekViewLoader(mWeekViewLoader);
        // Set long press listener for events.
        mWeekView.setEventLongPressListener(this);

        // Set long press listener for empty view
        mWeekView.setEmptyViewLongPressListener(this);

        // Scroll to two hours before the current hour.
        Double scrollStart = (double) (new Date().getHours());
        // Starts the view two hours before the current hour, for example at 14:xx it scrolls to
        // 12:00.
        mWeekView.goToHour(scrollStart-2);
        // Full weekday abbreviations unless the week view is active; see setupDateTimeInterpreter.
        setupDateTimeInterpreter(false);
        ((MainActivity)getActivity()).setActionBarTitle(actionBarMenu);

        return rootView;
    }
    /**
     * Registers a new NameObserver on the activity's observable on every resume; onPause removes
     * it again. It then applies a pending week reload left by the task-cancel confirmation and
     * resets the default Locale from RestClient.lang.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity)getActivity();
        nameObserver = new NameObserver();
        activity.ms.addObserver(nameObserver);
        // "-" is the default meaning no reload is pending. A key is only stored after a task
        // cancellation is confirmed.
        String reloadKey = prefs.getString("reloadMounth","-");
        if(!reloadKey.equals("-")) {
            // The key is removed before it is used, so one cancellation triggers exactly one
            // reload.
            prefs.edit().remove("reloadMounth").commit();
                eventsFiltered.remove(reloadKey);
                mWeekView.notifyDatasetChanged();
                // The detail dialog shows the pre-cancel state, so it is closed once the week
                // reloads.
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
        }
        // RestClient.lang is expected as language_COUNTRY. A value without an underscore makes the
        // second split index throw, and the empty catch then leaves the Locale unchanged.
        try {
            Locale.setDefault(new Locale(RestClient.lang.split("_")[0],RestClient.lang.split("_")[1]));
        }
        catch (Exception ex){}
    }

    /**
     * Pairs with onResume so the activity's observable holds at most the observer registered by
     * the latest resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity)getActivity()).ms.deleteObserver(nameObserver);
    }

    /**
     * Handles results from the editors. Request codes 200 (add slot), 300 (edit slot or block),
     * 400 (add task) and 500 (edit task) count as done on result 101. Request 600 (close task)
     * counts as done on 601. Both reload the visible week.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {

        // Any other result code, such as a cancelled editor, leaves the cache and display as they
        // are.
        if((request == 300 ||request == 200 || request == 400 ||request == 500) && result == 101) {
            Calendar c = mWeekView.getFirstVisibleDay();
            Integer week = c.get(Calendar.WEEK_OF_YEAR);
            // Same key format as events and the loader, for example week 5 of a year gives the
            // year digits followed by 5.
            String reloadKey = c.get(Calendar.YEAR)+""+week;
            eventsFiltered.remove(reloadKey);
            mWeekView.notifyDatasetChanged();

            Bundle extras = data.getExtras();
            if (extras != null) {

                // When the result lacks a title or a message, a fixed text chosen by request code
                // is shown; otherwise the editor's own title and message are shown.
                if (!extras.containsKey("title") || !extras.containsKey("message"))
                    if(request == 300)
                        showAlertDialogMessage(VirtualGymCreateEventActivity.EDIT,getString(R.string.VirtualGymCalendarActivity_2));
                    else if(request == 200)
                        showAlertDialogMessage(VirtualGymCreateEventActivity.ADD,getString(R.string.VirtualGymCalendarActivity_3));
                    else if(request == 400)
                        showAlertDialogMessage(VirtualGymTaskEditorActivity.ADD,getString(R.string.VirtualGymCalendarActivity_4));
                    else
                        showAlertDialogMessage(VirtualGymTaskEditorActivity.EDIT,getString(R.string.VirtualGymCalendarActivity_5));
                else
                    showAlertDialogMessage(extras.getString("title"), extras.getString("message"));
            } else {
                showAlertDialogMessage(VirtualGymCreateEventActivity.EDIT,getString(R.string.VirtualGymCalendarActivity_2));
            }
        }
        // Closing a task reloads the week without a message; the close screen does its own
        // reporting.
        if(request == 600 && result == 601) {
            Calendar c = mWeekView.getFirstVisibleDay();
            Integer week = c.get(Calendar.WEEK_OF_YEAR);
            String reloadKey = c.get(Calendar.YEAR)+""+week;
            eventsFiltered.remove(reloadKey);
            mWeekView.notifyDatasetChanged();
        }
    }
    /**
     * onCreateOptionsMenu runs again whenever getAllFilterByEmployeeAndTypeAux invalidates the
     * menu, so the custom filter submenu appears once the filter response has arrived.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        getActivity().getMenuInflater().inflate(R.menu.calendar_menu, menu);
        SubMenu sub;
        // Each custom filter becomes a submenu item whose item id is the server's idFiltros.
        // onOptionsItemSelected matches unknown ids back against customFilterID.
        if(customFilterDescs != null) {
            sub = menu.addSubMenu(R.string.VirtualGymCalendarActivity_6);
            for (int i = 0; i < customFilterDescs.size(); i++) {
                sub.add(0, customFilterID.get(i), 0, customFilterDescs.get(i));
            }
        }
    }
    /**
     * Handles view mode, navigation, reload, filter dialog, search toggle and task creation. Ids
     * not handled by the switch are checked against the custom filters.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Set up a date time interpreter to interpret how the date and time will be formatted in
        // the week view.
        setupDateTimeInterpreter(id == R.id.action_week_view);

        // Each view-mode case changes the visible day count and sizes, then goes back to the first
        // day that was visible. Without that final goToDate, changing the column count would leave
        // the view at another date.
        switch (id){
            case R.id.action_GoTo:
                showDatePicker();
                return true;
            case R.id.action_day_view:
                // A mode that is already active is skipped entirely, so choosing it again does not
                // reposition the view.
                if (mWeekViewType != TYPE_DAY_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_DAY_VIEW;
                    mWeekView.setNumberOfVisibleDays(1);
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    Calendar toDate = Calendar.getInstance();
                    // Captures the first visible day so goToDate can restore it after the resize.
                    toDate.setTime(mWeekView.getFirstVisibleDay().getTime());

                    Double scrollStart = (double) (new Date().getHours());
                    mWeekView.goToHour(scrollStart-2);
                    mWeekView.goToDate(toDate);
                }
                return true;
            case R.id.action_three_day_view:
                if (mWeekViewType != TYPE_THREE_DAY_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_THREE_DAY_VIEW;
                    mWeekView.setNumberOfVisibleDays(3);
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    Calendar toDate = Calendar.getInstance();
                    toDate.setTime(mWeekView.getFirstVisibleDay().getTime());


                    Double scrollStart = (double) (new Date().getHours());
                    mWeekView.goToHour(scrollStart-2);

                    mWeekView.goToDate(toDate);

                }
                return true;
            case R.id.action_week_view:
                if (mWeekViewType != TYPE_WEEK_VIEW) {

                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_WEEK_VIEW;
                    mWeekView.setNumberOfVisibleDays(7);

                    // Lets change some dimensions to best fit the view.

                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
                    // The week view uses a 2dp gap and 10sp text instead of 8dp and 12sp so that
                    // seven columns fit.
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                    Calendar toDate = Calendar.getInstance();
                    toDate.setTime(mWeekView.getFirstVisibleDay().getTime());

                    Double scrollStart = (double) (new Date().getHours());
                    mWeekView.goToHour(scrollStart-2);
                    mWeekView.goToDate(toDate);
                }
                return true;
            case R.id.action_today:
                mWeekView.goToToday();
                return true;
            case R.id.action_reload:
                // Drops only the filtered copy of the visible week. The next onLoad finds no key,
                // calls getCalendarAndSchedule, and the response overwrites the unfiltered list.
                Calendar c = mWeekView.getFirstVisibleDay();
                Integer week = c.get(Calendar.WEEK_OF_YEAR);
                String reloadKey = c.get(Calendar.YEAR)+""+week;
                eventsFiltered.remove(reloadKey);
                mWeekView.notifyDatasetChanged();
                return true;
            case R.id.action_filter2:
                // The dialog receives the shared filter lists and maps together with
                // confirmInterface, whose confirm() below decides between refiltering locally and
                // reloading.
                DinamicFilterDialog filter = new DinamicFilterDialog(confirmInterface,getActivity(),dynamicFilterKeys,dynamicFilter,allFilters);
                filter.showFilterDialog();
                return true;
            case R.id.action_search:
                // Shows or hides the search bar; the search text itself is applied by the
                // listeners set up in importarAssets.
                if(linearLayoutInput.getVisibility() == View.VISIBLE)
                    linearLayoutInput.setVisibility(View.GONE);
                else
                    linearLayoutInput.setVisibility(View.VISIBLE);
                return true;

            case R.id.add_task:
                // null means "now"; add replaces it with the current time.
                add(null);
                return true;


        }
        // Reached only for ids the switch did not handle, which are the custom filter submenu
        // items. The match stores the id in predefined, which getCalendarAndSchedule sends as
        // idFiltros, and reloads the visible week.
        for(int i  = 0; i < customFilterDescs.size(); i++) {
            if (customFilterID.get(i) == id) {
                predefined = id;
                actionBarMenu = customFilterDescs.get(i);
                ((MainActivity)getActivity()).setActionBarTitle(actionBarMenu);
                Calendar ci = mWeekView.getFirstVisibleDay();
                Integer weeki = ci.get(Calendar.WEEK_OF_YEAR);
                String reloadKeyi = ci.get(Calendar.YEAR)+""+weeki;
                eventsFiltered.remove(reloadKeyi);
                mWeekView.notifyDatasetChanged();
                break;
            }
        }

        // Custom filter items also reach the superclass call; its return value is what the menu
        // receives.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A long press on an empty area opens the add flow for the pressed time.
     */
    @Override
    public void onEmptyViewLongPress(final Calendar time) {
        add(time);
    }
    /**
     * Offers a chooser between a schedule slot (item 0) and a task (item 1), both starting at the
     * given time. When no task type can be created, the chooser is skipped and the slot editor
     * opens directly.
     */
    private void add(Calendar time) {
        if(time == null) {
            time = Calendar.getInstance();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final List<String> names = new ArrayList<>();
        names.add(getString(R.string.VirtualGymCalendarActivity_7));
        names.add(getString(R.string.VirtualGymCalendarActivity_8));

        final Calendar finalTime = time;
        builder.setTitle(R.string.VirtualGymCalendarActivity_9)
                .setItems(names.toArray(new CharSequence[names.size()]), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0)
                            addDisp(finalTime);
                        else if(which == 1)
                            addTask(finalTime);
                    }
                });
        // The builder is prepared either way but only shown when at least one task type can be
        // created.
        if(nTasksToCreate == 0) {
            addDisp(time);
        }
        else
            builder.create().show();
    }

    /**
     * Opens the slot editor with request code 200. It passes the start time as yyyy-MM-dd HH:mm
     * and two JSON arrays: the slot types the user may create, with their day limits, and the
     * active employees.
     */
    public void addDisp(Calendar time) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        JSONArray arrayDisp = new JSONArray();
        // Only types with create permission are sent. Type 3 is skipped here, and getDispFilter
        // also forces its add flag to false. The blocked-schedule entry has add false, so it is
        // never sent.
        for (Filtro dtt : filtrosDispKeys) {
            if (dtt.id != 3 && dtt.add) {
                JSONObject ob = new JSONObject();
                try {
                    ob.put("id", dtt.id);
                    ob.put("desc", dtt.desc);
                    ob.put("days", dtt.addTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                arrayDisp.put(ob);
            }
        }

        JSONArray arrayFunc = new JSONArray();
        // Only employees with the active flag set go into the array.
        for (Filtro dtt : filtrosFuncKeys) {

            JSONObject ob = new JSONObject();
            try {
                ob.put("id", dtt.id);
                ob.put("desc", dtt.desc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(dtt.active)
                arrayFunc.put(ob);
        }

        // onActivityResult treats request 200 with result 101 as a new slot and reloads the
        // visible week.
        Intent intent = new Intent(getContext(),VirtualGymCreateEventActivity.class);
        intent.putExtra("date",sdf.format(time.getTime()));
        intent.putExtra("arrayDisp",arrayDisp.toString());
        intent.putExtra("arrayFunc",arrayFunc.toString());
        intent.putExtra("edit",false);
        startActivityForResult(intent, 200);
    }

    /**
     * Opens the task editor in add mode with request code 400 and the chosen time as yyyy-MM-dd
     * HH:mm.
     */
    public void addTask(Calendar time) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Intent intent = new Intent(getContext(),VirtualGymTaskEditorActivity.class);
        intent.putExtra("edit",false);
        intent.putExtra("date",sdf.format(time.getTime()));
        startActivityForResult(intent, 400);
    }

    /**
     * Every tap on an event opens the detail dialog; what it shows depends on the event's type in
     * its task details.
     */
    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {

        showDialog(getActivity(),event.getStartTime(),event.getEndTime(),event.getName(),event.getTaskDetails(),event);
    }

    /**
     * Called when the filter dialog is confirmed. It clears any custom filter and compares the
     * status and gym lists now selected with the ones last sent to the server. If they match,
     * local filtering suffices; otherwise, since those two values are server parameters, the
     * visible week is fetched again.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
        @Override
        public void confirm() {
            // Clearing predefined stops getCalendarAndSchedule from sending idFiltros, so manual
            // selections replace the custom filter.
            predefined = null;
            actionBarMenu = getString(R.string.VirtualGymCalendarActivity_1);
            // Element 0 is the status list and element 1 the gym list, in the same format
            // getCalendarAndSchedule stores in the fields.
            String[] statusEstadoArray = getStringArrays();
            String tarefasFilter = statusEstadoArray[0];
            String ginasioFilter = statusEstadoArray[1];
            // statusTarefas and fk_idGinasio here are the fields holding the last sent values, set
            // in getCalendarAndSchedule and displayChoosenFitler.
            if (fk_idGinasio.equals(ginasioFilter) && statusTarefas.equals(tarefasFilter)) {

                ((MainActivity)getActivity()).setActionBarTitle(actionBarMenu);

                filterEvents();
            }
            else {
                // The title is not set on this path, but actionBarMenu already holds the default
                // title for later use.
                Calendar c = mWeekView.getFirstVisibleDay();
                Integer week = c.get(Calendar.WEEK_OF_YEAR);
                String reloadKey = c.get(Calendar.YEAR)+""+week;
                eventsFiltered.remove(reloadKey);
                mWeekView.notifyDatasetChanged();
            }
        }
    };

    /**
     * Installs the header and hour-column formatters. shortDate is true when the week view was
     * just chosen; the check on mWeekViewType keeps the short form while the week view stays
     * active.
     */
    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEE", Locale.getDefault());
                String weekday = weekdayNameFormat.format(date.getTime());
                SimpleDateFormat format = new SimpleDateFormat(" d/M", Locale.getDefault());

                // Short form: only the first letter of the week day name.
                if (shortDate || mWeekViewType == TYPE_WEEK_VIEW)
                    weekday = String.valueOf(weekday.charAt(0));
                // Upper-cased weekday, or its first letter only in the short form, followed by
                // day/month without zero padding in the default locale.
                return weekday.toUpperCase() + format.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
                // Two-digit hours, so 7 becomes 07:00 and 14 stays 14:00.
                return hour <= 9 ? "0" + hour + ":00" : hour + ":00";
            }
        });
    }

    /**
     * Downloads every filter definition for the current gym, employee and role, then builds all
     * the filter structures in a fixed order. It ends with getFuncFilter, which unlocks and
     * triggers the week loads.
     */
    public void getAllMobileFilters() {

        // Creates the shared progress dialog when it is missing, or a fresh one when the current
        // one is hidden, so the loading message is on screen during the request.
        if(progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymCalendarActivity_10));
        }
        if(!progressDialog.isShowing())
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymCalendarActivity_10));

        // idAreas 2 is sent as a fixed value with every filter request.
        RequestParams params2 = new RequestParams();
        String ginasioActual = prefs.getString("ginasioActual", "");
        // Two-step lookup: the "ginasioActual" preference holds a key, and that key's value is the
        // gym id.
        String fk_idGinasio = prefs.getString(ginasioActual, "");
        String numFuncionario = prefs.getString("numFuncionario", "");
        String cod_cargo = prefs.getString("cod_cargo", "");
        params2.put("fk_idGinasio", fk_idGinasio);
        params2.put("numFuncionario", numFuncionario);
        params2.put("cod_cargo", cod_cargo);
        params2.put("idAreas", 2);
        // The access token is reloaded from preferences into RestClient before each request;
        // "accessToken" is the default when none is stored.
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken","accessToken");
        RestClient.get("apiDynamicFilters.php?method=getAllMobileFilters", params2, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int r, Header[] headers, byte[] bytes) {


                String answer = "";
                try {
                    answer = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(answer);
                    // A status outside 200-299 is handled as a token problem. Request code 1 makes
                    // onTokenChange call getAllMobileFilters again after the new token arrives.
                    if(jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Parsed a second time so that a body without a status field, or one that failed
                // to parse above, is handled here. A parse failure reaches the JSONException catch
                // and shows the communication error.
                try {
                    JSONObject jsonObject = new JSONObject(answer);
                    Integer successGetAllMobileFilters = jsonObject.getInt("successGetAllMobileFilters");

                    // Resets the static task-type lists, creating them on first use; getTaskFilter
                    // resets them again before filling them.
                    if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
                        VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
                    }
                    else {
                        VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
                    }

                    // Only a success flag of 1 loads filters. Any other value shows the server's
                    // message, and filterDone stays false, so no weeks are requested.
                    if (successGetAllMobileFilters == 1) {

                        minNumSocioEmployee = jsonObject.getInt("minNumSocioEmployee");
                        maxNumSocioEmployee = jsonObject.getInt("maxNumSocioEmployee");
                        minNumSocioGuest = jsonObject.getInt("minNumSocioGuest");
                        maxNumSocioGuest = jsonObject.getInt("maxNumSocioGuest");

                        // predefined is optional in the response. When it is absent, any custom
                        // filter chosen earlier is kept.
                        if(jsonObject.has("predefined")) {

                            predefined = jsonObject.getInt("predefined");
                        }

                        // allFilters must run before the fixed getters below. The last of them
                        // triggers the week load, whose filtering needs allFiltersByTableName and
                        // the dynamic maps.
                        allFilters(jsonObject);
                        getAllFilterByEmployeeAndTypeAux(jsonObject);
                        // Uses equals on Integer, so a null predefined matches no entry and the
                        // title stays as it is.
                        for(int i = 0; i < customFilterDescs.size(); i++) {
                            if (customFilterID.get(i).equals(predefined)) {
                                actionBarMenu = customFilterDescs.get(i);
                                ((MainActivity)getActivity()).setActionBarTitle(actionBarMenu);
                                break;
                            }
                        }

                        // getFuncFilter has to remain last: it sets filterDone and calls
                        // notifyDatasetChanged, which starts the week request.
                        getTaskFilter(jsonObject);
                        getDispFilter(jsonObject);
                        getCargoFilter(jsonObject);
                        getConfirmFilter(jsonObject);
                        getFuncFilter(jsonObject);

                    } else {
                        // Dismisses here because the success path leaves the dialog to the
                        // week-loading request.
                        progressDialog.dismiss();
                        showAlertDialogMessage(getString(R.string.no_comunication),jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    // Missing keys or malformed values end up here, so a partial response shows
                    // the communication error instead of a half-built filter set.
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showAlertDialogMessage(getString(R.string.no_comunication),
                            getString(R.string.no_comunication_message));
                }
            }

            // Network failure leaves filterDone false, so the calendar stays empty until the
            // filters are fetched again.
            @Override
            public void onFailure(int r, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication),
                        getString(R.string.no_comunication_message));
            }
        });
    }
    /**
     * Rebuilds the custom filter names and ids from the response, keeping both lists
     * index-aligned, and asks the activity to rebuild the options menu with them.
     */
    public void getAllFilterByEmployeeAndTypeAux(JSONObject jsonObject) throws JSONException {


        customFilterDescs = new ArrayList<>();
        customFilterID = new ArrayList<>();

        JSONArray filterData = jsonObject.getJSONArray("getAllFilterByEmployeeAndTypeAux");
        for(int i = 0; i < filterData.length(); i++) {
            JSONObject row = filterData.getJSONObject(i);
            customFilterDescs.add(row.getString("descricao"));
            customFilterID.add(row.getInt("idFiltros"));

        }

        // getActivity() is null when the fragment has been detached before the response arrived.
        if(getActivity() != null)
            getActivity().invalidateOptionsMenu();



    }
    /**
     * Creates one TipoFiltros per filter type and indexes it by tableName. A later row with the
     * same tableName replaces the earlier one in the map. Types whose tableName is the string
     * "null" have no value list; their settings arrive later through otherFilter in
     * displayChoosenFitler.
     */
    private void allFilters(JSONObject jsonObject) throws JSONException {

        allFilters = new ArrayList<>();
        allFiltersByTableName = new HashMap<>();
        JSONArray filterData = jsonObject.getJSONArray("allFilters");
        for(int i = 0; i < filterData.length(); i++){
            JSONObject row = filterData.getJSONObject(i);
            TipoFiltros t1 = new TipoFiltros(row.getInt("idTiposFiltro"),row.getString("descricao"),row.getString("tableName"),row.getString("widgetTypeTag"));
            allFilters.add(t1);
            // filterEvents reads this map by names such as relacaoFiltrosFuncionarios and
            // relacaoFiltrosTipoTarefa, so those types have to be in the response for filtering to
            // work.
            allFiltersByTableName.put(row.getString("tableName"), t1);
            // Only list-based filter types get entries in the dynamic maps.
            if(!t1.tableName.equals("null"))
                saveFilterList(jsonObject,t1.tableName);
        }
    }
    /**
     * Fills the value list and selection map for one list-based filter type from the response
     * array named after its table. Every value starts selected.
     */
    private void saveFilterList(JSONObject jsonObject, String tableName) throws JSONException {

        // Maps and per-table entries are only created when absent. Rows are appended to whatever
        // list the table already has, and onCreateView clears the maps before the first download.
        if(dynamicFilterKeys == null)
            dynamicFilterKeys = new HashMap<>();
        if(!dynamicFilterKeys.containsKey(tableName))
            dynamicFilterKeys.put(tableName,new ArrayList<Filtro>());
        if(dynamicFilter == null)
            dynamicFilter = new HashMap<>();
        if(!dynamicFilter.containsKey(tableName))
            dynamicFilter.put(tableName,new HashMap<Integer, Boolean>());
        if(dynamicSelectAll == null)
            dynamicSelectAll = new HashMap<>();
        if(!dynamicSelectAll.containsKey(tableName))
            dynamicSelectAll.put(tableName,true);
        // A table with no array in the response keeps an empty list, so the filter dialog shows
        // the type with no values.
        if(jsonObject.has(tableName)) {
            JSONArray filterData = jsonObject.getJSONArray(tableName);
            Filtro t1 = null;
            for(int i = 0; i < filterData.length(); i++){
                JSONObject row = filterData.getJSONObject(i);
                // Each known table uses its own id and label fields. Any other table is read
                // through generic "id" and "desc" fields.
                if(tableName.equals("relacaoFiltrosTipoTarefa")) {
                    Integer id = row.getInt("idTipoTarefa");
                    String desc = row.getString("descricao");
                    t1 = new Filtro(id, desc, true);
                    t1.addTask = row.getInt("podeCriar");
                    t1.editTaskHour = row.getInt("podeEditar");
                    t1.editTaskEmp = row.getInt("podeEditarResponsavel");
                    t1.cancelTask = row.getInt("podeCancelar");
                    t1.reopenTask = row.getInt("podeReabrir");
                }
                else if (tableName.equals("relacaoFiltrosCodCargo")) {
                    Integer id = row.getInt("cod_cargo");
                    String desc = row.getString("descricao");
                    t1 = new Filtro(id, desc, true);
                }
                else if(tableName.equals("relacaoFiltrosStatusConfirmacao")) {
                    Integer id = row.getInt("idStatusConfirmacao");
                    String desc = row.getString("descricao");
                    t1 = new Filtro(id, desc, true);
                }
                else if(tableName.equals("relacaoFiltrosFuncionarios")) {
                    Integer id = row.getInt("numFuncionario");
                    String desc = row.getString("nickname");
                    // Employees are labelled nickname plus number, so nickname X with number 12
                    // becomes "X - 12".
                    desc = desc+ " - "+id;
                    t1 = new Filtro(id, desc, true);
                }
                else if(tableName.equals("relacaoFiltrosTipoHorario")) {
                    Integer id = row.getInt("idREF_TipoHorario");
                    String desc = row.getString("descricao");
                    t1 = new Filtro(id, desc, true);
                }
                else {
                    Integer id = row.getInt("id");
                    String desc = row.getString("desc");
                    t1 = new Filtro(id, desc, true);
                }
                // The selection map mirrors the Filtro's active flag, which is true for every
                // value created here.
                dynamicFilterKeys.get(tableName).add(t1);
                dynamicFilter.get(tableName).put(t1.id,t1.active);

            }
            // Adds a selectable entry with id 1000000 for blocked periods to the schedule-type
            // list. Blocked events carry fk_idTipoHorario "1000000", and filterEvents looks that
            // id up in this table.
            if(tableName.equals("relacaoFiltrosTipoHorario")) {
                Integer id = 1000000;
                t1 = new Filtro(id,"Horário Bloqueado", true);
                dynamicFilterKeys.get(tableName).add(t1);
                dynamicFilter.get(tableName).put(t1.id,t1.active);
            }
        }
    }
    /**
     * Builds the task-type filter with each type's permission integers. It publishes a TipoTarefa
     * per type into VirtualGymTaskEditorActivity's static lists and counts the types the user may
     * create.
     */
    private void getTaskFilter(JSONObject jsonObject) throws JSONException {

        //relacaoFiltrosTipoTarefa
        filtrosTarefasKeys = new ArrayList<>();
        filtroTarefas = new HashMap<>();
        // Counted from scratch on each filter download, so a gym change does not add to the
        // previous count.
        nTasksToCreate = 0;
        if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
            VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
        }
        else {
            VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
            VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
        }
        JSONArray tipoTarefas = jsonObject.getJSONArray("relacaoFiltrosTipoTarefa");
        for(int i = 0; i < tipoTarefas.length();i++) {
            JSONObject row = tipoTarefas.getJSONObject(i);

            Integer idTipoTarefa = row.getInt("idTipoTarefa");
            String descricao = row.getString("descricao");

            // Permissions are stored as read, and configTaskDialogButtons interprets them: 0
            // denies, 1 allows only the responsible employee, 2 allows anyone.
            Filtro tarefas = new Filtro(idTipoTarefa,descricao,true);
            tarefas.addTask = row.getInt("podeCriar");
            tarefas.editTaskHour = row.getInt("podeEditar");
            tarefas.editTaskEmp = row.getInt("podeEditarResponsavel");
            tarefas.cancelTask = row.getInt("podeCancelar");
            tarefas.reopenTask = row.getInt("podeReabrir");
            filtrosTarefasKeys.add(tarefas);
            filtroTarefas.put(idTipoTarefa,true);
            int tarefaPrincipal = row.getInt("tarefaPrincipal");
            int showDateTime = row.getInt("showDateTime");
            // A type is marked blockable only when it is a main task type and shows date and time.
            if(tarefaPrincipal == 1 && showDateTime == 1) {
                tarefas.blockable = true;
            }
            // Allowed durations of the task type, copied in order into a plain list for
            // TipoTarefa.
            JSONArray jsonDuracoes = row.getJSONArray("duracoes");
            ArrayList<Integer> duracoes = new ArrayList<>();
            for (int i1 = 0; i1 < jsonDuracoes.length(); i1++) {
                duracoes.add(jsonDuracoes.getInt(i1));
            }
            VirtualGymTaskEditorActivity.TipoTarefa tt = new VirtualGymTaskEditorActivity.TipoTarefa(idTipoTarefa,descricao,showDateTime,tarefas.addTask,tarefas.editTaskHour,tarefas.editTaskEmp,tarefas.cancelTask,duracoes);
            VirtualGymTaskEditorActivity.todosTiposTarefas.add(tt);
            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(descricao);

            // Both 1 and 2 allow creation, the same rule convertIntToBool applies to slot
            // permissions.
            if(tarefas.addTask == 1 || tarefas.addTask == 2) {
                nTasksToCreate++;
            }

        }
    }
    /**
     * Builds the schedule-slot types with create, edit and remove permissions, both as booleans
     * and as raw integers, plus per-action day limits. A fixed blocked-period entry is appended at
     * the end.
     */
    private void getDispFilter(JSONObject jsonObject) throws JSONException {
        //relacaoFiltrosTipoHorario
        filtrosDispKeys = new ArrayList<>();
        filtroDisp = new HashMap<>();
        JSONArray tipoHorarios = jsonObject.getJSONArray("relacaoFiltrosTipoHorario");
        for(int i = 0; i < tipoHorarios.length();i++) {
            JSONObject row = tipoHorarios.getJSONObject(i);

            Integer idREF_TipoHorario = row.getInt("idREF_TipoHorario");
            String descricao = row.getString("descricao");

            // Slot types start unselected in this map, except type 4, which is selected below.
            Filtro filtro = new Filtro(idREF_TipoHorario,descricao,false);
            // Type 3 gets no permissions and zero day limits whatever the server sends, so addDisp
            // never offers it and its slots cannot be edited or removed.
            if(idREF_TipoHorario == 3) {

                filtro.add = false;
                filtro.edit = false;
                filtro.remove = false;
                filtro.editInt = 0;
                filtro.addInt = 0;
                filtro.removeInt = 0;
                filtro.addTime = 0;
                filtro.editTime = 0;
                filtro.removeTime = 0;
            }
            else {
                // convertIntToBool turns 1 and 2 into true. The raw integers are kept because the
                // edit button only passes the employee list when editInt is 2.
                filtro.add = convertIntToBool(row.getInt("podeCriar"));
                filtro.edit = convertIntToBool(row.getInt("podeEditar"));
                filtro.remove = convertIntToBool(row.getInt("podeRemover"));

                filtro.addInt = row.getInt("podeCriar");
                filtro.editInt = row.getInt("podeEditar");
                filtro.removeInt = row.getInt("podeRemover");

                filtro.addTime = row.getInt("maxDiasCriar");
                filtro.editTime = row.getInt("maxDiasEditar");
                filtro.removeTime = row.getInt("maxDiasRemover");
            }
            filtrosDispKeys.add(filtro);
            filtroDisp.put(idREF_TipoHorario, false);
            // Type 4 is the one slot type that starts selected.
            if(idREF_TipoHorario == 4) {
                filtro.active = true;
                filtroDisp.put(idREF_TipoHorario, true);
            }
        }
        // Blocked-period entry with id 1000000, matching the extra entry saveFilterList adds. It
        // is selected but has no permissions and one-day limits.
        Filtro t = new Filtro(1000000, getString(R.string.VirtualGymCalendarActivity_11), true);
        filtrosDispKeys.add(t);
        t.add = false;
        t.edit = false;
        t.remove = false;
        t.addTime = 1;
        t.editTime = 1;
        t.removeTime = 1;
        filtroDisp.put(1000000, true);
    }
    /**
     * Builds the role filter plus cargosId, the map from role description to code. If two roles
     * share a description, the later code wins.
     */
    private void getCargoFilter(JSONObject jsonObject) throws JSONException {

        //relacaoFiltrosCodCargo
        filtrosCargosKeys = new ArrayList<>();
        filtroCargos = new HashMap<>();
        cargosId = new HashMap<>();
        JSONArray cargos = jsonObject.getJSONArray("relacaoFiltrosCodCargo");
        for(int i = 0; i < cargos.length();i++) {
            JSONObject row = cargos.getJSONObject(i);

            Integer codCargo = row.getInt("cod_cargo");
            String descricao = row.getString("descricao");

            Filtro filtro = new Filtro(codCargo,descricao,true);
            filtrosCargosKeys.add(filtro);
            filtroCargos.put(codCargo,true);
            // Lets filterEvents turn an event's cargoResponsavel text into the id used in the role
            // selection map.
            cargosId.put(descricao,codCargo);
        }
    }
    /**
     * Builds the confirmation-status filter, with every status selected.
     */
    private void getConfirmFilter(JSONObject jsonObject) throws JSONException {
        filtrosConfirmKeys = new ArrayList<>();
        filtroConfirm = new HashMap<>();
        JSONArray estados = jsonObject.getJSONArray("relacaoFiltrosStatusConfirmacao");
        for(int i = 0; i < estados.length();i++) {
            JSONObject row = estados.getJSONObject(i);

            Integer idStatusConfirmacao = row.getInt("idStatusConfirmacao");
            String descricao = row.getString("descricao");

            Filtro filtro = new Filtro(idStatusConfirmacao,descricao,true);
            filtrosConfirmKeys.add(filtro);
            filtroConfirm.put(idStatusConfirmacao,true);
        }
    }
    /**
     * Builds the employee filter with every employee selected, then marks the filters as done and
     * triggers the first week load.
     */
    private void getFuncFilter(JSONObject jsonObject) throws JSONException {
        //relacaoFiltrosFuncionarios
        filtrosFuncKeys = new ArrayList<>();
        filtroFunc = new HashMap<>();
        JSONArray funcionarios = jsonObject.getJSONArray("relacaoFiltrosFuncionarios");
        for(int i = 0; i < funcionarios.length();i++) {
            JSONObject row = funcionarios.getJSONObject(i);

            Integer numFuncionario = row.getInt("numFuncionario");
            String descricao = row.getString("nickname");
            // Same "nickname - number" label format as saveFilterList, so both employee lists show
            // matching text.
            descricao = descricao+ " - "+numFuncionario;
            Filtro filtro = new Filtro(numFuncionario,descricao,true);
            filtrosFuncKeys.add(filtro);
            filtroFunc.put(numFuncionario,true);
        }

        // From here on onLoad requests are served. Dropping the visible week's key makes the
        // notify call onLoad, and onLoad calls getCalendarAndSchedule.
        filterDone = true;
        Calendar c = mWeekView.getFirstVisibleDay();
        Integer week = c.get(Calendar.WEEK_OF_YEAR);
        String reloadKey = c.get(Calendar.YEAR)+""+week;
        eventsFiltered.remove(reloadKey);
        mWeekView.notifyDatasetChanged();

    }
    /**
     * Status and gym lists last sent to, or applied by, the server, compared in confirm(). Locals
     * with the same names in getStringArrays, getAllMobileFilters and getCalendarAndSchedule
     * shadow these fields; getCalendarAndSchedule assigns the gym field through this.
     */
    String statusTarefas = "";
    String fk_idGinasio = "";
    /**
     * Returns two comma-separated id lists: the selected global task statuses, and the gyms to
     * request. For example, selected ids 2 and 5 give "2,5".
     */
    private String[] getStringArrays() {

        String[] sArray = new String[2];
        StringBuilder statusTarefas = new StringBuilder("");
        StringBuilder ginasios = new StringBuilder("");

        try {
            // Statuses are listed only while their filter type is active; otherwise element 0
            // stays empty and getCalendarAndSchedule omits the parameter.
            if (allFiltersByTableName.get("relacaoFiltrosStatusGlobalTarefas").active) {

                List<Filtro> filters = dynamicFilterKeys.get("relacaoFiltrosStatusGlobalTarefas");
                for (Filtro key : filters)
                    if (key.active) {
                        if (statusTarefas.toString().equals("")) {
                            statusTarefas.append(key.id);
                        } else {
                            statusTarefas.append(",");
                            statusTarefas.append(key.id);
                        }
                    }
            }
            // Gyms are never left empty by choice: an active gym filter lists the selected ids,
            // and an inactive one lists every gym id.
            if (allFiltersByTableName.get("relacaoFiltrosGinasios").active) {

                List<Filtro> filtros = dynamicFilterKeys.get("relacaoFiltrosGinasios");
                for (Filtro key : filtros)
                    if (key.active) {
                        if (ginasios.toString().equals("")) {

                            ginasios.append(key.id);
                        } else {
                            ginasios.append(",");
                            ginasios.append(key.id);
                        }
                    }
            } else {

                // A missing table makes the list null, and the loop then throws. The catch below
                // keeps whatever was built up to that point, possibly empty strings.
                List<Filtro> filtros = dynamicFilterKeys.get("relacaoFiltrosGinasios");

                for (Filtro key : filtros)
                    if (ginasios.toString().equals("")) {

                        ginasios.append(key.id);
                    } else {
                        ginasios.append(",");
                        ginasios.append(key.id);
                    }


            }
        }
        catch (Exception ex) {

        }

        // Element 0 holds statuses and element 1 gyms; confirm() and getCalendarAndSchedule rely
        // on this order.
        sArray[0] = statusTarefas.toString();
        sArray[1] = ginasios.toString();


        return sArray;

    }

    /**
     * Connects WeekView to the weekly caches. Each period is one week, identified by a number
     * built from the year followed by the week of year.
     */
    WeekViewLoader mWeekViewLoader = new WeekViewLoader() {
        @Override
        public double toWeekViewPeriodIndex(Calendar instance) {
            // Concatenates the digits rather than adding, so week 9 and week 12 of the same year
            // give a five-digit and a six-digit number, both starting with the four year digits.
            Integer week = instance.get(Calendar.WEEK_OF_YEAR);
            return Integer.parseInt(instance.get(Calendar.YEAR)+""+week);
        }

        // Returns the filtered list for the week when cached. Otherwise it returns an empty list
        // and starts the request; the response fills the caches and calls notifyDatasetChanged,
        // which brings the view back here.
        @Override
        public List<? extends WeekViewEvent> onLoad(int periodIndex) {
            // The period index is the year followed by the week of the year.
            String index = String.valueOf(periodIndex);
            // Undoes toWeekViewPeriodIndex: the first four digits are the year and the rest is the
            // week.
            int year = Integer.parseInt(index.substring(0,4));
            // replace removes every occurrence of the year digits. With a four-digit year and a
            // one- or two-digit week only the leading year is removed.
            int week = Integer.parseInt(index.replace(String.valueOf(year),""));
            List<WeekViewEvent> liffd = new ArrayList<>();
            // Resets the default Locale before each load so week numbering and formats follow
            // RestClient.lang; a malformed value throws here.
            Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
            // The key is rebuilt with the same string concatenation that events and eventsFiltered
            // use.
            if(eventsFiltered.containsKey(year+""+week)) {
                liffd = eventsFiltered.get(year+""+week);
            }
            else {
                // When filterDone is false this returns at once and nothing is requested;
                // getFuncFilter triggers the load later.
                getCalendarAndSchedule(year,week);
            }
            return liffd;
        }
    };

    Integer predefined = null;
    /**
     * Requests tasks and schedules for one Monday-to-Sunday week and parses them into events. It
     * stores the list under the week's key in events and runs filterEvents once the countdown in n
     * allows.
     */
    private void getCalendarAndSchedule(Integer year,Integer week) {

        // Before the filter maps exist, parsing and filtering would fail, so nothing is requested.
        if(!filterDone)
            return;

        progressDialog.setMessage(getString(R.string.VirtualGymCalendarActivity_12));
        progressDialog.show();
        SimpleDateFormat dateFormatPC = new SimpleDateFormat("yyyy-MM-dd");

        // Moves the calendar to the Monday of the requested week. WEEK_OF_YEAR is counted with
        // Monday as the first day.
        Calendar c1 = GregorianCalendar.getInstance();
        c1.setFirstDayOfWeek(Calendar.MONDAY);
        c1.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        c1.set(Calendar.YEAR, year);
        c1.set(Calendar.WEEK_OF_YEAR, week);

        String dataInicio = dateFormatPC.format(c1.getTime());
        // The end date is Monday plus 6 days, so the request covers Monday through Sunday
        // inclusive, both as yyyy-MM-dd.
        c1.add(Calendar.DAY_OF_YEAR, 6);
        String dataFim = dateFormatPC.format(c1.getTime());

        String ginasioActual = prefs.getString("ginasioActual", "");
        String fk_idGinasio = prefs.getString(ginasioActual, "");
        String fk_numSocioAtribuidor = prefs.getString("numFuncionario", "");
        // Without a stored gym or employee number there is nothing to request, so the progress
        // dialog is closed and nothing is cached.
        if(fk_idGinasio.equals("") || fk_numSocioAtribuidor.equals("")) {
            progressDialog.dismiss();
            return;
        }

        RequestParams params2 = new RequestParams();

        params2.put("dataInicio", dataInicio);
        params2.put("dataFim", dataFim);

        // The lists sent here are kept in the fields so confirm() can tell whether a later filter
        // change needs a new request.
        String[] statusEstadoArray = getStringArrays();
        statusTarefas = statusEstadoArray[0];
        this.fk_idGinasio = statusEstadoArray[1];

        // statusTarefas is only sent when some status is selected; the gym list is always sent.
        if(!statusTarefas.equals(""))
            params2.put("statusTarefas", statusTarefas);


        // Sends the gym list from getStringArrays, not the single gym from preferences; the
        // preference value only gates the request above.
        params2.put("fk_idGinasio", this.fk_idGinasio);
        params2.put("numFuncionario", fk_numSocioAtribuidor);
        params2.put("isMobile", 1);
        // Sent only while a custom filter is selected from the menu or predefined by the server.
        if(predefined != null)
            params2.put("idFiltros", predefined);
        // Reloads the stored token into RestClient before the request.
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken","accessToken");
        RestClient.get("apiCalendarAndSchedule.php?method=getCalendarAndSchedules", params2, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {


                String answer = "";
                try {
                    answer = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                SimpleDateFormat sdf =new SimpleDateFormat("yyyy-mm-dd HH:mm:ss");

                SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm");
                try {
                    JSONObject jsonObject = new JSONObject(answer);
                    // A token problem records request 6 with this year and week, so onTokenChange
                    // can repeat exactly this load.
                    if(jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                        requestToReload = 6;
                        yearToReload = year;
                        monthToReload = week;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Local list for this week; it shadows the events field, which is written through
                // VirtualGymCalendarActivity.this after parsing.
                List<WeekViewEvent> events = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(answer);
                    Integer successGetCalendarAndSchedules = jsonObject.getInt("successGetCalendarAndSchedules");
                    if (successGetCalendarAndSchedules == 1) {


                        // Employees with tasks in this week are added as selected to both employee
                        // structures when missing. Without them, the employee lookup in
                        // filterEvents would find no entry for their tasks.
                        JSONArray getEmployeesWithTasks = jsonObject.getJSONArray("getEmployeesWithTasks");

                        for (int i0 = 0; i0 < getEmployeesWithTasks.length(); i0++) {
                            JSONObject pls0 = getEmployeesWithTasks.getJSONObject(i0);
                            Integer id = pls0.getInt("numFuncionario");
                            String desc = pls0.getString("nickname");
                            desc = desc+" - "+id;
                            // Checked separately from the dynamic map below, because the two
                            // structures are filled from different responses.
                            if(!filtroFunc.containsKey(id)) {

                                filtrosFuncKeys.add(new Filtro(id,desc,true));
                                filtroFunc.put(id,true);
                            }
                            // Assumes the employee table exists in dynamicFilter; saveFilterList
                            // creates it when the filter types include it.
                            if(!dynamicFilter.get("relacaoFiltrosFuncionarios").containsKey(id)) {
                                Filtro ft = new Filtro(id,desc,true);
                                dynamicFilterKeys.get("relacaoFiltrosFuncionarios").add(ft);
                                dynamicFilter.get("relacaoFiltrosFuncionarios").put(ft.id,ft.active);
                            }
                        }

                        JSONObject j = new JSONObject(answer);
                        // When the server reports the filter it applied, the local selections are
                        // replaced with it before filtering.
                        if(j.has("filterDetails"))
                            displayChoosenFitler(new JSONObject(answer).getJSONObject("filterDetails"));
                        // Both arrays default to empty, so a response with neither still stores an
                        // empty week.
                        JSONArray getCalendarTasks = new JSONArray();
                        if(jsonObject.has("getCalendarTasks"))
                            getCalendarTasks = jsonObject.getJSONArray("getCalendarTasks");
                        JSONArray getHorarioFuncionarioByGinasio = new JSONArray();
                        if(jsonObject.has("getHorarioFuncionarioByGinasio"))
                            getHorarioFuncionarioByGinasio = jsonObject.getJSONArray("getHorarioFuncionarioByGinasio");
                        // Derives a global status per task: 2 when data_conclusao is set, 3 when a
                        // finishing employee is set and not 0, 4 when fk_idStatusTarefa is 6 or 7,
                        // and 1 otherwise.
                        for (int i = 0; i < getCalendarTasks.length(); i++) {
                            JSONObject pls = getCalendarTasks.getJSONObject(i);
                            int fk_idStatusGlobalTarefas = 0;
                            // feita is true when data_conclusao is the string "null", which is how
                            // org.json's getString renders a JSON null; a real date gives status
                            // 2.
                            boolean feita = pls.getString("data_conclusao").equals("null");
                            if(!feita) {
                                fk_idStatusGlobalTarefas = 2;

                            }
                            else {

                                if(!pls.getString("fk_idFuncionarioFinalizou").equals("null") && !pls.getString("fk_idFuncionarioFinalizou").equals("0")) {
                                    fk_idStatusGlobalTarefas = 3;
                                }
                                else {
                                    if(pls.getString("fk_idStatusTarefa").equals("6") || pls.getString("fk_idStatusTarefa").equals("7")) {
                                        fk_idStatusGlobalTarefas = 4;
                                    }
                                    else {
                                        fk_idStatusGlobalTarefas = 1;
                                    }
                                }
                            }
                            // fk_idStatusGlobalTarefas is kept in the task details.
                            String data_tarefa = pls.getString("data_tarefa");
                            String hora_tarefa = pls.getString("hora_tarefa");
                            String dataFimTarefa = pls.getString("dataFimTarefa");
                            boolean isValid = true;
                            // Tasks without an hour or an end date are left out of the calendar.
                            if(hora_tarefa.equals("null") || dataFimTarefa.equals("null")) {
                                isValid = false;
                            }
                            if(isValid) {
                                Integer id = pls.getInt("idTarefas");
                                String base = "T";
                                String type = pls.getString("type");
                                // Type "1" marks a temporary task. It gets the TEMP_TASK offset
                                // and base "TT", which showDialog, cancelTask and reopenTask check
                                // to hide fields and undo the offset.
                                if(type.equals("1")) {
                                    id += TEMP_TASK_ID_CORRETION;
                                    base = "TT";
                                }
                                String description = "";
                                // The event text is start time, end time and name, for example
                                // "09:00 - 10:30 - " followed by the name.
                                description = description+sdf3.format(sdf.parse(data_tarefa+" "+hora_tarefa))+" - "+sdf3.format(sdf.parse(dataFimTarefa))+" - "+pls.getString("nome");
                                // data_tarefa is split as yyyy-MM-dd: element 2 is the day, 1 the
                                // month, 0 the year.
                                Integer day = Integer.parseInt(data_tarefa.split("-")[2]);
                                Integer month = Integer.parseInt(data_tarefa.split("-")[1]);
                                Integer year = Integer.parseInt(data_tarefa.split("-")[0]);

                                // color arrives as "rgb(r, g, b)". Stripping the wrapper,
                                // splitting on commas and removing spaces gives the three numbers,
                                // so "rgb(10, 20, 30)" yields 10, 20 and 30.
                                String r = pls.getString("color").replace("rgb(","").replace(")","").split(",")[0];
                                r = r.replace(" ","");
                                String g = pls.getString("color").replace("rgb(","").replace(")","").split(",")[1];
                                g = g.replace(" ","");
                                String b = pls.getString("color").replace("rgb(","").replace(")","").split(",")[2];
                                b = b.replace(" ","");

                                int color = Color.rgb(Integer.parseInt(r),Integer.parseInt(g),Integer.parseInt(b));

                                // Open tasks are drawn opaque, the others half transparent.
                                color = fk_idStatusGlobalTarefas == 1 ?  Color.parseColor(String.format("#%02X%02X%02X%02X", 255, Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b))) : Color.parseColor(String.format("#%02X%02X%02X%02X", 127, Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b)));

                                // Builds the start from the date parts and the h:m:s of
                                // hora_tarefa, clearing milliseconds. Calendar months start at 0,
                                // hence month - 1.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.DAY_OF_MONTH, day);
                                calendar.set(Calendar.MONTH, month - 1);
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora_tarefa.split(":")[0]));
                                calendar.set(Calendar.MINUTE, Integer.parseInt(hora_tarefa.split(":")[1]));
                                calendar.set(Calendar.SECOND, Integer.parseInt(hora_tarefa.split(":")[2]));
                                calendar.set(Calendar.MILLISECOND, 0);
                                Calendar calendar2 = Calendar.getInstance();
                                // The end comes straight from dataFimTarefa as a full yyyy-MM-dd
                                // HH:mm:ss timestamp, so it can fall on another day than the
                                // start.
                                Date da = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dataFimTarefa);
                                calendar2.setTime(da);

                                WeekViewEvent event = new WeekViewEvent(id, description, calendar, calendar2);
                                event.setColor(color);
                                // The values are positional. Later lookups by key (type, numSocio,
                                // idConfirmacao, numFuncionarioResponsavel and others) depend on
                                // how setTaskDetails names each argument, so the order must not
                                // change.
                                event.setTaskDetails(base, pls.getString("idTipoTarefa"), pls.getString("tipoTarefa"), pls.getString("nome"), pls.getString("fk_numSocio"), pls.getString("gestorCliente"), pls.getString("statusTarefa"), pls.getString("corStatusTarefa"), pls.getString("Responsavel"), pls.getString("idStatusConfirmacao"), pls.getString("corStatusConfirmacao"), pls.getString("observacoes"), pls.getString("dataFimTarefa"), String.valueOf(id), pls.getString("data_tarefa"), pls.getString("hora_tarefa"), pls.getString("showDateTime"), pls.getString("NumFuncionario"), pls.getString("cargoResponsavel"), pls.getString("temCodigo"), pls.getString("temPt"), pls.getString("temDataHora"), pls.getString("finalizarMobile"), pls.getString("codigo"), pls.getString("fk_idStatusTarefa"),pls.getString("numeroTelemovel"),pls.getString("email") ,pls.getString("hasApp"),pls.getString("profiles"),pls.getString("idStatusClientes"),pls.getString("dataInscricao"),pls.getString("dataUltimaEntrada"),pls.getString("dataDeNascimento"),pls.getString("isPT"),pls.getString("archived"));
                                // Extra keys added after setTaskDetails. The global status drives
                                // colours and dialog buttons, the gym id is sent by the edit
                                // button, and dataUltimaAlteracao is checked by filter type 18.
                                event.getTaskDetails().put("fk_idStatusGlobalTarefas", String.valueOf(fk_idStatusGlobalTarefas));
                                event.getTaskDetails().put("fk_idGinasio", pls.getString("fk_idGinasio"));
                                event.getTaskDetails().put("dataUltimaAlteracao", pls.getString("dataUltimaAlteracao"));
                                events.add(event);
                            }
                        }

                        // Schedule rows become either blocked periods (fk_idTipoHorario "1000000")
                        // or ordinary schedule slots, each under its own id offset.
                        for (int i = 0; i < getHorarioFuncionarioByGinasio.length(); i++) {
                            JSONObject pls = getHorarioFuncionarioByGinasio.getJSONObject(i);
                            Integer id = pls.getInt("id");
                            String start = pls.getString("start");
                            String end = pls.getString("end");
                            String title = pls.getString("title");
                            String r = pls.getString("color").replace("rgb(","").replace(")","").split(",")[0];
                            r = r.replace(" ","");
                            String g = pls.getString("color").replace("rgb(","").replace(")","").split(",")[1];
                            g = g.replace(" ","");
                            String b = pls.getString("color").replace("rgb(","").replace(")","").split(",")[2];
                            b = b.replace(" ","");

                            int color = Color.rgb(Integer.parseInt(r),Integer.parseInt(g),Integer.parseInt(b));

                            SimpleDateFormat sdfFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Calendar startTime = Calendar.getInstance();

                            Date ds = sdfFull.parse(start);
                            startTime.setTime(ds);


                            Calendar endTime = Calendar.getInstance();
                            Date da = sdfFull.parse(end);
                            endTime.setTime(da);

                            String description = "";
                            description += sdf3.format(sdf.parse(start));
                            description += " - ";
                            description += sdf3.format(sdf.parse(end));
                            description += " - ";
                            description += title;
                            boolean isValid = true;
                            if(start.equals("null") || end.equals("null")) {
                                isValid = false;
                            }
                            if(isValid) {
                                // Blocked periods keep their employee, task-type and schedule-type
                                // ids as ";"-joined strings, for example [3, 8] becomes "3;8".
                                // filterEvents splits them again and the block editor receives
                                // them unchanged.
                                if(pls.getString("fk_idTipoHorario").equals("1000000")) {
                                    StringBuilder employees = new StringBuilder("");
                                    JSONArray jsonE = pls.getJSONArray("employees");
                                    for(int i1 = 0; i1 < jsonE.length(); i1++) {
                                        employees.append(jsonE.getString(i1));
                                        if(i1 != jsonE.length()-1) {
                                            employees.append(";");
                                        }
                                    }
                                    StringBuilder taskTypes = new StringBuilder("");
                                    jsonE = pls.getJSONArray("taskTypes");
                                    for(int i1 = 0; i1 < jsonE.length(); i1++) {
                                        taskTypes.append(jsonE.getString(i1));
                                        if(i1 != jsonE.length()-1) {
                                            taskTypes.append(";");
                                        }
                                    }
                                    StringBuilder scheduleTypes = new StringBuilder("");
                                    jsonE = pls.getJSONArray("scheduleTypes");
                                    for(int i1 = 0; i1 < jsonE.length(); i1++) {
                                        scheduleTypes.append(jsonE.getString(i1));
                                        if(i1 != jsonE.length()-1) {
                                            scheduleTypes.append(";");
                                        }
                                    }
                                    // Type "B" events are filtered by the three joined lists and
                                    // open the block editor and block deletion.
                                    WeekViewEvent event = new WeekViewEvent(id + BLOCK_ID_CORRETION, description, startTime, endTime);
                                    event.setColor(color);

                                    event.setTaskDetails("B",pls.getString("fk_idTipoHorario"),"Horário Bloqueado",pls.getString("titulo"), pls.getString("observacoes"),employees.toString(),taskTypes.toString(),scheduleTypes.toString(),pls.getString("id"));
                                    events.add(event);
                                }
                                else {
                                    // Type "AG" events are schedule slots. Their edit and delete
                                    // rights come from the matching filtrosDispKeys entry in
                                    // showDialog.
                                    WeekViewEvent event = new WeekViewEvent(id + DISP_ID_CORRETION, description, startTime, endTime);
                                    event.setColor(color);
                                    event.setTaskDetails("AG", pls.getString("fk_idTipoHorario"), pls.getString("TipoHorario"), pls.getString("nickname"), pls.getString("titulo"), pls.getString("cargoResponsavel"), pls.getString("numFuncionario"), pls.getString("observacoes"));
                                    // A non-zero showCustomStatus adds addSugestionBubble, the key
                                    // that makes showDialog show the suggestions button for the
                                    // slot.
                                    if (pls.has("showCustomStatus") && pls.getInt("showCustomStatus") != 0) {
                                        event.getTaskDetails().put("addSugestionBubble", pls.getString("showCustomStatus"));
                                    }
                                    events.add(event);
                                }
                            }
                        }
                    } else {
                        // A success flag other than 1 only hides the progress dialog. Execution
                        // continues, and an empty list is stored for the week below.
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }

                } catch (JSONException e) {
                    // Both parse failures return before caching. The week key stays absent from
                    // both maps, so the next onLoad for this week requests it again.
                    e.printStackTrace();
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    showAlertDialogMessage(getString(R.string.no_comunication),
                            getString(R.string.no_comunication_message));
                    return;
                } catch (ParseException e) {
                    e.printStackTrace();
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    showAlertDialogMessage(getString(R.string.no_comunication),
                            getString(R.string.no_comunication_message));
                    return;
                }

                // Stored under year+week, the same key toWeekViewPeriodIndex produces.
                // eventsFiltered is only filled by filterEvents.
                VirtualGymCalendarActivity.this.events.put(String.valueOf(year)+String.valueOf(week), events);
                // Counts down the initial responses; see the note on n.
                if (VirtualGymCalendarActivity.this.n > 0)
                    VirtualGymCalendarActivity.this.n--;
                // Refilters every cached week, not only this one, then refreshes the view and
                // closes the progress dialog.
                if (VirtualGymCalendarActivity.this.n <= 0 && filterDone)
                    filterEvents();

            }

            // A failed request leaves both caches without this week, so it is requested again on a
            // later load.
            @Override
            public void onFailure(int r, Header[] headers, byte[] bytes, Throwable throwable) {

                if (progressDialog != null)
                    progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication),
                        getString(R.string.no_comunication_message));
            }
        });

    }
    /**
     * Copies the filter the server applied onto the local state. Each list-based filter type
     * becomes active when the details name its table, with exactly the listed ids selected; types
     * without a table take an active flag and filterResult from matching otherFilter entries.
     * Types mentioned by neither end up inactive.
     */
    public void displayChoosenFitler(JSONObject jsonObject) {

        try {
            // Each type is switched off first, so only types named in this response stay active.
            for(TipoFiltros tiposFiltro : allFilters) {
                tiposFiltro.active = false;
                // The table entry may be an array of ids or a single id. A single id of 0 selects
                // nothing while still activating the type.
                if(jsonObject.has(tiposFiltro.tableName)) {
                    tiposFiltro.active = true;
                    JSONArray jsonArray;
                    ArrayList<Integer> ids = new ArrayList<>();
                    // Tries the array form first; the nested catches fall back to the
                    // single-integer form and log if both fail.
                    try {
                        jsonArray = jsonObject.getJSONArray(tiposFiltro.tableName);
                        for(int i = 0; i< jsonArray.length();i++) {
                            ids.add(jsonArray.getInt(i));
                        }
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                        // Reached when the value is not an array. A single non-zero id becomes a
                        // one-element selection.
                        try {
                            Integer idE = jsonObject.getInt(tiposFiltro.tableName);
                            if(idE != 0)
                                ids.add(idE);
                        }
                        catch (JSONException ex2) {
                            ex2.printStackTrace();
                        }
                    }
                    // Ids missing from the list become unselected. The Filtro flag and
                    // dynamicFilter are updated together so the dialog and filterEvents agree.
                    List<Filtro> filtros = dynamicFilterKeys.get(tiposFiltro.tableName);
                    if(filtros != null) {
                        for (Filtro key : filtros){
                            key.active = ids.contains(key.id);
                            dynamicFilter.get(tiposFiltro.tableName).put(key.id,key.active);
                        }
                    }

                }
                else {
                    // otherFilter entries carry a free-form valor string per filter type id, which
                    // filterEvents interprets by idTiposFiltro.
                    if(jsonObject.has("otherFilter")) {
                        JSONArray jsonArray;
                        jsonArray = jsonObject.getJSONArray("otherFilter");
                        for(int i = 0; i< jsonArray.length();i++) {
                            JSONObject p = jsonArray.getJSONObject(i);
                            if(tiposFiltro.idTiposFiltro == p.getInt("fk_idTiposFiltro")) {
                                tiposFiltro.active = true;
                                tiposFiltro.filterResult = p.getString("valor");
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

                    // Refreshes statusTarefas and fk_idGinasio from the applied filter, so
                    // confirm() compares the dialog's choice against what the server just used.
                    String[] statusEstadoArray = getStringArrays();
                    statusTarefas = statusEstadoArray[0];
                    fk_idGinasio = statusEstadoArray[1];
    }
    /**
     * Rebuilds eventsFiltered from every week in events using the active filters and the search
     * text, then refreshes the view. Blocked periods, tasks and schedule slots each have their own
     * rules.
     */
    private void filterEvents() {

        // Cleared first so that every week, not only the visible one, is rebuilt with the current
        // filters.
        eventsFiltered.clear();
        Integer searchInt = -1;
        // A purely numeric search is matched against member numbers; any other text has its
        // accents removed and is matched against names. searchInt stays -1 for text.
        if (VirtualGymCalendarActivity.isInteger(searchTerm)) {
            searchInt = Integer.parseInt(searchTerm);
        } else {
            searchTerm = StringUtils.stripAccents(searchTerm);

        }

        // Iterates over a copy of the keys so that a response stored during the loop cannot
        // disturb the iteration.
        for (String period : new ArrayList<>(events.keySet())) {
            List<WeekViewEvent> listEvents = events.get(period);
            List<WeekViewEvent> listFiltered = new ArrayList<>();
            for (WeekViewEvent event : listEvents) {
                // A blocked period passes three checks in turn, on its employees, task types and
                // schedule types. Each check passes when its filter type is inactive, or when at
                // least one listed id is selected; entries that are not numbers are ignored. For
                // example, employees "3;8" with only 8 selected pass the employee check.
                if(event.getTaskDetails().get("type").equals("B")) {
                    Integer idTipoHorario = Integer.parseInt(event.getTaskDetails().get("idtipoHorario"));
                    boolean continua = false;
                    String[] stringArray = event.getTaskDetails().get("employees").split(";");
                    String[] stringArray2 = event.getTaskDetails().get("taskTypes").split(";");
                    String[] stringArray3 = event.getTaskDetails().get("scheduleTypes").split(";");
                    // continua starts false, so an active employee filter with no selected
                    // employee in the list stops the later checks from passing.
                    if(allFiltersByTableName.get("relacaoFiltrosFuncionarios").active) {
                        for(int i = 0; i < stringArray.length; i++) {
                            try {
                                Integer numFuncionarioResponsavel = Integer.parseInt(stringArray[i]);
                                if(dynamicFilter.get("relacaoFiltrosFuncionarios").containsKey(numFuncionarioResponsavel) && dynamicFilter.get("relacaoFiltrosFuncionarios").get(numFuncionarioResponsavel)) {
                                    continua = true;
                                }
                            }
                            catch (NumberFormatException ex) {
                            }
                            if(continua) {
                                break;
                            }
                        }
                    }
                    else {
                        continua = true;
                    }

                    // The later checks only run once the earlier ones pass; each resets continua
                    // before searching its own list.
                    if(continua) {
                        if(allFiltersByTableName.get("relacaoFiltrosTipoTarefa").active) {
                            continua = false;
                            for(int i = 0; i < stringArray2.length; i++) {
                                try {
                                    Integer numFuncionarioResponsavel = Integer.parseInt(stringArray2[i]);
                                    if(dynamicFilter.get("relacaoFiltrosTipoTarefa").containsKey(numFuncionarioResponsavel) && dynamicFilter.get("relacaoFiltrosTipoTarefa").get(numFuncionarioResponsavel)) {
                                        continua = true;
                                    }
                                }
                                catch (NumberFormatException ex) {
                                }
                                if(continua) {
                                    break;
                                }
                            }
                        }
                        else {
                            continua = true;
                        }
                    }

                    // The schedule-type check uses the block's scheduleTypes list, while the final
                    // check below uses the block's own type id.
                    if(continua) {
                        if(allFiltersByTableName.get("relacaoFiltrosTipoHorario").active) {
                            continua = false;
                            for(int i = 0; i < stringArray3.length; i++) {
                                try {
                                    Integer numFuncionarioResponsavel = Integer.parseInt(stringArray3[i]);
                                    if(dynamicFilter.get("relacaoFiltrosTipoHorario").containsKey(numFuncionarioResponsavel) && dynamicFilter.get("relacaoFiltrosTipoHorario").get(numFuncionarioResponsavel)) {
                                        continua = true;
                                    }
                                }
                                catch (NumberFormatException ex) {
                                }
                                if(continua) {
                                    break;
                                }
                            }
                        }
                        else {
                            continua = true;
                        }
                    }
                    // Any search text hides every blocked period, because blocks have no name or
                    // member number to match.
                    if(searchTerm.equals("")) {

                        if ((dynamicFilter.get("relacaoFiltrosTipoHorario").get(idTipoHorario) || !allFiltersByTableName.get("relacaoFiltrosTipoHorario").active) && continua)
                            listFiltered.add(event);

                    }
                }
                else
                    try {
                        // Tasks and schedule slots must first pass the employee and role checks.
                        // getCalendarAndSchedule adds each employee with tasks to the employee map
                        // before filtering, so that lookup finds them.
                        boolean profilesActive = true;
                        // Each condition passes either when the value is selected or when its
                        // filter type is inactive, so an inactive filter type never hides
                        // anything.
                        if(dynamicFilter.get("relacaoFiltrosFuncionarios").get(Integer.parseInt(event.getTaskDetails().get("numFuncionarioResponsavel"))) || !allFiltersByTableName.get("relacaoFiltrosFuncionarios").active)
                            if(dynamicFilter.get("relacaoFiltrosCodCargo").get(cargosId.get(event.getTaskDetails().get("cargoResponsavel"))) || !allFiltersByTableName.get("relacaoFiltrosCodCargo").active)
                                if(
                                        event.getTaskDetails().get("type").equals("T")        ||
                                                        event.getTaskDetails().get("type").equals("TT")) {

                                    // profiles is a comma-separated list of profile ids. With the
                                    // profile filter active, the task passes when any of them is
                                    // selected; entries that fail to parse or look up are skipped.
                                    String[] profiles = event.getTaskDetails().get("profiles").split(",");
                                    if(allFiltersByTableName.get("relacaoFiltrosPerfis").active) {
                                        profilesActive = false;

                                        for (String perfisS : profiles) {

                                            try {
                                                Integer perfis = Integer.parseInt(perfisS);
                                                if (dynamicFilter.get("relacaoFiltrosPerfis").get(perfis)) {
                                                    profilesActive = true;
                                                    break;
                                                }

                                            }
                                            catch (Exception ex) {

                                            }
                                        }
                                    }

                                    // These flags start true and only the checks for active filter
                                    // types can clear them, so inactive types never exclude a
                                    // task.
                                    boolean statusClientes = true;
                                    boolean tiposSocio = true;
                                    boolean loadOtherFilters = true;
                                    // The member's status id must be selected when the
                                    // client-status filter is active.
                                    if(allFiltersByTableName.get("relacaoFiltrosStatusClientes").active) {
                                        if(!dynamicFilter.get("relacaoFiltrosStatusClientes").get(Integer.parseInt(event.getTaskDetails().get("idStatusClientes")))) {
                                            statusClientes = false;
                                        }
                                    }
                                    // With member-type filtering active, the task passes if any
                                    // selected type matches. Both ranges are open: with employee
                                    // bounds 100 and 200, member 150 is an employee, while 100 and
                                    // 200 are not.
                                    int numSocio = Integer.parseInt(event.getTaskDetails().get("numSocio"));
                                    if(allFiltersByTableName.get("relacaoFiltrosTipoSocio").active) {
                                        tiposSocio = false;
                                        // 1: neither employee nor guest, 2: employee, 3: guest
                                        for (Filtro key : dynamicFilterKeys.get("relacaoFiltrosTipoSocio")) {

                                            // Type 1 matches members outside both the employee and
                                            // the guest range.
                                            if (key.id == 1 && key.active) {
                                                if (numSocio <= minNumSocioEmployee || numSocio >= maxNumSocioEmployee) {
                                                    if (numSocio <= minNumSocioGuest || numSocio >= maxNumSocioGuest) {
                                                        tiposSocio = true;
                                                    }
                                                }
                                            } else if (key.id == 2 && key.active) {
                                                if (numSocio > minNumSocioEmployee && numSocio < maxNumSocioEmployee) {
                                                    tiposSocio = true;
                                                }
                                            } else if (key.id == 3 && key.active) {
                                                if (numSocio > minNumSocioGuest && numSocio < maxNumSocioGuest) {
                                                    tiposSocio = true;
                                                }
                                            }
                                        }
                                    }
                                    // Only active filter types without a table and with a
                                    // non-empty filterResult are evaluated here; each one that
                                    // fails clears loadOtherFilters.
                                    for (TipoFiltros filter : allFilters) {
                                        if (!filter.tableName.equals("null") || !filter.active || filter.filterResult.equals("")) {
                                            continue;
                                        }
                                        else if (filter.idTiposFiltro == 11 || filter.idTiposFiltro == 12 || filter.idTiposFiltro == 18){

                                            // filterResult is split on "$"; parts 1 and 2 are the
                                            // inclusive date bounds in yyyy-MM-dd, and part 0 is
                                            // not read. Type 11 checks the inscription date, 18
                                            // the last change, and 12 the date part of the last
                                            // entry. A value that fails to parse leaves the task
                                            // in.
                                            String[] dateSplit = filter.filterResult.split("\\$");
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                            try {
                                                Date d1 = sdf.parse(dateSplit[1]);
                                                Date d2 = sdf.parse(dateSplit[2]);
                                                Date d3;
                                                if (filter.idTiposFiltro == 11)
                                                    d3 = sdf.parse(event.getTaskDetails().get("dataInscricao"));
                                                else if(filter.idTiposFiltro == 18)
                                                    d3 = sdf.parse(event.getTaskDetails().get("dataUltimaAlteracao"));
                                                else
                                                    d3 = sdf.parse(event.getTaskDetails().get("dataUltimaEntrada").split(" ")[0]);

                                                if(d3.before(d1) || d3.after(d2))
                                                    loadOtherFilters = false;
                                            }
                                            catch (Exception ex) {

                                            }
                                        }
                                        else if (filter.idTiposFiltro == 15) {

                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                            // A birth date that fails to parse throws outside the
                                            // inner try, and the outer catch then drops the task
                                            // from the list.
                                            Date dn = sdf.parse(event.getTaskDetails().get("dataDeNascimento"));
                                            try {
                                                Calendar now = Calendar.getInstance();
                                                Calendar dob = Calendar.getInstance();
                                                dob.setTime(dn);
                                                int currentYear = now.get(Calendar.YEAR);
                                                int birthYear = dob.get(Calendar.YEAR);
                                                int age = currentYear - birthYear;
                                                if (dob.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR) > 3
                                                        || dob.get(Calendar.MONTH) > now.get(Calendar.MONTH)) {
                                                    age--;
                                                } else if (dob.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
                                                    if (dob.get(Calendar.DAY_OF_MONTH) > now.get(Calendar.DAY_OF_MONTH)) {
                                                        age--;
                                                    }
                                                }
                                                // filterResult holds a mode and an age joined by
                                                // "#". Mode 1 keeps only that exact age, 2 that age
                                                // or older, and 3 that age or younger; for example,
                                                // mode 2 with age 18 removes a member aged 17.
                                                int minorOrBigger = Integer.parseInt(filter.filterResult.split("#")[0].replace("CB?ID=", ""));
                                                int daAge = Integer.parseInt(filter.filterResult.split("#")[1].replace("TF_NUM?VALUE=", ""));
                                                if (minorOrBigger == 1) {
                                                    if (age != daAge)
                                                        loadOtherFilters = false;
                                                } else if (minorOrBigger == 2) {
                                                    if (age < daAge)
                                                        loadOtherFilters = false;
                                                } else if (minorOrBigger == 3) {
                                                    if (age > daAge)
                                                        loadOtherFilters = false;
                                                }
                                            }
                                            catch (Exception ex) {

                                            }
                                        }
                                        else if (filter.idTiposFiltro == 13) {
                                            // Types 13 and 14 need an exact match between
                                            // filterResult and "CHB?INDEX=" followed by the task's
                                            // isPT or archived value.
                                            if(!filter.filterResult.equals("CHB?INDEX=" + event.getTaskDetails().get("isPT")))
                                                loadOtherFilters = false;
                                        }
                                        else if (filter.idTiposFiltro == 14) {
                                            if(!filter.filterResult.equals("CHB?INDEX=" + event.getTaskDetails().get("archived")))
                                                loadOtherFilters = false;
                                        }
                                    }
                                    // Task type and confirmation status are both checked against
                                    // their tables in the final condition.
                                    Integer idTipoTarefa = Integer.parseInt(event.getTaskDetails().get("idTipoTarefa"));
                                    Integer idConfirmacao = Integer.parseInt(event.getTaskDetails().get("idConfirmacao"));
                                    String nome = event.getTaskDetails().get("nome").toUpperCase();
                                    // Every word of the search term has to appear in the name, in any order.
                                    StringBuilder searchPattern = new StringBuilder("^");
                                    // "ana silva" becomes one lookahead per word, ANA and SILVA.
                                    // Each word is quoted literally.
                                    for (String word : searchTerm.toUpperCase().split(" ")) {
                                        searchPattern.append("(?=.*").append(Pattern.quote(word)).append(")");
                                    }
                                    searchPattern.append(".*$");
                                    // The task is listed when its name matches the search, its
                                    // member number equals a numeric search, or the search is
                                    // empty, and it passes every filter above.
                                    if ((StringUtils.stripAccents(nome).matches(searchPattern.toString()) || (Integer.parseInt(event.getTaskDetails().get("numSocio")) == searchInt) || (searchTerm.equals("")))
                                            && (dynamicFilter.get("relacaoFiltrosTipoTarefa").get(idTipoTarefa) || !allFiltersByTableName.get("relacaoFiltrosTipoTarefa").active)
                                            && (dynamicFilter.get("relacaoFiltrosStatusConfirmacao").get(idConfirmacao) || !allFiltersByTableName.get("relacaoFiltrosStatusConfirmacao").active)
                                            && profilesActive && statusClientes && loadOtherFilters && tiposSocio) {
                                        listFiltered.add(event);
                                    }
                                }
                                else {
                                    // Schedule slots that pass the employee and role checks appear
                                    // only when the search is empty and their type is selected, or
                                    // the schedule-type filter is inactive. Events of any other
                                    // type are not listed.
                                    if(event.getTaskDetails().get("type").equals("AG")) {
                                        Integer idTipoHorario = Integer.parseInt(event.getTaskDetails().get("idtipoHorario"));
                                        if(searchTerm.equals("")) {

                                            if (dynamicFilter.get("relacaoFiltrosTipoHorario").get(idTipoHorario) || !allFiltersByTableName.get("relacaoFiltrosTipoHorario").active)
                                                listFiltered.add(event);

                                        }

                                    }

                                }
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
            }
            // Even an empty list is stored, so onLoad finds the key and does not request that week
            // again.
            eventsFiltered.put(period, listFiltered);
        }

        // Also closes the progress dialog that the week request opened.
        mWeekView.notifyDatasetChanged();
        if(progressDialog != null)
            progressDialog.dismiss();

    }

    /**
     * Uses Integer.parseInt as the test, so "", null, text and numbers outside the int range all
     * return false, and such searches are treated as text.
     */
    public static boolean isInteger(String string) {
        try {
            Integer.parseInt(string);
            return true;
        } catch (NumberFormatException | NullPointerException nfe) {
            return false;
        }
    }
    /**
     * Builds the detail dialog for a tapped event, with separate layouts for tasks (T and TT),
     * schedule slots (AG) and blocked periods (B). Buttons shown depend on permissions and on the
     * task's global status, and each button starts an editor, a request or a confirmation.
     */
    private void showDialog(final Activity activity, final Calendar startTime, final Calendar endTime, String title, final HashMap<String,String> taskDetails, final WeekViewEvent event) {
        dialog = new Dialog(activity);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.info_dialog);
        TextView textData = (TextView) dialog.findViewById(R.id.textViewData);
        TextView textHora = (TextView) dialog.findViewById(R.id.textViewHora);
        TextView textTitulo = (TextView) dialog.findViewById(R.id.textViewTitulo);
        LinearLayout linearLayoutTaskDetails = (LinearLayout) dialog.findViewById(R.id.linearLayoutTaskDetails);
        LinearLayout linearLayoutAGDetails = (LinearLayout) dialog.findViewById(R.id.linearLayoutAGDetails);
        LinearLayout linearLayoutAGOptions = (LinearLayout) dialog.findViewById(R.id.linearLayoutCorrect);
        TextView textNomeSocio = (TextView) dialog.findViewById(R.id.textViewNomeSocio);
        TextView textNumSocio = (TextView) dialog.findViewById(R.id.textViewNumSocio);
        TextView textGestor = (TextView) dialog.findViewById(R.id.textViewGestor);
        TextView textStatus = (TextView) dialog.findViewById(R.id.textViewStatus);
        TextView textResponsavel = (TextView) dialog.findViewById(R.id.textViewDialog);
        TextView textStatusConfirmacao = (TextView) dialog.findViewById(R.id.textViewStatusConfirmacao);
        Button buttonEditar = (Button) dialog.findViewById(R.id.buttonEditar);
        buttonEditar.setText(R.string.VirtualGymCalendarActivity_13);
        buttonEditar.setBackgroundColor(getResources().getColor(R.color.buttonEditarColor));
        Button buttonFinalizar = (Button) dialog.findViewById(R.id.buttonFinalizar);
        buttonFinalizar.setText(R.string.VirtualGymCalendarActivity_14);
        buttonFinalizar.setBackgroundColor(getResources().getColor(R.color.buttonFinalizarColor));
        Button buttonCancelar = (Button) dialog.findViewById(R.id.buttonCancelar);
        buttonCancelar.setText(R.string.VirtualGymCalendarActivity_15);
        buttonCancelar.setBackgroundColor(getResources().getColor(R.color.buttonCancelarColor));
        Button buttonReabrir = (Button) dialog.findViewById(R.id.buttonReOpen);
        buttonReabrir.setText(R.string.VirtualGymCalendarActivity_16);
        buttonReabrir.setBackgroundColor(getResources().getColor(R.color.buttonFinalizarColor));

        Button buttonEditAG = (Button) dialog.findViewById(R.id.buttonEditarAG);
        buttonEditAG.setText(R.string.VirtualGymCalendarActivity_17);
        buttonEditAG.setBackgroundColor(getResources().getColor(R.color.buttonEditarColor));

        Button buttonDeleteAG = (Button) dialog.findViewById(R.id.buttonDeleteAG);
        buttonDeleteAG.setText(R.string.VirtualGymCalendarActivity_18);
        buttonDeleteAG.setBackgroundColor(getResources().getColor(R.color.buttonCancelarColor));
        Button buttonMostrarInquerito = (Button) dialog.findViewById(R.id.buttonCheckInquiry);
        buttonMostrarInquerito.setText(R.string.VirtualGymCalendarActivity_33);
        buttonMostrarInquerito.setBackgroundColor(getResources().getColor(R.color.grey_button));
        ImageView imageViewSendNotification = (ImageView) dialog.findViewById(R.id.imageViewSendNotification);
        ImageView clientMenu = (ImageView) dialog.findViewById(R.id.imageViewClientMenu);
        // Task buttons are configured first; later code here can still change the visibility of
        // the edit and delete buttons.
        if(taskDetails.get("type").equals("T") || taskDetails.get("type").equals("TT")) {
            configTaskDialogButtons(taskDetails,buttonEditar,buttonFinalizar,buttonCancelar,buttonReabrir,buttonMostrarInquerito,imageViewSendNotification,clientMenu,linearLayoutAGOptions,dialog);
        }
        else {
            imageViewSendNotification.setVisibility(View.GONE);
        }
        // Long date with the weekday, day, month name and year, in the default Locale set from
        // RestClient.lang.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE ',' dd 'de' MMMM 'de' yyyy");
        SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm");
        textData.setText(sdf.format(startTime.getTime()));
        textHora.setText(sdf3.format(startTime.getTime()) + " - " + sdf3.format(endTime.getTime()));

        // Stays 0 for events without tipoTarefa, so the task-only checks below do not treat them
        // as a specific status.
        int fk_idStatusGlobalTarefas = 0;
        String titulo = "";
        // Only tasks carry tipoTarefa. Their title gets a suffix for statuses 2, 3 and 4 and none
        // for 1.
        if (taskDetails.containsKey("tipoTarefa")) {
            titulo = taskDetails.get("tipoTarefa");
            fk_idStatusGlobalTarefas = Integer.parseInt(taskDetails.get("fk_idStatusGlobalTarefas"));
            if(fk_idStatusGlobalTarefas == 2) {
                titulo = titulo+getString(R.string.VirtualGymCalendarActivity_19);
            }
            else if(fk_idStatusGlobalTarefas == 3) {
                titulo = titulo+getString(R.string.VirtualGymCalendarActivity_21);
            }
            else if(fk_idStatusGlobalTarefas == 4) {
                titulo = titulo+getString(R.string.VirtualGymCalendarActivity_20);
            }
            textTitulo.setText(titulo);
        }
        else {
            textTitulo.setText(taskDetails.get("tipoHorario"));
        }

        // Slots show the suggestions button when addSugestionBubble was set, and show edit and
        // remove buttons according to the slot type's permission and day limit.
        if (taskDetails.get("type").equals("AG")) {
            Button buttonSugestions = (Button) dialog.findViewById(R.id.buttonViewSugestions);
            if(taskDetails.containsKey("addSugestionBubble")) {
                buttonSugestions.setVisibility(View.VISIBLE);
                buttonSugestions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(),VirtualGymPTListOfReservationsActivity.class);
                        String dataInicio = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startTime.getTime());
                        String ginasioActual = prefs.getString("ginasioActual", "");
                        String fk_idGinasio = prefs.getString(ginasioActual, "");

                        // Slot length in minutes, for example 10:00 to 11:30 gives 90.
                        long difference = (endTime.getTime().getTime() - startTime.getTime().getTime())/60000;

                        intent.putExtra("dataInicio",dataInicio);
                        intent.putExtra("duracao", (int)difference);
                        intent.putExtra("idGinasio", fk_idGinasio);
                        intent.putExtra("tiposHorario", taskDetails.get("idtipoHorario"));
                        intent.putExtra("fromCalendar", 1);
                        startActivityForResult(intent, ConstantsNew.PRE_RESERVES_REQUEST_CODE);
                    }
                });
            }
            else
                buttonSugestions.setVisibility(View.GONE);

            // Slots use the schedule layout: schedule type plus employee nickname, with the slot's
            // own titulo as the title.
            linearLayoutTaskDetails.setVisibility(View.GONE);

            linearLayoutAGDetails.setVisibility(View.VISIBLE);
            textResponsavel.setText(taskDetails.get("tipoHorario") + getString(R.string.do_string_label) + taskDetails.get("nickname"));
            textTitulo.setText(taskDetails.get("titulo"));
            // Finds the permissions of this slot's type; with duplicate ids the last match wins.
            Filtro t = null;
            for (Filtro key : filtrosDispKeys) {
                if (key.id == Integer.parseInt(taskDetails.get("idtipoHorario"))) {
                    t = key;
                }
            }
            // Editing is allowed only from midnight of today minus editTime days onward. With
            // editTime 2 on the 10th, a slot starting on the 8th at 00:00 or later can be edited,
            // and one on the 7th cannot.
            if (t.edit) {

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar c = Calendar.getInstance();
                // The day limit is applied backwards from today and then cut to midnight by
                // formatting as yyyy-MM-dd and parsing back with 00:00:00.
                c.add(Calendar.DATE, t.editTime * -1);
                Date finalDate = c.getTime();
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");

                String daData = sdf2.format(finalDate);
                daData += " 00:00:00";
                Date dataInicio = startTime.getTime();
                Date date2 = null;
                try {
                    date2 = df.parse(daData);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Only slots starting before the cutoff lose the button; later and future slots
                // keep it.
                if (dataInicio.before(date2)) {
                    buttonEditAG.setVisibility(View.GONE);
                } else {
                    buttonEditAG.setVisibility(View.VISIBLE);
                }
            } else {
                buttonEditAG.setVisibility(View.GONE);
            }

            // Removal follows the same cutoff rule with removeTime in place of editTime.
            if (t.remove) {

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, t.removeTime * -1);
                Date finalDate = c.getTime();
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");

                String daData = sdf2.format(finalDate);
                daData += " 00:00:00";
                Date dataInicio = startTime.getTime();
                Date date2 = null;
                try {
                    date2 = df.parse(daData);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (dataInicio.before(date2)) {
                    buttonDeleteAG.setVisibility(View.GONE);
                } else {
                    buttonDeleteAG.setVisibility(View.VISIBLE);
                }
            } else {
                buttonDeleteAG.setVisibility(View.GONE);
            }
        } else if (taskDetails.get("type").equals("T") || taskDetails.get("type").equals("TT")) {
            // Tasks show member, manager, responsible employee and confirmation status. Temporary
            // tasks hide the member number, the manager and the confirmation line.
            linearLayoutTaskDetails.setVisibility(View.VISIBLE);
            linearLayoutAGDetails.setVisibility(View.GONE);
            textNumSocio.setText("Nº de sócio: " + taskDetails.get("numSocio"));
            // Temporary tasks keep the name but hide the member number.
            if(taskDetails.get("type").equals("TT")) {
                textNumSocio.setVisibility(View.GONE);
            }
            // A name of " - " means the task has no member name, so the name line is hidden.
            if (taskDetails.get("nome").equals(" - ")) {
                textNomeSocio.setVisibility(View.GONE);
            } else {
                textNomeSocio.setText(taskDetails.get("nome"));
            }
            textGestor.setText(String.format(getString(R.string.VirtualGymCalendarActivity_22), taskDetails.get("gestor")));

            if(taskDetails.get("type").equals("TT")) {
                textGestor.setVisibility(View.GONE);
            }
            // Status 3 leaves the status line without the task status text and its colour.
            if (fk_idStatusGlobalTarefas != 3) {
                textStatus.setText("Tarefa " + taskDetails.get("statusTarefa"));
                String r = taskDetails.get("corTarefa").replace("rgb(", "").replace(")", "").split(",")[0];
                r = r.replace(" ", "");
                String g = taskDetails.get("corTarefa").replace("rgb(", "").replace(")", "").split(",")[1];
                g = g.replace(" ", "");
                String b = taskDetails.get("corTarefa").replace("rgb(", "").replace(")", "").split(",")[2];
                b = b.replace(" ", "");

                textStatus.setTextColor(Color.rgb(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b)));
            }
            textResponsavel.setText(String.format(getString(R.string.VirtualGymCalendarActivity_23), taskDetails.get("responsavel")));
            // Confirmation statuses 1, 2 and 3 each show their own text; any other value leaves
            // the line as the layout defines it.
            String daStatus = taskDetails.get("idConfirmacao");
            if (daStatus.equals("1")) {
                textStatusConfirmacao.setVisibility(View.VISIBLE);
                textStatusConfirmacao.setText(R.string.VirtualGymCalendarActivity_24);
            }
            if (daStatus.equals("2")) {
                textStatusConfirmacao.setVisibility(View.VISIBLE);
                textStatusConfirmacao.setText(R.string.VirtualGymCalendarActivity_25);
            }
            if (daStatus.equals("3")) {
                textStatusConfirmacao.setVisibility(View.VISIBLE);
                textStatusConfirmacao.setText(R.string.VirtualGymCalendarActivity_26);
            }
            if(taskDetails.get("type").equals("TT")) {
                textStatusConfirmacao.setVisibility(View.GONE);
            }
        } else {
            // Blocked periods reuse the schedule layout and always show edit and delete; no
            // permission check applies to them here.
            if(taskDetails.get("type").equals("B")) {
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.VISIBLE);
                textResponsavel.setText(taskDetails.get("tipoHorario"));
                buttonDeleteAG.setVisibility(View.VISIBLE);
                buttonEditAG.setVisibility(View.VISIBLE);
            }
            else {
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.GONE);
            }
        }
        // Opens the task editor in edit mode with request code 500, passing the task's fields.
        // onActivityResult reloads the week on result 101.
        buttonEditar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(getContext(), VirtualGymTaskEditorActivity.class);
                mainIntent.putExtra("edit", true);
                mainIntent.putExtra("idTarefa", Integer.parseInt(taskDetails.get("idTarefa")));
                Integer id;
                // Temporary task ids carry the TEMP_TASK offset in the event, so it is subtracted
                // before the id goes to the editor. The put below replaces the earlier idTarefa
                // value.
                if(taskDetails.get("type").equals("TT")) {
                    id = Integer.parseInt(taskDetails.get("idTarefa"));
                    id -= TEMP_TASK_ID_CORRETION;
                    mainIntent.putExtra("idTarefa", id);
                }
                else {
                    mainIntent.putExtra("idTarefa", Integer.parseInt(taskDetails.get("idTarefa")));
                }
                mainIntent.putExtra("idTipoTarefa", Integer.parseInt(taskDetails.get("idTipoTarefa")));
                mainIntent.putExtra("numSocio", Integer.parseInt(taskDetails.get("numSocio")));
                mainIntent.putExtra("data_tarefa", taskDetails.get("data_tarefa"));
                mainIntent.putExtra("hora_tarefa", taskDetails.get("hora_tarefa"));
                mainIntent.putExtra("dataFimTarefa", taskDetails.get("dataFinalTarefa"));
                mainIntent.putExtra("fk_idGinasio", Integer.parseInt(taskDetails.get("fk_idGinasio")));
                mainIntent.putExtra("type", taskDetails.get("type"));
                mainIntent.putExtra("numFuncionarioResponsavel", Integer.parseInt(taskDetails.get("numFuncionarioResponsavel")));
                // The detail dialog is closed right after the editor is launched.
                startActivityForResult(mainIntent, 500);
                dialog.dismiss();

            }
        });
        // Opens the task closing screen with request code 600; onActivityResult reloads the week
        // on result 601.
        buttonFinalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent closeTaskWebViewIntent = new Intent(
                        getActivity().getApplicationContext(), VirtualGymWebCloseTask.class);
                closeTaskWebViewIntent.putExtra("idTarefa", taskDetails.get("idTarefa"));
                startActivityForResult(closeTaskWebViewIntent, 600);
                dialog.dismiss();
            }
        });
        // Asks for confirmation before cancelling. On yes, cancelTask sends the request and the
        // week key is saved in preferences, and onResume uses it to reload that week.
        buttonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(
                        getActivity());
                // Not cancellable, so the choice must be made with yes or no.
                alertDialog.setCancelable(false);
                alertDialog
                        .setTitle(R.string.VirtualGymCalendarActivity_27);
                alertDialog
                        .setMessage(R.string.VirtualGymCalendarActivity_28);
                alertDialog.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                try {
                                    cancelTask(taskDetails);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Records the task's year followed by its week number, the key of
                                // the week caches. onResume removes that key from the filtered
                                // cache.
                                String reloadKey = startTime.get(Calendar.YEAR)+""+startTime.get(Calendar.WEEK_OF_YEAR);
                                prefs.edit().putString("reloadMounth" , reloadKey).commit();
                                dialog.dismiss();
                            }
                        });
                alertDialog.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        });
                alertDialog.create().show();
            }
        });
        // Opens the creation activity in edit mode with request code 300 for a slot or a block.
        // The offsets are removed from the ids, and blocks also pass their joined employee,
        // task-type and schedule-type lists.
        buttonEditAG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (taskDetails.get("type").equals("AG")) {
                    // Every employee is serialised, whatever their active flag, but the list is
                    // only attached when the slot type's editInt is 2.
                    JSONArray arrayFunc = new JSONArray();
                    for (Filtro dtt : filtrosFuncKeys) {

                        JSONObject ob = new JSONObject();
                        try {
                            ob.put("id", dtt.id);
                            ob.put("desc", dtt.desc);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        arrayFunc.put(ob);
                    }
                    // Picks the slot type's permissions to pass editTime as maxDays; with
                    // duplicate ids the last match wins.
                    Filtro t = null;
                    for (Filtro key : filtrosDispKeys) {
                        if (key.id == Integer.parseInt(taskDetails.get("idtipoHorario"))) {
                            t = key;
                        }
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Intent intent = new Intent(getContext(), VirtualGymCreateEventActivity.class);
                    intent.putExtra("dateInitial", sdf.format(event.getStartTime().getTime()));
                    intent.putExtra("dateFinal", sdf.format(event.getEndTime().getTime()));
                    intent.putExtra("fk_idTipoHorario", event.getTaskDetails().get("idtipoHorario"));
                    intent.putExtra("TipoHorario", event.getTaskDetails().get("tipoHorario"));
                    // The slot's server id is the event id minus the DISP offset.
                    intent.putExtra("id", String.valueOf(event.getId() - DISP_ID_CORRETION));
                    intent.putExtra("numFuncionario", event.getTaskDetails().get("numFuncionarioResponsavel"));
                    intent.putExtra("titulo", event.getTaskDetails().get("titulo"));
                    intent.putExtra("observacoes", event.getTaskDetails().get("observacoes"));
                    intent.putExtra("maxDays", t.editTime);
                    // Without editInt 2 the editor receives no employee array.
                    for (Filtro key : filtrosDispKeys) {

                        if (key.id == Integer.parseInt(event.getTaskDetails().get("idtipoHorario")))
                            if (key.editInt == 2) {
                                intent.putExtra("arrayFunc", arrayFunc.toString());
                            }
                    }
                    intent.putExtra("edit", true);
                    startActivityForResult(intent, 300);
                }
                else if (taskDetails.get("type").equals("B")) {
                    // Blocked periods are edited in the same activity, with the block flag and the
                    // BLOCK offset removed from the id.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Intent intent = new Intent(getContext(), VirtualGymCreateEventActivity.class);
                    intent.putExtra("dateInitial", sdf.format(event.getStartTime().getTime()));
                    intent.putExtra("dateFinal", sdf.format(event.getEndTime().getTime()));
                    intent.putExtra("fk_idTipoHorario", event.getTaskDetails().get("idtipoHorario"));
                    intent.putExtra("TipoHorario", event.getTaskDetails().get("tipoHorario"));
                    intent.putExtra("id", String.valueOf(event.getId() - BLOCK_ID_CORRETION));
                    intent.putExtra("titulo", event.getTaskDetails().get("titulo"));
                    intent.putExtra("observacoes", event.getTaskDetails().get("observacoes"));
                    intent.putExtra("employees", event.getTaskDetails().get("employees"));
                    intent.putExtra("taskTypes", event.getTaskDetails().get("taskTypes"));
                    intent.putExtra("scheduleTypes", event.getTaskDetails().get("scheduleTypes"));
                    intent.putExtra("edit", true);
                    // onActivityResult reloads the week for request 300 with result 101.
                    intent.putExtra("block", true);
                    startActivityForResult(intent, 300);
                }
                dialog.dismiss();
            }
        });
        // Slots are removed through deleteEvent and blocks through deleteBlock; each closes the
        // detail dialog itself.
        buttonDeleteAG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (taskDetails.get("type").equals("AG")) {
                    deleteEvent(event);
                }
                else if (taskDetails.get("type").equals("B")) {
                    try {
                        deleteBlock(event);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        // The inquiry button is only made visible for status 2, by configTaskDialogButtons.
        buttonMostrarInquerito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent checkInquiryIntent = new Intent(getContext(), GenericWebView.class);
                // Started with FLAG_ACTIVITY_NEW_TASK and without a result, so returning from it
                // does not reload the week.
                checkInquiryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                checkInquiryIntent.putExtra("idTarefas", taskDetails.get("idTarefa"));
                startActivity(checkInquiryIntent);
            }
        });
        dialog.show();
    }
    /**
     * Removes a schedule slot by sending it to saveHorarioFuncionario as a one-element array with
     * status "removed". On success the server's message is shown and the visible week is reloaded.
     */
    public void deleteEvent(WeekViewEvent event) {

        // Converts the event id back to the slot's server id by subtracting the DISP offset.
        final String idTask = String.valueOf(event.getId() - DISP_ID_CORRETION);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String start = sdf.format(event.getStartTime().getTime());
        String end = sdf.format(event.getEndTime().getTime());
        JSONArray data1 = new JSONArray();
        JSONObject ob = new JSONObject();
        String ginasioActual = prefs.getString("ginasioActual", "");
        String fk_idGinasio = prefs.getString(ginasioActual, "");

        try {
            ob.put("fk_idGinasio", fk_idGinasio);
            // The slot's current times, type, title, notes and employee are sent along with the
            // removed status.
            ob.put("status", "removed");
            ob.put("fk_idTipoHorario", event.getTaskDetails().get("idtipoHorario"));
            ob.put("TipoHorario", event.getTaskDetails().get("tipoHorario"));
            ob.put("start", start);
            ob.put("end", end);
            ob.put("titulo", event.getTaskDetails().get("titulo"));
            ob.put("observacoes", event.getTaskDetails().get("observacoes"));
            ob.put("numFuncionario", event.getTaskDetails().get("numFuncionarioResponsavel"));
            ob.put("id", idTask);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        data1.put(ob);
        StringEntity entity = new StringEntity(data1.toString(), "UTF-8");
        // The role comes from cod_cargo, or from cargo when cod_cargo is empty.
        String codCargo = prefs.getString("cod_cargo", "");
        if(codCargo.equals("")) {
            codCargo = prefs.getString("cargo", "");
        }
        String fk_numFuncionario = prefs.getString("numFuncionario", "");
        // The role travels in the query string, so it is URL-encoded; the single-argument encode
        // uses the platform default charset.
        codCargo = URLEncoder.encode(codCargo);
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken","accessToken");
        // The assigning employee and role go in the URL, and the slot array goes as the JSON body.
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=saveHorarioFuncionario&fk_numFuncionarioAtribuidor=" + fk_numFuncionario + "&role=" + codCargo, entity, new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(int r, Header[] headers, byte[] bytes) {


                String answer = "";
                try {
                    answer = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(answer);
                    // A token problem records request 8 with this event, so onTokenChange can call
                    // deleteEvent again.
                    if(jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                        requestToReload = 8;
                        eventToReload = event;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jResponse = new JSONObject(answer);

                    // The success flag arrives as a string and is parsed to an int; anything other
                    // than 1 shows the generic failure text.
                    int successFlag = Integer.parseInt(jResponse.getString("successSaveHorarioFuncionario"));
                    if (successFlag == 1) {


                        showAlertDialogMessage(jResponse.getString("title"),jResponse.getString("message"));
                        // The deleted slot may still be cached for the visible week, so that week
                        // is fetched again.
                        Calendar c = mWeekView.getFirstVisibleDay();
                        Integer week = c.get(Calendar.WEEK_OF_YEAR);
                        String reloadKey = c.get(Calendar.YEAR)+""+week;
                        eventsFiltered.remove(reloadKey);
                        mWeekView.notifyDatasetChanged();


                    } else {

                        showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29),
                                getString(R.string.VirtualGymCalendarActivity_30));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29),
                            getString(R.string.VirtualGymCalendarActivity_30));
                }
            }

            @Override
            public void onFailure(int r, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29),
                        getString(R.string.VirtualGymCalendarActivity_30));
            }
        });

        // The detail dialog is closed right away, without waiting for the response.
        dialog.dismiss();
    }
    /**
     * Removes a blocked period by sending an updateScheduleRestrictions request that sets the
     * block's restriction status to "3". The body also carries the gym, assigning employee,
     * override 0 and role.
     */
    public void deleteBlock(WeekViewEvent event) throws JSONException {

        JSONObject ob = new JSONObject();

        String ginasioActual = prefs.getString("ginasioActual", "");
        String fk_idGinasio = prefs.getString(ginasioActual, "");
        // A missing employee number is sent as "1".
        String fk_numFuncionario = prefs.getString("numFuncionario", "1");
        String codCargo = prefs.getString("cod_cargo", "");
        if(codCargo.equals("")) {
            codCargo = prefs.getString("cargo", "");
        }

        ob.put("fk_idGinasio", fk_idGinasio);
        ob.put("fk_numFuncionarioAtribuidor", fk_numFuncionario);
        // override is always sent as 0 from this screen.
        ob.put("override", 0);
        ob.put("role", codCargo);

        // The restrictions array holds one entry with the block's server id, the event id minus
        // the BLOCK offset.
        JSONArray uptArray = new JSONArray();
        JSONObject upt = new JSONObject();
        upt.put("id",String.valueOf(event.getId() - BLOCK_ID_CORRETION));
        // Status "3" is what this request sends to remove a block.
        upt.put("status","3");
        uptArray.put(upt);
        ob.put("restrictions", uptArray);
        StringEntity entity = new StringEntity(ob.toString(), "UTF-8");
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken","accessToken");
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=updateScheduleRestrictions", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int r, Header[] headers, byte[] bytes) {


                String answer = "";
                try {
                    answer = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(answer);
                    if(jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                        requestToReload = 9;
                        eventToReload = event;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jResponse = new JSONObject(answer);

                    // Only a success flag of 1 shows the server message and reloads the visible
                    // week.
                    int successFlag = Integer.parseInt(jResponse.getString("successUpdateScheduleRestrictions"));
                    if (successFlag == 1) {


                        showAlertDialogMessage(jResponse.getString("title"),jResponse.getString("message"));
                        Calendar c = mWeekView.getFirstVisibleDay();
                        Integer week = c.get(Calendar.WEEK_OF_YEAR);
                        String reloadKey = c.get(Calendar.YEAR)+""+week;
                        eventsFiltered.remove(reloadKey);
                        mWeekView.notifyDatasetChanged();


                    } else {

                        showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29),
                                getString(R.string.VirtualGymCalendarActivity_30));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29),
                            getString(R.string.VirtualGymCalendarActivity_30));
                }

            }

            @Override
            public void onFailure(int r, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29),
                        getString(R.string.VirtualGymCalendarActivity_30));
            }
        });

        // The detail dialog is closed right away, without waiting for the response.
        dialog.dismiss();
    }

    /**
     * Force-closes a task via forceToCloseTask. The body carries the close status from
     * getStatusTask and the assigning employee. On success the visible week is reloaded.
     */
    private void cancelTask(final HashMap<String,String> taskDetails) throws JSONException {

        // Always creates a new progress dialog, replacing the shared field.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymCalendarActivity_31));
        JSONObject obj = new JSONObject();
        int  idTarefa = Integer.parseInt(taskDetails.get("idTarefa"));
        // The close status depends on whether the task date is before today; see getStatusTask.
        obj.put("fk_idStatusTask", getStatusTask(taskDetails));

        // Temporary tasks are flagged with isTempTask and sent without the TEMP_TASK offset.
        if(taskDetails.get("type").equals("TT")) {
            obj.put("isTempTask", 1);
            idTarefa = idTarefa - TEMP_TASK_ID_CORRETION;
        }
        String fk_numFuncionario = prefs.getString("numFuncionario", " - ");
        obj.put("numFuncionarioAtribuidor", fk_numFuncionario);
        StringEntity entity = new StringEntity(obj.toString(), "UTF-8");
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken","accessToken");
        // The task id goes in the query string and the other fields in the JSON body.
        RestClient.postJson(getActivity(), Constants.BASE_URL, "apiTasks.php?method=forceToCloseTask&idTarefa=" + idTarefa, entity, new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(int r, Header[] headers, byte[] bytes) {


                String answer = "";
                try {
                    answer = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(answer);
                    // A token problem records request 7 with these task details, so onTokenChange
                    // can call cancelTask again.
                    if(jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                        requestToReload = 7;
                        itemToReload = taskDetails;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The progress dialog is closed before the response is evaluated, on both success
                // and failure paths.
                if (progressDialog != null)
                    progressDialog.dismiss();
                try {
                    // Flag 1 shows the server's title and message, or a default text when no
                    // message is sent, then reloads the visible week. Flag 0 shows the server
                    // message or the communication error. Any other value shows nothing.
                    if (Integer.parseInt(new JSONObject(answer).getString("successForceToCloseTask")) == 1) {


                        if(new JSONObject(answer).has("message")) {
                            String todayString = "";
                            if (new JSONObject(answer).has("title")) {
                                todayString = new JSONObject(answer).getString("title");
                            }

                            showAlertDialogMessage(todayString,
                                    new JSONObject(answer).getString("message"));
                        }
                        else {
                            showAlertDialogMessage("",
                                    getString(R.string.VirtualGymCalendarActivity_32));
                        }

                        Calendar c = mWeekView.getFirstVisibleDay();
                        Integer week = c.get(Calendar.WEEK_OF_YEAR);
                        String reloadKey = c.get(Calendar.YEAR)+""+week;
                        eventsFiltered.remove(reloadKey);
                        mWeekView.notifyDatasetChanged();

                    } else if (Integer.parseInt(new JSONObject(answer).getString("successForceToCloseTask")) == 0) {


                        if(new JSONObject(answer).has("message")) {
                            String todayString = "";
                            if (new JSONObject(answer).has("title")) {
                                todayString = new JSONObject(answer).getString("title");
                            }

                            showAlertDialogMessage(todayString,
                                    new JSONObject(answer).getString("message"));
                        }
                        else {

                            showAlertDialogMessage(getString(R.string.no_comunication),
                                    getString(R.string.no_comunication_message));
                        }

                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication),
                            getString(R.string.no_comunication_message));
                }

            }

            @Override
            public void onFailure(int r, Header[] headers, byte[] bytes, Throwable throwable) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication),
                        getString(R.string.no_comunication_message));
            }
        });
    }
    /**
     * Compares dates only: today is cut to midnight by formatting and parsing as yyyy-MM-dd. A
     * task dated yesterday gives "6", and one dated today or later gives "7".
     */
    public String getStatusTask(HashMap<String,String> taskDetails) {
        // "6" when the task date is already past, "7" otherwise.
        Date today = Calendar.getInstance().getTime();
        // data_tarefa is expected as yyyy-MM-dd.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String todayString = sdf.format(today);
        Date date1 = null;
        Date date2 = null;
        try {
            date1 = sdf.parse(todayString);
            date2 = sdf.parse(taskDetails.get("data_tarefa"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The two dates are equal for a task dated today, so after() is false.
        if (date1.after(date2)) {
            return "6";
        } else {
            return "7";
        }
    }

    /**
     * Shows a one-button alert with the warning icon; the button only closes it.
     */
    private void showAlertDialogMessage(
            String title, String message) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // set title
        alertDialog.setTitle(title);
        // set dialog message
        alertDialog.setMessage(message);
        // The empty listener is enough because the dialog closes on its own when the button is
        // pressed.
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.create().show();

    }
    /**
     * Binds the calendar and search widgets, creates the shared progress dialog without showing
     * it, resets the detail dialog and select-all flags, and attaches the search listeners.
     */
    private void importarAssets(View view) {
        mWeekView = (WeekView) view.findViewById(R.id.weekView);

        // onCreateView runs this before getAllMobileFilters, which shows this dialog or replaces
        // it.
        progressDialog = new ProgressDialog(getActivity());
        dialog = null;
        selectAllDisp = false;
        selectAllTarefas = true;
        selectAllCargos = true;
        selectAllConfirm = true;
        selectAllFunc = true;
        textViewSearch = (TextView) view.findViewById(R.id.textViewSearch);

        linearLayoutInput = (LinearLayout) view.findViewById(R.id.linearLayoutInput);
        inputSearch = (EditText) view.findViewById(R.id.inputSearch);
        // The saved search is restored before the TextWatcher is attached, so restoring it does
        // not trigger filterEvents.
        inputSearch.setText(searchTerm);
        // Enter closes the keyboard and the search bar and applies the text; returning true
        // consumes the key.
        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    searchTerm = inputSearch.getText().toString();
                    linearLayoutInput.setVisibility(View.GONE);
                    filterEvents();
                    return true;
                }
                return false;
            }
        });
        // Every edit filters again, so the calendar follows the search as it is typed.
        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Runs filterEvents for every change, including the one made by the clean button.
            @Override
            public void afterTextChanged(Editable s) {
                searchTerm = s.toString();
                filterEvents();

            }
        });
        // Setting the text to "" fires afterTextChanged, which filters with an empty search and
        // restores every event that passes the filters.
        buttonClean = (Button) view.findViewById(R.id.buttonClean);
        buttonClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputSearch.setText("");
            }
        });
    }
    /**
     * Hides the soft keyboard for the focused view. When nothing has focus, the null window token
     * throws and the exception is only logged.
     */
    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // isAcceptingText is checked first, so hiding is skipped when the keyboard is not
            // taking input.
            if (imm.isAcceptingText())
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Shows a date-only picker starting at the first visible day and moves the calendar to the
     * chosen date on confirm.
     */
    public void showDatePicker() {

        // get date picker and time picker
        View dateTimeLayout = View.inflate(getActivity(), R.layout.date_time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        final Button buttonDate = (Button) dateTimeLayout.findViewById(R.id.buttonDate);
        final Button buttonHour = (Button) dateTimeLayout.findViewById(R.id.buttonHour);
        // The mode switch and the time picker are hidden, so only the date can be chosen.
        LinearLayout annoyingLayout = (LinearLayout) dateTimeLayout.findViewById(R.id.linearLayoutChooseMode);
        annoyingLayout.setVisibility(View.GONE);
        buttonDate.setVisibility(View.GONE);
        buttonHour.setVisibility(View.GONE);
        final DatePicker date_picker = (DatePicker) dateTimeLayout.findViewById(R.id.date_picker);
        final TimePicker time_picker = (TimePicker) dateTimeLayout.findViewById(R.id.time_picker);


        time_picker.setVisibility(View.GONE);
        buttonDate.setEnabled(false);
        buttonHour.setEnabled(true);
        date_picker.setVisibility(View.VISIBLE);
        time_picker.setVisibility(View.GONE);
        time_picker.setIs24HourView(true);
        // DatePicker months are zero-based like Calendar's, so the month is passed as is.
        Calendar c = mWeekView.getFirstVisibleDay();
        date_picker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
        buttonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonDate.setEnabled(false);
                buttonHour.setEnabled(true);
                date_picker.setVisibility(View.VISIBLE);
                time_picker.setVisibility(View.GONE);
            }
        });
        // Jumps to midnight of the chosen day; the time of day in the view is left to goToDate.
        dateTimeLayout.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePicker ddate_picker = (DatePicker) dateTimeLayout.findViewById(R.id.date_picker);
                // The picker's zero-based month goes straight into GregorianCalendar, which counts
                // months the same way.
                Calendar cc = new GregorianCalendar(ddate_picker.getYear(), ddate_picker.getMonth(), ddate_picker.getDayOfMonth(), 0, 0);
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                df.setTimeZone(cc.getTimeZone());
                mWeekView.goToDate(cc);

                alertDialog.dismiss();


            }
        });
        alertDialog.setView(dateTimeLayout);
        alertDialog.show();
    }

    /**
     * Unregisters from the token source so a later token change cannot call into a destroyed
     * fragment.
     */
    @Override
    public void onDestroy() {
        if (mAccessTokenUtilities != null)
            mAccessTokenUtilities.removeObserver(this);
        super.onDestroy();
    }

    /**
     * Receives the outcome of a token refresh. With 1, the recorded request is replayed with its
     * stored arguments and the record is cleared. Any other value logs the user out and opens the
     * login screen.
     */
    @Override
    public void onTokenChange(Integer i) {
        // A token arriving with no recorded request does nothing.
        if(i == 1) {
            if(requestToReload == null)
                return;
            // The checks are independent ifs; only one code is stored at a time, so at most one
            // request is replayed.
            if(requestToReload == 1) {
                getAllMobileFilters();
            }
            // Repeats the week load with the stored year and week, then clears them.
            if(requestToReload == 6) {
                if(yearToReload != null && monthToReload != null) {
                    getCalendarAndSchedule(yearToReload,monthToReload);
                }
                yearToReload = null;
                monthToReload = null;
            }
            if(requestToReload == 7) {
                if(itemToReload != null) {
                    try {
                        cancelTask(itemToReload);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                itemToReload = null;
            }
            if(requestToReload == 8) {
                if(eventToReload != null) {
                    deleteEvent(eventToReload);
                }
                eventToReload = null;
            }
            if(requestToReload == 9) {
                if(eventToReload != null) {
                    try {
                        deleteBlock(eventToReload);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                eventToReload = null;
            }
            if(requestToReload == 10) {
                if(itemToReload != null) {
                    try {
                        reopenTask(itemToReload);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                itemToReload = null;
            }

            // Cleared after the replay so the next token change does not repeat it.
            requestToReload = null;
        }
        else {
            // Logout: resets the ListaPlanoTreino singleton, removes the stored password, clears
            // the back stack to the login screen and finishes this activity.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            getContext().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).edit().remove("password").apply();
            Intent intent = new Intent(getContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Required by ManagerUtilities.Observer; this fragment takes no action on these callbacks.
     */
    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int i) {

    }

    /**
     * Long presses on existing events do nothing; only taps open the dialog.
     */
    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {

    }

    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem spinnerItem, ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem spinnerItem) {

    }


    /**
     * Reacts to a String published by the activity's observable, such as a new gym selection. It
     * reloads the filters for that context and empties both event caches.
     */
    public class NameObserver implements Observer {
        private String name;
        public NameObserver() {
            this.name = null;
        }
        /**
         * Data that is not a String is only logged.
         */
        @Override
        public void update(Observable observable, Object data) {

            System.out.println("updated para " + ((MainActivity)getActivity()).ms.s);
            if (data instanceof String) {
                // filterDone is cleared first, so the loads triggered by the notify below return
                // early until the new filters set it again.
                filterDone = false;
                this.name = (String) data;
                System.out.println("NameObserver: Name changed to " + name);


                // The request is asynchronous; the caches are cleared right after starting it, and
                // its response rebuilds the filters and triggers the first week load.
                getAllMobileFilters();
                events.clear();
                eventsFiltered.clear();
                mWeekView.notifyDatasetChanged();
                selectAllDisp = false;
                selectAllTarefas = true;
                selectAllCargos = true;
                selectAllConfirm = true;
                selectAllFunc = true;

            } else {
                System.out.println("NameObserver: Some other change to subject!");
            }
        }
    }
    /**
     * Reopens a task through tasksOperation with operationType 5. The single update item keeps the
     * task's date and hour and asks the server to validate the operation. On success the visible
     * week is reloaded; otherwise the server's title and message are shown.
     */
    private void reopenTask(final HashMap<String,String> taskDetails) throws JSONException {



        // Reuses the shared progress dialog when it is showing, and creates a new one otherwise.
        if (progressDialog == null)
            progressDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.wait_please_label));

        if (!progressDialog.isShowing())
            progressDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.wait_please_label));


        // operationType appears both in the top-level operation object and in the update item.
        JSONObject dataAnswer = new JSONObject();

        String numSocioAtribuidor = getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("numFuncionario", "");
        dataAnswer.put("numFuncionarioAtribuidor", numSocioAtribuidor);
        JSONObject options = new JSONObject();
        // 5 is the operation code this request sends to reopen a task.
        options.put("operationType", 5);
        dataAnswer.put("operation", options);


        JSONArray arrayUpdate = new JSONArray();
        JSONObject updateItem = new JSONObject();

        updateItem.put("fk_idTipoTarefa", taskDetails.get("idTipoTarefa"));
        updateItem.put("fk_numSocio", taskDetails.get("numSocio"));
        // Temporary tasks are sent without the TEMP_TASK offset and flagged by temporaryTask 1.
        updateItem.put("idTarefas", taskDetails.get("type").equals("TT") ? String.valueOf(Integer.parseInt(taskDetails.get("idTarefa")) - TEMP_TASK_ID_CORRETION) : taskDetails.get("idTarefa"));
        updateItem.put("numFuncionarioResponsavel", taskDetails.get("numFuncionarioResponsavel"));
        updateItem.put("operationType", 5);
        // 1 for temporary tasks, 0 for regular ones.
        updateItem.put("temporaryTask", taskDetails.get("type").equals("TT") ? 1 : 0);
        JSONObject toUpdate = new JSONObject();
        // The task keeps its current date and hour; only the operation changes.
        toUpdate.put("data_tarefa", taskDetails.get("data_tarefa"));
        toUpdate.put("hora_tarefa", taskDetails.get("hora_tarefa"));
        updateItem.put("toUpdate", toUpdate);
        // Asks the server to check the reopen before applying it.
        updateItem.put("validateTaskOperation", 1);
        arrayUpdate.put(updateItem);
        dataAnswer.put("updateTasksList", arrayUpdate);

        StringEntity entity = new StringEntity(dataAnswer.toString(), "UTF-8");
        RestClient.currentToken = getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // The JSON body goes to tasksOperation; no ids travel in the URL.
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiTasks.php?method=tasksOperation", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int responseCode, Header[] headers, byte[] bytes) {


                String answer = "";
                try {
                    answer = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(answer);
                    // A token problem records request 10 with these details, so onTokenChange can
                    // call reopenTask again.
                    if (jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                        requestToReload = 10;
                        itemToReload = taskDetails;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((MainActivity) getActivity(), getContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject response = new JSONObject(answer);
                    int successFlag = Integer.parseInt(response.getString("successTasksOperation"));
                    // The success flag is a string parsed to an int; only 1 reloads the visible
                    // week.
                    if (successFlag == 1) {

                        Calendar c = mWeekView.getFirstVisibleDay();
                        Integer week = c.get(Calendar.WEEK_OF_YEAR);
                        String reloadKey = c.get(Calendar.YEAR) + "" + week;
                        eventsFiltered.remove(reloadKey);
                        mWeekView.notifyDatasetChanged();
                        progressDialog.dismiss();
                    } else {
                        // A missing title or message throws here and falls to the generic
                        // communication error below.
                        showAlertDialogMessage(response.getString("title"), response.getString("message"));
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getContext().getString(R.string.no_comunication),
                            getContext().getString(R.string.no_comunication_message));
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(int responseCode, Header[] headers, byte[] bytes, Throwable throwable) {

                showAlertDialogMessage(getContext().getString(R.string.no_comunication),
                        getContext().getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }
    /**
     * Maps the server's permission integers: 1 and 2 allow, 0 and any other value deny.
     */
    public boolean convertIntToBool(Integer i) {
        if (i == 1 || i == 2)
            return true;
        return false;
    }

    /**
     * Sets which task buttons the detail dialog shows. It uses the task type's permissions,
     * whether the logged-in employee is the task's responsible, the task's global status and which
     * contact channels the member has. It also wires the notification, client menu and reopen
     * actions.
     */
    public void configTaskDialogButtons(final HashMap<String,String> taskDetails,Button buttonEditar,Button buttonFinalizar,Button buttonCancelar,Button buttonReabrir, Button buttonMostrarInquerito, ImageView imageViewSendNotification,ImageView clientMenu,LinearLayout linearLayoutCorrect,Dialog dialog) {

        // reopenTask: 0 never, 1 only for the responsible employee, 2 always
        buttonMostrarInquerito.setVisibility(View.GONE);
        // Finds the task type's permissions; with duplicate ids the last match wins.
        Filtro currentFIlter = null;
        for(Filtro ft : filtrosTarefasKeys) {
            if(ft.id == Integer.parseInt(taskDetails.get("idTipoTarefa"))) {
                currentFIlter = ft;
            }
        }

        // An unknown task type hides edit, finish and cancel and skips everything below, including
        // the notification, client menu and reopen setup.
        if(currentFIlter == null) {
            buttonCancelar.setVisibility(View.GONE);
            buttonFinalizar.setVisibility(View.GONE);
            buttonEditar.setVisibility(View.GONE);
            return;
        }

        // Edit: 2 lets anyone edit, 1 only the responsible employee (same employee number as
        // stored in preferences), 0 nobody.
        if(currentFIlter.editTaskHour == 2 || (currentFIlter.editTaskHour == 1 && taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", "")))) {
            buttonEditar.setVisibility(View.VISIBLE);
        }
        else {
            buttonEditar.setVisibility(View.GONE);
        }
        // Cancel follows the same 0, 1, 2 rule as edit.
        if(currentFIlter.cancelTask == 2 || (currentFIlter.cancelTask == 1 && taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", "")))) {
            buttonCancelar.setVisibility(View.VISIBLE);
        }
        else
            buttonCancelar.setVisibility(View.GONE);

        // Only the responsible employee may finish, and only regular tasks (type T), not temporary
        // ones.
        if (taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", ""))) {
            if(taskDetails.get("type").equals("T"))
                buttonFinalizar.setVisibility(View.VISIBLE);
            else
                buttonFinalizar.setVisibility(View.GONE);
        } else {
            buttonFinalizar.setVisibility(View.GONE);
        }
        // Counts the available contact channels: app, e-mail and phone. With none, the send button
        // is hidden.
        int sendNotification = 0;
        if(taskDetails.get("hasApp").equals("1"))
            sendNotification++;
        if(!taskDetails.get("email").equals(""))
            sendNotification++;
        if(!taskDetails.get("numeroTelemovel").equals(""))
            sendNotification++;
        if(sendNotification == 0) {
            imageViewSendNotification.setVisibility(View.GONE);
            imageViewSendNotification.setOnClickListener(null);
            // halve the right padding of the options row
            int daBefore = linearLayoutCorrect.getPaddingRight();
            // Halves the right padding of the options row, for example 40px becomes 20px. The
            // plain setPadding below runs after the relative version on every API level.
            int newHorizontalSpace = daBefore / 2;
            if (Build.VERSION.SDK_INT >= 17) {
                int daAfter = linearLayoutCorrect.getPaddingEnd() / 2;
                linearLayoutCorrect.setPaddingRelative(0, 0, daAfter, 0);
            }
            linearLayoutCorrect.setPadding(0, 0, newHorizontalSpace, 0);
        }
        else {
            imageViewSendNotification.setVisibility(View.VISIBLE);
            // Opens the channel chooser with the member's contacts and closes the detail dialog.
            imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationsUtilites.chooseNotificationToSend(getContext(), taskDetails.get("email"), taskDetails.get("numeroTelemovel"), taskDetails.get("hasApp"), Integer.parseInt(taskDetails.get("numSocio")));
                    dialog.dismiss();
                }
            });
        }

        // Opens the client menu for the task's member number through ManagerUtilities, with this
        // fragment as its observer.
        clientMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
                ManagerUtilities managerUtilities = new ManagerUtilities(getActivity(), layoutInflaterAndroid, VirtualGymCalendarActivity.this);
                managerUtilities.showClientMenu(Integer.parseInt(taskDetails.get("numSocio")));
            }
        });
        // Statuses 2, 3 and 4 hide edit, finish and cancel whatever the permissions say; only
        // status 1 keeps them.
        int fk_idStatusGlobalTarefas = Integer.parseInt(taskDetails.get("fk_idStatusGlobalTarefas"));
        // These hides run after the permission checks above, so they take precedence.
        if (fk_idStatusGlobalTarefas != 1) {
            buttonEditar.setVisibility(View.GONE);
            buttonFinalizar.setVisibility(View.GONE);
            buttonCancelar.setVisibility(View.GONE);
        }
        // Only status 2 shows the inquiry button, which was hidden at the start of this method.
        if(fk_idStatusGlobalTarefas == 2) {
            buttonMostrarInquerito.setVisibility(View.VISIBLE);
        }

        // Reopen is offered only for statuses 3 and 4. Permission 2 allows anyone, 1 only the
        // responsible employee, and 0 nobody.
        if (fk_idStatusGlobalTarefas != 1 && fk_idStatusGlobalTarefas != 2) {
            if (currentFIlter.reopenTask == 0) {
                buttonReabrir.setVisibility(View.GONE);
            }
            else if (currentFIlter.reopenTask == 1 && taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", ""))) {
                buttonReabrir.setVisibility(View.VISIBLE);
            }
            else if (currentFIlter.reopenTask == 2) {
                buttonReabrir.setVisibility(View.VISIBLE);
            }
            else {
                buttonReabrir.setVisibility(View.GONE);
            }
        } else {
            buttonReabrir.setVisibility(View.GONE);
        }

        // Asks for confirmation, then calls reopenTask with these task details; the dialog can be
        // dismissed without reopening.
        buttonReabrir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(
                        getContext());
                alertDialog.setTitle(R.string.CustomListViewTasksAdapter_1);

                alertDialog.setMessage(R.string.CustomListViewTasksAdapter_2);

                alertDialog.setCancelable(true);
                alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            reopenTask(taskDetails);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                android.support.v7.app.AlertDialog alertDialog1 = alertDialog.create();
                alertDialog1.show();
            }
        });

    }


}
