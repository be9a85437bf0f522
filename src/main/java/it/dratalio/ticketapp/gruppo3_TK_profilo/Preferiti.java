/*
 * Shows the favourites screen: a styled action bar titled "Preferiti" above a ViewPager whose
 * adapter supplies a single page holding a FragmentPreferiti. The back button starts FirstActivity
 * and finishes this activity instead of returning through the back stack.
 */
package it.dratalio.ticketapp.gruppo3_TK_profilo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.gruppo1_TK_show.FirstActivity;

public class Preferiti extends AppCompatActivity {
    public Setup application;

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // This must come before setContentView below, or the window rejects the feature
            // request.
            window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#ff8000"));
        }

        setContentView(R.layout.activity_my_ticket);

        ActionBar actionBar2 = getSupportActionBar();
        actionBar2 .setDisplayShowHomeEnabled(true);
        actionBar2 .setDisplayShowTitleEnabled(false);
        actionBar2.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff8000")));
        View titolo = LayoutInflater.from(this).inflate(R.layout.custom_actionbar_simple, null);

        // SETTO IL TITOLO PER QUESTA PARTICOLARE ACTIVITY
        TextView txt_titolo = (TextView) titolo.findViewById(R.id.txtTitolo);
        txt_titolo.setText("Preferiti");

        actionBar2.setCustomView(titolo, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        actionBar2.setDisplayShowCustomEnabled(true);

        // The custom title's parent is the support Toolbar; clearing its insets lets the title use
        // the full width.
        Toolbar parent=(Toolbar)titolo.getParent();
        parent.setContentInsetsAbsolute(0,0);
        parent.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

        actionBar2.setElevation(0);

        // Using the activity's fragment manager lets the pager's fragment be restored with the
        // activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        ImageView menu = (ImageView) findViewById(R.id.btBack);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts a new FirstActivity and finishes this one, unlike MyTicketActivity's back
                // button, which calls onBackPressed.
                Intent intent = new Intent(Preferiti.this, FirstActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the FragmentManager, so getItem runs
     * only for a page that has no fragment yet.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.

            switch (position) {

                case 0:
                    return FragmentPreferiti.newInstance();

            }


            // Any position other than 0 gives null; because getCount returns 1, the pager only
            // asks for position 0.
            return null;
        }

        @Override
        public int getCount() {
            // Una sola pagina
            return 1;
        }

    }

}
