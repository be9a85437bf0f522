/*
 * Counts calls to show in SharedPreferences and opens the rating dialog on every tenth call.
 * Rating or refusing sets a flag that makes show return at once from then on. Più tardi just
 * closes the dialog, and the counting goes on.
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
import android.net.Uri;
import android.os.Bundle;

/**
 * Asks the user to rate the app on the store, once every LAUNCHES_UNTIL_PROMPT offers seen, until
 * the user rates it or says no.
 */
public class RateItDialogFragment extends DialogFragment {
    /**
     * Number of calls to show per prompt.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 10;
    private static final String PREFS = "rate_it";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_DISABLED = "disabled";

    public static void show(Context context, FragmentManager fragmentManager) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DISABLED, false))
            return;
        // E.g. a stored 9 becomes 10, which reaches the limit, so the dialog shows and 0 is
        // stored, and the next prompt comes ten calls later; a stored 3 simply becomes 4.
        int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
        if (launches >= LAUNCHES_UNTIL_PROMPT) {
            launches = 0;
            new RateItDialogFragment().show(fragmentManager, "rate_it");
        }
        prefs.edit().putInt(KEY_LAUNCHES, launches).apply();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences prefs = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new AlertDialog.Builder(getActivity())
                .setTitle("Ti piace DrataLio?")
                .setMessage("Lasciaci una valutazione sullo store: ci aiuta a crescere. Grazie!")
                .setPositiveButton("Valuta ora", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is saved before the store page opens, so after this choice the
                        // user is never prompted again.
                        prefs.edit().putBoolean(KEY_DISABLED, true).apply();
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                    }
                })
                .setNeutralButton("Più tardi", null)
                .setNegativeButton("No, grazie", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DISABLED, true).apply();
                    }
                })
                .create();
    }
}
