/*
 * Lists an exercise's last recorded values, one row per Record, each showing the value with its
 * unit abbreviation and an icon picked from the record's iconName. Rows are inflated once and
 * recycled through a ViewHolder stored in the view's tag. Tapping a row shows the record's
 * description in a short Toast.
 */
package com.syrevan.EVOCHealthClub.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.EVOCHealthClub.R;
import com.syrevan.EVOCHealthClub.library.SubPlanoTreino.Record;

import java.util.List;

public class CustomLastRecordExerciseAdapter extends BaseAdapter {

    private Context context;
    private List<Record> listItem;
    private LayoutInflater layoutinflater;

    public CustomLastRecordExerciseAdapter(Context context, List<Record> listItem) {
        this.context = context;
        layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listItem = listItem;
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the Record; getView reads the record directly
        // from listItem.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final Record item = listItem.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutinflater.inflate(R.layout.list_item_record_value, parent, false);

            holder.textViewValue =  convertView.findViewById(R.id.textViewValue);
            holder.imageViewIcon = convertView.findViewById(R.id.imageViewIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Value and unit are joined by a space, e.g. registo 80 and abreviatura kg show "80 kg".
        holder.textViewValue.setText(item.registo+" "+item.abreviatura);

        // Six known icon names map to their drawables; any other name, including an empty one,
        // gets icon_default.
        if(item.iconName.equals("icon_distancia")) {
            holder.imageViewIcon.setImageResource(R.drawable.icon_distancia);
        }else if(item.iconName.equals("food_plan_icon")) {
            holder.imageViewIcon.setImageResource(R.drawable.food_plan_icon);
        } else if(item.iconName.equals("icon_freq_card")) {
            holder.imageViewIcon.setImageResource(R.drawable.icon_freq_card);
        }else if(item.iconName.equals("icon_reps_tf")) {
            holder.imageViewIcon.setImageResource(R.drawable.icon_reps_tf);
        }else if(item.iconName.equals("icon_carga_rm")) {
            holder.imageViewIcon.setImageResource(R.drawable.icon_carga_rm);
        }else if(item.iconName.equals("icon_carga")) {
            holder.imageViewIcon.setImageResource(R.drawable.icon_carga);
        } else {
            holder.imageViewIcon.setImageResource(R.drawable.icon_default);
        }

        // The listener is replaced on every bind, so a recycled row toasts the description of the
        // record it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(context, item.descricao, Toast.LENGTH_SHORT).show();
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView textViewValue;
        ImageView imageViewIcon;
    }
}
