/*
 * Holds a city's uuid, region and province exactly as passed in; only the region and the province
 * can be read back.
 */
package it.dratalio.ticketapp.oggetti;

/**
 * A city of the server's list; regione is "" except on the first city of each region.
 */
public class Cities {

    private String uuid;
    private String regione;
    private String provincia;

    public Cities(String uuid, String regione, String provincia) {
        this.uuid = uuid;
        this.regione = regione;
        this.provincia = provincia;
    }

    public String getRegione() { return regione; }
    public String getProvincia() { return provincia; }
}
