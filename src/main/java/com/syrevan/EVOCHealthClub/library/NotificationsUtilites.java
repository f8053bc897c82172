/*
 * Shows a dialog of ways to contact a club member: an in-app notification when isConnected is "1",
 * send or copy an email when an email is given, and call or copy the number when a phone is given.
 * The array is sized by counting the options first and then filled in the same order. A tap is
 * matched to its action by comparing the chosen label text with each prepared label.
 */
package com.syrevan.EVOCHealthClub.library;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.syrevan.EVOCHealthClub.R;
import com.syrevan.EVOCHealthClub.VirtualGymNotificationSendNew;

public class NotificationsUtilites {

    /**
     * email, tel and isConnected must be non-null because equals is called on them; an empty email
     * or phone just hides its two options.
     */
    public static void chooseNotificationToSend(final Context context, final String email, final String tel, String isConnected, final int numSocio){

        // One slot for the notification and two each for email and phone; connected with an email
        // but no phone gives 3 items.
        int lengthResources = 0;
        if(isConnected.equals("1")){
            lengthResources++;
        }

        if(!email.equals("")){
            lengthResources+=2;
        }

        if(!tel.equals("")){
            lengthResources+=2;
        }

        final CharSequence[] items = new CharSequence[lengthResources];

        final String notificationString = context.getString(R.string.NotificationsUtilites_1);
        final String sendEmailString = String.format(context.getString(R.string.NotificationsUtilites_2), email);
        final String copyEmailString = String.format(context.getString(R.string.NotificationsUtilites_3), email);
        final String callString = String.format(context.getString(R.string.NotificationsUtilites_4), tel);
        final String copyNumberString = String.format(context.getString(R.string.NotificationsUtilites_5), tel);

        // Filled in the same order as counted, so i never goes past the array's end.
        int i =0;
        if(isConnected.equals("1")){
            items[i] = notificationString;
            i++;
        }

        if(!email.equals("")){
            items[i] = sendEmailString;
            i++;
            items[i] = copyEmailString;
            i++;
        }

        if(!tel.equals("")){
            items[i] = callString;
            i++;
            // Last possible slot, so i is not advanced.
            items[i] = copyNumberString;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.AlertDialogCustom);

        alert.setTitle("Tipo de notificação");

        alert.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Matched by label text, not index; if two labels render the same text, the first
                // matching branch wins.
                if(items[item].equals(notificationString)) {
                    SharedPreferences p = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
                    p.edit().putString("TypeOfRequest", "CLIENT").apply();
                    // Recipient list written as a bracketed array holding only this member, e.g.
                    // member 123 gives "[123]".
                    String s = "[" + numSocio + "]";
                    p.edit().putString("arrayOfClientOrEmployee",s).apply();

                    Intent i = new Intent(context, VirtualGymNotificationSendNew.class);
                    context.startActivity(i);
                }else if(items[item].equals(sendEmailString)){
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto",email, null));
                    try{
                        // The catch covers the case where no app can handle the mailto intent,
                        // showing a toast instead of crashing.
                        context.startActivity(Intent.createChooser(intent, "Send email..."));

                    }catch (Exception e){
                        Toast toast = Toast.makeText(context, R.string.NotificationsUtilites_6, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else if(items[item].equals(callString)){
                    try {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + tel));
                        // Without CALL_PHONE permission the intent becomes ACTION_DIAL, which
                        // opens the dialer with the number rather than calling directly.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            callIntent.setAction(Intent.ACTION_DIAL);
                        }
                        context.startActivity(callIntent);
                    }catch (Exception e){
                        Toast toast = Toast.makeText(context, R.string.NotificationsUtilites_7, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else if(items[item].equals(copyEmailString)){
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The toast shows the copied value so the user sees what went to the
                    // clipboard.
                    ClipData clip = ClipData.newPlainText("", email);
                    clipboard.setPrimaryClip(clip);
                    Toast toast = Toast.makeText(context, email, Toast.LENGTH_SHORT);
                    toast.show();
                } else if(items[item].equals(copyNumberString)){
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", tel);
                    clipboard.setPrimaryClip(clip);
                    Toast toast = Toast.makeText(context, tel, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
        AlertDialog a = alert.create();
        a.show();
    }
}
