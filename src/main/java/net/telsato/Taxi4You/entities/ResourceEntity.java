/*
 * Describes one taxi offered for a service: driver name and rating, car make, model, plate and
 * state, the car's position and address, and its distance to the service point, as an int in a
 * straight line and by route with an int time. It also holds the service point, the route as text
 * and related booking ids.
 */
package net.telsato.Taxi4You.entities;

public class ResourceEntity {
    //----------------------------------------------------------------------------------------------
    // Member variables
    //----------------------------------------------------------------------------------------------
    public String idResource;
    public int rateDriver;
    public String nameDriver;
    public String carMark;
    public String carModel;
    public String carPlate;
    public double resourceLatitude;
    public double resourceLongitude;
    public int euclideanDistanceToService;
    public double routingDistanceToService;
    public int routingTimeToService;
    public String serviceAddress;
    public double serviceLatitude;
    public double serviceLongitude;
    public String resourceAddress;
    public String route;
    public String idCar;
    public int carState;
    public int state;

    //--------------------------------------------------------
    // Expedient-related fields
    //--------------------------------------------------------
    public int idExpedient;
    public int programmedExpedientId;

}
