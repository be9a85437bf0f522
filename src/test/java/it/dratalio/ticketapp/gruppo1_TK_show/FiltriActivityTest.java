package it.dratalio.ticketapp.gruppo1_TK_show;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.TicketServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FiltriActivityTest {

    @Rule
    public TicketServerRule server = new TicketServerRule();

    private static void trascina(View barra, float daX, float aX) {
        long t = SystemClock.uptimeMillis();
        float y = barra.getHeight() / 2f;
        barra.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, daX, y, 0));
        barra.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, aX, y, 0));
        barra.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, aX, y, 0));
    }

    @Test
    public void resetRestoresTheDefaults() {
        Setup setup = Setup.getSetup();
        setup.setCategoria("ristorazione");
        setup.setSortingAdapterType(2);
        setup.setTk_ricerca_km(10);
        setup.setCategoria2("Sushi");
        FiltriActivity filtri = Robolectric.buildActivity(FiltriActivity.class).setup().get();
        assertEquals("10 Km", ((TextView) filtri.findViewById(R.id.txtKm)).getText().toString());
        View prezzo = filtri.findViewById(R.id.rangePrezzo);
        trascina(prezzo, prezzo.getWidth() - 1, prezzo.getWidth() / 2f);
        assertEquals("€ 250", ((TextView) filtri.findViewById(R.id.txtMax)).getText().toString());

        filtri.findViewById(R.id.btResetta).performClick();

        assertEquals(6, setup.getSortingAdapterType());
        assertEquals(50, setup.getTk_ricerca_km());
        assertEquals(0, setup.getTk_prezzo_min());
        assertEquals(500, setup.getTk_prezzo_max());
        assertEquals("", setup.getCategoria2());
        assertEquals(0, setup.getTkFiltriApplicati());
        Intent next = shadowOf(filtri).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ristorazione", next.getStringExtra("categoriaReturn"));
    }
}
