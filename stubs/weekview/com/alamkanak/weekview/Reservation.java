// Stand-in for the customised week-view fork's Reservation (see the class comment).
package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Stand-in for the customised week-view fork's Reservation, which no registry serves and the
 * served 1.2.6 library lacks; written from its callers. One booking of a reservation block: a
 * reservation (definitive), a pre-reservation, or an entry without a booking (entrie).
 */
public class Reservation {

    public Calendar start, end;
    // When the booking was registered.
    public Calendar regist;
    // Minutes from start to end.
    public int duration;
    public int id;
    public int fk_numSocio;
    // Presence marked by the instructor.
    public int confirmadoPorProf;
    public boolean definitive, entrie, hasEntry = false, sendNotification;
    public String nome, email, numeroTelemovel, hasApp, dataBloqueioPreReservasMobile, obs, origin;
    public String funcionarioAtribuidor = null;
    public String entryDate = "";

    public Reservation(GregorianCalendar start, GregorianCalendar end, int duration, int id, int fk_numSocio, int confirmadoPorProf) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.id = id;
        this.fk_numSocio = fk_numSocio;
        this.confirmadoPorProf = confirmadoPorProf;
    }
}
