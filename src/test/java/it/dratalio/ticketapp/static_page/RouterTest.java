/*
 * Checks that Router, given a "link" slug, loads the matching page of the ticket server into its
 * WebView, and that the server answers that URL with the page.
 */
package it.dratalio.ticketapp.static_page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.TicketServerRule;
import it.dratalio.ticketapp.utility.ServiceHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {

    @Rule
    public TicketServerRule server = new TicketServerRule();

    @Test
    public void showsThePageOfItsSlug() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Router.class).putExtra("link", "privacy");
        Router router = Robolectric.buildActivity(Router.class, intent).setup().get();

        String url = shadowOf((WebView) router.findViewById(R.id.webView)).getLastLoadedUrl();
        // The URL is https, then the rule's server address, then the slug as the path, so privacy
        // gives /privacy.
        assertEquals("https://" + server.address() + "/privacy", url);
        // Fetching the same URL with the app's ServiceHandler shows that the page really exists.
        assertTrue(new ServiceHandler().makeServiceCall(url, 1).contains("<h1>Privacy</h1>"));
    }
}
