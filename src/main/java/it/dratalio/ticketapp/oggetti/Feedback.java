/*
 * Review record that FeedbackActivity builds from the FEEDBACK JSON and hands to
 * CustomAdapter_Feedback; it has no setters.
 */
package it.dratalio.ticketapp.oggetti;

/**
 * A review of an offer; idImg is the reviewer's picture URL or "null".
 */
public class Feedback {

    private Integer idFeedback;
    /**
     * The insertion date, kept as unparsed text.
     */
    private String dataInserimento;
    private String idImg;
    private String nominativo;
    /**
     * Kept as the text the server sent, not as a number.
     */
    private String voto;
    private String commento;

    public Feedback(Integer idFeedback, String dataInserimento, String idImg, String nominativo, String voto,
                    String commento) {
        this.idFeedback = idFeedback;
        this.dataInserimento = dataInserimento;
        this.idImg = idImg;
        this.nominativo = nominativo;
        this.voto = voto;
        this.commento = commento;
    }

    public Integer getIdFeedback() { return idFeedback; }
    public String getDataInserimento() { return dataInserimento; }
    public String getIdImg() { return idImg; }
    public String getNominativo() { return nominativo; }
    public String getVoto() { return voto; }
    public String getCommento() { return commento; }
}
