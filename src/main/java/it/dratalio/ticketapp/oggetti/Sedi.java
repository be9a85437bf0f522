/*
 * Venue record with no setters: the ids are Integers, while the address, phone and coordinates are
 * text.
 */
package it.dratalio.ticketapp.oggetti;

/**
 * A venue of a merchant.
 */
public class Sedi {

    private Integer id;
    private Integer idConvenzionato;
    private String indirizzo;
    private String telefono;
    /**
     * Latitude and longitude stay strings as received; callers must parse them to get numbers.
     */
    private String lat;
    private String lon;

    public Sedi(Integer id, Integer idConvenzionato, String indirizzo, String telefono, String lat, String lon) {
        this.id = id;
        this.idConvenzionato = idConvenzionato;
        this.indirizzo = indirizzo;
        this.telefono = telefono;
        this.lat = lat;
        this.lon = lon;
    }

    public Integer getId() { return id; }
    public String getIndirizzo() { return indirizzo; }
    public String getTelefono() { return telefono; }
    public String getLat() { return lat; }
    public String getLon() { return lon; }
}
