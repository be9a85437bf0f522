/*
 * Main screen that pages through the offer lists with a ViewPager and keeps Setup's categoria
 * equal to the page shown. The city, filter and sub-category buttons finish this screen after
 * starting their own, and a search restarts it. Each return therefore builds a fresh
 * FirstActivity, whose extras pick the page, the city and the sub-category label. The side menu is
 * started for a result instead, and location permission is requested here with the grant passed on
 * to the proximity SDK.
 */
package it.dratalio.ticketapp.gruppo1_TK_show;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

import com.zenvebex.proximity.ProximitySDK;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;

/**
 * Main screen: the city and the search box in toolbar2, and one page per list: Vetrina, Vicino a
 * te, one per category, and all the offers page by page. The page shown is the categoria that the
 * filters and the sub-categories work on.
 */
public class FirstActivity extends AppCompatActivity {

    // the categories as the offers name them (see DownloadSlide1)
    static final String[] PAGINE = {"Vetrina", "Vicino a te", "ristorazione", "benessere", "viaggi e svago", "eventi", "Tutti"};

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_first);

        // FragmentVicino reads the device position only with one of these granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asks for both location permissions with request code 1; the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        // started by the filters, the city list or the sub-categories: back to the page they were about
        String categoria = Setup.getSetup().getCategoria();
        // An explicit categoriaReturn wins over the stored categoria. A missing city, or one
        // shorter than three characters, leaves the stored city unchanged.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("categoriaReturn") != null)
                categoria = extras.getString("categoriaReturn");
            if (extras.getString("cityStart", "").length() >= 3)
                Setup.getSetup().setTkCitta(extras.getString("cityStart"));
            // A non-empty cat2Start only changes the button's label here.
            if (extras.getString("cat2Start", "").length() > 0)
                ((TextView) findViewById(R.id.btSottoCategorie)).setText(extras.getString("cat2Start"));
        }
        // a new main screen shows its lists from the top
        Setup.getSetup().setPosizioneScroll(0);

        // Shows the city as it stands after the extras above, which may have just replaced it.
        TextView txtCitySel = (TextView) findViewById(R.id.txtCitySel);
        txtCitySel.setText(Setup.getSetup().getTkCitta());
        txtCitySel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ListaCitta2 opens a new main screen when done
                startActivity(new Intent(FirstActivity.this, ListaCitta2.class));
                // Finishing removes this screen from the back stack, so the next main screen is a
                // new instance.
                finish();
            }
        });
        findViewById(R.id.btMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the side menu slides in over this screen; its result 123 closes this one too
                startActivityForResult(new Intent(FirstActivity.this, MenuLeft.class), 0);
                // Slides the menu in from the left while this screen holds still.
                overridePendingTransition(R.anim.left_slide_in, R.anim.hold);
            }
        });
        findViewById(R.id.btFiltri).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FirstActivity.this, FiltriActivity.class));
                finish();
            }
        });
        findViewById(R.id.btSottoCategorie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FirstActivity.this, ListaSubCategorie.class));
                finish();
            }
        });

        EditText txtCerca = (EditText) findViewById(R.id.txtCerca);
        txtCerca.setText(Setup.getSetup().getTkCerca());
        txtCerca.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // the lists read the search text when they load: show them again
                Setup.getSetup().setTkCerca(v.getText().toString().trim());
                // Restarts with the current categoria as categoriaReturn, so the same page is
                // shown after the search.
                Intent intent = new Intent(FirstActivity.this, FirstActivity.class);
                intent.putExtra("categoriaReturn", Setup.getSetup().getCategoria());
                startActivity(intent);
                finish();
                return true;
            }
        });

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swiping updates the shared categoria, which a search restart passes back as
                // categoriaReturn.
                Setup.getSetup().setCategoria(PAGINE[position]);
            }
        });
        // indexOf returns -1 for a categoria that is not a page name, such as the initial "", and
        // Math.max turns that into page 0, Vetrina; "eventi" gives 5.
        int pagina = Math.max(0, Arrays.asList(PAGINE).indexOf(categoria));
        mViewPager.setCurrentItem(pagina);
        // Set explicitly because selecting page 0, which a new ViewPager already shows, does not
        // fire onPageSelected.
        Setup.getSetup().setCategoria(PAGINE[pagina]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the proximity SDK starts its location and geofence monitoring once location is granted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only grantResults[0], the fine-location answer in request order, is checked.
            ProximitySDK.getInstance().checkPendingPermissions();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than 123, including a plain back from the menu, leaves this screen
        // open.
        if (resultCode == 123) {
            finish();
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0, 1 and 6 have their own fragments; 2 to 5 fall through to
            // FragmentCategorie with that page's category name, such as "benessere" for 3.
            switch (position) {
                case 0:
                    return FragmentVetrina.newInstance();
                case 1:
                    return FragmentVicino.newInstance();
                case 6:
                    return FragmentTest.newInstance();
            }
            return FragmentCategorie.newInstance(PAGINE[position]);
        }

        @Override
        public int getCount() {
            // There is one page per PAGINE entry, so adding a name there adds a page, and the
            // switch above decides which fragment serves it.
            return PAGINE.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Upper-cases only the first letter, so "viaggi e svago" becomes "Viaggi e svago".
            return PAGINE[position].substring(0, 1).toUpperCase() + PAGINE[position].substring(1);
        }
    }
}
