/*
 * Groups a message with three ExpedientEntity lists: general, served and programmed bookings.
 */
package net.telsato.Taxi4You.entities;

import java.util.ArrayList;

public class SidusAppServicesEntity {
    public String message;
    public ArrayList<ExpedientEntity> expedientList;
    public ArrayList<ExpedientEntity> servedExpedientList;
    public ArrayList<ExpedientEntity> programmedExpedientList;
}
