/*
 * Wraps one SQLite database with three tables: offers, which are replaced by uuid as they are
 * inserted and queried with optional filters; the user's tickets, stored as text in a fixed column
 * order; and a single-row city and position record. A process-wide instance comes from
 * getInstance. Every data method calls open() itself, so callers need no setup, and close() leaves
 * the connection open for concurrent users. Cursors are returned open and the caller must close
 * them.
 */
package it.dratalio.ticketapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local store: the offers downloaded from the server (table ticket), the user's downloaded
 * tickets (table myticket) and the chosen city and position (table mycity).
 * The screens read the cursors by column index, so the column order below is fixed.
 */
public class MyDatabase {

    private static final String DB_NAME = "ticketapp.db";
    private static final int DB_VERSION = 1;

    /** Offer table, in the order the cursor readers use (indexes 0-43). */
    private static final String CREATE_TICKET = "CREATE TABLE ticket ("
            + "idTicket INTEGER, codice TEXT, titolo TEXT, titoloSup TEXT, categoria TEXT, "
            + "scaricati INTEGER, mediaVoti REAL, descrizione TEXT, indirizzo TEXT, lat TEXT, lon TEXT, "
            + "Nominativo TEXT, telefono TEXT, sito TEXT, dataScadenza TEXT, prezzoListino TEXT, SEO TEXT, "
            + "ordine TEXT, recapiti TEXT, sedi TEXT, zona TEXT, sottoCategorie TEXT, dataInizioPubblicazione TEXT, "
            + "img1 TEXT, img2 TEXT, img3 TEXT, img4 TEXT, img5 TEXT, img6 TEXT, img7 TEXT, img8 TEXT, img9 TEXT, "
            + "evidenza TEXT, uuid TEXT UNIQUE, comune TEXT, preferito TEXT, foto TEXT, importoOfferta REAL, "
            + "idConvenzionato INTEGER, condizioni TEXT, pren_richiesta TEXT, link_landing TEXT, video TEXT, "
            + "descAdvance TEXT)";

    /** The user's tickets, in the order MyTicketActivity reads them (indexes 0-18). */
    public static final String[] MYTICKET_COLUMNS = {"idticketemesso", "titoloSup", "foto", "cWeb", "usato",
            "idsede", "uuid", "codice", "dataScadenza", "qta", "prListino", "prPromo", "lat", "lon", "luogo",
            "convenzionato", "pren_richiesta", "sito", "descrizione"};

    /**
     * Shared instance; getInstance replaces it when a different application context is passed.
     */
    private static MyDatabase instance;

    private final Context context;
    private final SQLiteOpenHelper helper;
    /**
     * Opened lazily by open(); it stays null until the first data call.
     */
    private SQLiteDatabase db;

    private MyDatabase(Context context) {
        this.context = context;
        // onCreate runs once, when the database file does not exist yet, and builds all three
        // tables.
        helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE_TICKET);
                // Joins the column names with " TEXT, " and adds a final " TEXT", so every ticket
                // column is text: idticketemesso TEXT, titoloSup TEXT, ... descrizione TEXT.
                db.execSQL("CREATE TABLE myticket (" + String.join(" TEXT, ", MYTICKET_COLUMNS) + " TEXT)");
                db.execSQL("CREATE TABLE mycity (citta TEXT, lat REAL, lon REAL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** One instance per application. */
    public static synchronized MyDatabase getInstance(Context context) {
        // Keys the instance to the application context, so a passed-in activity is not the one
        // stored.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new MyDatabase(app);
        }
        return instance;
    }

    /** Opens the database; further calls are harmless. */
    public synchronized MyDatabase open() {
        // Reopens when the handle is missing or was closed elsewhere; getWritableDatabase creates
        // the file and the tables on first use.
        if (db == null || !db.isOpen()) {
            db = helper.getWritableDatabase();
        }
        return this;
    }

    /**
     * The instance is shared by tasks that run at the same time and call open() without a
     * matching close(): the connection stays open for them and ends with the process.
     */
    public void close() {
    }

    public void deleteTicket() {
        // A null where clause deletes every offer row.
        open().db.delete("ticket", null, null);
    }

    public void insertTicket(Integer idTicket, String uuid, String categoria, String codice, String titolo,
                             String titoloSup, float mediaVoti, int scaricati, String descrizione, String indirizzo,
                             String lat, String lon, String Nominativo, String telefono, String sito,
                             String dataScadenza, String prezzoListino, String SEO, String ordine, String recapiti,
                             String sedi, String zona, String sottoCategorie, String dataInizioPubblicazione,
                             String img1, String img2, String img3, String img4, String img5, String img6,
                             String img7, String img8, String img9, String evidenza, String comune,
                             String preferito, String foto, Double importoOfferta, Integer idConvenzionato,
                             String condizioni, String pren_richiesta, String link_landing, String video,
                             String descAdvance) {
        ContentValues v = new ContentValues();
        v.put("idTicket", idTicket);
        v.put("uuid", uuid);
        v.put("categoria", categoria);
        v.put("codice", codice);
        v.put("titolo", titolo);
        v.put("titoloSup", titoloSup);
        v.put("mediaVoti", mediaVoti);
        v.put("scaricati", scaricati);
        v.put("descrizione", descrizione);
        v.put("indirizzo", indirizzo);
        v.put("lat", lat);
        v.put("lon", lon);
        v.put("Nominativo", Nominativo);
        v.put("telefono", telefono);
        v.put("sito", sito);
        v.put("dataScadenza", dataScadenza);
        v.put("prezzoListino", prezzoListino);
        v.put("SEO", SEO);
        v.put("ordine", ordine);
        v.put("recapiti", recapiti);
        v.put("sedi", sedi);
        v.put("zona", zona);
        v.put("sottoCategorie", sottoCategorie);
        v.put("dataInizioPubblicazione", dataInizioPubblicazione);
        // Writes the nine image fields in a loop as img1 to img9, in the same order as the
        // parameters.
        String[] img = {img1, img2, img3, img4, img5, img6, img7, img8, img9};
        for (int i = 0; i < img.length; i++) {
            v.put("img" + (i + 1), img[i]);
        }
        v.put("evidenza", evidenza);
        v.put("comune", comune);
        v.put("preferito", preferito);
        v.put("foto", foto);
        v.put("importoOfferta", importoOfferta);
        v.put("idConvenzionato", idConvenzionato);
        v.put("condizioni", condizioni);
        v.put("pren_richiesta", pren_richiesta);
        v.put("link_landing", link_landing);
        v.put("video", video);
        v.put("descAdvance", descAdvance);
        // uuid is UNIQUE, so inserting an offer whose uuid is already stored deletes the old row
        // and writes this one, including the passed preferito value, instead of failing.
        open().db.insertWithOnConflict("ticket", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Offers matching every filter that is not "": search words (in SEO), town, category, sub-category. */
    public Cursor fetchTicketByAll(String cerca, String citta, String categoria, String categoria2) {
        // Each optional filter reads "? = '' OR ...", so binding "" to the first placeholder makes
        // the test true and switches that filter off. cerca is upper-cased and wrapped in % signs,
        // so an empty search becomes "%%" and matches every non-null SEO. Example: cerca "pizza",
        // citta "Roma", categoria "" and categoria2 "" keep the offers whose SEO contains PIZZA
        // and whose comune is roma in any case.
        String where = "SEO LIKE ? AND (? = '' OR comune = ? COLLATE NOCASE) AND (? = '' OR categoria = ?)"
                + " AND (? = '' OR sottoCategorie LIKE ?)";
        // Each filter is bound twice, once for the empty test and once for the comparison, in
        // placeholder order. ordine is a TEXT column, so rows sort as strings and "10" comes
        // before "9".
        return open().db.rawQuery("SELECT * FROM ticket WHERE " + where + " ORDER BY ordine",
                new String[]{"%" + cerca.toUpperCase() + "%", citta, citta, categoria, categoria,
                        categoria2, "%" + categoria2 + "%"});
    }

    /** The showcase: every offer, or those of one town. */
    public Cursor fetchTicketByVetrina(String citta) {
        // Uses the same empty-means-all test as the search: citta "" returns the whole table.
        return open().db.rawQuery("SELECT * FROM ticket WHERE ? = '' OR comune = ? COLLATE NOCASE ORDER BY ordine",
                new String[]{citta, citta});
    }

    public Cursor fetchSingleTicket(String uuid) {
        return open().db.rawQuery("SELECT * FROM ticket WHERE uuid = ?", new String[]{uuid});
    }

    /** The other offers of the same merchant. */
    public Cursor fetchTicketCorrelati(Integer idConvenzionato, String uuid) {
        // Excludes the offer being shown by its uuid. The merchant id is bound as text, and SQLite
        // converts it to compare with the INTEGER column.
        return open().db.rawQuery("SELECT * FROM ticket WHERE idConvenzionato = ? AND uuid <> ? ORDER BY ordine",
                new String[]{String.valueOf(idConvenzionato), uuid});
    }

    public Cursor fetchPreferiti() {
        // A favourite holds the text "1" in preferito; updatePreferito writes whatever string it
        // is given.
        return open().db.rawQuery("SELECT * FROM ticket WHERE preferito = '1' ORDER BY ordine", null);
    }

    public void updatePreferito(String uuid, String preferito) {
        ContentValues v = new ContentValues();
        v.put("preferito", preferito);
        open().db.update("ticket", v, "uuid = ?", new String[]{uuid});
    }

    /** Empties the user's ticket table before a new download. */
    public void deleteMyTicket() {
        open().db.delete("myticket", null, null);
    }

    /** Stores one of the user's tickets: values in the order of MYTICKET_COLUMNS. */
    public void insertMyTicket(String... values) {
        ContentValues v = new ContentValues();
        // Maps values by position onto MYTICKET_COLUMNS. values needs at least 19 entries: fewer
        // throw ArrayIndexOutOfBoundsException, and extra ones are ignored.
        for (int i = 0; i < MYTICKET_COLUMNS.length; i++) {
            v.put(MYTICKET_COLUMNS[i], values[i]);
        }
        open().db.insert("myticket", null, v);
    }

    /** The user's tickets, newest first. */
    public Cursor fetchMyTicket() {
        // idticketemesso is stored as text, so the CAST makes the sort numeric: 10 comes before 9
        // in descending order, where text order would put "9" first.
        return open().db.rawQuery("SELECT * FROM myticket ORDER BY CAST(idticketemesso AS INTEGER) DESC", null);
    }

    public int countMyTicket() {
        // Counts every row of myticket without loading the rows.
        return (int) DatabaseUtils.queryNumEntries(open().db, "myticket");
    }

    public void updateMyTicketUsatoOk(String idticketemesso) {
        ContentValues v = new ContentValues();
        v.put("usato", "1");
        // Marks the ticket as used by writing "1" into usato; an unknown id updates no row.
        open().db.update("myticket", v, "idticketemesso = ?", new String[]{idticketemesso});
    }

    /** A rated or deleted ticket leaves the list. */
    public void deleteMyTicketFeedbackOk(String idticketemesso) {
        open().db.delete("myticket", "idticketemesso = ?", new String[]{idticketemesso});
    }

    public void updateMyCity(String citta) {
        ContentValues v = new ContentValues();
        v.put("citta", citta);
        saveMyCity(v);
    }

    public void updateMyPos(double lat, double lon) {
        ContentValues v = new ContentValues();
        v.put("lat", lat);
        v.put("lon", lon);
        saveMyCity(v);
    }

    /**
     * Synchronized so that two concurrent saves cannot both find zero rows and insert two city
     * records.
     */
    private synchronized void saveMyCity(ContentValues v) {
        open();
        // mycity holds at most one row: update changes every row, and a row is inserted only when
        // none exists. Example: updateMyPos(45.0, 9.0) on an empty table updates 0 rows, so it
        // inserts ("", 45.0, 9.0); a later updateMyCity("Milano") changes only that row's citta.
        if (db.update("mycity", v, null, null) == 0) {
            // A first save with only a position gets citta "", so Setup's getString(0) reads a
            // string rather than null.
            if (!v.containsKey("citta")) v.put("citta", "");
            db.insert("mycity", null, v);
        }
    }

    /** The saved city and position: citta, lat, lon (no row before the first choice). */
    public Cursor fetchMyCity() {
        // Setup reads these columns by index 0 to 2, in this order.
        return open().db.rawQuery("SELECT citta, lat, lon FROM mycity", null);
    }
}
