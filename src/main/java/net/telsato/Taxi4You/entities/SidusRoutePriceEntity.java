/*
 * Route quote: state, distance, time, supplement, total price, closed-price mode and a message.
 */
package net.telsato.Taxi4You.entities;

public class SidusRoutePriceEntity {
    public int _state;
    public double _distance;
    public double _time;
    public double _supplement;
    public double _totalPrice;
    public int _closedPriceMode;
    public String _message;
}
