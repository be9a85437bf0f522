/*
 * Shows a welcome screen built from the profile values held by the Setup singleton: the user's
 * name, the credit count and, when a profile image id is set, a remotely downloaded profile
 * picture that takes the place of the default logo. Pressing the start button opens FirstActivity
 * and finishes this activity, so Back does not return to the welcome screen.
 */
package it.dratalio.ticketapp.gruppo0_TK_start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.gruppo1_TK_show.FirstActivity;
import it.dratalio.ticketapp.utility.DownloadImageTask;

public class Benvenuto extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, and the status bar color takes effect only
        // with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#fe602f"));
        }

        setContentView(R.layout.activity_benvenuto);
        ImageView logo = (ImageView) findViewById(R.id.TK_image_logo);
        ImageView fb_img = (ImageView) findViewById(R.id.TK_image_facebook);

        String name = Setup.getSetup().getTkProfileName();

        TextView txtUtente = (TextView) findViewById(R.id.txtUtente);
        txtUtente.setText(name);

        Button btInizia = (Button) findViewById(R.id.btInizia);

        // An empty image id keeps the logo. A non-empty id starts an asynchronous download into
        // fb_img and swaps the two views at once, so fb_img is visible before its picture arrives.
        if(Setup.getSetup().getTkProfileImageId().length()>0){
            new DownloadImageTask(fb_img)
                    .execute("https://graph.facebook.com/" + Setup.getSetup().getTkProfileImageId() + "/picture?type=large");
            // The logged URL has no type=large query, so it differs from the URL actually fetched.
            Log.d("SSS","https://graph.facebook.com/" + Setup.getSetup().getTkProfileImageId() + "/picture");
            fb_img.setVisibility(View.VISIBLE);
            logo.setVisibility(View.GONE);
        }

        TextView credito = (TextView) findViewById(R.id.lblCrediti);
        // With 5 credits in Setup the label reads "hai 5 crediti!".
        credito.setText("hai " + Setup.getSetup().getTkProfileCrediti() + " crediti!");

        btInizia.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    Intent j = new Intent(Benvenuto.this, FirstActivity.class);
                    Benvenuto.this.startActivity(j);
                    // Finishing after the start removes the welcome screen from the back stack.
                    Benvenuto.this.finish();


            }
        });
    }
}
