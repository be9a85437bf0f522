/*
 * Covers the start screen where the user picks a city. The city button opens the places
 * autocomplete for a result, and the test runs that activity itself, types a prefix, picks the
 * only suggestion and hands its result back. It then checks the saved position and city and the
 * move to the intro. The second test checks that continuing without a city is refused.
 */
package it.dratalio.ticketapp.gruppo0_TK_start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.libraries.places.compat.ui.PlaceAutocompleteActivity;

import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelezionaCittaTest {

    @Test
    public void aCityTypedAndPickedInTheAutocompleteIsSavedAndTheIntroOpens() {
        SelezionaCitta activity = Robolectric.buildActivity(SelezionaCitta.class).setup().get();
        activity.findViewById(R.id.bt_city).performClick();
        // Captured so the same request intent can start the autocomplete and later carry its
        // result back.
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();

        PlaceAutocompleteActivity places = Robolectric.buildActivity(PlaceAutocompleteActivity.class, search.intent).setup().get();
        ((EditText) places.findViewById(android.R.id.edit)).setText("bolo");
        ListView suggestions = places.findViewById(android.R.id.list);
        assertEquals(1, suggestions.getCount());
        suggestions.performItemClick(null, 0, 0);
        // Delivers the autocomplete's result code and intent to the city screen as the system
        // would when that activity finishes, which is what triggers the save and the intro.
        shadowOf(activity).receiveResult(search.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());

        assertEquals(44.4949, Setup.getSetup().getLat(), 1e-6);
        Cursor city = MyDatabase.getInstance(activity).fetchMyCity();
        city.moveToFirst();
        // The city is stored as "bologna" with its longitude in column 2 of the city row, while
        // the latitude also reaches Setup.
        assertEquals("bologna", city.getString(0));
        assertEquals(11.3426, city.getDouble(2), 1e-6);
        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(videoDemo.class.getName(), intro.getComponent().getClassName());
        assertEquals("bologna", intro.getStringExtra("cityStart"));
        // The city screen finishes itself once the intro has started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void continuaWithoutACityAsksForOne() {
        SelezionaCitta activity = Robolectric.buildActivity(SelezionaCitta.class).setup().get();
        activity.findViewById(R.id.bt_continua).performClick();

        assertEquals("Devi scegliere una città", ShadowToast.getTextOfLatestToast());
        // No activity is started, so the user stays on this screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
