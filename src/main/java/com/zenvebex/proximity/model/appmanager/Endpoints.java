/*
 * Holds four endpoint strings as plain fields, each read and written through its own getter and
 * setter with no checks or conversion.
 */
package com.zenvebex.proximity.model.appmanager;

public class Endpoints {

    private String optout;
    private String places;
    private String traces;
    private String pads;

    /**
     * Assigns nothing, so every getter returns null until its matching setter has been called.
     */
    public Endpoints() {

    }

    public String getOptout() {
        return optout;
    }

    public void setOptout(String optout) {
        this.optout = optout;
    }

    public String getPlaces() {
        return places;
    }

    public void setPlaces(String places) {
        this.places = places;
    }

    public String getTraces() {
        return traces;
    }

    public void setTraces(String traces) {
        this.traces = traces;
    }

    public String getPads() {
        return pads;
    }

    public void setPads(String pads) {
        this.pads = pads;
    }

}
