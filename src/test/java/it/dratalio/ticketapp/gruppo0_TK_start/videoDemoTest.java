/*
 * Walks the four-slide intro by tapping the visible slide each time. It checks that the continue
 * button appears only on the last slide, that the city passed in the intent reaches Setup, and
 * that the button opens the login with that city.
 */
package it.dratalio.ticketapp.gruppo0_TK_start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.gruppo3_TK_profilo.MyLoginActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class videoDemoTest {

    @Test
    public void tappingThroughTheFourSlidesShowsTheButtonOnTheLastThatOpensTheLogin() {
        videoDemo activity = Robolectric.buildActivity(videoDemo.class,
                new Intent().putExtra("cityStart", "bologna")).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        View avanti = activity.findViewById(R.id.btAvanti);

        for (int page = 1; page <= 3; page++) {
            assertEquals(View.GONE, avanti.getVisibility());
            for (int i = 0; i < pager.getChildCount(); i++) {
                // The pager keeps several slides as children. The one whose left edge equals the
                // current item times the pager width is the one on screen, so that child is
                // clicked.
                if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                    pager.getChildAt(i).performClick();
                    break;
                }
            }
            // Advances the main looper clock by one second so the page change, including any
            // scroll animation, completes before the current item is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(View.VISIBLE, avanti.getVisibility());
        // The city from the intent is already in Setup before the button is pressed.
        assertEquals("bologna", Setup.getSetup().getTkCitta());

        avanti.performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("bologna", login.getStringExtra("cityStart"));
    }
}
