package it.dratalio.ticketapp.utility;

/**
 * Position helper named by FiltriActivity, which keeps a field of this type but never sets or uses
 * it: the position the lists use comes from Setup.
 */
public class GPSTracker {
}
