/*
 * Shows the first step after a ticket download and picks the next step from the ticket category
 * passed in the intent extras. Categories that need a reservation go to DownloadSlide2, and all
 * others skip straight to DownloadSlide3. Only the ticket uuid is passed on, this screen closes
 * once the user moves forward, and the back button is disabled so the user cannot leave mid-flow.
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

public class DownloadSlide1 extends Activity {

    String uuid;
    String categoria;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#f7941d"));
        }
        setContentView(R.layout.activity_download_slide1);

        // With no extras, uuid and categoria stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            uuid = extras.getString("uuid");
            categoria = extras.getString("categoria");
        }

        Button btAvanti = (Button) findViewById(R.id.btAvanti);

        btAvanti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent activitySetUp;
                // categories that go through the booking step
                if(categoria.toLowerCase().contentEquals("ristorazione") ||
                        categoria.toLowerCase().contentEquals("benessere") ||
                        categoria.toLowerCase().contentEquals("viaggi e svago") ||
                        categoria.toLowerCase().contentEquals("eventi") ) {
                    activitySetUp = new Intent(DownloadSlide1.this, DownloadSlide2.class);
                } else {
                    activitySetUp = new Intent(DownloadSlide1.this, DownloadSlide3.class);
                }
                // Only the uuid is passed on; the category is not forwarded to the next step.
                activitySetUp.putExtra("uuid",uuid);
                DownloadSlide1.this.startActivity(activitySetUp);
                finish();
            }

        });

    }

    /**
     * The body is empty, so back does nothing and the Avanti button is the only way forward.
     */
    @Override
    public void onBackPressed() {
    }


}
