/*
 * Fills a list with one row per Inquiry, showing a descending row number, the registration date
 * and the evaluator, plus edit and delete buttons. Edit parses the record's date. Records within
 * the last month open straight away. Older or unparseable ones first show a yes/no dialog, whose
 * yes path opens the same kind of screen with an extra marker. Whether the native evaluation
 * editor or GenericWebView opens depends only on whether fk_idTipoQuestionario is null. Delete
 * only forwards the record id and two strings to the caller's EvaluationInterface.
 */
package com.syrevan.EVOCHealthClub.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrevan.EVOCHealthClub.GenericWebView;
import com.syrevan.EVOCHealthClub.R;
import com.syrevan.EVOCHealthClub.VirtualGymEditPhyEvalActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CustomListViewPhysicalEvaluationAdapter extends BaseAdapter
{

    /**
     * Backing records, kept by reference from the constructor; the row numbers shown in getView
     * are derived from its size and order.
     */
    private List<Inquiry> items;

    Context context;

    LayoutInflater inflater;

    /**
     * Member number sent to every screen opened from a row; in the web-view branch a null value
     * becomes the text "null" through string concatenation.
     */
    Integer numSocio;

    /**
     * Receives every delete request; the delete button calls it without a null check, so it must
     * be set.
     */
    EvaluationInterface evaluationInterface;

    /**
     * Chooses the edit target: null opens the native evaluation editor, any value opens
     * GenericWebView with this id passed as text.
     */
    Integer fk_idTipoQuestionario;

    /**
     * Leaves fk_idTipoQuestionario null, so edits from this adapter open
     * VirtualGymEditPhyEvalActivity.
     */
    public CustomListViewPhysicalEvaluationAdapter(Context context, List<Inquiry> listitem, Integer numSocio, EvaluationInterface evaluationInterface)
    {
        this.context = context;
        items = listitem;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.numSocio = numSocio;
        this.evaluationInterface = evaluationInterface;
    }

    /**
     * Sets the questionnaire type as well, which routes edits to GenericWebView.
     */
    public CustomListViewPhysicalEvaluationAdapter(Context context, List<Inquiry> listitem, Integer numSocio, EvaluationInterface evaluationInterface, Integer fk_idTipoQuestionario)
    {
        this.context = context;
        items = listitem;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.numSocio = numSocio;
        this.evaluationInterface = evaluationInterface;
        this.fk_idTipoQuestionario = fk_idTipoQuestionario;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Inquiry getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    // METHOD WHICH WILL HANDLE DYNAMIC INSERTION
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        // Captured as final so the click listeners created below act on this row's record.
        final Inquiry currentItem = items.get(position);

        // Assign the layout
        View vi = inflater.inflate(
                R.layout.physical_evaluation_row, null);

        // Get TextViews Ids
        final TextView toptextViewNAvaliacao = (TextView) vi.findViewById(R.id.textViewNAvaliacao);
        TextView toptextViewDataRegisto = (TextView) vi.findViewById(R.id.textViewDataRegisto);
        TextView toptextViewAvaliador = (TextView) vi.findViewById(R.id.textViewAvaliador);
        final ImageButton imageButtonEdit = (ImageButton) vi.findViewById(R.id.buttonEdit);
        final ImageButton imageButtonDelete = (ImageButton) vi.findViewById(R.id.buttonDelete);

        // Numbers rows in reverse: with 5 items, position 0 shows 5 and position 4 shows 1.
        toptextViewNAvaliacao.setText("" + ((getCount() - position)));
        // Concatenating with "" shows a null date or nickname as the text "null" instead of
        // throwing.
        toptextViewDataRegisto.setText("" + currentItem.dataRegisto);
        toptextViewAvaliador.setText("" + currentItem.nickname);

        imageButtonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {

                // A dataRegisto that does not match this pattern leaves date null below, and the
                // record is then handled like an old one.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                Date currentDate = new Date();
                // evaluations older than one month ask before being edited
                currentDate.setMonth(currentDate.getMonth() - 1);
                Date date = null;
                try
                {
                    date = df.parse(currentItem.dataRegisto);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

                // Example: run on 15 March, the cutoff is 15 February; a record from 20 February
                // opens directly, and one from 10 February shows the dialog.
                if (date == null || date.before(currentDate))
                {
                    showAlertDialogMessageError(context.getString(R.string.physical_evaluation_1), context.getString(R.string.physical_evaluation_2), parent, currentItem);
                }
                else
                {
                    if( fk_idTipoQuestionario == null )
                    {
                        Intent myIntent = new Intent(context, VirtualGymEditPhyEvalActivity.class);

                        // Needed because the adapter starts activities from a plain Context, and
                        // Android requires this flag when that context is not an Activity.
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        myIntent.putExtra("numSocio", numSocio);
                        myIntent.putExtra("idAvaliacaoFisica", currentItem.idAvaliacaoFisica);

                        myIntent.putExtra("sex", currentItem.sex);
                        myIntent.putExtra("obj", currentItem.obj);
                        myIntent.putExtra("ati", currentItem.ati);
                        myIntent.putExtra("notes", currentItem.notes);
                        myIntent.putExtra("nextDate", currentItem.getNextDate());

                        // Only this direct path sends the evaluation date; the dialog path omits
                        // it and adds newFromOld instead.
                        myIntent.putExtra("dataAvaliacao", currentItem.dataRegisto);
                        myIntent.putExtra("tipoAvaliacaoFisica", currentItem.fk_idTiposAvaliacaoFisica);

                        context.startActivity(myIntent);
                    }
                    else
                    {
                        Intent intent = new Intent(context, GenericWebView.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The web-view extras are all strings, unlike the Integer extras sent to
                        // the native editor, so the receiver must read them as strings.
                        intent.putExtra("numSocio", numSocio + "");
                        intent.putExtra("fk_idTipoQuestionario", fk_idTipoQuestionario + "");
                        intent.putExtra("idQuestionarios", currentItem.idAvaliacaoFisica + "");

                        context.startActivity(intent);
                    }
                }
            }
        });

        imageButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The adapter neither confirms nor removes anything itself; the caller gets the
                // titles and the record's idAvaliacaoFisica and must update items and refresh the
                // list.
                evaluationInterface.delete(context.getString(R.string.physical_evaluation_3), context.getString(R.string.physical_evaluation_4), currentItem.idAvaliacaoFisica);
            }
        });

        // Leaves the row body without a click handler, so actions come only from the two buttons.
        vi.setOnClickListener(null);
        return vi;
    }

    public interface EvaluationInterface
    {
        /**
         * numAvaliacao receives the record's idAvaliacaoFisica, not the row number shown on
         * screen.
         */
        void delete(String title, String message, Integer numAvaliacao);
    }

    /**
     * Shown for records older than a month or with an unparseable date; the "Sim" button repeats
     * the edit navigation with an extra marker.
     */
    private void showAlertDialogMessageError(String title, String messageError, View parent, final Inquiry currentItem)
    {
        // Takes the dialog's context from the list's root view rather than from the adapter's
        // stored context.
        AlertDialog.Builder builder = new AlertDialog.Builder(parent.getRootView().getContext());
        builder.setTitle(title);
        builder.setMessage(messageError);
        builder.setPositiveButton(
                "Sim",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        if( fk_idTipoQuestionario == null )
                        {
                            Intent myIntent = new Intent(context, VirtualGymEditPhyEvalActivity.class);

                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            myIntent.putExtra("numSocio", numSocio);
                            myIntent.putExtra("idAvaliacaoFisica", currentItem.idAvaliacaoFisica);

                            myIntent.putExtra("sex", currentItem.sex);
                            myIntent.putExtra("obj", currentItem.obj);
                            myIntent.putExtra("ati", currentItem.ati);
                            myIntent.putExtra("notes", currentItem.notes);
                            myIntent.putExtra("nextDate", currentItem.getNextDate());
                            myIntent.putExtra("tipoAvaliacaoFisica", currentItem.fk_idTiposAvaliacaoFisica);

                            // Marker extra that tells the editor this came from an old record; no
                            // dataAvaliacao is sent on this path.
                            myIntent.putExtra("newFromOld", "newFromOld");

                            context.startActivity(myIntent);
                        }
                        else
                        {
                            Intent intent = new Intent(context, GenericWebView.class);

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("numSocio", numSocio + "");
                            intent.putExtra("fk_idTipoQuestionario", fk_idTipoQuestionario + "");
                            intent.putExtra("idQuestionarios", currentItem.idAvaliacaoFisica + "");
                            // Sent as an int 0, unlike the other web-view extras, which are
                            // strings.
                            intent.putExtra("edit", 0);

                            context.startActivity(intent);
                        }
                    }
                });

        // The "no" button has an empty handler, so choosing it only closes the dialog and opens
        // nothing.
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

        // The dialog is created and shown at once; no reference to it is kept after this method
        // returns.
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
