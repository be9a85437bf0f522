/*
 * Application subclass that starts the Facebook and proximity SDKs at launch. It then restores the
 * signed-in profile from the "profilo" preferences, and the city and position from MyDatabase,
 * into fields that screens reach through the static getSetup(). Profile setters write through to
 * the preferences with apply(). City, position, search filters and download flags live only in
 * memory, so they return to the defaults below whenever the process starts again, apart from what
 * fetchMyCity restores.
 */
package it.dratalio.ticketapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.facebook.FacebookSdk;
import com.zenvebex.proximity.ProximitySDK;

import java.io.File;

/**
 * The application: holds the settings and the state that the screens share. The signed-in profile
 * is kept in the preferences, the city and the position in MyDatabase (updateMyCity/updateMyPos);
 * both are read back here when the app starts. The rest lives as long as the process.
 * Strings that the screens compare with == ("0", "1", "") are kept as interned literals.
 */
public class Setup extends Application {

    /**
     * Set in onCreate, so getSetup() returns null until the Application has been created.
     */
    private static Setup setup;

    private SharedPreferences prefs;

    private String serverAddress;
    private String apiEndPoint;

    /**
     * Profile defaults for a signed-out user; "0" and "" here are literals and therefore already
     * interned.
     */
    private String tkID = "";
    private String tkProfileName = "";
    private String tkProfileEmail = "";
    private String tkProfileImageId = "";
    private String tkProfileCrediti = "0";
    private String tkStatusLogin = "0";

    private String tkCitta = "";
    private double lat = 0;
    private double lon = 0;

    private String tkCerca = "";
    private String categoria = "";
    private String categoria2 = "";
    private int sortingAdapterType = 6;
    /**
     * These defaults apply in every new process; the setters change them only in memory.
     */
    private int tk_prezzo_min = 0;
    private int tk_prezzo_max = 500;
    private int tk_ricerca_km = 50;
    private int tkFiltriApplicati = 0;
    private int posizioneScroll = 0;

    private String tkStatusDownload = "0";
    private boolean prenota_callStart = false;
    private String telefono_x_prenotazione = "";

    public static Setup getSetup() {
        return setup;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getSetup() already returns this instance to any code run by the
        // SDK initialisations below.
        setup = this;
        FacebookSdk.sdkInitialize(this);
        serverAddress = getString(R.string.server_address);
        apiEndPoint = getString(R.string.api_end_point);
        // Initialised before any activity exists, so screens that call ProximitySDK.getInstance(),
        // as FirstActivity does, run after this call.
        ProximitySDK.init(this, getString(R.string.proximity_api_key), getString(R.string.proximity_secret));

        prefs = getSharedPreferences("profilo", MODE_PRIVATE);
        // intern() turns the stored strings into the shared literal instances, so a restored "0"
        // or "" compares equal with == to the literals the screens use.
        tkID = prefs.getString("tkID", "").intern();
        tkProfileName = prefs.getString("tkProfileName", "").intern();
        tkProfileEmail = prefs.getString("tkProfileEmail", "").intern();
        tkProfileImageId = prefs.getString("tkProfileImageId", "").intern();
        tkProfileCrediti = prefs.getString("tkProfileCrediti", "0").intern();
        tkStatusLogin = prefs.getString("tkStatusLogin", "0").intern();

        MyDatabase db = MyDatabase.getInstance(this);
        db.open();
        Cursor c = db.fetchMyCity();
        // With no saved row, tkCitta stays "" and lat and lon stay 0. Otherwise the city is
        // interned like the profile strings, and a row saved with only a position yields "".
        if (c.moveToFirst()) {
            tkCitta = c.getString(0).intern();
            lat = c.getDouble(1);
            lon = c.getDouble(2);
        }
        // Only the cursor is closed; the database connection stays open for the rest of the
        // process.
        c.close();
    }

    private void save(String key, String value) {
        // apply() writes asynchronously, so the field is current at once and the file follows.
        prefs.edit().putString(key, value).apply();
    }

    public String getServerAddress() { return serverAddress; }
    public void setServerAddress(String serverAddress) { this.serverAddress = serverAddress; }
    public String getApiEndPoint() { return apiEndPoint; }
    public void setApiEndPoint(String apiEndPoint) { this.apiEndPoint = apiEndPoint; }

    public String getTkID() { return tkID; }
    /**
     * Each profile setter updates its field and saves it under the same key that onCreate reads
     * back.
     */
    public void setTkID(String tkID) { this.tkID = tkID; save("tkID", tkID); }
    public String getTkProfileName() { return tkProfileName; }
    public void setTkProfileName(String name) { this.tkProfileName = name; save("tkProfileName", name); }
    public String getTkProfileEmail() { return tkProfileEmail; }
    public void setTkProfileEmail(String email) { this.tkProfileEmail = email; save("tkProfileEmail", email); }
    public String getTkProfileImageId() { return tkProfileImageId; }
    public void setTkProfileImageId(String id) { this.tkProfileImageId = id; save("tkProfileImageId", id); }
    public String getTkProfileCrediti() { return tkProfileCrediti; }
    public void setTkProfileCrediti(String crediti) { this.tkProfileCrediti = crediti; save("tkProfileCrediti", crediti); }
    public String getTkStatusLogin() { return tkStatusLogin; }
    /**
     * Only the login status is interned when set, so == comparisons on it keep working after a
     * sign-in or sign-out.
     */
    public void setTkStatusLogin(String status) { this.tkStatusLogin = status.intern(); save("tkStatusLogin", status); }

    public String getTkCitta() { return tkCitta; }
    /**
     * City and position setters change memory only; MyDatabase.updateMyCity and updateMyPos are
     * what survive a restart.
     */
    public void setTkCitta(String tkCitta) { this.tkCitta = tkCitta; }
    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }
    public double getLon() { return lon; }
    public void setLon(double lon) { this.lon = lon; }

    public String getTkCerca() { return tkCerca; }
    public void setTkCerca(String tkCerca) { this.tkCerca = tkCerca; }
    public String getCategoria() { return categoria; }
    public void setCategoria(String categoria) { this.categoria = categoria; }
    public String getCategoria2() { return categoria2; }
    public void setCategoria2(String categoria2) { this.categoria2 = categoria2; }
    public int getSortingAdapterType() { return sortingAdapterType; }
    public void setSortingAdapterType(int type) { this.sortingAdapterType = type; }
    public int getTk_prezzo_min() { return tk_prezzo_min; }
    public void setTk_prezzo_min(int min) { this.tk_prezzo_min = min; }
    public int getTk_prezzo_max() { return tk_prezzo_max; }
    public void setTk_prezzo_max(int max) { this.tk_prezzo_max = max; }
    public int getTk_ricerca_km() { return tk_ricerca_km; }
    public void setTk_ricerca_km(int km) { this.tk_ricerca_km = km; }
    public int getTkFiltriApplicati() { return tkFiltriApplicati; }
    public void setTkFiltriApplicati(int applicati) { this.tkFiltriApplicati = applicati; }
    public int getPosizioneScroll() { return posizioneScroll; }
    public void setPosizioneScroll(int posizione) { this.posizioneScroll = posizione; }

    public String getTkStatusDownload() { return tkStatusDownload; }
    public void setTkStatusDownload(String status) { this.tkStatusDownload = status; }
    public boolean getPrenota_callStart() { return prenota_callStart; }
    public void setPrenota_callStart(boolean start) { this.prenota_callStart = start; }
    public String getTelefono_x_prenotazione() { return telefono_x_prenotazione; }
    public void setTelefono_x_prenotazione(String telefono) { this.telefono_x_prenotazione = telefono; }

    /** The downloaded tickets still waiting for an outcome (used and rated, or deleted). */
    public Integer getTicketNoEsito() {
        // Counts every row in myticket; deleteMyTicketFeedbackOk removes a ticket once it has an
        // outcome.
        return MyDatabase.getInstance(this).countMyTicket();
    }

    /** Folder for the images the app keeps. */
    public File getPath() {
        // The app's private internal files directory.
        return getFilesDir();
    }

    public int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the platform has no such dimen, and the height is then
        // reported as 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
