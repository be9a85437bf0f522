/*
 * Serves each accepted connection on its own daemon thread and handles a single request line per
 * connection. The first byte of the connection decides between plain HTTP and TLS through an
 * SSLEngine. respond then chooses in order: the ?CMD= API, a media picture, or a static page.
 * start must run before getPort, because start creates the socket that getPort reads. reset
 * reloads tickets.json into shared lists, which the synchronized answer method then changes.
 */
package ticketserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * Stands in for the app's ticket server (Setup's server address + API end point, ?CMD=...), which
 * cannot be reached here. Listens on 127.0.0.1 and answers plain HTTP and HTTPS on the same port
 * (a first byte 0x16 is a TLS handshake; the certificate is localhost.p12 beside this file, for
 * localhost and 127.0.0.1). Every answer is computed from tickets.json (cities, users with credits,
 * venues, offers, reviews, static pages) and from what earlier requests changed: downloaded, used,
 * rated and deleted tickets, credits, favourites, reviews, the city each user searched last.
 * Pictures are served from its media/ folder by the file name that the path ends with (for
 * /APP/img_resize_new.php, the name at the end of its i parameter), whatever folders come before it.
 * Files are read from the folder in the system property ticketserver.dir (default stubs/ticketserver).
 * Command line: java ticketserver.TicketServer [port]   (default 8443)
 */
public class TicketServer {

    private static final int PAGE = 5;
    private static TicketServer shared;

    private final String dir = System.getProperty("ticketserver.dir", "stubs/ticketserver");
    private ServerSocket serverSocket;
    private SSLContext tls;

    private long creditiIniziali;
    private List<Map<String, Object>> citta, utenti, sedi, offerte, recensioni, emessi;
    private Map<String, Object> pagine;
    private final Map<String, Set<Object>> preferiti = new HashMap<>();
    private final Map<String, String> ultimaCitta = new HashMap<>();
    private long prossimoEmesso;

    public static void main(String[] args) throws Exception {
        TicketServer server = new TicketServer();
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Ticket server stand-in on http(s)://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    /** The one server of this JVM, started on a free port at the first call. */
    public static synchronized TicketServer shared() throws Exception {
        if (shared == null) {
            shared = new TicketServer();
            shared.start(0);
        }
        return shared;
    }

    /** Loads the data and listens on 127.0.0.1:port (0 = a free port); returns the port. */
    public int start(int port) throws Exception {
        reset();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(dir + "/localhost.p12")) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "ticketserver");
        accept.setDaemon(true);
        accept.start();
        return serverSocket.getLocalPort();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Back to the contents of tickets.json: forgets every change made by requests. */
    @SuppressWarnings("unchecked")
    public synchronized void reset() throws IOException {
        Map<String, Object> data = (Map<String, Object>) Json.parse(
                new String(Files.readAllBytes(Paths.get(dir, "tickets.json")), StandardCharsets.UTF_8));
        creditiIniziali = (Long) data.get("creditiIniziali");
        citta = list(data.get("citta"));
        utenti = list(data.get("utenti"));
        sedi = list(data.get("sedi"));
        offerte = list(data.get("offerte"));
        recensioni = list(data.get("recensioni"));
        pagine = (Map<String, Object>) data.get("pagine");
        emessi = new ArrayList<>();
        preferiti.clear();
        ultimaCitta.clear();
        prossimoEmesso = 1001;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        return (List<Map<String, Object>>) o;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                Thread t = new Thread(() -> serve(s), "ticketserver-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket plain) {
        try (Socket s = plain) {
            s.setSoTimeout(30000);
            InputStream raw = s.getInputStream();
            int first = raw.read();
            if (first == 0x16) {
                tls(raw, s.getOutputStream());
                return;
            }
            InputStream in = new BufferedInputStream(new SequenceInputStream(
                    new ByteArrayInputStream(new byte[]{(byte) first}), raw));
            String requestLine = readLine(in);
            while (!readLine(in).isEmpty()) {
                // headers are not used
            }
            s.getOutputStream().write(respond(requestLine));
        } catch (Exception e) {
            // the client went away
        }
    }

    /**
     * HTTPS on a connection whose first byte (0x16) is already read: an SSLEngine, so that any
     * provider works (under Robolectric Conscrypt comes first and cannot take over a socket).
     */
    private void tls(InputStream raw, OutputStream out) throws Exception {
        SSLEngine engine = tls.createSSLEngine();
        engine.setUseClientMode(false);
        int size = engine.getSession().getPacketBufferSize();
        ByteBuffer net = ByteBuffer.allocate(2 * size).put((byte) 0x16);
        ByteBuffer app = ByteBuffer.allocate(2 * engine.getSession().getApplicationBufferSize());
        ByteBuffer wire = ByteBuffer.allocate(2 * size);
        byte[] buf = new byte[size];
        engine.beginHandshake();
        while (true) {
            SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
            if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                for (Runnable task; (task = engine.getDelegatedTask()) != null; ) task.run();
                continue;
            }
            if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                send(engine, ByteBuffer.allocate(0), wire, out);
                continue;
            }
            net.flip();
            SSLEngineResult r = engine.unwrap(net, app);
            net.compact();
            if (r.getStatus() == SSLEngineResult.Status.CLOSED) return;
            if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW || r.bytesConsumed() == 0) {
                int n = raw.read(buf);
                if (n < 0) return;
                net.put(buf, 0, n);
            }
            String text = new String(app.array(), 0, app.position(), StandardCharsets.ISO_8859_1);
            if (text.contains("\r\n\r\n")) {
                ByteBuffer reply = ByteBuffer.wrap(respond(text.substring(0, text.indexOf("\r\n"))));
                while (reply.hasRemaining()) send(engine, reply, wire, out);
                engine.closeOutbound();
                send(engine, ByteBuffer.allocate(0), wire, out);
                return;
            }
        }
    }

    private static void send(SSLEngine engine, ByteBuffer data, ByteBuffer wire, OutputStream out) throws IOException {
        wire.clear();
        engine.wrap(data, wire);
        out.write(wire.array(), 0, wire.position());
        out.flush();
    }

    /** The whole HTTP response to a GET request line: the API (?CMD=...), a picture or a static page. */
    private byte[] respond(String requestLine) throws IOException {
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "/";
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = query(q < 0 ? "" : target.substring(q + 1));
        byte[] body;
        String type = "application/json; charset=utf-8";
        int code = 200;
        String name = path.endsWith("/img_resize_new.php") ? query.getOrDefault("i", "") : path;
        Path picture = Paths.get(dir, "media", name.substring(name.lastIndexOf('/') + 1));
        if (query.containsKey("CMD")) {
            Object answer = answer(query);
            if (answer == null) {
                code = 400;
                answer = Map.of("errore", "CMD sconosciuto: " + query.get("CMD"));
            }
            body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        } else if (Files.isRegularFile(picture)) {
            body = Files.readAllBytes(picture);
            type = URLConnection.guessContentTypeFromName(picture.toString());
        } else {
            String page = page(path.replaceAll("^/+|/+$", ""));
            type = "text/html; charset=utf-8";
            if (page == null) {
                code = 404;
                page = "<html><body><h1>Pagina non trovata</h1></body></html>";
            }
            body = page.getBytes(StandardCharsets.UTF_8);
        }
        byte[] head = ("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    /** The query's parameters; a repeated one keeps its last value. */
    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        for (String p : q.split("&")) {
            if (p.isEmpty()) continue;
            int e = p.indexOf('=');
            String k = e < 0 ? p : p.substring(0, e);
            String v = e < 0 ? "" : p.substring(e + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException ex) {
                // kept as sent (e.g. an e-mail with a bare %)
            }
            m.put(k, v);
        }
        return m;
    }

    private synchronized Object answer(Map<String, String> q) {
        switch (q.get("CMD")) {
            case "TK": return Map.of("TICKET", tickets(q));
            case "CITY_REGION": return Map.of("CITY", cities(true));
            case "CITY_ALL": return Map.of("CITY", cities(false));
            case "CAT2": return Map.of("CAT", subCategories(q.getOrDefault("citta", ""), q.getOrDefault("categoria", "")));
            case "SEDI": return Map.of("SEDI", venues(q.get("idc")));
            case "FEEDBACK": return Map.of("FEEDBACK", reviews(q.get("idTicket")));
            case "SCARICA_TICKET2": return Map.of("SCARICA_TICKET", List.of(download(q)));
            case "MY_TICKET": return Map.of("MYTICKET", myTickets(q));
            case "USA": return Map.of("USA", List.of(Map.of("messaggio", use(q.get("idticketemesso")))));
            case "INVIA_FEEDBACK": return Map.of("FEEDBACK", List.of(Map.of("messaggio", rate(q))));
            case "ELIMINA_TICKET": return Map.of("ELIMINATO", List.of(Map.of("messaggio", delete(q.get("idticketemesso")))));
            case "ADD_PREFERITO": return Map.of("PREFERITI", List.of(Map.of("res", toggleFavourite(q))));
            default: return null;
        }
    }

    /** Offers of the city asked for (or the one the user asked for last; all if none), a page at a time when offset is given. */
    private List<Object> tickets(Map<String, String> q) {
        String user = q.getOrDefault("idutente", "");
        if (q.containsKey("qricerca")) ultimaCitta.put(user, q.get("qricerca"));
        String city = ultimaCitta.getOrDefault(user, "");
        Set<Object> fav = preferiti.getOrDefault(user, new HashSet<>());
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> o : offerte) {
            if (!city.isEmpty() && !city.equalsIgnoreCase((String) o.get("comune"))
                    && !city.equalsIgnoreCase((String) o.get("zona"))) continue;
            Map<String, Object> t = new LinkedHashMap<>(o);
            t.put("mediaVoti", average(o.get("idTicket")));
            t.put("preferito", fav.contains(o.get("idTicket")) ? "1" : "0");
            t.put("distanza", q.containsKey("lat") ? km(q.get("lat"), q.get("lon"), (String) o.get("lat"), (String) o.get("lon")) : 0.0);
            list.add(t);
        }
        if (!q.containsKey("offset")) return list;
        int from = Math.min(Integer.parseInt(q.get("offset")), list.size());
        return new ArrayList<>(list.subList(from, Math.min(from + PAGE, list.size())));
    }

    private double average(Object idTicket) {
        double sum = 0;
        int n = 0;
        for (Map<String, Object> r : recensioni) {
            if (r.get("idTicket").equals(idTicket)) {
                sum += Double.parseDouble(String.valueOf(r.get("voto")));
                n++;
            }
        }
        return n == 0 ? 0 : Math.round(sum / n * 10) / 10.0;
    }

    private static double km(String lat1, String lon1, String lat2, String lon2) {
        double a1 = Math.toRadians(Double.parseDouble(lat1)), a2 = Math.toRadians(Double.parseDouble(lat2));
        double dLat = a2 - a1, dLon = Math.toRadians(Double.parseDouble(lon2) - Double.parseDouble(lon1));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(a1) * Math.cos(a2) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.round(6371 * 2 * Math.asin(Math.sqrt(h)) * 10) / 10.0;
    }

    /** Cities sorted by region; withOffers: only those that have offers (CITY_REGION), else all (CITY_ALL). */
    private List<Object> cities(boolean withOffers) {
        List<Map<String, Object>> sorted = new ArrayList<>(citta);
        sorted.sort((a, b) -> (a.get("regione") + "|" + a.get("provincia")).compareTo(b.get("regione") + "|" + b.get("provincia")));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> c : sorted) {
            if (withOffers) {
                if (offerte.stream().anyMatch(o -> c.get("provincia").toString().equalsIgnoreCase((String) o.get("comune")))) {
                    list.add(Map.of("uuid", c.get("id"), "regione", c.get("regione"), "zona", c.get("provincia")));
                }
            } else {
                list.add(Map.of("idLista", c.get("id"), "regione", c.get("regione"), "provincia", c.get("provincia")));
            }
        }
        return list;
    }

    /** The sub-categories of the offers of a city ("" = all) in a category ("", Vetrina, Vicino a te = all). */
    private List<Object> subCategories(String city, String category) {
        boolean anyCategory = category.isEmpty() || category.equals("Vetrina") || category.equals("Vicino a te");
        Set<List<Object>> pairs = new LinkedHashSet<>();
        for (Map<String, Object> o : offerte) {
            if ((city.isEmpty() || city.equalsIgnoreCase((String) o.get("comune")))
                    && (anyCategory || category.equalsIgnoreCase((String) o.get("categoria")))) {
                pairs.add(List.of(o.get("categoria"), o.get("sottoCategorie")));
            }
        }
        List<Object> list = new ArrayList<>();
        for (List<Object> p : pairs) list.add(Map.of("cat", p.get(0), "cat2", p.get(1)));
        return list;
    }

    private List<Object> venues(String idConvenzionato) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> s : sedi) {
            if (String.valueOf(s.get("idConvenzionato")).equals(idConvenzionato)) {
                list.add(Map.of("id", s.get("id"), "indirizzo", s.get("indirizzo"), "lat", s.get("lat"),
                        "lon", s.get("lon"), "telefono", s.get("telefono")));
            }
        }
        return list;
    }

    private List<Object> reviews(String idTicket) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> r : recensioni) {
            if (String.valueOf(r.get("idTicket")).equals(idTicket)) {
                Map<String, Object> m = new LinkedHashMap<>(r);
                m.remove("idTicket");
                list.add(m);
            }
        }
        return list;
    }

    /** The user by idutente or e-mail; one not met before is registered with the starting credits. */
    private Map<String, Object> user(String id, String email) {
        id = id == null ? "" : id;
        email = email == null ? "" : email;
        for (Map<String, Object> u : utenti) {
            if (!id.isEmpty() && id.equals(u.get("id")) || !email.isEmpty() && email.equalsIgnoreCase((String) u.get("email"))) {
                if (!id.isEmpty()) u.put("id", id);
                if (!email.isEmpty()) u.put("email", email);
                return u;
            }
        }
        if (id.isEmpty() && email.isEmpty()) return null;
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", id);
        u.put("email", email);
        u.put("nominativo", "");
        u.put("idImg", null);
        u.put("crediti", creditiIniziali);
        utenti.add(u);
        return u;
    }

    private Map<String, Object> offer(String uuid) {
        for (Map<String, Object> o : offerte) if (o.get("uuid").equals(uuid)) return o;
        return null;
    }

    /** Issues a ticket: qta x crediti credits are taken from the user (found by e-mail). */
    private Map<String, Object> download(Map<String, String> q) {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> u = user(null, q.get("email"));
        Map<String, Object> o = offer(q.getOrDefault("uuid", ""));
        int qta = Integer.parseInt(q.getOrDefault("qta", "1"));
        long cost = Long.parseLong(q.getOrDefault("crediti", "0")) * qta;
        String message;
        if (u == null) {
            message = "UTENTE NON RICONOSCIUTO";
        } else if (o == null) {
            message = "OFFERTA NON TROVATA";
        } else if ((Long) u.get("crediti") < cost) {
            message = "CREDITI INSUFFICIENTI";
        } else {
            message = "TICKET SCARICATO";
            u.put("crediti", (Long) u.get("crediti") - cost);
            o.put("scaricati", ((Number) o.get("scaricati")).longValue() + qta);
            String idsede = q.get("idsede");
            if (idsede == null) {
                List<Object> v = venues(String.valueOf(o.get("idConvenzionato")));
                idsede = v.isEmpty() ? "" : String.valueOf(((Map<?, ?>) v.get(0)).get("id"));
            }
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("id", String.valueOf(prossimoEmesso++));
            t.put("utente", u);
            t.put("offerta", o);
            t.put("idsede", idsede);
            t.put("qta", String.valueOf(qta));
            t.put("cWeb", o.get("codice") + "-" + t.get("id"));
            t.put("usato", "0");
            emessi.add(t);
            result.put("cod_pren", t.get("cWeb"));
        }
        result.put("messaggio", message);
        result.put("crediti", u == null ? "0" : String.valueOf(u.get("crediti")));
        result.putIfAbsent("cod_pren", "");
        return result;
    }

    /** The user's tickets that have no outcome yet, with the fields of the app's myticket table. */
    private List<Object> myTickets(Map<String, String> q) {
        Map<String, Object> u = user(q.get("idutente"), q.get("email"));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> t : emessi) {
            if (t.get("utente") != u) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> o = (Map<String, Object>) t.get("offerta");
            Map<String, Object> sede = null;
            for (Map<String, Object> s : sedi) if (String.valueOf(s.get("id")).equals(t.get("idsede"))) sede = s;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("idticketemesso", t.get("id"));
            m.put("titoloSup", o.get("titoloSup"));
            m.put("foto", o.get("foto"));
            m.put("cWeb", t.get("cWeb"));
            m.put("usato", t.get("usato"));
            m.put("idsede", t.get("idsede"));
            m.put("uuid", o.get("uuid"));
            m.put("codice", o.get("codice"));
            m.put("dataScadenza", o.get("dataScadenza"));
            m.put("qta", t.get("qta"));
            m.put("prListino", o.get("prezzoListino"));
            m.put("prPromo", String.valueOf(o.get("importoOfferta")));
            m.put("lat", sede != null ? sede.get("lat") : o.get("lat"));
            m.put("lon", sede != null ? sede.get("lon") : o.get("lon"));
            m.put("luogo", sede != null ? sede.get("indirizzo") : o.get("indirizzo"));
            m.put("convenzionato", o.get("Nominativo"));
            m.put("pren_richiesta", o.get("pren_richiesta"));
            m.put("sito", o.get("sito"));
            m.put("descrizione", o.get("descrizione"));
            list.add(m);
        }
        return list;
    }

    private Map<String, Object> issued(String id) {
        for (Map<String, Object> t : emessi) if (t.get("id").equals(id)) return t;
        return null;
    }

    private String use(String id) {
        Map<String, Object> t = issued(id);
        if (t == null) return "TICKET NON TROVATO";
        if ("1".equals(t.get("usato"))) return "TICKET GIA' USATO";
        t.put("usato", "1");
        return "OK";
    }

    /** A review of a used ticket: it joins the offer's reviews and the ticket has its outcome. */
    private String rate(Map<String, String> q) {
        Map<String, Object> t = issued(q.get("idticketemesso"));
        if (t == null) return "TICKET NON TROVATO";
        Map<String, Object> u = user(q.get("idutente"), null);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("idFeedback", (long) recensioni.size() + 1);
        r.put("idTicket", ((Map<?, ?>) t.get("offerta")).get("idTicket"));
        r.put("dataInserimento", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        r.put("idImg", u == null ? null : u.get("idImg"));
        r.put("nominativo", u == null ? "" : u.get("nominativo"));
        r.put("voto", q.getOrDefault("voto", "0"));
        r.put("commento", q.getOrDefault("commento", ""));
        recensioni.add(r);
        emessi.remove(t);
        return "OK";
    }

    private String delete(String id) {
        Map<String, Object> t = issued(id);
        if (t == null) return "TICKET NON TROVATO";
        emessi.remove(t);
        return "OK";
    }

    /** Adds the offer to the user's favourites ("1") or takes it out ("0"). */
    private String toggleFavourite(Map<String, String> q) {
        Map<String, Object> o = offer(q.getOrDefault("uuid", ""));
        if (o == null) return "0";
        Set<Object> fav = preferiti.computeIfAbsent(q.getOrDefault("idutente", ""), k -> new HashSet<>());
        if (fav.remove(o.get("idTicket"))) return "0";
        fav.add(o.get("idTicket"));
        return "1";
    }

    /** The static page of a slug (centro-assistenza, contatti, ...), or null. */
    private String page(String slug) {
        Object p = pagine.get(slug);
        if (!(p instanceof Map)) return null;
        Map<?, ?> m = (Map<?, ?>) p;
        return "<html><head><meta charset=\"utf-8\"><title>" + m.get("titolo") + "</title></head><body><h1>"
                + m.get("titolo") + "</h1><p>" + m.get("testo") + "</p></body></html>";
    }
}
