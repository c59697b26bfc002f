/*
 * One slide, a URL and a description, listed in the app configuration.
 */
package net.telsato.Taxi4You.entities;

public class Slide {
    public String url;
    public String description;
}
