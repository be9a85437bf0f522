/*
 * Holds one downloaded ticket with every value as a string, as stored in the local my-ticket
 * table. The constructor takes nineteen strings by position, so callers must pass them in
 * parameter order. Two swapped strings still compile and go unnoticed.
 */
package it.dratalio.ticketapp.oggetti;

/**
 * A ticket the user has downloaded (one row of MyDatabase's myticket table).
 */
public class Ticket2 {

    private String id;
    private String foto;
    private String cWeb;
    private String idsede;
    /**
     * Flags such as usato and pren_richiesta stay as text, and callers compare the strings
     * themselves.
     */
    private String usato;
    private String pren_richiesta;
    private String uuid;
    private String codice;
    private String dataScadenza;
    /**
     * The quantity and both prices stay unparsed text, so any formatting or arithmetic is left to
     * whoever reads these values.
     */
    private String qta;
    private String prListino;
    private String prPromo;
    private String lat;
    private String lon;
    private String luogo;
    private String convenzionato;
    private String titoloSup;
    private String sito;
    private String descrizione;

    public Ticket2(String id, String foto, String cWeb, String idsede, String usato, String pren_richiesta,
                   String uuid, String codice, String dataScadenza, String qta, String prListino, String prPromo,
                   String lat, String lon, String luogo, String convenzionato, String titoloSup, String sito,
                   String descrizione) {
        this.id = id;
        this.foto = foto;
        this.cWeb = cWeb;
        this.idsede = idsede;
        this.usato = usato;
        this.pren_richiesta = pren_richiesta;
        this.uuid = uuid;
        this.codice = codice;
        this.dataScadenza = dataScadenza;
        this.qta = qta;
        this.prListino = prListino;
        this.prPromo = prPromo;
        this.lat = lat;
        this.lon = lon;
        this.luogo = luogo;
        this.convenzionato = convenzionato;
        this.titoloSup = titoloSup;
        this.sito = sito;
        this.descrizione = descrizione;
    }

    public String getId() { return id; }
    public String getFoto() { return foto; }
    public String getcWeb() { return cWeb; }
    public String getIdsede() { return idsede; }
    public String getUsato() { return usato; }
    public String getPren_richiesta() { return pren_richiesta; }
    public String getUuid() { return uuid; }
    public String getCodice() { return codice; }
    public String getDataScadenza() { return dataScadenza; }
    public String getQta() { return qta; }
    public String getPrListino() { return prListino; }
    public String getPrPromo() { return prPromo; }
    public String getLat() { return lat; }
    public String getLon() { return lon; }
    public String getLuogo() { return luogo; }
    public String getConvenzionato() { return convenzionato; }
    public String getTitoloSup() { return titoloSup; }
}
