/*
 * Final screen of the download flow: it reads an optional uuid from the launching intent, tints
 * the status bar on Lollipop and later, and wires one button that hands that uuid to
 * MyTicketActivity and then closes this screen.
 */
package it.dratalio.ticketapp.gruppo2_TK_detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.gruppo3_TK_profilo.MyTicketActivity;

/**
 * Last step of the download flow: the ticket is ready; the button opens the user's tickets (with
 * the offer's uuid when it came along, so that the new ticket opens).
 */
public class DownloadSlide3 extends Activity {

    /**
     * Stays empty when the intent carries no uuid, so the extra passed on by the button is never
     * null.
     */
    String uuid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must run before setContentView, and setStatusBarColor only takes effect
        // with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set; all three calls need API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#f7941d"));
        }
        setContentView(R.layout.activity_download_slide3);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("uuid") != null) {
            uuid = extras.getString("uuid");
        }

        Button btMieiTicket = (Button) findViewById(R.id.btMieiTicket);
        btMieiTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inten = new Intent(DownloadSlide3.this, MyTicketActivity.class);
                inten.putExtra("uuid", uuid);
                // CLEAR_TOP drops any activities above an existing MyTicketActivity in the task,
                // and finish() removes this slide, so Back never returns to it.
                inten.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(inten);
                finish();
            }
        });
    }
}
