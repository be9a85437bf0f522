/*
 * Loads one offer from the local database by uuid through fetchSingleTicket, and exposes six of
 * its columns as strings.
 */
package it.dratalio.ticketapp.gruppo2_TK_detail;

import android.content.Context;
import android.database.Cursor;

import it.dratalio.ticketapp.MyDatabase;

/**
 * One offer of the local ticket table, read by its uuid.
 */
public class SingleTicket {

    /**
     * Every field starts as an empty string, so an unknown uuid yields a ticket whose getters all
     * return empty strings.
     */
    private String idTicket = "", uuid = "", titolo = "", secondoTitolo = "", descrizione = "", codice = "";

    public SingleTicket(String uuid, Context context) {
        MyDatabase db = MyDatabase.getInstance(context);
        db.open();
        Cursor c = db.fetchSingleTicket(uuid);
        // Columns are read by position (0, 1, 2, 3, 7 and 33), so they depend on the column order
        // of the query behind fetchSingleTicket; only the first row is used.
        if (c.moveToFirst()) {
            idTicket = c.getString(0);
            codice = c.getString(1);
            titolo = c.getString(2);
            secondoTitolo = c.getString(3);
            descrizione = c.getString(7);
            this.uuid = c.getString(33);
        }
        c.close();
    }

    public String getIdTicket() { return idTicket; }
    public String getUuid() { return uuid; }
    public String getTitolo() { return titolo; }
    public String getSecondoTitolo() { return secondoTitolo; }
    public String getDescrizione() { return descrizione; }
    public String getCodice() { return codice; }
}
