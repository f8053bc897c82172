/*
 * Books a gym member or a guest into a group class, makes a generic timed reservation, or posts a
 * task suggestion, depending on the "type" extra read in onCreate. onCreate copies the intent
 * extras into fields. One of three setup methods then decides which views show and installs the
 * add button's click handler. That handler builds a JSON body and posts it through RestClient
 * (addReservation, addGenericReservation or addSugestion). The asynchronous reply opens a dialog
 * that can't be cancelled; on success its Ok sets result 2001 or 2002 and finishes the activity.
 * The member-number field is served by an AutoCompleteSetup, and a chosen entry comes back through
 * itemChoosed.
 */
package com.syrevan.EVOCHealthClub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.EVOCHealthClub.library.AutoCompleteSetup;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.CustomAutoCompleteAdapter;
import com.syrevan.EVOCHealthClub.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's callback interface so that picking an autocomplete entry can fill the
 * member-number field.
 */
public class AddReservationActivity extends AppCompatActivity implements CustomAutoCompleteAdapter.AutoCompleteInterface {

    TextView textViewResponsavel, textViewData, textViewInicio, textViewFim, textViewNumSocio, textViewSocio, textViewNoClientFound, textViewObs;
    EditText editTextNumSocio, editTextObs, editTextSocio, editTextCount;
    /**
     * These hold the string extras, and each one becomes an empty string when its key is absent.
     * Setup only runs when extras were present, because an absent bundle leaves type empty and
     * closes the screen. So later calls such as tabhost.equals never meet null.
     */
    String data, inicio, fim, professor, dia, fk_idFuncionariosAtividadesGrupo, tabhost;
    /**
     * Full start timestamp, parsed with dateFormatDataBase, so it must match yyyy-MM-dd HH:mm:ss
     * or the parse fails.
     */
    String dataInicio;
    int fk_idGinasio, idTiposReserva;
    /**
     * Used only as the hint text of the repetition-count field.
     */
    int multipleReservationMax;
    /**
     * guest switches the form from a member number to a typed guest name and sends the fixed
     * member number 1000000. multipleReservation wraps the request in a repetition envelope.
     */
    boolean guest, multipleReservation;
    ProgressDialog progressDialog;
    Button buttonAddReservation;
    ListView listViewAutoCorrect;
    LinearLayout linearLayoutNumSocio, linearLayoutSocio, linearLayoutAutoCorrect, linearLayoutObs, linearLayoutCount;
    ProgressBar progressBarAddMoreItems;
    private SharedPreferences prefs;
    /**
     * Start times offered by the first spinner in generic mode; setUpToGenericReserves reads index
     * 0 at once, so it must be present and non-empty there.
     */
    ArrayList<String> listStartDates;
    /**
     * Current picks of the generic-mode spinners, seeded from index 0 and then kept in step by the
     * selection listeners.
     */
    String choosenDataInicio;
    int choosenDuration, choosenidOpcoesReserva;
    AutoCompleteSetup autoCompleteSetup;

    /**
     * Suggestion length in minutes, taken from VirtualGymCheckPtAvailability.durations.
     */
    int choosenSugestionsDuration, fk_idTipoTarefa;
    /**
     * calendarI is the suggestion start and calendarF is start plus choosenSugestionsDuration;
     * calendarI stays null until the first updateSugestionsLayout call.
     */
    Calendar calendarI, calendarF;
    String tiposHorario;
    /**
     * dateFormatDataBase handles full timestamps; the others split a timestamp into a date part or
     * an HH:mm part for requests and labels, all in the default locale.
     */
    private SimpleDateFormat dateFormatDataBase, dateFormatDateDataBase, dateFormatDateDisplay, dateFormatDateDisplayHour;
    private SimpleDateFormat simpleDateFormatDataBaseDate, simpleDateFormatDataBaseHour;


    /**
     * Binds every view field and builds the date formats; it must run after setContentView and
     * before any setup method, since those dereference these fields without checks.
     */
    public void importarAssets() {
        textViewResponsavel = (TextView) findViewById( R.id.textViewResponsavel );
        textViewData = (TextView) findViewById( R.id.textViewData );
        textViewInicio = (TextView) findViewById( R.id.textViewInicio );
        textViewFim = (TextView) findViewById( R.id.textViewFim );
        textViewNumSocio = (TextView) findViewById( R.id.textViewNumSocio );
        textViewSocio = (TextView) findViewById( R.id.textViewSocio );
        textViewObs = (TextView) findViewById( R.id.textViewObs );
        linearLayoutNumSocio = (LinearLayout) findViewById( R.id.linearLayoutNumSocio );
        linearLayoutSocio = (LinearLayout) findViewById( R.id.linearLayoutSocio );
        linearLayoutObs = (LinearLayout) findViewById( R.id.linearLayoutObs );
        editTextNumSocio = (EditText) findViewById( R.id.editTextNumSocio );
        editTextObs = (EditText) findViewById( R.id.editTextObs );
        editTextSocio = (EditText) findViewById( R.id.editTextSocio );
        buttonAddReservation = (Button) findViewById( R.id.buttonAddReservation );
        listViewAutoCorrect = (ListView) findViewById( R.id.listViewAutoCorrect );
        linearLayoutAutoCorrect = (LinearLayout) findViewById( R.id.linearLayoutAutoCorrect );
        progressBarAddMoreItems = (ProgressBar) findViewById( R.id.progressBarAddMoreItems );
        textViewNoClientFound = (TextView) findViewById( R.id.textViewNoClientFound );
        dateFormatDataBase = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        dateFormatDateDataBase = new SimpleDateFormat( "yyyy-MM-dd" );
        dateFormatDateDisplay = new SimpleDateFormat( "dd-MM-yyyy" );
        dateFormatDateDisplayHour = new SimpleDateFormat( "HH:mm" );
        simpleDateFormatDataBaseDate = new SimpleDateFormat( "yyyy-MM-dd" );
        simpleDateFormatDataBaseHour = new SimpleDateFormat( "HH:mm:ss" );
        editTextCount = (EditText) findViewById( R.id.editTextCount );
        linearLayoutCount = (LinearLayout) findViewById( R.id.linearLayoutCount );
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.add_reservation );

        // Masking keeps only the size bits; the size constants rise with screen size, so this test
        // puts both large and extra-large screens in landscape and smaller ones in portrait.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        } else {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }

        // These preferences supply numFuncionario, ginasioActual and accessToken to the requests
        // below.
        prefs = getSharedPreferences( "com.ovg_manager", MODE_PRIVATE );
        // Views must be bound before the extras decide which setup method touches them.
        importarAssets();

        Bundle extras = getIntent().getExtras();
        String menu = "";
        String type = "";
        if (extras != null) {
            if (extras.containsKey( "getSupportActionBarName" ))
                menu = extras.getString( "getSupportActionBarName" );

            if (extras.containsKey( "type" ))
                type = extras.getString( "type" );

            tabhost = extras.containsKey( "tabhost" ) ? extras.getString( "tabhost" ) : "";

            dia = extras.containsKey( "dia" ) ? extras.getString( "dia" ) : "";

            fk_idFuncionariosAtividadesGrupo = extras.containsKey( "fk_idFuncionariosAtividadesGrupo" )
                    ? extras.getString( "fk_idFuncionariosAtividadesGrupo" ) : "";

            // A missing boolean key counts as false.
            guest = extras.containsKey( "guest" ) && extras.getBoolean( "guest" );

            professor = extras.containsKey( "professor" ) ? extras.getString( "professor" ) : "";

            data = extras.containsKey( "data" ) ? extras.getString( "data" ) : "";

            inicio = extras.containsKey( "inicio" ) ? extras.getString( "inicio" ) : "";

            fim = extras.containsKey( "fim" ) ? extras.getString( "fim" ) : "";

            dataInicio = extras.containsKey( "dataInicio" ) ? extras.getString( "dataInicio" ) : "";

            fk_idGinasio = extras.containsKey( "fk_idGinasio" ) ? extras.getInt( "fk_idGinasio" ) : 0;

            idTiposReserva = extras.containsKey( "idTiposReserva" ) ? extras.getInt( "idTiposReserva" ) : 0;

            // listStartDates stays null when absent; only generic mode reads it.
            if (extras.containsKey( "listStartDates" ))
                listStartDates = (ArrayList<String>) extras.get( "listStartDates" );

            // Without this key the repetition-count field stays hidden and requests use their
            // single-reservation endpoints.
            multipleReservation = extras.containsKey( "multipleReservation" ) && extras.getBoolean( "multipleReservation" );

            multipleReservationMax = extras.containsKey( "multipleReservationMax" ) ? extras.getInt( "multipleReservationMax" ) : 0;

            fk_idTipoTarefa = extras.containsKey( "fk_idTipoTarefa" ) ? extras.getInt( "fk_idTipoTarefa" ) : 0;

            tiposHorario = extras.containsKey( "tiposHorario" ) ? extras.getString( "tiposHorario" ) : "";
        }

        // Without a type there is nothing to set up, so the screen closes and return skips the
        // action bar calls. An unrecognised type leaves the layout defaults and installs no click
        // handler.
        if (type.equals( "" )) {
            finish();
            return;
        } else if (type.equals( "GROUPCLASSES" )) {
            setUpToAddGroupClass();
        } else if (type.equals( "GENERICRESERVES" )) {
            setUpToGenericReserves();
        } else if (type.equals( "SUGESTIONS" )) {
            setUpSugestions();
        }

        // The title comes from the getSupportActionBarName extra and is empty when that key is
        // absent.
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setTitle( menu );
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen without setting a result, the same as cancelling.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * Shows the repetition-count field and hides the guest-name box itself. Each setup method
     * calls this last, so it overrides the earlier visibility choices for that box.
     */
    private void checkIfMultipleReservation() {
        if (multipleReservation) {
            linearLayoutCount.setVisibility( View.VISIBLE );
            editTextSocio.setVisibility( View.GONE );
            editTextCount.setHint( "Max: " + multipleReservationMax);
        }
    }

    /**
     * Group-class mode: fills the header lines from the extras and wires the button to
     * addReservation.
     */
    public void setUpToAddGroupClass() {

        // Only the text before the first " - " is shown, so "A - B" becomes "A"; a value without
        // the separator is shown whole.
        textViewResponsavel.setText( String.format( getString( R.string.VirtualGymDetailsGroupClasses_ClassesSector_11 ), professor.split( " - " )[0] ) );
        textViewData.setText( String.format( getString( R.string.VirtualGymDetailsGroupClasses_ClassesSector_12 ), data ) );
        textViewInicio.setText( String.format( getString( R.string.VirtualGymDetailsGroupClasses_ClassesSector_13 ), inicio ) );
        textViewFim.setText( String.format( getString( R.string.VirtualGymDetailsGroupClasses_ClassesSector_14 ), fim ) );
        textViewNumSocio.setText( R.string.VirtualGymDetailsGroupClasses_ClassesSector_15 );
        textViewSocio.setText( R.string.VirtualGymDetailsGroupClasses_ClassesSector_16 );
        textViewObs.setText( R.string.VirtualGymDetailsGroupClasses_ClassesSector_17 );

        // Guests type a name in the guest layout; members use the number field with autocomplete.
        if (guest) {
            linearLayoutNumSocio.setVisibility( View.GONE );
            linearLayoutSocio.setVisibility( View.VISIBLE );
        } else {
            linearLayoutNumSocio.setVisibility( View.VISIBLE );
            linearLayoutSocio.setVisibility( View.GONE );
            // Autocomplete is only built for members, since guests never see the number field.
            autoCompleteSetup = new AutoCompleteSetup( getApplicationContext(), editTextNumSocio, listViewAutoCorrect, linearLayoutAutoCorrect,
                    progressBarAddMoreItems, textViewNoClientFound, AddReservationActivity.this);
        }

        buttonAddReservation.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Empty fields become null, so addReservation leaves those keys out of the
                    // JSON.
                    String obs = null;
                    String socio = null;
                    if (editTextObs.getText().length() != 0)
                        obs = editTextObs.getText().toString();
                    if (editTextSocio.getText().length() != 0)
                        socio = editTextSocio.getText().toString();

                    // Validates the member number; an invalid one aborts the click
                    if (!guest) {
                        Integer.parseInt( editTextNumSocio.getText().toString() );
                    }

                    // Guests go out under member number 1000000 with their typed name; members
                    // send their own number and no guest name.
                    if (guest) {
                        addReservation( "1000000", true, obs, socio );
                    } else {
                        addReservation( editTextNumSocio.getText().toString(), false, obs, null );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } );
        checkIfMultipleReservation();
    }

    /**
     * Generic mode: the start time comes from a spinner of listStartDates, the length from a
     * duration spinner, and the button calls addGenericReservation.
     */
    public void setUpToGenericReserves() {

        textViewResponsavel.setVisibility( View.GONE );
        textViewFim.setVisibility( View.GONE );
        // The start label is left with an empty value because the spinner below supplies the time.
        textViewData.setText( "Data: " + data );
        textViewInicio.setText( String.format( getString( R.string.VirtualGymDetailsGroupClasses_ClassesSector_13 ), "" ) );

        if (guest) {
            linearLayoutNumSocio.setVisibility( View.GONE );
            linearLayoutSocio.setVisibility( View.VISIBLE );
        } else {
            linearLayoutNumSocio.setVisibility( View.VISIBLE );
            linearLayoutSocio.setVisibility( View.GONE );
            autoCompleteSetup = new AutoCompleteSetup( getApplicationContext(), editTextNumSocio, listViewAutoCorrect, linearLayoutAutoCorrect,
                    progressBarAddMoreItems, textViewNoClientFound, AddReservationActivity.this);
        }

        //=== INICIO - DATA ===//
        Spinner spinner = (Spinner) findViewById( R.id.spinner );
        spinner.setVisibility( View.VISIBLE );
        ArrayAdapter<String> adapter = new ArrayAdapter<String>( getApplicationContext(), R.layout.simple_spinner_item, listStartDates );

        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        spinner.setAdapter( adapter );
        // The choice is seeded with the first entry so a click works even if the listener never
        // fires; an absent or empty list makes this line throw.
        choosenDataInicio = listStartDates.get( 0 );

        spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                choosenDataInicio = listStartDates.get( position );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        } );
        //=== FIM - DATA ===//

        //=== INICIO - DURACAO ===//
        findViewById( R.id.linearLayoutDuration ).setVisibility( View.VISIBLE );
        Spinner spinner2 = (Spinner) findViewById( R.id.spinner2 );
        spinner2.setVisibility( View.VISIBLE );
        // The labels come from opcoesDuracaoListStatic, while the same position indexes
        // durationsListStatic and idOpcoesReservaListStatic. All three static lists must therefore
        // stay in the same order and have equal length.
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>( getApplicationContext(), R.layout.simple_spinner_item, VirtualGymGymReservationsFragment.opcoesDuracaoListStatic );

        adapter2.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        spinner2.setAdapter( adapter2 );
        // The first option is preselected, so its duration and option id are the defaults.
        choosenDuration = VirtualGymGymReservationsFragment.durationsListStatic.get( 0 );
        choosenidOpcoesReserva = VirtualGymGymReservationsFragment.idOpcoesReservaListStatic.get( 0 );

        spinner2.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                choosenDuration = VirtualGymGymReservationsFragment.durationsListStatic.get( position );
                choosenidOpcoesReserva = VirtualGymGymReservationsFragment.idOpcoesReservaListStatic.get( position );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        } );
        //=== FIM - DURACAO ===//

        if (guest) {
            linearLayoutNumSocio.setVisibility( View.GONE );
        } else {
            linearLayoutNumSocio.setVisibility( View.VISIBLE );
        }

        buttonAddReservation.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String obs = null;
                    String socio = null;
                    if (editTextObs.getText().length() != 0)
                        obs = editTextObs.getText().toString();
                    if (editTextSocio.getText().length() != 0)
                        socio = editTextSocio.getText().toString();

                    // Validates the member number; an invalid one aborts the click
                    if (!guest) {
                        Integer.parseInt( editTextNumSocio.getText().toString() );
                    }

                    if (guest) {
                        // dataInicio is parsed and reformatted only to keep its yyyy-MM-dd part;
                        // the chosen spinner string supplies the time.
                        addGenericReservation( 1000000, dateFormatDateDataBase.format( dateFormatDataBase.parse( dataInicio ) ), choosenDataInicio, choosenidOpcoesReserva, choosenDuration, obs, socio );
                    } else {
                        addGenericReservation( Integer.parseInt( editTextNumSocio.getText().toString() ), dateFormatDateDataBase.format( dateFormatDataBase.parse( dataInicio ) ), choosenDataInicio, choosenidOpcoesReserva, choosenDuration, obs, null );
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } );
        checkIfMultipleReservation();
    }

    /**
     * Suggestion mode: hides the time and duration widgets of the other modes and shows tappable
     * duration and time rows. It always uses the member-number field and calls addSugestion on
     * click.
     */
    public void setUpSugestions() {
        textViewData.setVisibility( View.VISIBLE );
        textViewResponsavel.setVisibility( View.GONE );
        textViewInicio.setVisibility( View.GONE );
        textViewFim.setVisibility( View.GONE );
        findViewById( R.id.linearLayoutDuration ).setVisibility( View.GONE );
        findViewById( R.id.spinner2 ).setVisibility( View.GONE );
        ((ImageView) findViewById( R.id.imageViewEditInicio )).setVisibility( View.GONE );
        linearLayoutSocio.setVisibility( View.GONE );

        // Two parallel lists, so the index a dialog returns maps straight to minutes: which 0 is
        // the first filter's descInt.
        final ArrayList<Integer> durationsInt = new ArrayList<>();
        final ArrayList<String> durationString = new ArrayList<>();
        for (VirtualGymCheckPtAvailability.Filter filter : VirtualGymCheckPtAvailability.durations) {
            durationsInt.add( filter.descInt );
            durationString.add( filter.descString );
        }
        RelativeLayout relativeLayoutDuration = (RelativeLayout) findViewById( R.id.relativeLayoutDuration );
        relativeLayoutDuration.setVisibility( View.VISIBLE );
        relativeLayoutDuration.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Picking an item stores its minutes and redraws the end time at once.
                AlertDialog.Builder builder = new AlertDialog.Builder( AddReservationActivity.this );
                builder.setTitle( "Escolha a duração" )
                        .setItems( durationString.toArray( new CharSequence[durationString.size()] ), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                choosenSugestionsDuration = durationsInt.get( which );
                                updateSugestionsLayout();
                            }
                        } );
                builder.create().show();
            }
        } );

        RelativeLayout relativeLayoutTime = (RelativeLayout) findViewById( R.id.relativeLayoutTime );
        relativeLayoutTime.setVisibility( View.VISIBLE );
        relativeLayoutTime.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker();
            }
        } );

        buttonAddReservation.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSugestion();
            }
        } );

        // Autocomplete is built here whatever the guest flag says, because suggestions always need
        // a member number.
        autoCompleteSetup = new AutoCompleteSetup( getApplicationContext(), editTextNumSocio, listViewAutoCorrect, linearLayoutAutoCorrect,
                progressBarAddMoreItems, textViewNoClientFound, AddReservationActivity.this);

        // The first call sets calendarI and the default duration, so the time picker and
        // addSugestion can rely on a non-null calendarI.
        updateSugestionsLayout();
    }

    /**
     * Lets the user change only the time of calendarI; the year, month and day are read from it
     * and kept.
     */
    public void showDateTimePicker() {
        final View dialogView = View.inflate( this, R.layout.time_picker, null );
        final AlertDialog alertDialog = new AlertDialog.Builder( this ).create();

        // Formatting then splitting yields the parts as numbers. For example, a month field of
        // "05" gives month 5, which is later turned back into Calendar's 0-based month 4.
        final String date = dateFormatDataBase.format( calendarI.getTime() );
        final int year = Integer.parseInt( date.split( " " )[0].split( "-" )[0] );
        final int month = Integer.parseInt( date.split( " " )[0].split( "-" )[1] );
        final int day = Integer.parseInt( date.split( " " )[0].split( "-" )[2] );

        final TimePicker timePicker = (TimePicker) dialogView.findViewById( R.id.time_picker );
        // setHour and setMinute need API 23; on older devices the picker opens at its own default
        // time instead of calendarI's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour( Integer.parseInt( date.split( " " )[1].split( ":" )[0] ) );
            timePicker.setMinute( Integer.parseInt( date.split( " " )[1].split( ":" )[1] ) );
        }
        timePicker.setIs24HourView( true ); // used to get rid of AM PM

        dialogView.findViewById( R.id.date_time_set ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePicker timePicker = (TimePicker) dialogView.findViewById( R.id.time_picker );
                // month - 1 restores Calendar's 0-based month. This constructor also sets seconds
                // to zero, so hora_tarefa later ends in ":00".
                GregorianCalendar date = new GregorianCalendar( year, month - 1, day,
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute() );
                // Replacing calendarI before the redraw makes the labels and the next addSugestion
                // use the new time.
                calendarI = date;

                updateSugestionsLayout();
                alertDialog.dismiss();
            }
        } );

        alertDialog.setView( dialogView );
        alertDialog.show();
    }

    /**
     * Recomputes the end time from calendarI and choosenSugestionsDuration and refreshes the
     * duration, date and time labels.
     */
    private void updateSugestionsLayout() {

        // Spells out the weekday and month names in the default locale for the date label.
        SimpleDateFormat dateFormat = new SimpleDateFormat( "EEEE, dd 'de' MMMM 'de' yyyy" );

        // Runs only on the first call: it takes the first listed duration and starts calendarI at
        // dataInicio. Later calls keep both choices.
        if (calendarI == null) {
            choosenSugestionsDuration = VirtualGymCheckPtAvailability.durations.get( 0 ).descInt;
            calendarI = Calendar.getInstance();
            try {
                calendarI.setTime( dateFormatDataBase.parse( dataInicio ) );
            } catch (ParseException e) {
                // keeps the current time when the start date can't be parsed
            }
        }

        // A fresh Calendar copies the start instant, so adding minutes doesn't move calendarI.
        calendarF = Calendar.getInstance();
        calendarF.setTime( calendarI.getTime() );
        // For example, a 10:30 start with 45 minutes gives 11:15, and the label reads "10:30 -
        // 11:15"; past midnight the end rolls over to the next day.
        calendarF.add( Calendar.MINUTE, choosenSugestionsDuration );

        ((TextView) findViewById( R.id.textViewDuration )).setText( String.valueOf( choosenSugestionsDuration ) + " min" );
        textViewData.setText( String.format( getString( R.string.VirtualGymDetailsGroupClasses_ClassesSector_12 ), dateFormat.format( calendarI.getTime() ) ) );
        ((TextView) findViewById( R.id.textViewTime )).setText( dateFormatDateDisplayHour.format( calendarI.getTime() ) + " - " + dateFormatDateDisplayHour.format( calendarF.getTime() ) );
    }

    /**
     * Posts one reservation between dataInicio plus horaInicio and that time plus duracao minutes.
     * In multiple mode it posts a repetition envelope to a different endpoint and reads a
     * different success key.
     */
    public void addGenericReservation(int numSocio, String dataInicio, String horaInicio, int idOpcoesReserva, int duracao, String observacoes, String nomeSocioConvidado) {
        String success = "successAddGenericReservation";
        String url = "apiCalendarAndSchedule.php?method=addGenericReservation";

        // Multiple mode changes both the endpoint and the response key checked in onSuccess.
        if (multipleReservation) {
            success = "successAddMultipleReservations";
            url = "apiImportInfo.php?method=addMultipleReservations";
        }

        progressDialog = new ProgressDialog( this );
        progressDialog.setMessage( getString( R.string.wait_please_label ) );
        progressDialog.show();

        // The date and time are joined and ":00" is appended before parsing, so horaInicio must be
        // HH:mm. A value that already has seconds fails to parse and the method ends without a
        // request.
        String dataInicioStr = dataInicio + " " + horaInicio;
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime( dateFormatDataBase.parse( dataInicioStr + ":00" ) );
        } catch (ParseException e) {
            return;
        }
        // End time is start plus duracao minutes, for example 09:30 plus 60 gives 10:30, formatted
        // with seconds.
        cal.add( Calendar.MINUTE, duracao );
        String dataFimStr = dateFormatDataBase.format( cal.getTime() );

        JSONObject jsonParams = new JSONObject();
        JSONObject mainObject = new JSONObject();

        try {
            jsonParams.put( "fk_numFuncionarioAtribuidor", prefs.getString( "numFuncionario", "" ) );
            jsonParams.put( "fk_numSocio", numSocio );
            jsonParams.put( "fk_idGinasio", fk_idGinasio );
            jsonParams.put( "ignoreTimingValidation", 1 );

            // The tab decides the mode: tag1 sends 1, tag2 sends 2, and any other tab leaves
            // modoReserva out.
            if (tabhost.equals( "tag1" )) {
                jsonParams.put( "modoReserva", 1 );
            } else if (tabhost.equals( "tag2" )) {
                jsonParams.put( "modoReserva", 2 );
            }

            // data_reserva goes out without seconds, while dataFimReserva carries them.
            jsonParams.put( "data_reserva", dataInicioStr );
            jsonParams.put( "dataFimReserva", dataFimStr );
            jsonParams.put( "fk_idTiposReserva", idTiposReserva );
            jsonParams.put( "fk_idOpcoesReserva", idOpcoesReserva );

            if (observacoes != null)
                jsonParams.put( "observacoes", observacoes );
            if (nomeSocioConvidado != null)
                jsonParams.put( "nomeSocioConvidado", nomeSocioConvidado );

            // In multiple mode the single reservation becomes inputValues inside a wrapper with
            // inputType "2" and the count text as typed.
            if (multipleReservation) {
                mainObject.put( "inputRepetitions", editTextCount.getText().toString() );
                mainObject.put( "inputType", "2" );
                mainObject.put( "inputValues", jsonParams );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The wrapper replaces the plain body only in multiple mode.
        StringEntity entity = new StringEntity( jsonParams.toString(), "UTF-8" );
        if (multipleReservation)
            entity = new StringEntity( mainObject.toString(), "UTF-8" );
        // The token is read again before each request; if it is missing, the literal "accessToken"
        // is used.
        RestClient.currentToken = getSharedPreferences( "com.ovg_manager", MODE_PRIVATE ).getString( "accessToken", "accessToken" );

        // The handler is an anonymous class, so it needs an effectively final copy of the chosen
        // key.
        final String finalSuccess = success;
        RestClient.postJson( getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // If decoding fails, response stays empty, the JSON parse below throws, and the
                // generic no-communication dialog follows.
                String response = "";
                try {
                    response = new String( responseBody, "UTF-8" );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject( response );
                    // Fails into the catch when the success flag is missing or not a number
                    int successFlag = Integer.parseInt( jsonResponse.getString( finalSuccess ) );
                    // Once the flag parses as a number, the server's own title and message are
                    // shown. Only a flag of 1 lets Ok return result 2001 to the caller.
                    String title = jsonResponse.getString( "title" );
                    String message = jsonResponse.getString( "message" );
                    showAlertDialogMessage( title, message, successFlag == 1 );
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // A body that isn't JSON, or that lacks the flag, title or message, gets the
                    // generic dialog, and the form stays open.
                    showAlertDialogMessage( getString( R.string.no_comunication ), getString( R.string.no_comunication_message ), false );
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Transport or HTTP errors show the same generic dialog without closing the
                // screen.
                showAlertDialogMessage( getString( R.string.no_comunication ), getString( R.string.no_comunication_message ), false );
                progressDialog.dismiss();
            }
        } );
    }

    /**
     * Books a group-class place for a member or a guest. The endpoint, the response keys and the
     * default success texts depend on guest, tab and multiple mode.
     */
    public void addReservation(String numSocio, Boolean isGuest, String observacoes, String nomeSocioConvidado) throws JSONException {
        progressDialog = ProgressDialog.show( this, "", getString( R.string.VirtualGymDetailsGroupClasses_ClassesSector_18 ) );

        String successMessage = getString( R.string.VirtualGymDetailsGroupClasses_ClassesSector_19 );
        String successTitle = getString( R.string.VirtualGymDetailsGroupClasses_ClassesSector_20 );
        String url = "";
        String success = "successAddReservationOfClientToActivityGroupClasses";
        String message = "messageAddReservationOfClientToActivityGroupClasses";

        // Guests always use the guest endpoint with the default keys. Members on tag1 use the
        // pre-reservation endpoint with its own success key, the "message" key and the alternate
        // texts. Members on tag2 use the plain reservation endpoint. Any other tab leaves url
        // empty unless multiple mode replaces it below.
        if (isGuest) {
            url = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesGuestMember";
        } else if (tabhost.equals( "tag1" )) {
            successMessage = getString( R.string.VirtualGymDetailsGroupClasses_ClassesSector_21 );
            successTitle = getString( R.string.VirtualGymDetailsGroupClasses_ClassesSector_22 );
            url = "apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses";
            success = "successAddPreReservationOfClientToActivityGroupClasses";
            message = "message";
        } else if (tabhost.equals( "tag2" )) {
            url = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses";
        }

        // Multiple mode overrides the response keys here; the endpoint is overridden after the
        // body is built.
        if (multipleReservation) {
            success = "successAddMultipleReservations";
            message = "message";
        }

        SharedPreferences prefs = getSharedPreferences( "com.ovg_manager", MODE_PRIVATE );
        JSONObject jsonParams = new JSONObject();
        // clientDateTime is truncated to the hour, in the yyyy-MM-dd HH pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH" );

        // The member number is sent under both keys.
        jsonParams.put( "numSocio", numSocio );
        jsonParams.put( "fk_numSocio", numSocio );
        jsonParams.put( "data_atividade", dia );
        jsonParams.put( "clientDateTime", dateFormat.format( Calendar.getInstance().getTime() ) );
        jsonParams.put( "idFuncionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo );
        jsonParams.put( "gymName", prefs.getString( "ginasioActual", "" ) );
        jsonParams.put( "desktop", 1 );
        jsonParams.put( "fk_numFuncionarioAtribuidor", prefs.getString( "numFuncionario", "" ) );

        if (observacoes != null)
            jsonParams.put( "observacoes", observacoes );
        if (nomeSocioConvidado != null)
            jsonParams.put( "nomeSocioConvidado", nomeSocioConvidado );

        JSONObject mainObject = new JSONObject();
        // The envelope matches addGenericReservation's but carries inputType "1".
        if (multipleReservation) {
            mainObject.put( "inputRepetitions", editTextCount.getText().toString() );
            mainObject.put( "inputType", "1" );
            mainObject.put( "inputValues", jsonParams );
        }

        StringEntity entity = new StringEntity( jsonParams.toString(), "UTF-8" );
        if (multipleReservation) {
            entity = new StringEntity( mainObject.toString(), "UTF-8" );
            url = "apiImportInfo.php?method=addMultipleReservations";
        }

        RestClient.currentToken = getSharedPreferences( "com.ovg_manager", MODE_PRIVATE ).getString( "accessToken", "accessToken" );

        final String finalDefaultMessage = successMessage;
        final String finalDefaultTitle = successTitle;
        final String finalSuccess = success;
        final String finalMessage = message;
        RestClient.postJson( getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The progress dialog is dismissed before parsing, so it closes whatever the reply
                // holds.
                progressDialog.dismiss();
                String response = "";
                try {
                    response = new String( responseBody, "UTF-8" );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject( response );
                    int success = Integer.parseInt( jsonResponse.getString( finalSuccess ) );
                    // On success the server's "message" is preferred over the default text, while
                    // the title always stays the local default. On failure the text comes from the
                    // key chosen earlier, and a missing key drops into the catch.
                    if (success == 1) {
                        if (jsonResponse.has( "message" ))
                            showAlertDialogMessageReload( finalDefaultTitle, jsonResponse.getString( "message" ), tabhost.equals( "tag2" ), true );
                        else
                            showAlertDialogMessageReload( finalDefaultTitle, finalDefaultMessage, tabhost.equals( "tag2" ), true );
                    } else {
                        showAlertDialogMessageReload( finalDefaultTitle, jsonResponse.getString( finalMessage ), tabhost.equals( "tag2" ), false );
                    }
                } catch (Exception e) {
                    // A reply that can't be parsed, or whose flag isn't a number, gets the generic
                    // dialog with reload false.
                    showAlertDialogMessageReload( getString( R.string.no_comunication ), getString( R.string.no_comunication_message ), tabhost.equals( "tag2" ), false );
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                showAlertDialogMessageReload( getString( R.string.no_comunication ), getString( R.string.no_comunication_message ), tabhost.equals( "tag2" ), false );
            }
        } );
    }

    /**
     * Posts a task suggestion for the member in the number field at calendarI for
     * choosenSugestionsDuration minutes.
     */
    public void addSugestion() {
        progressDialog = ProgressDialog.show( this, "", getString( R.string.VirtualGymDetailsGroupClasses_ClassesSector_18 ) );

        JSONObject jsonParams = new JSONObject();

        try {
            // calendarI is split into a yyyy-MM-dd date and an HH:mm:ss time, for example with
            // seconds 00 after a pick in the time picker.
            jsonParams.put( "data_tarefa", simpleDateFormatDataBaseDate.format( calendarI.getTime() ) );
            jsonParams.put( "hora_tarefa", simpleDateFormatDataBaseHour.format( calendarI.getTime() ) );
            jsonParams.put( "duracao", choosenSugestionsDuration );
            jsonParams.put( "fk_idRelacaoTipoTarefaDuracao", choosenSugestionsDuration );
            jsonParams.put( "fk_numFuncionario", prefs.getString( "numFuncionario", "" ) );
            // The member number is sent as raw text, with no numeric check in this method.
            jsonParams.put( "fk_numSocio", editTextNumSocio.getText().toString() );
            jsonParams.put( "fk_idTipoTarefa", fk_idTipoTarefa );
            jsonParams.put( "fk_idGinasio", fk_idGinasio );
            jsonParams.put( "tiposHorario", tiposHorario );
            // org.json removes a key when it is put with null, so empty observations leave obs out
            // of the body.
            jsonParams.put( "obs", editTextObs.getText().length() == 0 ? null : editTextObs.getText().toString() );
        } catch (JSONException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            return;
        }

        StringEntity entity = new StringEntity( jsonParams.toString(), "UTF-8" );
        RestClient.currentToken = getSharedPreferences( "com.ovg_manager", MODE_PRIVATE ).getString( "accessToken", "accessToken" );

        RestClient.postJson( getApplicationContext(), Constants.BASE_URL, "apiTaskSugestions.php?method=addClientTaskSugestion", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String( responseBody, "UTF-8" );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject( response );
                    // Both outcomes show the server's own title and message; only a flag of 1 lets
                    // Ok close the screen with result 2001.
                    int success = Integer.parseInt( jsonResponse.getString( "successAddClientTaskSugestion" ) );
                    if (success == 1) {
                        showAlertDialogMessage( jsonResponse.getString( "title" ), jsonResponse.getString( "message" ), true );
                    } else {
                        showAlertDialogMessage( jsonResponse.getString( "title" ), jsonResponse.getString( "message" ), false );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage( getString( R.string.no_comunication ), getString( R.string.no_comunication_message ), false );
                }
                // Runs after either dialog has been opened, so the progress dialog closes on every
                // path of onSuccess.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage( getString( R.string.no_comunication ), getString( R.string.no_comunication_message ), false );
                progressDialog.dismiss();
            }
        } );
    }

    /**
     * Shows a dialog that can't be cancelled. Ok always closes it; when reload is true it also
     * sets result 2001 and finishes. Otherwise the form stays for another try.
     */
    private void showAlertDialogMessage(String title, String message, final Boolean reload) {
        AlertDialog.Builder builder = new AlertDialog.Builder( AddReservationActivity.this );
        builder.setTitle( title );
        builder.setMessage( message );
        builder.setCancelable( false );
        builder.setPositiveButton( "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent resultIntent = new Intent();
                if (reload) {
                    setResult( 2001, resultIntent );
                    finish();
                }
            }
        } );
        builder.setIcon( android.R.drawable.ic_dialog_alert );
        builder.create().show();
    }

    /**
     * On reload, Ok returns 2001 when tag2 is true and the tab is tag2, and 2002 otherwise, so a
     * successful tag1 pre-reservation returns 2002. Every call here passes tabhost.equals("tag2"),
     * so the code depends only on the tab.
     */
    private void showAlertDialogMessageReload(String title, String message, final Boolean tag2, final Boolean reload) {
        AlertDialog.Builder builder = new AlertDialog.Builder( AddReservationActivity.this );
        builder.setTitle( title );
        builder.setMessage( message );
        builder.setCancelable( false );
        builder.setPositiveButton( "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent resultIntent = new Intent();
                if (reload) {
                    if (tag2 && tabhost.equals( "tag2" ))
                        setResult( 2001, resultIntent );
                    else
                        setResult( 2002, resultIntent );
                    finish();
                }
            }
        } );
        builder.setIcon( android.R.drawable.ic_dialog_alert );
        builder.create().show();
    }


    // AutoComplete
    @Override
    public void itemChoosed(CustomAutoCompleteAdapter.AutoCompleteItem autoCompleteItem) {
        // Fills the member-number field from the chosen entry and hides the suggestion list. The
        // autocomplete flag is raised before the text changes, so the pick is marked as coming
        // from the list when the field updates.
        editTextNumSocio.clearFocus();
        autoCompleteSetup.fromAutoCompleteSelected = true;
        editTextNumSocio.setText( String.valueOf( autoCompleteItem.numSocio ) );
        linearLayoutAutoCorrect.setVisibility( View.GONE );
    }
}
