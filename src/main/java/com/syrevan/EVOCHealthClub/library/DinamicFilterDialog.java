package com.syrevan.EVOCHealthClub.library;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syrevan.EVOCHealthClub.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The dynamic filter dialog shared by the calendar, the client list and the reservation screens.
 * Each filter type is a check box that turns it on or off. Under a type with options (its
 * tableName is a key of dynamicFilterKeys) each option is a check box; under a free-text type
 * (no options) an edit text holds its value. "Aplicar" writes the choices back into the types,
 * the options and the dynamicFilter maps, then calls confirm(); "Cancelar" changes nothing.
 */
public class DinamicFilterDialog {

    public interface ConfirmInterface {
        void confirm();
    }

    private ConfirmInterface confirmInterface;
    private Activity activity;
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private ArrayList<TipoFiltros> allFilters;

    public DinamicFilterDialog(ConfirmInterface confirmInterface, Activity activity, HashMap<String, List<Filtro>> dynamicFilterKeys,
                               HashMap<String, HashMap<Integer, Boolean>> dynamicFilter, ArrayList<TipoFiltros> allFilters) {
        this.confirmInterface = confirmInterface;
        this.activity = activity;
        this.dynamicFilterKeys = dynamicFilterKeys != null ? dynamicFilterKeys : new HashMap<String, List<Filtro>>();
        this.dynamicFilter = dynamicFilter != null ? dynamicFilter : new HashMap<String, HashMap<Integer, Boolean>>();
        this.allFilters = allFilters != null ? allFilters : new ArrayList<TipoFiltros>();
    }

    public void showFilterDialog() {

        View view = activity.getLayoutInflater().inflate(R.layout.dinamic_filter_dialog, null);
        LinearLayout linearLayoutFilters = (LinearLayout) view.findViewById(R.id.linearLayoutDinamicFilters);
        int indent = LayoutUtilities.dp2px(activity, 24);

        final List<CheckBox> typeBoxes = new ArrayList<>();
        final HashMap<TipoFiltros, List<CheckBox>> optionBoxes = new HashMap<>();
        final HashMap<TipoFiltros, EditText> textInputs = new HashMap<>();

        for (final TipoFiltros tipo : allFilters) {

            final CheckBox typeBox = new CheckBox(activity);
            typeBox.setText(tipo.descricao);
            typeBox.setTypeface(null, Typeface.BOLD);
            typeBox.setChecked(tipo.active);
            linearLayoutFilters.addView(typeBox);
            typeBoxes.add(typeBox);

            // Touching an option or the value turns its type on.
            CompoundButton.OnCheckedChangeListener turnTypeOn = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    typeBox.setChecked(true);
                }
            };

            List<Filtro> options = dynamicFilterKeys.get(tipo.tableName);
            if (options != null) {
                List<CheckBox> boxes = new ArrayList<>();
                for (Filtro option : options) {
                    CheckBox optionBox = new CheckBox(activity);
                    optionBox.setText(option.desc);
                    optionBox.setChecked(option.active);
                    optionBox.setOnCheckedChangeListener(turnTypeOn);
                    optionBox.setPadding(optionBox.getPaddingLeft() + indent, optionBox.getPaddingTop(), optionBox.getPaddingRight(), optionBox.getPaddingBottom());
                    linearLayoutFilters.addView(optionBox);
                    boxes.add(optionBox);
                }
                optionBoxes.put(tipo, boxes);
            } else if (tipo.tableName == null || tipo.tableName.equals("null")) {
                final EditText editText = new EditText(activity);
                editText.setHint(tipo.widgetTypeTag == null || tipo.widgetTypeTag.equals("null") ? activity.getString(R.string.DinamicFilterDialog_4) : tipo.widgetTypeTag);
                editText.setText(tipo.filterResult);
                editText.setSingleLine(true);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        typeBox.setChecked(true);
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = indent;
                linearLayoutFilters.addView(editText, params);
                textInputs.put(tipo, editText);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.DinamicFilterDialog_1);
        builder.setView(view);
        builder.setNegativeButton(R.string.DinamicFilterDialog_3, null);
        builder.setPositiveButton(R.string.DinamicFilterDialog_2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < allFilters.size(); i++) {
                    TipoFiltros tipo = allFilters.get(i);
                    tipo.active = typeBoxes.get(i).isChecked();

                    List<CheckBox> boxes = optionBoxes.get(tipo);
                    if (boxes != null) {
                        List<Filtro> options = dynamicFilterKeys.get(tipo.tableName);
                        HashMap<Integer, Boolean> map = dynamicFilter.get(tipo.tableName);
                        if (map == null) {
                            map = new HashMap<>();
                            dynamicFilter.put(tipo.tableName, map);
                        }
                        for (int j = 0; j < boxes.size(); j++) {
                            Filtro option = options.get(j);
                            option.active = boxes.get(j).isChecked();
                            map.put(option.id, option.active);
                        }
                    }

                    EditText editText = textInputs.get(tipo);
                    if (editText != null) {
                        tipo.filterResult = editText.getText().toString().trim();
                    }
                }
                confirmInterface.confirm();
            }
        });
        builder.show();
    }
}
