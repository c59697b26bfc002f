/*
 * Holds one place the user can pick: full and short text, coordinates, city and number. It is
 * serializable so it can be stored or passed whole. A blank instance, with empty strings and zero
 * coordinates, stands for an unset address; reset returns an instance to that state.
 */
package net.telsato.Taxi4You.entities;

import java.io.Serializable;

public class Address implements Serializable {
    public String address;
    public String shortAddress;
    public String ip;
    public double latitude;
    public double longitude;
    public String city;
    public String number;

    public Address() {
        this.address = "";
        this.shortAddress = "";
        this.ip = "";
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.city = "";
        this.number = "";
    }

    /**
     * Copies every field from the source; a null source throws NullPointerException.
     */
    public Address(Address address){
        this.address = address.address;
        this.shortAddress = address.shortAddress;
        this.latitude = address.latitude;
        this.longitude = address.longitude;
        this.city = address.city;
        this.number = address.number;
        this.ip = address.ip;
    }

    public void reset(){
        this.address = "";
        this.shortAddress = "";
        this.ip = "";
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.city = "";
        this.number = "";
    }

    /**
     * True when either coordinate is non-zero, so a point at exactly 0.0, 0.0 counts as unset,
     * just like a blank instance.
     */
    public boolean checkAddress(){
        return latitude != 0.0 || longitude != 0.0;
    }
}
