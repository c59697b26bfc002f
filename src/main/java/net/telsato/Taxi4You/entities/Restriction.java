/*
 * One restriction or extra the user can tick, with its numeric value, extra value, label and
 * checked flag; it is serializable and sortable.
 */
package net.telsato.Taxi4You.entities;

import java.io.Serializable;

public class Restriction implements Comparable<Restriction>, Serializable {
    //----------------------------------------------------------------------------------------------
    // Member variables
    //----------------------------------------------------------------------------------------------
    public int restrictionValue;
    public String description;
    public int extraValue;
    public boolean checked;

    //----------------------------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------------------------
    public Restriction(Restriction r, String description) {
        // Copies both numbers from r but takes the new label and always starts unchecked.
        this.checked = false;
        this.description = description;
        this.extraValue = r.extraValue;
        this.restrictionValue = r.restrictionValue;
    }

    /**
     * Sorts by restrictionValue, highest first: comparing 5 with 3 gives 3 - 5 = -2, so 5 comes
     * first. If the difference passes the int range it wraps around and flips the order.
     */
    @Override
    public int compareTo(Restriction r) {
        return r.restrictionValue - this.restrictionValue;
    }
}
