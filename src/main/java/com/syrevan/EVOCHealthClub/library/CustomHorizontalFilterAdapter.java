/*
 * Shows a horizontal row of filter chips from a list of TipoFiltros and tracks the single active
 * chip by its idTiposFiltro. Binding draws the active chip bold on the active background and the
 * others normal on a transparent one. Tapping a different chip makes it active, rebinds every chip
 * so the old highlight clears, reports the chip through FilterInterface, and scrolls when the chip
 * sits at an edge of the visible range.
 */
package com.syrevan.EVOCHealthClub.library;

import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrevan.EVOCHealthClub.R;

import java.util.ArrayList;

public class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<CustomHorizontalFilterAdapter.ViewHolderFilters>{
    ArrayList<TipoFiltros> filterItems;
    FilterInterface filterInterface;
    LinearLayoutManager linearLayoutManager;
    int activeID;

    public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager, ArrayList<TipoFiltros> filterItems, FilterInterface filterInterface) {
        this.linearLayoutManager = linearLayoutManager;
        this.filterItems = filterItems;
        this.filterInterface = filterInterface;
        // The first filter starts active, so the list must hold at least one item; an empty list
        // throws here.
        this.activeID = filterItems.get(0).idTiposFiltro;
    }

    @Override
    public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multimedia_horizontal_filter_item, parent, false);

        return new ViewHolderFilters(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolderFilters holder, final int position) {
        final TipoFiltros item = filterItems.get(position);

        holder.textViewDesc.setText(item.descricao);

        // Matching by id rather than by position keeps the highlight on the right chip when every
        // chip is rebound.
        if(item.idTiposFiltro == activeID) {
            holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
            holder.textViewDesc.setTypeface(null, Typeface.BOLD);
        } else {
            holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
            holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
        }

        // The size is in raw pixels, so the text is 45 px on every screen density instead of being
        // scaled.
        holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45);

        holder.vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the chip that is already active does nothing and does not call the
                // listener.
                if(activeID != item.idTiposFiltro) {
                    activeID = item.idTiposFiltro;
                    notifyDataSetChanged();

                    filterInterface.onFilterClick(item);

                    // A chip at the first visible position is scrolled fully into view. A chip at
                    // the last visible position is moved to the start edge, offset by 1 px, which
                    // brings the chips after it into view.
                    if(linearLayoutManager.findFirstVisibleItemPosition() == position) {
                        linearLayoutManager.scrollToPosition(position);
                    } else if(linearLayoutManager.findLastVisibleItemPosition() == position) {
                        linearLayoutManager.scrollToPositionWithOffset(position,1);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filterItems.size();
    }

    class ViewHolderFilters extends RecyclerView.ViewHolder {
        TextView textViewDesc;
        View vi;

        public ViewHolderFilters(View v) {
            super(v);
            vi = v;
            textViewDesc = (TextView) v.findViewById(R.id.textViewDesc);
        }
    }

    public interface FilterInterface {
        public void onFilterClick(TipoFiltros setObject);
    }
}
