/*
 * Shape of a geocoding response that returns candidates for an address query. Root holds Cercalia,
 * whose Candidates block carries num, pos and total along with a list of Candidate entries. Each
 * Candidate has a name, a description, a Ge with the resolved place (municipality, city, postal
 * code, region, district, coordinates, house number) and its own URL parameters. Text content sits
 * in fields named valor rather than $valor, and a place name is an object rather than a plain
 * string.
 */
package net.telsato.Taxi4You.entities;

import java.util.List;

public class CercaliaCoordenadasEntity {
    
    public class Root {
        public Cercalia cercalia;
    }

    public class Country {
        public String id;
        public String valor;
    }

    public class Instance {
        public String valor;
    }

    public class Server {
        public String valor;
    }

    public class Region {
        public String id;
        public String valor;
    }

    public class Cercalia {
        public Server server;
        public String cmd;
        public String version;
        public Instance instance;
        public Candidates candidates;
    }

    public class City {
        public String id;
        public String valor;
    }

    public class Postalcode {
        public String id;
        public String country_id;
    }

    /**
     * Coordinates are text, so a candidate's position needs parsing before numeric use.
     */
    public class Coord {
        public String x;
        public String y;
    }

    public class Housenumber {
        public String valor;
    }

    public class Municipality {
        public String id;
        public String valor;
    }

    public class Ge {
        public Municipality municipality;
        public String id;
        public String sname;
        public String article;
        public String prefix;
        public City city;
        public Postalcode postalcode;
        public Country country;
        public Subregion subregion;
        public District district;
        public Region region;
        public Coord coord;
        public Housenumber housenumber;
        public String type;
        public Name name;
    }

    public class Urlparams {
        public List<Param> param;
    }

    /**
     * num, pos and total are strings; convert them before comparing them or using them as indexes
     * into candidate.
     */
    public class Candidates {
        public String num;
        public String pos;
        public String total;
        public List<Candidate> candidate;
        public Urlcommon urlcommon;
        public Urlcandidates urlcandidates;
    }

    public class District {
        public String id;
    }

    /**
     * Declares no fields, so it carries no data of its own.
     */
    public class Urlcommon {
    }

    public class Candidate {
        public String name;
        public String desc;
        public Ge ge;
        public Urlparams urlparams;
    }

    public class Urlcandidates {
        public List<Param> param;
    }

    public class Param {
        public String name;
        public String value;
    }

    public class Subregion {
        public String id;
        public String valor;
    }

    public class Name {
        public String valor;
    }

}
