/*
 * Feeds an autocomplete list from a caller-supplied list of AutoCompleteItem values, each shown as
 * a name line above a description line. getView inflates a row once, or recycles it through the
 * ViewHolder kept in its tag, stripes rows by position parity, and reports a tapped row's item
 * through AutoCompleteInterface. update and clear change the same list object the constructor
 * received, so call clear before update to replace results instead of appending to them.
 */
package com.syrevan.EVOCHealthClub.library;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrevan.EVOCHealthClub.R;

import java.util.ArrayList;

public class CustomAutoCompleteAdapter extends BaseAdapter {
    Context context;
    AutoCompleteInterface classInterface;
    ArrayList<AutoCompleteItem> autoCompleteItems;
    LayoutInflater inflater;

    public CustomAutoCompleteAdapter(ArrayList<AutoCompleteItem> autoCompleteItems,Context context, AutoCompleteInterface classInterface) {
        super();
        this.autoCompleteItems = autoCompleteItems;
        this.context = context;
        this.classInterface = classInterface;
        this.inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return autoCompleteItems.size();
    }

    @Override
    public Object getItem(int position) {
        return autoCompleteItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        AutoCompleteItem data = (AutoCompleteItem) getItem(position);

        // A recycled row already carries its ViewHolder in its tag, so the findViewById lookups
        // run only when a row is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.autocompleteitem, parent, false);

            holder.textView = (TextView)convertView.findViewById(R.id.textView);
            holder.textViewDesc = (TextView) convertView.findViewById(R.id.textViewDesc);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(data.nome);
        holder.textViewDesc.setText(data.descricao);

        // Context.getColor needs API 23 (M), so below that rows keep the layout's own background
        // and are not striped. Even positions get the 10 overlay and odd ones the 5 overlay, e.g.
        // rows 0, 1, 2 get 10, 5, 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (position % 2 == 0) {
                convertView.setBackgroundColor(context.getColor(R.color.blackColorOverlay10));
            } else {
                convertView.setBackgroundColor(context.getColor(R.color.blackColorOverlay5));
            }
        }

        // A new listener is set on every bind and replaces the one from the row's earlier use, so
        // a recycled row reports the item now at its position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                classInterface.itemChoosed(data);
            }
        });

        return convertView;
    }

    public void update(ArrayList<AutoCompleteItem> results) {
        // Appends to the current items, so repeated calls without clear accumulate duplicates; an
        // empty list still triggers a redraw.
        autoCompleteItems.addAll(results);
        notifyDataSetChanged();
    }

    public void clear() {
        autoCompleteItems.clear();
        notifyDataSetChanged();
    }

    /**
     * numSocio is not displayed but reaches the listener with the chosen item.
     */
    public static class AutoCompleteItem {
        public int numSocio;
        public String nome, descricao;

        public AutoCompleteItem(int numSocio, String nome, String descricao) {
            this.numSocio = numSocio;
            this.nome = nome;
            this.descricao = descricao;
        }
    }

    class ViewHolder {
        TextView textView, textViewDesc;
    }

    public interface AutoCompleteInterface {
        public void itemChoosed(AutoCompleteItem item);
    }
}
