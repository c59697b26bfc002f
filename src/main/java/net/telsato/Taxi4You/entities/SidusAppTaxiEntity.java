/*
 * Pairs an offered taxi's ResourceEntity with an error message.
 */
package net.telsato.Taxi4You.entities;

public class SidusAppTaxiEntity {
    public ResourceEntity resourceEntity;
    public String errorMessage;
}
