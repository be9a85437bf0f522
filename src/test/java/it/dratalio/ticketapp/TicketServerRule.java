/*
 * Reaches the server only by reflection and the system class loader, since its class is not loaded
 * inside the test sandbox. before() must run ahead of any test code that builds a request, because
 * it writes the addresses that Setup and the adapters' static fields hand out.
 */
package it.dratalio.ticketapp;

import org.junit.rules.ExternalResource;

/**
 * {@code @Rule public TicketServerRule server = new TicketServerRule();} starts the ticket server
 * stand-in (stubs/ticketserver, one per JVM), resets its data to tickets.json before each test and
 * points Setup's server address and the picture addresses at it; {@link #address()} gives that address (127.0.0.1:port).
 */
public class TicketServerRule extends ExternalResource {

    /**
     * Set in before(); until then address() would give port 0.
     */
    private int port;

    @Override
    protected void before() throws Throwable {
        // Loaded by the system class loader, so every Robolectric sandbox shares one server and one
        // port: app classes keep the URLs they build when they first load.
        Class<?> type = ClassLoader.getSystemClassLoader().loadClass("ticketserver.TicketServer");
        Object server = type.getMethod("shared").invoke(null);
        type.getMethod("reset").invoke(server);
        // Kept so address() can rebuild the host and port text for Setup, the image fields and the
        // tests that build their own URLs.
        port = (Integer) type.getMethod("getPort").invoke(server);
        Setup.getSetup().setServerAddress(address());
        // the offer rows load their thumbnails from it too, the offer detail its gallery and logo
        it.dratalio.ticketapp.adapter.CustomAdapterTicket.url_img_small = "http://" + address() + "/img_offerte/small/";
        it.dratalio.ticketapp.adapter.CustomAdapter_MyTicket.url_img_small = "http://" + address() + "/img_offerte/small/";
        it.dratalio.ticketapp.gruppo2_TK_detail.OffertaDettaglio.url_media = "https://" + address() + "/";
    }

    public String address() {
        return "127.0.0.1:" + port;
    }
}
