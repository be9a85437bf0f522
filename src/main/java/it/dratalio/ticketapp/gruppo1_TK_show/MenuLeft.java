/*
 * Builds the side menu: it shows the signed-in user's name, credits and Facebook picture from the
 * shared Setup state, and wires every entry to another screen. onCreate first checks that a login
 * status exists in Setup, and opens the login screen instead when it is missing. Each navigation
 * action starts its target screen and then closes the menu. The static-page entries all go through
 * OpenStaticPage, and the exit entry goes through Logout. A result code of 123 coming back from a
 * child screen is passed on to this menu's caller.
 */
package it.dratalio.ticketapp.gruppo1_TK_show;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.gruppo3_TK_profilo.MyLoginActivity;
import it.dratalio.ticketapp.gruppo3_TK_profilo.MyProfile;
import it.dratalio.ticketapp.gruppo3_TK_profilo.MyTicketActivity;
import it.dratalio.ticketapp.gruppo3_TK_profilo.Preferiti;
import it.dratalio.ticketapp.static_page.Router;
import it.dratalio.ticketapp.utility.DownloadImageTask;

public class MenuLeft extends Activity {

    private LinearLayout btScaricati;
    private LinearLayout btPreferiti;
    private LinearLayout btFaq;
    private LinearLayout btContatti;
    private LinearLayout btPubblicaTicket;
    private LinearLayout btPremium;
    private LinearLayout btPrivacy;
    private LinearLayout btEsci;
    private ImageView imgUser;
    private TextView txtNominativo;
    private TextView txtCrediti;

    @Override


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status bar colouring uses setStatusBarColor, which exists only from API 21, so older
        // devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            // Window features must be requested before setContentView at the next step; requesting
            // them after content has been added makes Android throw.
            window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#fe602f"));
        }
        setContentView(R.layout.activity_menu_left);
        final Boolean loginStatus = false;

        // The result of the comparison is never read. Only a NullPointerException changes the
        // flow: when Setup or its login status is unset, the login screen opens and this menu
        // closes before any view is bound.
        try {
           final Boolean isLogged =  Setup.getSetup().getTkStatusLogin().contentEquals("1");
        } catch (NullPointerException e) {
            final Intent activitySetUp = new Intent(getApplication(), MyLoginActivity.class);
            startActivity(activitySetUp);
            finish();
            // Returning here keeps the rest of onCreate from touching views and Setup values after
            // finish().
            return;
        }

        imgUser = (ImageView) findViewById(R.id.TK_image_profile);
        txtNominativo = (TextView) findViewById(R.id.TK_nominativo);
        txtCrediti = (TextView) findViewById(R.id.TK_crediti);

        // The picture, the name and the credits label all open MyProfile and then close the menu.
        imgUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent activitySetUp = new Intent(getApplication(), MyProfile.class);
                startActivity(activitySetUp);
                finish();
            }
        });

        txtNominativo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent activitySetUp = new Intent(getApplication(), MyProfile.class);
                startActivity(activitySetUp);
                finish();
            }
        });

        txtCrediti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent activitySetUp = new Intent(getApplication(), MyProfile.class);
                startActivity(activitySetUp);
                finish();
            }
        });

        txtNominativo.setText(Setup.getSetup().getTkProfileName());
        // The credit value is concatenated with a suffix, so a value of 5 shows as "5 Crediti".
        txtCrediti.setText(Setup.getSetup().getTkProfileCrediti()+" Crediti");




        String immagine = Setup.getSetup().getTkProfileImageId();
        // The stored image id becomes a path segment of the Graph picture URL. An empty id skips
        // the download, and the layout's own image stays.
        if(immagine.length() > 0) {
            new DownloadImageTask(imgUser).execute("https://graph.facebook.com/"+immagine+"/picture?type=large");
            Log.d("SSS","https://graph.facebook.com/"+immagine+"/picture");
        }

        btScaricati = (LinearLayout) findViewById(R.id.btScaricati);
       // Every menu entry finishes the menu after launching its screen, so pressing back on that
       // screen does not return here.
       btScaricati.setOnClickListener(new View.OnClickListener() {
            public void onClick(android.view.View view) {
                final Intent activitySetUp = new Intent(MenuLeft.this, MyTicketActivity.class);
                MenuLeft.this.startActivity(activitySetUp);
                finish();
            }
        });

        btPreferiti = (LinearLayout) findViewById(R.id.btPreferiti);
        btPreferiti.setOnClickListener(new View.OnClickListener() {
            public void onClick(android.view.View view) {
               final Intent activitySetUp = new Intent(MenuLeft.this, Preferiti.class);
                MenuLeft.this.startActivity(activitySetUp);
               finish();
            }
        });

        // The FAQ, contacts, publish, premium and privacy entries differ only in the page slug
        // they pass to OpenStaticPage.
        btFaq = (LinearLayout) findViewById(R.id.btFaq);
        btFaq.setOnClickListener(new View.OnClickListener() {
            public void onClick(android.view.View view) {
                OpenStaticPage("centro-assistenza");
            }
        });

        btContatti = (LinearLayout) findViewById(R.id.btContatti);
        btContatti.setOnClickListener(new View.OnClickListener() {
            public void onClick(android.view.View view) {
                OpenStaticPage("contatti");
            }
        });

        btPubblicaTicket = (LinearLayout) findViewById(R.id.btPubblicaTicket);
        btPubblicaTicket.setOnClickListener(new View.OnClickListener() {
            public void onClick(android.view.View view) {
                OpenStaticPage("pubblica-un-ticket");
            }
        });

        btPremium = (LinearLayout) findViewById(R.id.btPremium);
        btPremium.setOnClickListener(new View.OnClickListener() {
            public void onClick(android.view.View view) {
                OpenStaticPage("diventa-premium");
            }
        });

        btPrivacy = (LinearLayout) findViewById(R.id.btPrivacy);
        btPrivacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(android.view.View view) {
                OpenStaticPage("privacy");
            }
        });

        btEsci = (LinearLayout) findViewById(R.id.btEsci);
        btEsci.setOnClickListener(new View.OnClickListener() {
            public void onClick(android.view.View view) {
                Logout();
            }
        });

    }

    /**
     * Hands the page slug to Router under the "link" extra, then closes the menu. For example, the
     * FAQ entry sends "centro-assistenza".
     */
    public void OpenStaticPage(String pagina) {

        final Intent activitySetUp = new Intent(getApplication(), Router.class);
        activitySetUp.putExtra("link", pagina);
        startActivity(activitySetUp);
        finish();

    }

    /**
     * Signs out of Facebook and marks the local session as logged out, then shows the login screen
     * and closes the menu.
     */
    private void Logout() {
        try {
            LoginManager.getInstance().logOut();
            Log.d("FB_logout", "esco da facebook");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // "0" no longer matches the "1" that onCreate compares against.
        Setup.getSetup().setTkStatusLogin("0");
        Intent activityMyProfile = new Intent(this, MyLoginActivity.class);
        startActivityForResult(activityMyProfile, 0);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default closing animation with one that slides the menu out to the left.
        overridePendingTransition(R.anim.hold, R.anim.left_slide_out);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A 123 result from a child screen is forwarded with setResult, and the menu closes so its
        // caller receives the code.
        if (resultCode == 123) {
            setResult(123);
            finish();
        }

    }

}
