/*
 * Binds each recorded value in the list to a row that shows the value with its unit, the date, and
 * edit and delete buttons. Each button opens a dialog, and only a confirmed dialog reaches the
 * activity. Editing calls updatRegisteredData with the record id and the new text. Deleting calls
 * deleteRegisteredData with the record id. The adapter never changes items itself, so the rows
 * change only when the activity supplies new data.
 */
package com.syrevan.EVOCHealthClub.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrevan.EVOCHealthClub.R;
import com.syrevan.EVOCHealthClub.VirtualGymInsertDataActivity;
import com.syrevan.EVOCHealthClub.VirtualGymInsertDataActivity.ListViewItem;

import java.util.List;

/**
 * The recorded values of one evolution parameter (value with unit, and date). Each row can be
 * edited or deleted; the data entry screen does the server work and reloads the list.
 */
public class CustomListViewHistoricByParameter extends BaseAdapter {

	private VirtualGymInsertDataActivity activity;
	private List<ListViewItem> items;
	private LayoutInflater layoutinflater;

	public CustomListViewHistoricByParameter(VirtualGymInsertDataActivity activity, List<ListViewItem> items) {
		this.activity = activity;
		this.items = items;
		// The inflater is fetched once here and reused for every new row.
		layoutinflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so an id stays tied to a record only while the list
		// is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final ListViewItem item = items.get(position);

		if (convertView == null) {
			holder = new ViewHolder();
			// The row is inflated against the parent to get its layout params but is not attached,
			// because the list adds the row itself.
			convertView = layoutinflater.inflate(R.layout.custom_list_view_historic_by_parameter_row, parent, false);
			holder.valor = (TextView) convertView.findViewById(R.id.textViewHistoricValor);
			holder.data = (TextView) convertView.findViewById(R.id.textViewHistoricData);
			holder.editar = (ImageButton) convertView.findViewById(R.id.imageButtonHistoricEdit);
			holder.eliminar = (ImageButton) convertView.findViewById(R.id.imageButtonHistoricDelete);
			// Keeping the holder as the tag lets a recycled row skip the four findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// For example, value "72.5" and unit "kg" show as "72.5 kg".
		holder.valor.setText(item.valorRegisto + " " + item.unidadeRegisto);
		holder.data.setText(item.dataRegisto);

		// Listeners are set again on every bind because a recycled row may have shown another
		// record. Each listener captures this row's own item.
		holder.editar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editarRegisto(item);
			}
		});
		holder.eliminar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				eliminarRegisto(item);
			}
		});

		return convertView;
	}

	/**
	 * Asks for the new value, starting from the current one. The screen checks it against the
	 * parameter's rule before sending it.
	 */
	private void editarRegisto(final ListViewItem item) {
		final EditText editText = new EditText(activity);
		editText.setText(item.valorRegisto);
		// Puts the cursor after the current value so the user can extend or erase it directly.
		editText.setSelection(editText.getText().length());
		new AlertDialog.Builder(activity)
				.setTitle(R.string.CustomListViewHistoricByParameter_1)
				.setView(editText)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The text is trimmed before it is sent. Cancel closes the dialog without
						// calling the activity.
						activity.updatRegisteredData(item.idRegisto, editText.getText().toString().trim());
					}
				})
				.setNegativeButton(R.string.cancel_label, null)
				.show();
	}

	private void eliminarRegisto(final ListViewItem item) {
		new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.CustomListViewHistoricByParameter_2)
				.setMessage(activity.getString(R.string.CustomListViewHistoricByParameter_3, item.valorRegisto, item.unidadeRegisto, item.dataRegisto))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.deleteRegisteredData(item.idRegisto);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	static class ViewHolder {
		TextView valor, data;
		ImageButton editar, eliminar;
	}
}
