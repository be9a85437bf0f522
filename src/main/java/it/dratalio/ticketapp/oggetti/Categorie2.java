/*
 * Pairs a category with one of its sub-categories; only the sub-category has a getter.
 */
package it.dratalio.ticketapp.oggetti;

/**
 * A sub-category (cat2) of a category (cat).
 */
public class Categorie2 {

    private String categoria;
    private String categoria2;

    public Categorie2(String categoria, String categoria2) {
        this.categoria = categoria;
        this.categoria2 = categoria2;
    }

    public String getCategoria2() { return categoria2; }
}
