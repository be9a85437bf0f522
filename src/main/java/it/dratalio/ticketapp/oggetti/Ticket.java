/*
 * Offer record that the lists build and then read through getters. The constructor copies its
 * arguments as given, except evidenza, which arrives as text and is parsed to an Integer. After
 * construction only preferito can change.
 */
package it.dratalio.ticketapp.oggetti;

/**
 * An offer as the lists show it.
 */
public class Ticket {

    private Integer id;
    private String uuid;
    private String categoria;
    private String sottoCategoria;
    private String codice;
    private String titolo;
    private String titoloSup;
    private String foto;
    /**
     * Stored as Integers, so a null passed in stays null, and unboxing it into an int would throw.
     */
    private Integer scaricati;
    private Integer mediaVoti;
    private String lat;
    private String lon;
    /**
     * The distance is passed in already computed; this class does not derive it from lat and lon.
     */
    private Double distanza;
    private String dataScadenza;
    private String dataInserimento;
    private Integer evidenza;
    private String citta;
    /**
     * The only field with a setter; every other field is fixed by the constructor.
     */
    private String preferito;
    private Integer idConvenzionato;
    private String pren_richiesta;
    private String link_landing;
    private String video;

    public Ticket(Integer id, String uuid, String categoria, String sottoCategoria, String codice, String titolo,
                  String titoloSup, String foto, Integer scaricati, Integer mediaVoti, String lat, String lon,
                  Double distanza, String dataScadenza, String dataInserimento, String evidenza, String citta,
                  String preferito, Integer idConvenzionato, String pren_richiesta, String link_landing, String video) {
        this.id = id;
        this.uuid = uuid;
        this.categoria = categoria;
        this.sottoCategoria = sottoCategoria;
        this.codice = codice;
        this.titolo = titolo;
        this.titoloSup = titoloSup;
        this.foto = foto;
        this.scaricati = scaricati;
        this.mediaVoti = mediaVoti;
        this.lat = lat;
        this.lon = lon;
        this.distanza = distanza;
        this.dataScadenza = dataScadenza;
        this.dataInserimento = dataInserimento;
        // Integer.valueOf throws NumberFormatException for text that is not a whole number. For
        // example 1 parses but an empty string does not, so callers must pass digits.
        this.evidenza = Integer.valueOf(evidenza);
        this.citta = citta;
        this.preferito = preferito;
        this.idConvenzionato = idConvenzionato;
        this.pren_richiesta = pren_richiesta;
        this.link_landing = link_landing;
        this.video = video;
    }

    public Integer getId() { return id; }
    public String getUuid() { return uuid; }
    public String getCodice() { return codice; }
    public String getTitolo() { return titolo; }
    public String getTitoloSup() { return titoloSup; }
    public String getFoto() { return foto; }
    public Integer getScaricati() { return scaricati; }
    public Integer getMediaVoti() { return mediaVoti; }
    public Double getDistanza() { return distanza; }
    public String getDataScadenza() { return dataScadenza; }
    public String getDataInserimento() { return dataInserimento; }
    public Integer getEvidenza() { return evidenza; }
    public String getCitta() { return citta; }
    public String getPreferito() { return preferito; }
    public void setPreferito(String preferito) { this.preferito = preferito; }
    public String getLink_landing() { return link_landing; }
}
