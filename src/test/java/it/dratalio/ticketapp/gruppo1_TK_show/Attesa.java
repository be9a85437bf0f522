package it.dratalio.ticketapp.gruppo1_TK_show;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a screen's background work against the ticket server is done. */
final class Attesa {

    static void finche(BooleanSupplier condizione) throws InterruptedException {
        long fine = System.currentTimeMillis() + 20000;
        while (!condizione.getAsBoolean() && System.currentTimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condizione.getAsBoolean());
    }
}
