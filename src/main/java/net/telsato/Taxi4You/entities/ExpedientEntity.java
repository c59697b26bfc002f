/*
 * Record of one taxi booking: who served it, phone, comments, constraint code, origin and
 * destination with coordinates, amount, supplement, distance, passengers, service and payment
 * codes, and date parts. The copy constructor duplicates every field, so changing a copy's fields
 * leaves the source as it was. Instances sort by the calendar built from year, month, day, hour
 * and minute, earliest first.
 */
package net.telsato.Taxi4You.entities;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ExpedientEntity implements Serializable, Comparable<ExpedientEntity> {
    //----------------------------------------------------------------------------------------------
    // Members
    //----------------------------------------------------------------------------------------------
    public int idExpedient;
    public String resourceserveit;
    public String phone;
    public String comments;
    public int constraints;
    public String orgCity;
    public String orgStreet;
    public String orgStreetNumber;
    public String startDateTime;
    public double orgLatitude;
    public double orgLongitude;
    public String dstCity;
    public String dstStreet;
    public String dstStreetNumber;
    public double dstLatitude;
    public double dstLongitude;
    public double ammount;
    public double supplement;
    public double distance;
    public int numPassengers;
    public int serviceType;
    public int paymentType;
    public int closedPriceMode;
    public int paymentId;
    public int idProgrammedExpedient;
    public int advance;
    public int day;
    public int month;
    public int year;
    public int hour;
    public int minute;

    //----------------------------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------------------------
    public ExpedientEntity () {
    }

    /**
     * Copies all fields one by one; a null source throws NullPointerException on the first read.
     */
    public ExpedientEntity (ExpedientEntity ete) {
        idExpedient = ete.idExpedient;
        resourceserveit = ete.resourceserveit;
        phone = ete.phone;
        comments = ete.comments;
        constraints = ete.constraints;
        orgCity = ete.orgCity;
        orgStreet = ete.orgStreet;
        orgStreetNumber = ete.orgStreetNumber;
        startDateTime = ete.startDateTime;
        orgLatitude = ete.orgLatitude;
        orgLongitude = ete.orgLongitude;

        dstCity = ete.dstCity;
        dstStreet = ete.dstStreet;
        dstStreetNumber = ete.dstStreetNumber;
        dstLatitude = ete.dstLatitude;
        dstLongitude = ete.dstLongitude;

        ammount = ete.ammount;
        supplement = ete.supplement;
        distance = ete.distance;
        numPassengers = ete.numPassengers;
        serviceType = ete.serviceType;
        paymentType = ete.paymentType;
        closedPriceMode = ete.closedPriceMode;
        paymentId = ete.paymentId;

        idProgrammedExpedient = ete.idProgrammedExpedient;
        advance = ete.advance;
        day = ete.day;
        month = ete.month;
        year = ete.year;
        hour = ete.hour;
        minute = ete.minute;
    }

    /**
     * Builds a new calendar on each call, in the default time zone with seconds at zero.
     * GregorianCalendar reads month as zero-based, so 0 is January, and because the calendar is
     * lenient by default, month 12 rolls over into month 0 of year + 1.
     */
    public Calendar getDate(){
        Calendar cal = new GregorianCalendar(year, month, day, hour, minute);
        return cal;
    }

    /**
     * Orders by the instant of each calendar, earliest first, and builds two calendars for each
     * comparison. Two bookings in the same minute compare as 0 even when their other fields
     * differ.
     */
    @Override
    public int compareTo(ExpedientEntity o) {
        return this.getDate().compareTo(o.getDate());
    }
}
