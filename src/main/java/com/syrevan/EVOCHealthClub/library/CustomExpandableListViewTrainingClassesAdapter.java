/*
 * Builds an expandable list of training classes in which each group is a header string and its
 * children are the ListViewItemClasses stored in the map under that header. Each child row shows
 * the class title, the instructor, a difficulty icon chosen by code, the place with a start–end
 * time span, an instructor photo loaded through ImageLoaderImageProf, and a collapsible
 * observations section. Row background alpha cycles with the child index and is cached in
 * arrayOfColor. lastView and lastViewObs are shared by every child row and track the one
 * observations section left open, so opening another section closes it.
 */
package com.syrevan.EVOCHealthClub.library;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.EVOCHealthClub.R;
import com.syrevan.EVOCHealthClub.VirtualGymListExercisesActivity.ListViewItemClasses;
import com.syrevan.EVOCHealthClub.lazyImages.ImageLoaderImageProf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CustomExpandableListViewTrainingClassesAdapter extends BaseExpandableListAdapter {
    private Context _context;
    private List<String> _listDataHeader;
    private HashMap<String, List<ListViewItemClasses>> _listDataChild;
    /**
     * Maps childPosition + 1 to a full color string. It is keyed by child index only, so the same
     * index in different groups gets the same color.
     */
    private HashMap<Integer,String> arrayOfColor;
    ImageView fotoProfs;
    public ImageLoaderImageProf imageLoader;
    /**
     * The observations header and text of the last tapped row; both are null until the first tap.
     */
    View lastView, lastViewObs;
    private RelativeLayout relativeLayoutBackground;

    /**
     * Background alpha runs between 90 and 50 percent in steps of 20; valueColor holds the last
     * value used and isUp holds its direction.
     */
    int endValueColor = 50;
    private boolean isUp = true;
    int startValueColor = 90;
    int valueColor = startValueColor;
    int sumValueColor = 20;

    public CustomExpandableListViewTrainingClassesAdapter(Context context, List<String> listDataHeader, HashMap<String, List<ListViewItemClasses>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.arrayOfColor = new HashMap<>();
        lastView = null;
        lastViewObs = null;

        imageLoader = new ImageLoaderImageProf(context.getApplicationContext());
        imageLoader.clearCache();
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ListViewItemClasses item = (ListViewItemClasses) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_exercise_child, null);
        }

        TextView textViewTitle = convertView.findViewById(R.id.itemTextViewTitle);
        ImageView imageViewModalidades = convertView.findViewById(R.id.itemImageViewModalidade);
        TextView textViewSets = convertView.findViewById(R.id.itemProfessor);
        TextView textViewData = convertView.findViewById(R.id.itemTextViewData);
        ImageView imageViewDificuldade = convertView.findViewById(R.id.itemImageViewExercise);
        ImageView imageViewGroup = convertView.findViewById(R.id.itemImageViewInfo);
        fotoProfs = convertView.findViewById(R.id.fotoProf);
        imageViewGroup.setVisibility(View.GONE);

        final LinearLayout txtObservacoesLL = convertView.findViewById(R.id.itemObservacoesLL);
        final ImageView imageViewObservacoesIV = convertView.findViewById(R.id.itemTextViewObservacoesIV);
        final TextView itemTextViewObservacoesLabel = (TextView) convertView.findViewById(R.id.itemTextViewObservacoesLabel);
        final TextView txtObservacoes = convertView.findViewById(R.id.itemTextViewObservacoes);

        // colors
        RelativeLayout relativeLayoutBackground = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutBackground);

        int indexValue = childPosition + 1;

        // Only an index not yet cached advances the cycle, so colors follow the order in which
        // indexes are first rendered. Rendering 1 to 6 in order gives 90, 70, 50, 70, 90, 70: at
        // 90 the direction turns down, at 50 it turns up, and index 1 never moves the value.
        if (!arrayOfColor.containsKey(indexValue)) {
            if(valueColor == startValueColor) {
                isUp = false;
            }  else if(valueColor == endValueColor) {
                isUp = true;
            }

            if(isUp && indexValue != 1){
                valueColor = valueColor + sumValueColor;
            } else if(!isUp && indexValue != 1){
                valueColor = valueColor - sumValueColor;
            }

            // The percentage becomes an alpha byte placed ahead of the gymColor resource: 90 gives
            // round(229.5) = 230, hex E6; 70 gives 179 (B3); 50 gives 128 (80). Upper-casing keeps
            // the cached strings uniform.
            String colorText = "#" + Integer.toHexString(Math.round((float)(valueColor / 100.0 * 255.0))) + _context.getResources().getString(R.string.gymColor);

            colorText = colorText.toUpperCase();

            relativeLayoutBackground.setBackgroundColor(Color.parseColor(colorText));
            arrayOfColor.put(indexValue, colorText);
        } else {
            relativeLayoutBackground.setBackgroundColor(Color.parseColor(arrayOfColor.get(indexValue)));
        }

        textViewTitle.setText(item.descricaoAula);
        textViewSets.setText(String.format(_context.getString(R.string.training_classes_adapter_1), item.nickname));

        // The drawable name is built at run time from item.code, e.g. code "A" looks up level_a;
        // getIdentifier returns 0 when no drawable has that name.
        int resourceIdExerciseLevel = _context.getResources().getIdentifier("level_"+item.code.toLowerCase(), "drawable",  _context.getPackageName());
        imageViewDificuldade.setImageResource(resourceIdExerciseLevel);

        final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        final SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm");

        Date date = null;

        // hora must be in HH:mm:ss form. A parse failure only prints the trace and leaves date
        // null, so the row shows the place alone.
        try {
            date = formatter.parse(item.hora);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // duracao is read as minutes: hora "18:30:00" with duracao "45" shows "place | 18:30 -
            // 19:15". Calendar rolls past midnight, so 23:30 plus 45 shows 00:15.
            calendar.add(Calendar.MINUTE, Integer.parseInt(item.duracao));
            Date newTime = calendar.getTime();

            textViewData.setText(item.localAtividade + " | " + formatter2.format(date) + " - " + formatter2.format(newTime));
        } else {
            textViewData.setText(item.localAtividade);
        }

        // Parsing numFuncionario as an integer drops leading zeros, so "0042" becomes 42 in the
        // file name.
        String imgUrl = "https://cdn.example/images/gym/users/employees/"+Integer.parseInt(item.numFuncionario)+".jpg";
        imageLoader.DisplayImage(imgUrl, fotoProfs);

        // An empty observations string hides the whole section. Otherwise the section shows and
        // holds the text, but the text itself is hidden again below.
        if(item.observacoes.equals("")) {
            txtObservacoesLL.setVisibility(View.GONE);
            txtObservacoes.setVisibility(View.GONE);
        } else {
            txtObservacoesLL.setVisibility(View.VISIBLE);
            txtObservacoes.setText(item.observacoes);
        }

        // Every bind resets the section to its collapsed label, down arrow and hidden text,
        // because a recycled row may still be expanded from its previous item.
        itemTextViewObservacoesLabel.setText(R.string.training_classes_adapter_2);
        imageViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
        txtObservacoes.setVisibility(View.GONE);


        txtObservacoesLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text serves as the toggle state: if it contains the
                // training_classes_adapter_3 string the section expands, otherwise it collapses.
                if (itemTextViewObservacoesLabel.getText().toString().contains(_context.getString(R.string.training_classes_adapter_3))) {
                    itemTextViewObservacoesLabel.setText(R.string.training_classes_adapter_4);
                    imageViewObservacoesIV.setImageResource(R.drawable.icon_arrow_up);
                    txtObservacoes.setVisibility(View.VISIBLE);

                } else {
                    itemTextViewObservacoesLabel.setText(R.string.training_classes_adapter_2);
                    imageViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
                    txtObservacoes.setVisibility(View.GONE);
                }

                // When a different row was opened before, its text is hidden and its label and
                // arrow are reset, so at most one section stays expanded. Tapping the same row
                // again only toggles that row.
                if(lastView != null && lastView != txtObservacoesLL) {
                    lastViewObs.setVisibility(View.GONE);
                    TextView itemTextViewObservacoesLabel = (TextView) lastView.findViewById(R.id.itemTextViewObservacoesLabel);
                    itemTextViewObservacoesLabel.setText(R.string.training_classes_adapter_2);
                    ImageView imageViewObservacoesIV = (ImageView) lastView.findViewById(R.id.itemTextViewObservacoesIV);
                    imageViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
                }

                lastView = txtObservacoesLL;
                lastViewObs = txtObservacoes;
            }
        });

        return convertView;
    }

    /**
     * Changes margins only when the view's layout params support them; with any other params it
     * does nothing.
     */
    private void setMargins (View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // A header with no list in the child map makes HashMap.get return null, and size() then
        // throws.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_exercise_group, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        ImageView imageViewUp = (ImageView) convertView.findViewById(R.id.imageViewUp);
        ImageView imageViewDown = (ImageView) convertView.findViewById(R.id.imageViewDown);

        LinearLayout linearMarginTop = (LinearLayout) convertView.findViewById(R.id.linearLayoutMarginTopGroup);

        // The spacer above the header is hidden for the first group only, so the list starts
        // without a top gap.
        if (groupPosition == 0) {
            linearMarginTop.setVisibility(View.GONE);
        } else if (groupPosition >= 1) {
            linearMarginTop.setVisibility(View.VISIBLE);
        }

        if(isExpanded){
            imageViewUp.setVisibility(View.VISIBLE);
            imageViewDown.setVisibility(View.GONE);
        } else {
            imageViewUp.setVisibility(View.GONE);
            imageViewDown.setVisibility(View.VISIBLE);
        }

        lblListHeader.setText(headerTitle.toUpperCase());

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
