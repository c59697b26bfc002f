/*
 * One street result: via type in long and short form, number, city, coordinates, description and
 * point code.
 */
package net.telsato.Taxi4You.entities;

public class SidusAppStreet {
    public String street;
    public String viaTypeLong;
    public String viaTypeShort;
    public String number;
    public String city;
    public double latitude;
    public double longitude;
    public String description;
    public String poiCode;

}
