/*
 * Checks that the recipient chooser refuses to confirm when no recipient is ticked: the screen
 * stays open, a toast asks for at least one recipient, and the stored TypeOfRequest preference
 * keeps its earlier value.
 */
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

    /**
     * Builds the Intent with the two extras the chooser reads; the tests pass the request type and
     * a JSON text, here an empty array.
     */
    private VirtualGymChooseForWhoSendNotification open(String typeOfRequest, String jsonText) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymChooseForWhoSendNotification.class);
        intent.putExtra("typeOfRequest", typeOfRequest);
        intent.putExtra("jsonText", jsonText);
        return open(VirtualGymChooseForWhoSendNotification.class, intent);
    }

    @Test
    public void confirmingWithNobodyTickedIsRefused() throws Exception {
        login();
        // Seeds the preference with CLIENT so the last assertion can tell whether the refused
        // confirm overwrote it with the EMPLOYEE type passed to the screen.
        prefs().edit().putString("TypeOfRequest", "CLIENT").commit();
        VirtualGymChooseForWhoSendNotification chooser = open("EMPLOYEE", "[]");
        ListView list = chooser.findViewById(R.id.listViewDestinatarios);
        // Waits for the recipients to load so the button is pressed on a filled list in which no
        // row has been ticked.
        waitFor(() -> list.getAdapter().getCount() > 0);

        chooser.findViewById(R.id.buttonConfirmar).performClick();

        // isFinishing staying false shows that the refused confirm did not close the screen.
        assertFalse(chooser.isFinishing());
        assertEquals("Escolhe pelo menos um destinatário.", ShadowToast.getTextOfLatestToast());
        assertEquals("CLIENT", prefs().getString("TypeOfRequest", null));
    }
}
