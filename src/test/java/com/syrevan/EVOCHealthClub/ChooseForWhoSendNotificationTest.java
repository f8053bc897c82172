package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChooseForWhoSendNotificationTest extends AppTestBase {

    private VirtualGymChooseForWhoSendNotification open(String typeOfRequest, String jsonText) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymChooseForWhoSendNotification.class);
        intent.putExtra("typeOfRequest", typeOfRequest);
        intent.putExtra("jsonText", jsonText);
        return open(VirtualGymChooseForWhoSendNotification.class, intent);
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void returnsTheTickedClients() throws Exception {
        login();
        VirtualGymChooseForWhoSendNotification chooser = open("CLIENT", "[\"1001\"]");
        ListView list = chooser.findViewById(R.id.listViewDestinatarios);
        waitFor(() -> list.getAdapter().getCount() > 0);

        // The current gym (EVOC Lisboa) has clients 1001 to 1003; the one it opened with is ticked.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("1001 - João Pereira", list.getAdapter().getItem(0));
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(2));

        click(list, 2);
        chooser.findViewById(R.id.buttonConfirmar).performClick();

        assertTrue(chooser.isFinishing());
        assertEquals(1006, shadowOf(chooser).getResultCode());
        assertEquals("[\"1001\",\"1003\"]", shadowOf(chooser).getResultIntent().getStringExtra("jsonText"));
        assertEquals("CLIENT", prefs().getString("TypeOfRequest", null));
    }

    @Test
    public void switchingToEmployeesReturnsTheTickedEmployees() throws Exception {
        login();
        prefs().edit().putString("ginasioActual", "EVOC Porto").commit();
        VirtualGymChooseForWhoSendNotification chooser = open("CLIENT", "[\"1004\"]");
        ListView list = chooser.findViewById(R.id.listViewDestinatarios);
        waitFor(() -> list.getAdapter().getCount() > 0);

        chooser.findViewById(R.id.radioButtonFuncionarios).performClick();
        waitFor(() -> "Ana - 7".equals(list.getAdapter().getItem(0)));
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(list.isItemChecked(0));
        click(list, 1);
        chooser.findViewById(R.id.buttonConfirmar).performClick();

        assertEquals(1006, shadowOf(chooser).getResultCode());
        assertEquals("[\"9\"]", shadowOf(chooser).getResultIntent().getStringExtra("jsonText"));
        assertEquals("EMPLOYEE", prefs().getString("TypeOfRequest", null));
    }

    @Test
    public void confirmingWithNobodyTickedIsRefused() throws Exception {
        login();
        prefs().edit().putString("TypeOfRequest", "CLIENT").commit();
        VirtualGymChooseForWhoSendNotification chooser = open("EMPLOYEE", "[]");
        ListView list = chooser.findViewById(R.id.listViewDestinatarios);
        waitFor(() -> list.getAdapter().getCount() > 0);

        chooser.findViewById(R.id.buttonConfirmar).performClick();

        assertFalse(chooser.isFinishing());
        assertEquals("Escolhe pelo menos um destinatário.", ShadowToast.getTextOfLatestToast());
        assertEquals("CLIENT", prefs().getString("TypeOfRequest", null));
    }
}
