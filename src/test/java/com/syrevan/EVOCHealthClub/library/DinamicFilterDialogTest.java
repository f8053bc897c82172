/*
 * Builds the filter dialog over a created AppCompat activity with two gym options and three filter
 * types, one for each widget form the dialog lays out. These are a CB list bound by name to the
 * keys entry, a CB choice followed by a TF_NUM number, and a CHB tick. The maps and list passed in
 * are the same objects the assertions read afterwards, so the tests check that applying changes
 * them in place. Views are reached by child index in the rows layout, so any change to the order
 * or number of rows breaks these tests.
 */
package com.syrevan.EVOCHealthClub.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.syrevan.EVOCHealthClub.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The filter dialog the screens' filtering rests on: applying it writes the ticks back into the
 * options, the id-to-flag maps and the types (a touched type turns on), writes a type's fields in
 * the form its widgetTypeTag describes, and calls confirm(); cancelling changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DinamicFilterDialogTest {

    private AppCompatActivity activity;
    private HashMap<String, List<Filtro>> keys;
    private HashMap<String, HashMap<Integer, Boolean>> flags;
    private ArrayList<TipoFiltros> types;
    private int confirmed;

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        // The theme is set before setup() runs the activity's creation, so both the activity and
        // the dialog use the app's theme.
        activity = controller.setup().get();

        keys = new HashMap<>();
        // Both gym options start active and the flags map mirrors them by id, so any false seen
        // after applying comes from the dialog.
        keys.put("relacaoFiltrosGinasios", new ArrayList<>(Arrays.asList(new Filtro(1, "Lisboa", true), new Filtro(2, "Porto", true))));
        flags = new HashMap<>();
        HashMap<Integer, Boolean> gyms = new HashMap<>();
        gyms.put(1, true);
        gyms.put(2, true);
        flags.put("relacaoFiltrosGinasios", gyms);
        types = new ArrayList<>();
        // The third argument names the keys and flags entry that holds this type's options. The
        // other two types carry the text "null" there and describe their fields only in the tag.
        types.add(new TipoFiltros(7, "Ginásios", "relacaoFiltrosGinasios", "CB"));
        // The tag lists choice ids 1 to 3 with an empty VALUE. After applying, the chosen id and
        // the typed number replace these, as checked below.
        types.add(new TipoFiltros(15, "Idade", "null", "CB?ID=1:Exata;2:Mínima;3:Máxima#TF_NUM?VALUE="));
        types.add(new TipoFiltros(13, "PT", "null", "CHB?INDEX="));
        // Counts calls to confirm(). It is reset in each test so each check counts runs of that
        // test only.
        confirmed = 0;
    }

    private AlertDialog show() {
        // Each show() builds a new dialog over the same maps and list, so a second call in one
        // test sees what the first left behind.
        new DinamicFilterDialog(new DinamicFilterDialog.ConfirmInterface() {
            @Override
            public void confirm() {
                confirmed++;
            }
        }, activity, keys, flags, types).showFilterDialog();
        // Running the looper lets the dialog finish showing before the latest shown dialog, the
        // one just built, is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void applyWritesTheChoicesBackAndConfirms() {
        AlertDialog dialog = show();
        LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.linearLayoutDinamicFilters);
        // Rows: the gyms type, Lisboa, Porto, the age type, its choice, its number, the PT type, its tick.
        assertEquals(8, rows.getChildCount());
        // The gyms type starts unticked although both its options are active, because the type's
        // own active flag was never set.
        assertFalse(((CheckBox) rows.getChildAt(0)).isChecked());

        ((CheckBox) rows.getChildAt(2)).setChecked(false);
        ((RadioGroup) rows.getChildAt(4)).getChildAt(1).performClick();
        ((EditText) rows.getChildAt(5)).setText("18");
        ((CheckBox) rows.getChildAt(7)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, confirmed);
        // Type 7 turns on although its own box was not ticked: unticking Porto was enough.
        assertTrue(types.get(0).active);
        assertTrue(keys.get("relacaoFiltrosGinasios").get(0).active);
        assertFalse(keys.get("relacaoFiltrosGinasios").get(1).active);
        // Flags follow the options by id: Lisboa (1) stays true and Porto (2) becomes false.
        assertEquals(Boolean.TRUE, flags.get("relacaoFiltrosGinasios").get(1));
        assertEquals(Boolean.FALSE, flags.get("relacaoFiltrosGinasios").get(2));
        assertTrue(types.get(1).active);
        // The tag's option list collapses to the chosen id, and the empty VALUE takes the typed
        // 18.
        assertEquals("CB?ID=2#TF_NUM?VALUE=18", types.get(1).filterResult);
        assertTrue(types.get(2).active);
        // A ticked CHB writes INDEX=1 into the result.
        assertEquals("CHB?INDEX=1", types.get(2).filterResult);
    }

    @Test
    public void turningATypeOffKeepsItsOptionsAndCancelChangesNothing() {
        // The gyms type starts on so that its row state on reopening comes from this flag.
        types.get(0).active = true;
        AlertDialog dialog = show();
        LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.linearLayoutDinamicFilters);
        ((CheckBox) rows.getChildAt(1)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Cancel calls no confirm() and writes nothing: the option, its flag and the age type's
        // empty result are all untouched.
        assertEquals(0, confirmed);
        assertTrue(keys.get("relacaoFiltrosGinasios").get(0).active);
        assertEquals(Boolean.TRUE, flags.get("relacaoFiltrosGinasios").get(1));
        assertEquals("", types.get(1).filterResult);

        // The age type is off with a saved non-first choice: opening the dialog leaves it off.
        types.get(1).filterResult = "CB?ID=2#TF_NUM?VALUE=18";
        dialog = show();
        rows = (LinearLayout) dialog.findViewById(R.id.linearLayoutDinamicFilters);
        // Row 0 is ticked because the gyms type is still active after the cancel.
        assertTrue(((CheckBox) rows.getChildAt(0)).isChecked());
        assertFalse(((CheckBox) rows.getChildAt(3)).isChecked());
        ((CheckBox) rows.getChildAt(0)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The count is still one, since the cancelled run did not count.
        assertEquals(1, confirmed);
        assertFalse(types.get(0).active);
        // Turning the type off does not clear its options: Porto keeps its active flag.
        assertTrue(keys.get("relacaoFiltrosGinasios").get(1).active);
        assertFalse(types.get(1).active);
    }
}
