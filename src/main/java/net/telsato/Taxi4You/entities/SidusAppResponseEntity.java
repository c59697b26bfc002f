/*
 * Reply wrapper holding error text, answer text and an untyped payload.
 */
package net.telsato.Taxi4You.entities;

public class SidusAppResponseEntity {
    public String errorMessage;
    public String answerMessage;
    public Object responseEntity;
}
