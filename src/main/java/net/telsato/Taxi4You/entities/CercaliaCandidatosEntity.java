/*
 * Shape of a search response. Root pairs a ResponseHeader, with status, query time and the echoed
 * Params, with a Response that lists the matching Docs along with the found count, start offset
 * and best score. Each Doc describes a street, place or point with its country-to-locality
 * hierarchy and coordinates held in one coord string.
 */
package net.telsato.Taxi4You.entities;

import java.util.List;

public class CercaliaCandidatosEntity {
    public class Root {
        public ResponseHeader responseHeader;
        public Response response;
    }

    /**
     * Echo of the request parameters, all kept as strings.
     */
    public class Params {
        public String key;
        public String t;
        public String getype;
        public String ctryc;
    }

    public class Doc {
        public String id;
        public String pais_id;
        public String pais_nombre;
        public String provincia_id;
        public String provincia_nombre;
        public String municipio_id;
        public String municipio_nombre;
        public String localidad_id;
        public String localidad_nombre;
        public String comunidad_id;
        public String comunidad_nombre;
        public String calle_id;
        public String calle_nombre;
        public String calle_descripcion;
        public String calle_tipo;
        public String calle_articulo;
        public String poi_nombre;
        public String categoria_id;
        public String coord;
        public String portal;
        public String oficial;
        public String portal_disponible;
        public String portal_en;
        /**
         * portal_min and portal_max are ints, unlike the string portal fields, so a value that is
         * never set reads as 0.
         */
        public int portal_min;
        public int portal_max;
        public Object _version_;
        public double puntuacio;
        public double score;
    }

    public class Response {
        public int numFound;
        public int start;
        public double maxScore;
        public List<Doc> docs;
    }

    public class ResponseHeader {
        public int status;
        public int qTime;
        public Params params;
    }


}
