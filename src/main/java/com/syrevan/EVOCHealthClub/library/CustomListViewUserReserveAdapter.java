/*
 * Builds the rows of a list of group-class bookings and carries out the staff actions on each row.
 * It keeps two lists. The first is the caller's list, which is displayed and which filter empties
 * and refills. The second is a full copy taken at construction, which filter scans. getView wires
 * each row's buttons to block or unblock a client, to remove a reservation, pre-reservation or
 * waiting-list entry, and to confirm a pre-reservation. Each action posts to the server through
 * RestClient. When a reply carries a status field outside 200–299, the call's arguments are stored
 * in the *ToReload fields and a new token is requested; onTokenChange then replays the call or
 * logs the user out.
 */
package com.syrevan.EVOCHealthClub.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.EVOCHealthClub.R;
import com.syrevan.EVOCHealthClub.VirtualGymCalendarActivity;
import com.syrevan.EVOCHealthClub.VirtualGymDetailsGroupClasses_ClassesSector;
import com.syrevan.EVOCHealthClub.VirtualGymMainLoginActivity;
import com.syrevan.EVOCHealthClub.lazyImages.ImageLoader;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.EVOCHealthClub.library.tokenObserver.Subject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomListViewUserReserveAdapter extends BaseAdapter implements TokenObserver, ManagerUtilities.Observer {
    public Date dataSelecionada = new Date();
    Context context;
    LayoutInflater inflater; //inflate th layout
    /**
     * Number of items at construction time. It is not updated by filter or by removals; getCount
     * reads items.size() instead.
     */
    public int size;
    //ArrayList initializations
    private List<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> items = null;
    private HashMap<Integer, Integer> arrayOfPresence;
    /**
     * Full copy of every item, taken at construction. filter always rebuilds items from this list,
     * so a row hidden by one search comes back with the next. The remove handlers delete from both
     * lists so that a deleted row cannot return.
     */
    private ArrayList<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> arraylist;
    public String textViewPreenchida;
    /**
     * Index of the row most recently built by getView. It is overwritten on every call.
     */
    private int lastPosition = -1; //last position that was seen
    View lastView;
    View lastViewObs;

    //imageLoader
    public ImageLoader imageLoader;

    //dialog box
    public ProgressDialog progressDialog;
    /**
     * Set only when a reply asks for a new token. The adapter registers itself on this subject so
     * that onTokenChange is called back.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Code of the request to replay after a token refresh: 1 block, 2 remove pre-reservation, 3
     * remove reservation, 4 remove from waiting list, 5 unblock. It is null when nothing is
     * pending, and onTokenChange sets it back to null after event 1.
     */
    private Integer requestToReload = null;
    /**
     * These fields hold the arguments of the request waiting for a token refresh. Each action
     * fills only the fields it needs: the block call fills all of them, the unblock call fills all
     * but the day count, and the three removals fill only itemToReload.
     */
    private String numSocioToReload;
    private Integer numDiasToReload;
    private TextView tToReload;
    private Button bToReload;
    private Button b2ToReload;
    private VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem itemToReload;

    //Constructor
    public CustomListViewUserReserveAdapter(Activity context, ArrayList<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> list) {
        // The handlers below cast this context to VirtualGymDetailsGroupClasses_ClassesSector. The
        // adapter must therefore be built from that activity, or those clicks throw
        // ClassCastException.
        this.context = context;
        // The reference is stored, not copied. See the note on items.
        this.items = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Create the image loader object.
        imageLoader = new ImageLoader(context.getApplicationContext());
        // A null list throws NullPointerException here, before any other setup.
        size = list.size();
        // Create an array of presence.
        arrayOfPresence = new HashMap<>();
        //get all the items
        arraylist = new ArrayList<>();
        // The copy is taken once, so later changes that filter makes to items never reach
        // arraylist.
        arraylist.addAll(items);
        //set the last view
        lastView = null;
        lastViewObs = null;
    }


    @Override
    public int getCount() {
        // Counts the filtered list, so the ListView shows only the rows that passed the last
        // filter.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null for every position. Code that needs a row's data reads it through getItems
        // instead.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }


    /**
     * Returns the live filtered list, not a copy. Changing it changes what the adapter draws after
     * the next notifyDataSetChanged.
     */
    public List<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> getItems() {
        return items;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        //Get the item of the selected position
        final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item = items.get(i);
        //Inflate layout
        View view = inflater.inflate(R.layout.item_list_user_reserve, null);

        ImageView clientMenuOptions = (ImageView) view.findViewById(R.id.itemImageViewClientOptions);
        clientMenuOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Any exception is caught and logged, including one from a non-numeric
                    // numSocio, so the menu simply does not open.
                    ManagerUtilities managerUtilities=new ManagerUtilities(context,inflater,CustomListViewUserReserveAdapter.this);
                    // The adapter itself is passed as the menu's observer. Any callback the menu
                    // makes lands in the empty methods at the end of this class.
                    managerUtilities.showClientMenu(Integer.parseInt(item.numSocio));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final RelativeLayout itemRelativeLayoutNotSelected = (RelativeLayout) view.findViewById(R.id.itemRelativeLayoutNotSelected);

        final LinearLayout linearButtonBloquear=(LinearLayout) view.findViewById(R.id.linearButtonBloquear);

        final Button bBlock=(Button) view.findViewById(R.id.buttonBlock);
        final Button bUnBlock=(Button) view.findViewById(R.id.buttonUnBlock);
        final Button buttonRemove=(Button) view.findViewById(R.id.buttonRemove);
        final Button buttonConfirm=(Button) view.findViewById(R.id.buttonConfirm);
        final TextView textBlock=(TextView) view.findViewById(R.id.textBlock);
        final CheckBox checkboxGroupclasses=(CheckBox) view.findViewById(R.id.checkBoxGroupClasses);
        final TextView textViewObs = (TextView) view.findViewById(R.id.textViewObs);
        // The observation view is reset to hidden with no listener first. It is shown only when
        // obs is non-null, non-empty, and not the literal text "null", which is treated the same
        // as missing.
        textViewObs.setVisibility(View.GONE);
        textViewObs.setOnClickListener(null);
        if(item.obs!=null && !item.obs.equals("") && !item.obs.equals("null")){
            textViewObs.setVisibility(View.VISIBLE);
            LayoutUtilities.setLeftDrawable(context,textViewObs,R.drawable.view_white,40);
            textViewObs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder=new AlertDialog.Builder(context);
                    // The full observation text goes in a cancelable dialog with a single OK
                    // button that dismisses it.
                    builder.setMessage(item.obs);
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog=builder.create();
                    alertDialog.show();
                }
            });
        }

        // The pattern yyyy-MM-dd matches both the block date that arrives in the item and the
        // value that bloquearClienteServico writes back after a successful block.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The block is compared against the current moment, not against the dataSelecionada field.
        // A block date of tomorrow parses to tomorrow at 00:00, so the row shows blocked until
        // that midnight; a block date of today is already past and shows unblocked.
        Date data_Selecionada= new Date();
        String data_Selecionada_String= simpleDateFormat.format(data_Selecionada);
        // The literal string "null" marks a client with no block. The unblock request writes the
        // same literal back.
        if(!item.dataBloqueioPreReservasMobile.equals("null")){
            Date dataBloqueado=null;
            try {
                dataBloqueado=simpleDateFormat.parse(item.dataBloqueioPreReservasMobile);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if(data_Selecionada.before(dataBloqueado)){
                textBlock.setVisibility(View.VISIBLE);
                // The block date is parsed a second time and reformatted as dd-MM-yyyy for the
                // label. The stored value stays in yyyy-MM-dd.
                SimpleDateFormat sdf_En = new SimpleDateFormat("dd-MM-yyyy");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date auxData=null;
                try {
                    auxData=sdf.parse(item.dataBloqueioPreReservasMobile);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                textBlock.setText(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_1),sdf_En.format(auxData)));
                // A blocked row shows the block text and the unblock button and hides the block
                // button. Both other branches show the reverse.
                bBlock.setVisibility(View.GONE);
                bUnBlock.setVisibility(View.VISIBLE);
            }else {
                textBlock.setVisibility(View.GONE);
                bBlock.setVisibility(View.VISIBLE);
                bUnBlock.setVisibility(View.GONE);
            }
        }else {
            textBlock.setVisibility(View.GONE);
            bBlock.setVisibility(View.VISIBLE);
            bUnBlock.setVisibility(View.GONE);
        }

        // Only the value 1 checks the box; any other value leaves it unchecked with the second
        // label.
        if(item.confirmadPorProf==1){
            checkboxGroupclasses.setChecked(true);
        }else {
            checkboxGroupclasses.setChecked(false);
        }

        if(item.confirmadPorProf==1) checkboxGroupclasses.setText(R.string.CustomListViewUserReserveAdapter_2);
        else checkboxGroupclasses.setText(R.string.CustomListViewUserReserveAdapter_3);

        // On a click the item's own value is flipped, not read from the checkbox, and the label
        // follows it. The checkbox toggles its checked state on the same click, so the box and the
        // field stay in step.
        checkboxGroupclasses.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(item.confirmadPorProf==1){
                    item.confirmadPorProf=0;
                    checkboxGroupclasses.setText(R.string.CustomListViewUserReserveAdapter_3);
                }else {
                    item.confirmadPorProf=1;
                    checkboxGroupclasses.setText(R.string.CustomListViewUserReserveAdapter_2);
                }

                VirtualGymDetailsGroupClasses_ClassesSector pai=(VirtualGymDetailsGroupClasses_ClassesSector)context;
                // Saving is left to the activity. The adapter neither refreshes the list nor
                // reverts the item if that update fails.
                pai.updateConfirmationStatusOfReserv(item);
            }
        });


        final ImageView exercisePhoto = (ImageView) view.findViewById(R.id.itemImageViewExercise);
        final ImageView barraLateralTasks = (ImageView) view.findViewById(R.id.barraLateralTasks);
        final ImageView callCellPhone = (ImageView) view.findViewById(R.id.itemImageViewCallCellPhone);
        final TextView userName = (TextView) view.findViewById(R.id.itemTextViewNome);
        final TextView timeDifference = (TextView) view.findViewById(R.id.itemTextViewDiff);
        final TextView textViewEntDate = (TextView) view.findViewById(R.id.itemTextViewEntDate);

        final TextView textViewFuncionarioAtribuidor = (TextView) view.findViewById(R.id.itemTextViewFuncionarioAtribuidor);
        final TextView textViewAtribuidorSelected = (TextView) view.findViewById(R.id.itemTextViewAtribuidorSelected);

        final TextView textViewClientInfo = (TextView) view.findViewById(R.id.itemTextViewClientInfo);

        final LinearLayout linearLayoutObservacoes = (LinearLayout) view.findViewById(R.id.itemObservacoesLL);
        final ImageView imageViewObservacoes = (ImageView) view.findViewById(R.id.itemTextViewObservacoesIV);
        final TextView textViewObservacoesLabel = (TextView) view.findViewById(R.id.itemTextViewObservacoesLabel);
        final TextView textViewObservacoesSelected = (TextView) view.findViewById(R.id.itemTextViewObservacoesSelected);
        final ImageView imageViewSendNotification = (ImageView) view.findViewById(R.id.imageViewSendNotification);

        bBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog lists three block periods and a cancel entry. The index of the chosen
                // entry selects the day count in the switch below.
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(R.string.CustomListViewUserReserveAdapter_4);
                CharSequence[] itens = { context.getString(R.string.CustomListViewUserReserveAdapter_5),
                        context.getString(R.string.CustomListViewUserReserveAdapter_6),
                        context.getString(R.string.CustomListViewUserReserveAdapter_7),
                        context.getString(R.string.cancel_label) };

                alertDialog.setItems(itens, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        switch (id)
                        {
                            // Choices map to day counts: the first to 7, the second to 15, the
                            // third to 30. For example, the second entry posts periodInDays 15.
                            // Index 3 only closes the dialog.
                            case 0:bloquearClienteServico(item.numSocio,7,textBlock,bBlock,bUnBlock,item); break;

                            case 1:bloquearClienteServico(item.numSocio,15,textBlock,bBlock,bUnBlock,item); break;

                            case 2:bloquearClienteServico(item.numSocio,30,textBlock,bBlock,bUnBlock,item); break;

                            case 3: dialog.cancel(); break;
                        }
                    }
                });
                alertDialog.create().show();
            }
        });

        // Unblocking posts straight away, with no confirmation dialog.
        bUnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                desBloquearClienteServico(item.numSocio,textBlock,bBlock,bUnBlock,item);
            }
        });


        // Set client name
        userName.setText(item.nome);

        // Set client number
        SpannableStringBuilder numberPart = new SpannableStringBuilder();
        numberPart.append(context.getString(R.string.client_number) + " ");
        // The bold span starts after the label and its trailing space, so only the member number
        // is bold. With a label of length L, the number spans from L+1 to the end.
        int boldStart0 = numberPart.length();
        numberPart.append(item.numSocio);
        numberPart.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), boldStart0, numberPart.length(),0);
        textViewClientInfo.setText(numberPart);

        // Set registration time
        SpannableStringBuilder datePart = new SpannableStringBuilder();
        datePart.append(context.getString(R.string.regi_date) + "\n");
        int boldStart1 = datePart.length();
        // The registration date is shown exactly as received, with no reformatting.
        datePart.append(item.data_registo);
        datePart.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), boldStart1, datePart.length(),0);
        timeDifference.setText(datePart);

        // Set entry time
        if(item.entryDate.equals("")) textViewEntDate.setVisibility(View.GONE);
        else {
            textViewEntDate.setVisibility(View.VISIBLE);
            SpannableStringBuilder entDatePart = new SpannableStringBuilder();
            entDatePart.append(context.getString(R.string.ent_date) + "\n");
            int boldStartEnt = entDatePart.length();
            entDatePart.append(item.entryDate);
            entDatePart.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), boldStartEnt, entDatePart.length(), 0);
            textViewEntDate.setText(entDatePart);
        }

        buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The removal depends on typereturn. "reservas" and "reservas-live" both use
                // removerReserva, and each type first asks for confirmation with the member number
                // in the message. Any other typereturn makes the button do nothing.
                if(item.typereturn.equals("reservas") || item.typereturn.equals("reservas-live")){
                    AlertDialog.Builder builder=new AlertDialog.Builder(context);
                    builder.setMessage(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_8),item.numSocio));
                    builder.setCancelable(true);
                    builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            removerReserva(item);
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog=builder.create();
                    alertDialog.show();
                }else if(item.typereturn.equals("pre-reservas")){
                    AlertDialog.Builder builder=new AlertDialog.Builder(context);
                    builder.setMessage(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_9),item.numSocio));
                    builder.setCancelable(true);
                    builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            removerPreReserva(item);
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog=builder.create();
                    alertDialog.show();
                }else if(item.typereturn.equals("lista-espera")){
                    AlertDialog.Builder builder=new AlertDialog.Builder(context);
                    builder.setMessage(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_10),item.numSocio));
                    builder.setCancelable(true);
                    builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            removerWaitList(item);
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog=builder.create();
                    alertDialog.show();
                }
            }
        });

        // Get information to load client photo.
        String imageUrl = "https://cdn.example/images/club/users/"+item.numSocio +".jpg";

        // Load photo
        imageLoader.DisplayImage(imageUrl, exercisePhoto);

        // Looks this gym up in the presence list; the result is not used.
        boolean keep=false;
        for (int j =0; j<Constants.VERIFY_GYM_GROUP_CLASSES_PRESENCE.length; j++){
            if(Constants.VERIFY_GYM_GROUP_CLASSES_PRESENCE[j].equals("EVOC Health Club")){
                keep =true;
                break;
            }
        }

        // typereturn also sets the remove label and the optional controls. Only "reservas" shows
        // the confirmation checkbox and only "pre-reservas" shows the confirm button. An unknown
        // type keeps the layout's defaults.
        if(item.typereturn.equals("reservas")){
            buttonRemove.setText(R.string.CustomListViewUserReserveAdapter_11);
            checkboxGroupclasses.setVisibility(View.VISIBLE);
            buttonConfirm.setVisibility(View.GONE);
        }else if(item.typereturn.equals("pre-reservas")){
            buttonRemove.setText(R.string.CustomListViewUserReserveAdapter_12);
            checkboxGroupclasses.setVisibility(View.GONE);
            buttonConfirm.setVisibility(View.VISIBLE);
        }else if(item.typereturn.equals("lista-espera")){
            buttonRemove.setText(R.string.CustomListViewUserReserveAdapter_13);
            checkboxGroupclasses.setVisibility(View.GONE);
            buttonConfirm.setVisibility(View.GONE);
        }else if(item.typereturn.equals("reservas-live")){
            buttonRemove.setText(R.string.CustomListViewUserReserveAdapter_14);
            checkboxGroupclasses.setVisibility(View.GONE);
            buttonConfirm.setVisibility(View.GONE);
        }


        // The branch above makes the confirm button visible only for "pre-reservas". So only those
        // rows get a listener; all other rows have it cleared.
        if(buttonConfirm.getVisibility()==View.VISIBLE){
            buttonConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        VirtualGymDetailsGroupClasses_ClassesSector pai=(VirtualGymDetailsGroupClasses_ClassesSector)context;
                        // The activity confirms using the member number and the observation text.
                        // A JSONException raised there is only logged.
                        pai.confirmPreReservation(item.numSocio,item.obs);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }else {
            buttonConfirm.setOnClickListener(null);
        }

        // Row animation
        Animation animation = AnimationUtils.loadAnimation(context, (i > lastPosition) ? R.anim.up_from_bottom : R.anim.up_from_bottom);
        view.startAnimation(animation);
        lastPosition = i;

        //Send notification Button----------------------------------------------------------------
        int numberOfContacts= 0;
        // Counts the ways the client can be reached: the app flag "1", a non-empty email, and a
        // non-empty phone number, for a total of 0 to 3. A client with only an email counts 1, so
        // the icon is shown.
        if(item.hasApp.equals("1")) numberOfContacts++;
        if(!item.email.equals("")) numberOfContacts++;
        if(!item.numeroTelemovel.equals("")) numberOfContacts++;

        imageViewSendNotification.setImageResource(R.drawable.notifications);

        if(numberOfContacts==0){ // if there are no contacts no notification icon should be shown
            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without contacts
            // line up.
            imageViewSendNotification.setVisibility(View.INVISIBLE);
            imageViewSendNotification.setOnClickListener(null);
        }else {
            imageViewSendNotification.setVisibility(View.VISIBLE);
            imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All three contact values are handed over, and the chooser receives the
                    // member number parsed as an int.
                    NotificationsUtilites.chooseNotificationToSend(context,item.email,item.numeroTelemovel,item.hasApp,Integer.parseInt(item.numSocio));
                }
            });
        }

        /* ----------------------------------------------- Origin Tags ------------------------------------------------ */
        final TextView textViewOriginLabel = (TextView) view.findViewById(R.id.textViewOriginLabel);
        final TextView textViewOrigin = (TextView) view.findViewById(R.id.textViewOrigin);
        final CheckBox checkboxSendNotification = (CheckBox) view.findViewById(R.id.checkboxSelectToSendNotificatio);
        // Only a null origin hides the origin views; an empty string still shows the label with
        // blank text.
        if(item.origin!=null){
            textViewOriginLabel.setVisibility(View.VISIBLE);
            textViewOrigin.setVisibility(View.VISIBLE);
            textViewOrigin.setText(item.origin);
        }else {
            textViewOriginLabel.setVisibility(View.GONE);
            textViewOrigin.setVisibility(View.GONE);
            textViewOrigin.setText("");
        }

        /* ----------------------------------------------- Criador Tags ------------------------------------------------ */
        if(item.funcionarioAtribuidor!=null){
            textViewFuncionarioAtribuidor.setVisibility(View.VISIBLE);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(context.getString(R.string.by_label)+"\n");
            int boldStart = builder.length();
            builder.append(item.funcionarioAtribuidor);
            builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), boldStart, builder.length(),0);
            textViewFuncionarioAtribuidor.setText(builder);
        }else {
            textViewFuncionarioAtribuidor.setVisibility(View.GONE);
            textViewFuncionarioAtribuidor.setText("");
        }


        checkboxSendNotification.setOnCheckedChangeListener(null); // so setChecked below doesn't trigger the listener of a recycled view
        checkboxSendNotification.setChecked(item.sendNotification);
        checkboxSendNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The state is stored on the item object, which both lists share. A tick therefore
                // survives the row being rebuilt and survives filtering.
                item.sendNotification = isChecked;
            }
        });

        return view;
    }

    /**
     * Posts the member number and block length in days. On success it sets the block end to now
     * plus numDias, stores it on the item as yyyy-MM-dd so that getView's check agrees, and
     * switches the passed row views to the blocked state. A reply with a failing status stores
     * every argument and waits for onTokenChange to replay the call with code 1.
     */
    private void bloquearClienteServico(final String numSocio, final int numDias, final TextView t,final Button bB,final Button bB2,final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item){
        // If a progress dialog is already showing, it is reused. A new one is shown only when none
        // exists or the last one was dismissed. Overlapping requests therefore share one dialog,
        // and the first reply to finish closes it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }
        if (!progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }
        JSONObject json=new JSONObject();
        StringEntity entity= null;
        try {
            json.put("periodInDays", numDias);
            json.put("fk_numSocio", numSocio);
            // If building the body fails, entity stays null and the request is still sent.
            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The token is read from shared preferences on every call. When none is stored, the
        // fallback is the literal key name.
        RestClient.currentToken=context.getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // Send the request to the server
        RestClient.postJson(context,
                Constants.BASE_URL,
                "apiGroupClasses.php?method=blockClientMakePreReservationsToGroupClasses",
                entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int arg0, cz.msebera.android.httpclient.Header[] arg1, byte[] arg2) {
                        String response = "";
                        try {
                            response = new String(arg2, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject object=new JSONObject(response);
                            if(object.has("status")){
                                // A status field outside 200–299 in the body is taken as an
                                // expired token, even though the HTTP call itself succeeded. The
                                // arguments are stored and a new token is requested. The progress
                                // dialog is handed over and stays open.
                                if(object.getInt("status")<200 || object.getInt("status")>299){
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);
                                    requestToReload =1;

                                    numSocioToReload=numSocio;
                                    numDiasToReload=numDias;
                                    tToReload=t;
                                    bToReload=bB;
                                    b2ToReload=bB2;
                                    itemToReload=item;

                                    ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken((VirtualGymDetailsGroupClasses_ClassesSector) context,context,progressDialog);
                                    // Returning here skips both the success parsing and the
                                    // dismiss at the end. The replay or the logout path takes
                                    // over.
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing key or a non-numeric value throws into the catch below,
                            // which shows the no-communication dialog, just as a value other than
                            // 1 does.
                            int success = Integer.parseInt(jsonObject.getString("successBlockClientMakePreReservationsToGroupClasses"));
                            if (success==1) {
                                Calendar c = new GregorianCalendar();
                                Date data=c.getTime();
                                c.setTime(data);
                                // With numDias 7, the date is seven days after the current moment.
                                // It is formatted as dd-MM-yyyy for the label and as yyyy-MM-dd
                                // for storage.
                                c.add(Calendar.DATE, numDias);
                                data=c.getTime();
                                SimpleDateFormat dateFormatUS = new SimpleDateFormat("dd-MM-yyyy");
                                String dataLabelUS = dateFormatUS.format(data);

                                SimpleDateFormat dateFormatDefault = new SimpleDateFormat("yyyy-MM-dd");
                                String dataLabelDefault = dateFormatDefault.format(data);

                                t.setText(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_16),dataLabelUS));
                                // Storing the yyyy-MM-dd form keeps the row blocked when getView
                                // rebuilds it, because getView parses this field with that
                                // pattern.
                                item.setDataBloqueioPreReservasMobile(dataLabelDefault); //Atualiza a data no item
                                bB.setVisibility(View.GONE);
                                t.setVisibility(View.VISIBLE);
                                bB2.setVisibility(View.VISIBLE);
                            } else {
                                showAlertDialogMessage(context.getString(R.string.no_comunication),context.getString(R.string.no_comunication_message));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            showAlertDialogMessage(context.getString(R.string.no_comunication),context.getString(R.string.no_comunication_message));
                        }

                        // Reached after both the success and the error branches. The null check
                        // allows for the dialog never having been created.
                        if(progressDialog!=null)progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                        // Network or HTTP-level failures close the dialog and show the generic
                        // message. No token refresh is attempted on this path.
                        if(progressDialog!=null)progressDialog.dismiss();
                        showAlertDialogMessage(context.getString(R.string.no_comunication),context.getString(R.string.no_comunication_message));
                    }
                }
        );

    }

    /**
     * Removes a client's block. The body is an empty JSON object and the member number travels in
     * the query string. On success the item's block date becomes the literal "null", which getView
     * reads as unblocked, and the passed views switch back. A failing status stores the arguments
     * for replay with code 5.
     */
    private void desBloquearClienteServico(final String numSocio,final TextView t,final Button bB,final Button bB2,final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item){
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }
        if (!progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }
        JSONObject json=new JSONObject();
        // The body is just "{}".
        StringEntity entity= new StringEntity(json.toString(), "UTF-8");
        RestClient.currentToken=context.getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // Send the request to the server
        RestClient.postJson(context,
                Constants.BASE_URL,
                "apiGroupClasses.php?method=removeBlockClientMakePreReservationsToGroupClasses&fk_numSocio="+numSocio,
                entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int arg0, cz.msebera.android.httpclient.Header[] arg1, byte[] arg2) {
                        String response = "";
                        try {
                            response = new String(arg2, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject object=new JSONObject(response);
                            if(object.has("status")){
                                // Same token-failure test as the block call. Only the day count is
                                // not stored, since this request takes none.
                                if(object.getInt("status")<200 || object.getInt("status")>299){
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);
                                    requestToReload =5;

                                    numSocioToReload=numSocio;
                                    tToReload=t;
                                    bToReload=bB;
                                    b2ToReload=bB2;
                                    itemToReload=item;

                                    ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken((VirtualGymDetailsGroupClasses_ClassesSector) context,context,progressDialog);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // As with blocking, a missing or non-numeric success key falls into
                            // the catch and shows the generic message.
                            int success = Integer.parseInt(jsonObject.getString("successRemoveBlockClientMakePreReservationsToGroupClasses"));
                            if (success==1) {
                                // Writing the literal "null" matches the check at the top of
                                // getView, so a rebuilt row shows the block button again.
                                item.setDataBloqueioPreReservasMobile("null"); //Atualiza a data no item
                                bB.setVisibility(View.VISIBLE);
                                t.setVisibility(View.GONE);
                                bB2.setVisibility(View.GONE);
                            } else {
                                showAlertDialogMessage(context.getString(R.string.no_comunication),context.getString(R.string.no_comunication_message));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            showAlertDialogMessage(context.getString(R.string.no_comunication),context.getString(R.string.no_comunication_message));
                        }

                        if(progressDialog!=null)progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                        if(progressDialog!=null)progressDialog.dismiss();
                        showAlertDialogMessage(context.getString(R.string.no_comunication),context.getString(R.string.no_comunication_message));
                    }
                }
        );
    }

    /**
     * Deletes one pre-reservation by its id. On success the item leaves both lists, an update flag
     * is written to preferences, the activity's counters are updated and the list redraws. A
     * failing status stores only the item for replay with code 2.
     */
    private void removerPreReserva(final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }
        if (!progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }
        // Despite the name, this holds the SharedPreferences object; each write opens its own
        // editor.
        final SharedPreferences editor = context.getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE);
        JSONObject json=new JSONObject();
        StringEntity entity= null;
        try {
            json.put("idPreReservasAtividadesGrupo", item.fk_idPreReservasAtividadeGrupo);
            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        RestClient.currentToken=context.getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // Send the request to the server
        RestClient.postJson(context,
                Constants.BASE_URL,
                "apiGroupClasses.php?method=removePreReservationOfClientToActivityGroupClasses",
                entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int arg0, cz.msebera.android.httpclient.Header[] arg1, byte[] arg2) {
                        String response = "";
                        try {
                            response = new String(arg2, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject object=new JSONObject(response);
                            if(object.has("status")){
                                // Only the item is stored, because it holds everything needed to
                                // rebuild the request body.
                                if(object.getInt("status")<200 || object.getInt("status")>299){
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);
                                    requestToReload =2;

                                    itemToReload=item;

                                    ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken((VirtualGymDetailsGroupClasses_ClassesSector) context,context,progressDialog);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int success = Integer.parseInt(jsonObject.getString("successRemovePreReservationOfClientToActivityGroupClasses"));
                            if (success==1) {
                                // Removal uses equals on both lists. Since arraylist holds the
                                // same objects, the row cannot come back on the next filter.
                                items.remove(item);

                                arraylist.remove(item);
                                //Set variable to update the view
                                editor.edit().putString("UpdateView", "SIM").commit();

                                VirtualGymDetailsGroupClasses_ClassesSector pai=(VirtualGymDetailsGroupClasses_ClassesSector)context;
                                // Pre-reservations pass false, false. removerReserva passes true,
                                // false for a reservation and true, true for a live reservation.
                                pai.updateReservationsNumber(false,false);
                                CustomListViewUserReserveAdapter.this.notifyDataSetChanged();

                                // progressDialog was set at the top of this method, so it is
                                // non-null here unless another request has replaced it.
                                progressDialog.dismiss();

                            } else {
                                progressDialog.dismiss();

                                showAlertDialogMessage(context.getString(R.string.no_comunication),context.getString(R.string.no_comunication_message));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            showAlertDialogMessage(context.getString(R.string.no_comunication),context.getString(R.string.no_comunication_message));
                        }

                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                        progressDialog.dismiss();
                        showAlertDialogMessage(context.getString(R.string.no_comunication),context.getString(R.string.no_comunication_message));
                    }
                }
        );
    }

    /**
     * Deletes a reservation, either normal or live, sending its id, the member number, the staff
     * link id and the class day. Success follows the same steps as removerPreReserva, but the
     * counter update depends on the item's type. A failing status stores the item for replay with
     * code 3.
     */
    private void removerReserva(final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }
        if (!progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(context, "",context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }

        final SharedPreferences editor = context.getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE);
        JSONObject json=new JSONObject();
        StringEntity entity= null;
        try {
            json.put("idReservasAtividadesGrupo", item.fk_idReservasAtividadeGrupo);
            json.put("fk_numSocio", item.numSocio);
            json.put("fk_idFuncionariosAtividadesGrupo", item.fk_idFuncionariosAtividadesGrupo);
            // The class day is sent exactly as stored on the item.
            json.put("dataAtividade", item.dia);
            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        RestClient.currentToken=context.getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // Send the request to the server
        RestClient.postJson(context,
                Constants.BASE_URL,
                "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses",
                entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int arg0, cz.msebera.android.httpclient.Header[] arg1, byte[] arg2) {
                        String response = "";
                        try {
                            response = new String(arg2, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject object=new JSONObject(response);
                            if(object.has("status")){
                                if(object.getInt("status")<200 || object.getInt("status")>299){
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);
                                    requestToReload =3;

                                    itemToReload=item;

                                    ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken((VirtualGymDetailsGroupClasses_ClassesSector) context,context,progressDialog);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int success = Integer.parseInt(jsonObject.getString("successRemoveReservationOfClientToActivityGroupClasses"));
                            if (success==1) {
                                items.remove(item);

                                arraylist.remove(item);
                                //Set variable to update the view
                                editor.edit().putString("UpdateView", "SIM").commit();
                                // Here the list redraws before the counters are updated;
                                // removerPreReserva does these in the opposite order.
                                CustomListViewUserReserveAdapter.this.notifyDataSetChanged();

                                //update number of reservations and live reservations
                                VirtualGymDetailsGroupClasses_ClassesSector pai=(VirtualGymDetailsGroupClasses_ClassesSector)context;
                                // Only the two reservation types update a counter. An item of any
                                // other type is removed without one.
                                if(item.typereturn.equals("reservas")){
                                    pai.updateReservationsNumber(true,false);
                                }else if(item.typereturn.equals("reservas-live")){
                                    pai.updateReservationsNumber(true,true);
                                }
                                progressDialog.dismiss();

                            } else {
                                progressDialog.dismiss();
                                showAlertDialogMessage(context.getString(R.string.no_comunication),context.getString(R.string.no_comunication_message));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            showAlertDialogMessage(context.getString(R.string.no_comunication),context.getString(R.string.no_comunication_message));
                        }

                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                        progressDialog.dismiss();
                        showAlertDialogMessage(context.getString(R.string.no_comunication),context.getString(R.string.no_comunication_message));
                    }
                }
        );

    }

    /**
     * Removes a client from the waiting list. The item's fk_idReservasAtividadeGrupo is sent under
     * the key idPreReservasListaEspera. On success the item leaves both lists and the activity
     * refreshes its waiting list. A failing status stores the item for replay with code 4.
     */
    private void removerWaitList(final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }
        if (!progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(context, "",  context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }

        final SharedPreferences editor = context.getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE);
        JSONObject json=new JSONObject();
        StringEntity entity=null;
        try {
            json.put("idPreReservasListaEspera", item.fk_idReservasAtividadeGrupo);
            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        RestClient.currentToken=context.getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // Send the request to the server
        RestClient.postJson(context,
                Constants.BASE_URL,
                "apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass",
                entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int arg0, cz.msebera.android.httpclient.Header[] arg1, byte[] arg2) {
                        String response = "";
                        try {
                            response = new String(arg2, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject object=new JSONObject(response);
                            if(object.has("status")){
                                if(object.getInt("status")<200 || object.getInt("status")>299){
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);
                                    requestToReload =4;

                                    itemToReload=item;

                                    ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken((VirtualGymDetailsGroupClasses_ClassesSector) context,context,progressDialog);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int success = Integer.parseInt(jsonObject.getString("successRemoveClientFromWaitingListOfGroupClass"));
                            if (success==1) {
                                items.remove(item);

                                arraylist.remove(item);
                                //Set variable to update the view
                                editor.edit().putString("UpdateView", "SIM").commit();
                                CustomListViewUserReserveAdapter.this.notifyDataSetChanged();

                                //wait list tab
                                VirtualGymDetailsGroupClasses_ClassesSector pai=(VirtualGymDetailsGroupClasses_ClassesSector)context;
                                // This path updates the activity's waiting list rather than the
                                // reservation counters.
                                pai.updateWaitList();
                                progressDialog.dismiss();

                            } else {
                                progressDialog.dismiss();
                                // Unlike the other actions, a refusal shows the server's own
                                // message when the reply has one, and falls back to the generic
                                // text otherwise.
                                if(jsonObject.has("message"))showAlertDialogMessage(context.getString(R.string.no_comunication),jsonObject.getString("message"));
                                else showAlertDialogMessage(context.getString(R.string.no_comunication),context.getString(R.string.no_comunication_message));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            showAlertDialogMessage(context.getString(R.string.no_comunication),context.getString(R.string.no_comunication_message));
                        }

                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                        progressDialog.dismiss();
                        showAlertDialogMessage(context.getString(R.string.no_comunication),context.getString(R.string.no_comunication_message));
                    }
                }
        );
    }

    //method used to show a a message.
    private void showAlertDialogMessage(String Title, String Message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Title);
        builder.setMessage(Message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }



    // Filter Class normal search
    public void filter(int tabToFilter) {
        // An empty query with every flag true keeps every item of the chosen tab. Both entry flags
        // are true, so hasEntry never excludes a row.
        filter(tabToFilter,"",true,true,true,true);
    }

    /**
     * Rebuilds items from arraylist for one tab. Tab 1 keeps "pre-reservas", tab 2 "reservas", tab
     * 3 "lista-espera" and tab 4 "reservas-live"; any other number leaves the list empty. An item
     * passes the entry test when its hasEntry matches an enabled flag, so with both entry flags
     * false nothing is shown. Null Boolean arguments throw when unboxed.
     */
    public void filter(int tabToFilter,String charText,Boolean confirmedAppliedFilter,Boolean unConfirmedAppliedFilter,Boolean applyHasEntryFilter,Boolean applyNoEntryFilter) {
        // The query is lower-cased and then stripped of accents, the same steps the names go
        // through below, so "Ágata" and "agata" match.
        charText = StringUtils.stripAccents(charText.toLowerCase());
        // The query is split on single spaces, which keeps empty parts between doubled spaces.
        // "ana  silva" gives "ana", "" and "silva". The empty part quotes to a lookahead that
        // matches any name, so the extra space changes nothing.
        String[] parts = charText.split(" ");
        // Each space-separated word becomes a lookahead, so every word must appear somewhere in
        // the name, in any order. Each word is quoted literally. For example, "ana silva" gives one
        // lookahead per word, which matches "silva ana maria" but not "ana maria".
        StringBuilder builder=new StringBuilder("^");
        for(String part:parts){
            builder.append("(?=.*"+Pattern.quote(part)+")");
        }
        builder.append(".*$");
        int charNumericaValue=0;
        // When the whole query is an integer, as judged by isInteger, it can also match the member
        // number. For example, "1234" matches the item whose numSocio parses to 1234. The query
        // "0" leaves the value at 0, which turns number matching off, and "ana 12" is not an
        // integer, so it matches names only.
        if(VirtualGymCalendarActivity.isInteger(charText)) charNumericaValue=Integer.parseInt(charText);

        // This clears the caller's list too; the full copy in arraylist is untouched.
        items.clear();
        if(tabToFilter==1){
            for (VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item : arraylist) {
                if(item.typereturn.equals("pre-reservas")){
                    boolean showWithoutEntry=false;

                    // The two checks are ORed into one flag: an item with an entry needs
                    // applyHasEntryFilter, and one without an entry needs applyNoEntryFilter.
                    if (applyHasEntryFilter && item.hasEntry) {
                        showWithoutEntry=true;
                    }
                    if (applyNoEntryFilter && !item.hasEntry) {
                        showWithoutEntry=true;
                    }

                    // With no query, only the flags decide, and the name pattern is never tested.
                    if(charText.equals("")){
                        if(showWithoutEntry)items.add(item);
                        continue;
                    }

                    // The name is lower-cased and accent-stripped before matching, as is the
                    // query. parseInt on numSocio runs only when the name test fails
                    // and a numeric query is active.
                    boolean contains = StringUtils.stripAccents(item.nome.toLowerCase()).matches(builder.toString()) || (charNumericaValue!=0 && Integer.parseInt(item.numSocio) == charNumericaValue);
                    if (contains && showWithoutEntry) items.add(item);
                }
            }
        }else if(tabToFilter==2){
            for (VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item : arraylist) {
                if(item.typereturn.equals("reservas")){
                    // Confirmation is filtered on this tab only. With just the confirmed flag on,
                    // only confirmadPorProf 1 passes; with both on, 0 and 1 pass. A value other
                    // than 0 or 1 never passes.
                    boolean applyFilter = (confirmedAppliedFilter && item.confirmadPorProf == 1)  || (unConfirmedAppliedFilter && item.confirmadPorProf == 0);

                    boolean showWithoutEntry=false;

                    if (applyHasEntryFilter && item.hasEntry) {
                        showWithoutEntry=true;
                    }
                    if (applyNoEntryFilter && !item.hasEntry) {
                        showWithoutEntry=true;
                    }

                    if(charText.equals("")){
                        if(applyFilter && showWithoutEntry)items.add(item);
                        continue;
                    }

                    // A row must match the text, the confirmation filter and the entry filter all
                    // at once.
                    boolean contains = StringUtils.stripAccents(item.nome.toLowerCase()).matches(builder.toString()) || (charNumericaValue!=0 && Integer.parseInt(item.numSocio) == charNumericaValue);
                    if (contains && applyFilter && showWithoutEntry) items.add(item);
                }
            }
        }else if(tabToFilter==3){// waiting list
            for (VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item : arraylist) {
                if(item.typereturn.equals("lista-espera")){
                    boolean showWithoutEntry=false;

                    if (applyHasEntryFilter && item.hasEntry) {
                        showWithoutEntry=true;
                    }
                    if (applyNoEntryFilter && !item.hasEntry) {
                        showWithoutEntry=true;
                    }

                    if(charText.equals("")){
                        if(showWithoutEntry)items.add(item);
                        continue;
                    }

                    // The waiting-list tab has no confirmation filter; text and entry state
                    // decide.
                    boolean contains = StringUtils.stripAccents(item.nome.toLowerCase()).matches(builder.toString()) || (charNumericaValue!=0 && Integer.parseInt(item.numSocio) == charNumericaValue);
                    if (contains && showWithoutEntry) items.add(item);
                }
            }
        }else if(tabToFilter==4){// live reservations
            for (VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item : arraylist) {
                if(item.typereturn.equals("reservas-live")){
                    boolean showWithoutEntry=false;

                    if (applyHasEntryFilter && item.hasEntry) {
                        showWithoutEntry=true;
                    }
                    if (applyNoEntryFilter && !item.hasEntry) {
                        showWithoutEntry=true;
                    }

                    if(charText.equals("")){
                        if(showWithoutEntry)items.add(item);
                        continue;
                    }

                    // Live reservations are filtered like the waiting list: by text and entry
                    // state only.
                    boolean contains = StringUtils.stripAccents(item.nome.toLowerCase()).matches(builder.toString()) || (charNumericaValue!=0 && Integer.parseInt(item.numSocio) == charNumericaValue);
                    if (contains && showWithoutEntry) items.add(item);
                }
            }

        }
        // A single redraw follows the whole rebuild, whatever the tab.
        notifyDataSetChanged(); //reload all the data
    }

    /**
     * Called by the token subject. Event 1 means a new token was obtained, and the stored request
     * is replayed by its code. Any other event clears the stored password and returns to the login
     * screen.
     */
    @Override
    public void onTokenChange(Integer event) {
        if(event==1){
            // After generating the access token it repeates the request with the last request parameters.
            if(requestToReload !=null){
                if(requestToReload==1){
                    // The stored fields are cleared right after the call returns. This is before
                    // the replayed request's reply arrives, so if that reply fails again it stores
                    // fresh values for the next refresh.
                    if(numSocioToReload!=null && numDiasToReload!=null && tToReload!=null && bToReload!=null && itemToReload!=null){
                        bloquearClienteServico(numSocioToReload,numDiasToReload,tToReload,bToReload,b2ToReload,itemToReload);
                    }
                    numSocioToReload=null;
                    numDiasToReload=null;
                    tToReload=null;
                    bToReload=null;
                    itemToReload=null;
                }
                if(requestToReload ==2){
                    // Each removal needs only the stored item. It is cleared whether or not the
                    // replay ran.
                    if(itemToReload!=null) removerPreReserva(itemToReload);
                    itemToReload=null;
                }
                if(requestToReload ==3){
                    if(itemToReload!=null) removerReserva(itemToReload);
                    itemToReload=null;
                }
                if(requestToReload ==4){
                    if(itemToReload!=null)removerWaitList(itemToReload);
                    itemToReload=null;
                }
                if(requestToReload ==5){
                    if(numSocioToReload!=null && tToReload!=null && bToReload!=null && itemToReload!=null){
                        // The unblock replay needs every stored argument except the day count,
                        // which this request does not use.
                        desBloquearClienteServico(numSocioToReload,tToReload,bToReload,b2ToReload,itemToReload);
                    }
                    numSocioToReload=null;
                    tToReload=null;
                    bToReload=null;
                    itemToReload=null;
                }
            }
            // Cleared even when no branch matched, so a later token event cannot repeat an old
            // request.
            requestToReload =null;
        }else{
            //invalid token, clean singleton.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            // Clear user password
            context.getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).edit().remove("password").commit();

            Intent intent = new Intent(context, VirtualGymMainLoginActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing login screen in the
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            VirtualGymDetailsGroupClasses_ClassesSector vsmp=( VirtualGymDetailsGroupClasses_ClassesSector)context;
            // Finishing the activity keeps the user from going back into this screen with the
            // rejected token.
            vsmp.finish();
        }
    }

    /**
     * Required by ManagerUtilities.Observer. The body is empty, so a professional chosen in the
     * client menu changes nothing in this list.
     */
    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario fun) {

    }

    /**
     * Empty as well: a chosen area has no effect here.
     */
    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem item) {

    }

    /**
     * Empty: a chosen pair of area and professional is ignored by this adapter.
     */
    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem area, ManagerUtilities.Funcionario fun) {

    }

    /**
     * Empty: no generic operation from the menu is handled, whatever the request code.
     */
    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem item,int requestCode) {

    }
}
