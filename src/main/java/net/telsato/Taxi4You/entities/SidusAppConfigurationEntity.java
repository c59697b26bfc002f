/*
 * Configuration values the app reads for a province: active flag, discount, payment mode, default
 * map position, colors, logo and policy URLs, contact phones, selectable restrictions and extras,
 * slides, and switches and limits for immediate and programmed bookings.
 */
package net.telsato.Taxi4You.entities;

import java.util.ArrayList;

public class SidusAppConfigurationEntity {
    public String provinceName;
    public boolean active;
    public float discount;
    public int paymentMode;
    public double defaultLatitude;
    public double defaultLongitude;
    public String token;
    public String description;
    public String companyName;
    public String centralName;
    public String serverUrl;
    public String privatePolicyUrl;
    public String mainColor;
    public String secondaryColor;
    public String text1Color;
    public String text2Color;
    public String aux1Color;
    public String aux2Color;
    public String logoUrl;
    public String phonesWhenNotFound;
    public String contactPhone;
    /**
     * Holds Restriction objects, which sort by restrictionValue from highest to lowest.
     */
    public ArrayList<Restriction> restrictionsAndExtrasList;
    public ArrayList<Slide> slideList;
    public int advanceTimeSearch;
    public String additionalConfiguration;
    public int immediateActive;
    public int programmedActive;
    public int maxProgrammedDays;
    public String message;

    public String provinceCode;
    public String deltaTimeProgrammed;
}
