/*
 * Builds one alert that cannot be cancelled and whose only button sends a view intent for this
 * app's own package, on the market: scheme. showUpdateMessage must run on a live activity, because
 * the dialog belongs to that activity.
 */
package com.syrevan.EVOCHealthClub.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.syrevan.EVOCHealthClub.R;

/** Tells the user that this version is no longer accepted and opens the store page of the app. */
public class UpdateUtilities {

    private final Activity activity;

    public UpdateUtilities(Activity activity) {
        this.activity = activity;
    }

    public void showUpdateMessage() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.warning);
        alertDialogBuilder.setMessage(R.string.update_message);
        alertDialogBuilder.setPositiveButton(R.string.open_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The package name is read at run time, so the link always points at the package
                // that is actually installed.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                // The new task flags start the store app in its own task rather than on top of
                // this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app on the device can open the store page.
                }
                // The dialog is dismissed whether or not the store page could be opened.
                dialog.dismiss();
            }
        });
        // Back and taps outside the dialog don't close it, so the button is the only way out.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }
}
