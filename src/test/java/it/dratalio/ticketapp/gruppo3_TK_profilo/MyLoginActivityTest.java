/*
 * Walks the Facebook sign-in path. MyLoginActivity, opened with a cityStart extra, starts
 * Facebook's activity for a result. The test fills in and submits that activity, hands its result
 * back and runs the main looper. It then checks that Setup holds the signed-in profile and that
 * the started Benvenuto shows the name and zero credits and leads to FirstActivity.
 */
package it.dratalio.ticketapp.gruppo3_TK_profilo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookActivity;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.gruppo0_TK_start.Benvenuto;
import it.dratalio.ticketapp.gruppo1_TK_show.FirstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MyLoginActivityTest {

    @Test
    public void signingInStoresTheProfileAndTheWelcomeShowsNameAndCredits() {
        MyLoginActivity activity = Robolectric.buildActivity(MyLoginActivity.class,
                new Intent().putExtra("cityStart", "bologna")).setup().get();
        activity.findViewById(R.id.btFacebook).performClick();
        // The intent is kept so that the result can be delivered against it by hand.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();

        // FacebookActivity is built from that intent; the test types a name into text1 and an
        // email into text2, then presses button1.
        FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, signIn.intent).setup().get();
        ((EditText) facebook.findViewById(android.R.id.text1)).setText("Anna Rossi");
        ((EditText) facebook.findViewById(android.R.id.text2)).setText("anna@example.org");
        facebook.findViewById(android.R.id.button1).performClick();
        // Robolectric does not route results between activities, so the result code and data are
        // handed back to the login activity directly.
        shadowOf(activity).receiveResult(signIn.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        // Runs queued main-looper work, so whatever the result triggers has finished before Setup
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        Setup setup = Setup.getSetup();
        assertEquals("1", setup.getTkStatusLogin());
        assertEquals("anna@example.org", setup.getTkProfileEmail());
        assertEquals("", setup.getTkProfileImageId());
        Intent welcome = shadowOf(activity).getNextStartedActivity();
        assertEquals(Benvenuto.class.getName(), welcome.getComponent().getClassName());

        Benvenuto benvenuto = Robolectric.buildActivity(Benvenuto.class, welcome).setup().get();
        assertEquals("Anna Rossi", ((TextView) benvenuto.findViewById(R.id.txtUtente)).getText().toString());
        // A new profile with no credits must read "hai 0 crediti!".
        assertEquals("hai 0 crediti!",
                ((TextView) benvenuto.findViewById(R.id.lblCrediti)).getText().toString());
        assertEquals(View.VISIBLE, benvenuto.findViewById(R.id.TK_image_logo).getVisibility());
        // The start button must lead on to FirstActivity.
        benvenuto.findViewById(R.id.btInizia).performClick();
        assertEquals(FirstActivity.class.getName(), shadowOf(benvenuto).getNextStartedActivity().getComponent().getClassName());
    }
}
