/*
 * Flat record of one street or place candidate, with its street, locality and municipality names
 * and its coordinates kept in a single string.
 */
package net.telsato.Taxi4You.entities;

public class CandidatoEntity {
    public String calle_descripcion;
    public String calle_id;
    public String calle_nombre;
    public String calle_tipo;
    public String POIcode;
    public String coordenadas;
    public String direccion;
    public String localidad_id;
    public String localidad_nombre;
    public String municipio_nombre;
    public String portal_disponible;
}
