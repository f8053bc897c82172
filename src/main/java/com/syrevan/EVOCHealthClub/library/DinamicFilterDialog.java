/*
 * Builds the filter dialog's views from allFilters: one bold check box per type, followed by that
 * type's inputs. The views are kept in four local collections: type boxes by index, and option
 * boxes, free-text inputs and field lists keyed by type. The Apply handler reads these collections
 * back, and nothing is written to the shared objects before Apply. The handler relies on
 * allFilters and each option list keeping the same order and size between showing the dialog and
 * pressing Apply.
 */
package com.syrevan.EVOCHealthClub.library;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.syrevan.EVOCHealthClub.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The dynamic filter dialog shared by the calendar, the client list and the reservation screens.
 * Each filter type is a check box that turns it on or off. Under a type with options (its
 * tableName is a key of dynamicFilterKeys) each option is a check box. Under a type with no
 * options whose widgetTypeTag describes its fields ("#"-separated parts: "CB?ID=<id>:<label>;…" a
 * choice, "TF_NUM?VALUE=" a number, "CHB?INDEX=" a tick) are those fields, and its value is each
 * part's prefix with the chosen id, the number or 1/0 (e.g. "CB?ID=nome#CB?ID=2"); under any
 * other type with no options an edit text holds its free-text value. "Aplicar" writes the choices
 * back into the types, the options and the dynamicFilter maps, then calls confirm(); "Cancelar"
 * changes nothing.
 */
public class DinamicFilterDialog {

    /**
     * Called only after Apply has written every choice, so the caller can read the updated types,
     * options and maps.
     */
    public interface ConfirmInterface {
        void confirm();
    }

    private ConfirmInterface confirmInterface;
    private Activity activity;
    /**
     * Options per type tableName, in display order. Apply pairs each option with its check box by
     * position.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    /**
     * For each tableName, the ticked state of each option id. Apply creates a missing map and
     * overwrites the entry of every option shown.
     */
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    /**
     * The display order of the types. Apply finds each type's check box at the same index.
     */
    private ArrayList<TipoFiltros> allFilters;

    public DinamicFilterDialog(ConfirmInterface confirmInterface, Activity activity, HashMap<String, List<Filtro>> dynamicFilterKeys,
                               HashMap<String, HashMap<Integer, Boolean>> dynamicFilter, ArrayList<TipoFiltros> allFilters) {
        this.confirmInterface = confirmInterface;
        this.activity = activity;
        // Null arguments become empty collections, so the loops below need no null checks. An
        // empty allFilters shows a dialog with no filters.
        this.dynamicFilterKeys = dynamicFilterKeys != null ? dynamicFilterKeys : new HashMap<String, List<Filtro>>();
        this.dynamicFilter = dynamicFilter != null ? dynamicFilter : new HashMap<String, HashMap<Integer, Boolean>>();
        this.allFilters = allFilters != null ? allFilters : new ArrayList<TipoFiltros>();
    }

    public void showFilterDialog() {

        View view = activity.getLayoutInflater().inflate(R.layout.dinamic_filter_dialog, null);
        LinearLayout linearLayoutFilters = (LinearLayout) view.findViewById(R.id.linearLayoutDinamicFilters);
        // The indent for inputs under a type. For example, 24 dp is 48 px on a screen of density
        // 2.
        int indent = LayoutUtilities.dp2px(activity, 24);

        final List<CheckBox> typeBoxes = new ArrayList<>();
        final HashMap<TipoFiltros, List<CheckBox>> optionBoxes = new HashMap<>();
        final HashMap<TipoFiltros, EditText> textInputs = new HashMap<>();
        final HashMap<TipoFiltros, List<View>> fieldInputs = new HashMap<>();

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
                    // This also fires on unchecking, so any change activates the type. It never
                    // turns the type off.
                    typeBox.setChecked(true);
                }
            };
            TextWatcher turnTypeOnByText = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // This fires on any edit, even erasing all the text.
                    typeBox.setChecked(true);
                }
            };
            // Each type gets its own params, whose left margin indents that type's fields and edit
            // text.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = indent;

            // A type whose tableName has an option list gets check boxes and nothing else,
            // whatever its widgetTypeTag says.
            List<Filtro> options = dynamicFilterKeys.get(tipo.tableName);
            if (options != null) {
                List<CheckBox> boxes = new ArrayList<>();
                for (Filtro option : options) {
                    CheckBox optionBox = new CheckBox(activity);
                    optionBox.setText(option.desc);
                    // The saved state is set before the listener is attached, so building the
                    // dialog does not turn the type on. The fields below follow the same order.
                    optionBox.setChecked(option.active);
                    optionBox.setOnCheckedChangeListener(turnTypeOn);
                    // One indent of extra left padding sets each option under its type's box.
                    optionBox.setPadding(optionBox.getPaddingLeft() + indent, optionBox.getPaddingTop(), optionBox.getPaddingRight(), optionBox.getPaddingBottom());
                    linearLayoutFilters.addView(optionBox);
                    boxes.add(optionBox);
                }
                optionBoxes.put(tipo, boxes);
            } else if (tipo.widgetTypeTag != null && tipo.widgetTypeTag.contains("?")) {
                // Example: tag "CB?ID=a:Ana;b:Rui#TF_NUM?VALUE=" with filterResult
                // "CB?ID=b#TF_NUM?VALUE=5" gives two fields. The first is a choice with "Rui"
                // selected, and the second is a number field holding 5.
                String[] parts = tipo.widgetTypeTag.split("#");
                String[] current = tipo.filterResult.split("#");
                List<View> fields = new ArrayList<>();
                for (int p = 0; p < parts.length; p++) {
                    // The prefix runs up to and including the first "=". For example,
                    // "CB?ID=a:Ana;b:Rui" gives "CB?ID=". A part with no "=" gives an empty prefix
                    // and so becomes a number field.
                    String prefix = parts[p].substring(0, parts[p].indexOf('=') + 1);
                    // The saved value is part p of filterResult with the prefix removed. A part
                    // that filterResult lacks starts empty.
                    String value = p < current.length ? current[p].replace(prefix, "") : "";
                    View field;
                    if (prefix.startsWith("CB?")) {
                        RadioGroup group = new RadioGroup(activity);
                        // Each choice is "<id>:<label>". The label is shown, and the id is kept as
                        // the button's tag for Apply.
                        for (String choice : parts[p].substring(prefix.length()).split(";")) {
                            RadioButton button = new RadioButton(activity);
                            button.setText(choice.substring(choice.indexOf(':') + 1));
                            button.setTag(choice.substring(0, choice.indexOf(':')));
                            group.addView(button);
                            // The first button is checked by default, and a later button whose id
                            // matches the saved value takes over in the group. As a result, a
                            // choice is always checked when the dialog opens.
                            button.setChecked(group.getChildCount() == 1 || value.equals(button.getTag()));
                        }
                        // Listeners only once the saved choice is checked, so opening leaves the type as it was.
                        for (int b = 0; b < group.getChildCount(); b++) {
                            ((RadioButton) group.getChildAt(b)).setOnCheckedChangeListener(turnTypeOn);
                        }
                        field = group;
                    } else if (prefix.startsWith("CHB?")) {
                        CheckBox box = new CheckBox(activity);
                        // Only a saved "1" starts ticked.
                        box.setChecked(value.equals("1"));
                        box.setOnCheckedChangeListener(turnTypeOn);
                        field = box;
                    } else {
                        // Any prefix other than "CB?" or "CHB?", for example "TF_NUM?VALUE=", gets
                        // a numeric edit text.
                        EditText number = new EditText(activity);
                        number.setInputType(InputType.TYPE_CLASS_NUMBER);
                        number.setText(value);
                        number.addTextChangedListener(turnTypeOnByText);
                        field = number;
                    }
                    // Apply writes this prefix tag before each field's value.
                    field.setTag(prefix);
                    linearLayoutFilters.addView(field, params);
                    fields.add(field);
                }
                fieldInputs.put(tipo, fields);
            } else if (tipo.tableName == null || tipo.tableName.equals("null")) {
                final EditText editText = new EditText(activity);
                // The hint is the widgetTypeTag unless that is null or "null", in which case a
                // default string is used.
                editText.setHint(tipo.widgetTypeTag == null || tipo.widgetTypeTag.equals("null") ? activity.getString(R.string.DinamicFilterDialog_4) : tipo.widgetTypeTag);
                editText.setText(tipo.filterResult);
                editText.setSingleLine(true);
                editText.addTextChangedListener(turnTypeOnByText);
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
                    // Index i matches the check box that showFilterDialog added for this type.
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
                            // Options are paired with boxes by index j, the order in which they
                            // were added.
                            Filtro option = options.get(j);
                            option.active = boxes.get(j).isChecked();
                            // The map receives every option's state, ticked or not, keyed by
                            // option id.
                            map.put(option.id, option.active);
                        }
                    }

                    EditText editText = textInputs.get(tipo);
                    if (editText != null) {
                        // Free text is stored trimmed, so a blank box leaves an empty
                        // filterResult.
                        tipo.filterResult = editText.getText().toString().trim();
                    }

                    List<View> fields = fieldInputs.get(tipo);
                    if (fields != null) {
                        String value = "";
                        for (View field : fields) {
                            // Rebuilds filterResult in the form it was read from: each field's
                            // prefix plus its value, joined by "#". For example, choice "b" and
                            // number 5 give "CB?ID=b#TF_NUM?VALUE=5".
                            value += (value.isEmpty() ? "" : "#") + field.getTag();
                            if (field instanceof RadioGroup) {
                                // The checked button's tag is its choice id.
                                value += field.findViewById(((RadioGroup) field).getCheckedRadioButtonId()).getTag();
                            } else if (field instanceof CheckBox) {
                                value += ((CheckBox) field).isChecked() ? "1" : "0";
                            } else {
                                value += ((EditText) field).getText().toString().trim();
                            }
                        }
                        tipo.filterResult = value;
                    }
                }
                // Called after every type is written, whether or not anything changed.
                confirmInterface.confirm();
            }
        });
        builder.show();
    }
}
