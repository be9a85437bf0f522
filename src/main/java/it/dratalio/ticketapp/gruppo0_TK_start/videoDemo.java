/*
 * Shows four fixed demo slides in a swipeable pager with a circle page indicator, and reveals a
 * continue button only on the last slide. The button opens MyLoginActivity, passes it the city in
 * the "cityStart" extra and finishes. The city starts as the one stored in Setup. When the
 * "cityStart" extra has at least three characters, that value replaces it both here and in Setup.
 */
package it.dratalio.ticketapp.gruppo0_TK_start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.adapter.CustomSwipeAdapterVideo;
import it.dratalio.ticketapp.gruppo3_TK_profilo.MyLoginActivity;

import java.util.ArrayList;

public class videoDemo extends Activity{

    ViewPager viewPager;
    CustomSwipeAdapterVideo adapter;
    /**
     * Holds the city that is forwarded to the login screen.
     */
    private String RICERCA_CITTA = "";
    /**
     * Index of the slide currently selected, updated on every page change.
     */
    public Integer cur_page = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_demo);
        RICERCA_CITTA = Setup.getSetup().getTkCitta();

        Bundle extras = getIntent().getExtras();
        try{
            // With no extras, or no "cityStart" extra, the null dereference throws and is caught
            // below, and the Setup city stays. A shorter value such as "ab" is likewise ignored.
            if(extras.getString("cityStart").length()>=3) {
                RICERCA_CITTA = extras.getString("cityStart");
                Setup.getSetup().setTkCitta(RICERCA_CITTA);
                Log.d("COLONNA12", RICERCA_CITTA);
            }
            }catch(NullPointerException e){
            System.out.print(RICERCA_CITTA);
        }


        final Button btAvanti = (Button) findViewById(R.id.btAvanti);
        // Hidden from the start, because the pager opens on slide 0.
        btAvanti.setVisibility(View.GONE);
        btAvanti.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("COLONNA_ESCO_DA_VIDEO", RICERCA_CITTA);
                Intent j = new Intent(videoDemo.this.getApplication(), MyLoginActivity.class);
                j.putExtra("cityStart", RICERCA_CITTA);

                videoDemo.this.startActivity(j);
                videoDemo.this.finish();
            }
        });


        final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);

        // The order of the drawables here is the slide order, and its size sets the last index
        // checked below.
        ArrayList<Integer> listToLoad = new ArrayList<Integer>();
        listToLoad.add(R.drawable.slide_demo_1);
        listToLoad.add(R.drawable.slide_demo_2);
        listToLoad.add(R.drawable.slide_demo_3);
        listToLoad.add(R.drawable.slide_demo_4);

        adapter = new CustomSwipeAdapterVideo(videoDemo.this, listToLoad);
        viewPager.setAdapter(adapter);

        //Bind the page indicator to the view pager
        CirclePageIndicator yourIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        yourIndicator.setViewPager(viewPager);
        // Starts the indicator on the first slide, matching the hidden button.
        yourIndicator.setCurrentItem(0);

        yourIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                cur_page = position;
                Log.d("PAGINA","pag. " + position);
                // the continue button shows only on the last slide
                if(position==3){
                    btAvanti.setVisibility(View.VISIBLE);
                }
                else
                    btAvanti.setVisibility(View.GONE);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

}
