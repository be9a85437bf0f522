/*
 * Public-field record of a trace string, its ts and a State.
 */
package com.zenvebex.proximity.model.sql;

public final class Trace {
  public String _id;
  public String trace;
  public State state;
  public long ts;

  public enum State {
    READY(0),
    QUEUED(1);

    public final int value;

    State(final int value) {
      this.value = value;
    }

    /**
     * Maps 1 to QUEUED; any other int, such as 0 or 7, falls back to READY.
     */
    public static State from(final int value) {
      switch (value) {
        case 1:
          return QUEUED;
        default:
          return READY;
      }
    }
  }
}
