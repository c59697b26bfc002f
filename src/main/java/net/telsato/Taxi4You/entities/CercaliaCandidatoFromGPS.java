/*
 * Mirrors a nested response that lists places near a point. Root wraps Cercalia, which carries
 * server, command, version, instance and a Proximity block. Proximity holds a Gelist whose ge list
 * gives each nearby element with its names, administrative areas, postal code, coordinates, house
 * number, distance and an optional Intersection. Counts, distances and coordinates are all kept as
 * strings. The types are inner classes, not static ones, of the outer class.
 */
package net.telsato.Taxi4You.entities;

import java.util.List;

public class CercaliaCandidatoFromGPS {


        public class Cercalia {
            public Server server;
            public String cmd;
            public String version;
            public Instance instance;
            public Proximity proximity;
        }

        public class Country {
            public String id;
            public String $valor;
        }

        public class Instance {
            public String valor;
        }

        public class Server {
            public String valor;
        }

        public class Region {
            public String id;
            public String $valor;
        }

        /**
         * Top-level entry: a parsed document reaches each nearby element through
         * cercalia.proximity.gelist.ge.
         */
        public class Root {
            public Cercalia cercalia;
        }

        public class Subregion {
            public String id;
            public String $valor;
        }

        public class Municipality {
            public String id;
            public String $valor;
        }

        /**
         * num and center are text, so numeric use of them needs parsing first.
         */
        public class Proximity {
            public String num;
            public String center;
            public String type;
            public Gelist gelist;
        }

        public class Gelist {
            public String num;
            public String type;
            public Location location;
            public List<Ge> ge;
        }

        public class Location {
            public Country country;
            public Region region;
            public Subregion subregion;
            public Municipality municipality;
        }

        /**
         * One nearby element; dist, kmh and height are strings, so sorting by distance or
         * comparing values means parsing them first.
         */
        public class Ge {
            public String id;
            public String name;
            public String sname;
            public String article;
            public String prefix;
            public String zonename;
            public String zonetype;
            public City city;
            public Postalcode postalcode;
            public Country country;
            public Region region;
            public Subregion subregion;
            public Municipality municipality;
            public String kmh;
            public String frc;
            public Coord coord;
            public Housenumber housenumber;
            public String dist;
            public String height;
            public String pos;
            public Intersection intersection;
        }

        public class City {
            public String id;
            public String $valor;
        }

        public class Postalcode {
            public String id;
            public String country_id;
        }

    /**
     * Uses the same Coord type as Ge, so both positions are read the same way.
     */
    public class Intersection {
        public String id;
        public String name;
        public String sname;
        public String article;
        public String prefix;
        public Coord coord;
        public String dist;
    }

    /**
     * x and y are kept as text; code converting them to numbers must handle null or malformed
     * values.
     */
    public class Coord {
        public String x;
        public String y;
    }

        public class Housenumber {
            public String $valor;
        }


    }
