/*
 * Shows a reminder dialog at most once per calendar day, keyed by the date saved in
 * SharedPreferences, with the ticket count from Setup. Its positive button opens MyTicketActivity;
 * Più tardi just closes it.
 */
package it.dratalio.ticketapp.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.gruppo3_TK_profilo.MyTicketActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reminds the user, at most once a day, of the downloaded tickets still waiting to be used and
 * rated, and leads to them.
 */
public class RememberGiveFeedback extends DialogFragment {
    private static final String PREFS = "remember_feedback";
    private static final String KEY_DAY = "day";

    public static void show(Context context, FragmentManager fragmentManager) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The date uses the device's default time zone, so the day changes at local midnight; two
        // calls on the same day compare equal, and the second returns.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (today.equals(prefs.getString(KEY_DAY, "")))
            return;
        // The day is saved before the dialog is shown, so closing it without a choice still counts
        // as today's reminder.
        prefs.edit().putString(KEY_DAY, today).apply();
        new RememberGiveFeedback().show(fragmentManager, "remember_feedback");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("I tuoi ticket")
                .setMessage("Hai " + Setup.getSetup().getTicketNoEsito() + " ticket da usare o da valutare: la tua opinione aiuta gli altri a scegliere.")
                .setPositiveButton("Vai ai miei ticket", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(getActivity(), MyTicketActivity.class));
                    }
                })
                .setNegativeButton("Più tardi", null)
                .create();
    }
}
