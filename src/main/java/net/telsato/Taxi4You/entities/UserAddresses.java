/*
 * Keeps the user's house, work and favourite addresses together. Both constructors build three
 * separate Address objects, so a copy never shares one with its source.
 */
package net.telsato.Taxi4You.entities;

import java.io.Serializable;

public class UserAddresses implements Serializable {
    public Address houseAddress;
    public Address workAddress;
    public Address favouriteAddress;

    public UserAddresses (){
        houseAddress = new Address();
        workAddress = new Address();
        favouriteAddress = new Address();
    }

    /**
     * A null address inside the source throws NullPointerException here.
     */
    public UserAddresses (UserAddresses userAddresses){
        houseAddress = new Address(userAddresses.houseAddress);
        workAddress = new Address(userAddresses.workAddress);
        favouriteAddress = new Address(userAddresses.favouriteAddress);
    }

    /**
     * Checks the address text, not the coordinates as Address.checkAddress does, so an entry with
     * coordinates but empty text counts as unset.
     */
    public boolean checkHouseAddress(){
        return houseAddress != null && houseAddress.address != null && !houseAddress.address.isEmpty();
    }

    public boolean checkWorkAddress(){
        return workAddress != null && workAddress.address != null && !workAddress.address.isEmpty();
    }

    public boolean checkFavouriteAddress(){
        return favouriteAddress != null && favouriteAddress.address != null && !favouriteAddress.address.isEmpty();
    }

    /**
     * Clears each address in place; a null field throws NullPointerException here, though the
     * check methods accept null.
     */
    public void reset(){
        houseAddress.reset();
        workAddress.reset();
        favouriteAddress.reset();
    }

}
