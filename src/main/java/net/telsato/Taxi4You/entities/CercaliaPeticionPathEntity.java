/*
 * Shape of a route response. Root holds Cercalia, whose Route gives origin, destination, distance,
 * time, weight and three coste values, plus Stages and a Stoplist. Each Stage covers one leg with
 * its own totals, a Wkt geometry and a list of SubStages. Each SubStage is one step with a name,
 * angle, distance and time in several forms, areas crossed, a description and Start and End
 * points. Each Stop carries a Mo with an id and coordinates.
 */
package net.telsato.Taxi4You.entities;

import java.util.List;

public class CercaliaPeticionPathEntity {
    public class Root {
        public Cercalia cercalia;
    }

    public class Area {
        public String type;
        public String name;
    }

    public class Instance {
        public String valor;
    }

    /**
     * Declares no fields, so it carries no data of its own; Getpoicats and Poilist are the same.
     */
    public class Municipios {
    }

    /**
     * Geometry text of a stage, held in $valor.
     */
    public class Wkt {
        public String $valor;
    }

    public class Arealist {
        public List<Area> area;
    }

    public class Stop {
        public String id;
        public String by;
        public Mo mo;
    }

    /**
     * Each measure is wrapped in its own object (Dist, Time, DistSum, TimeSum, DistMeters,
     * TimeSeconds) whose value is still a string.
     */
    public class SubStage {
        public String type;
        public String id;
        public String name;
        public String angle;
        public Dist dist;
        public Time time;
        public DistSum dist_sum;
        public TimeSum time_sum;
        public DistMeters dist_meters;
        public TimeSeconds time_seconds;
        public Arealist arealist;
        public Municipios municipios;
        public Poilist poilist;
        public Desc desc;
        public View view;
        public Start start;
        public End end;
    }

    public class Time {
        public String valor;
    }

    public class DistSum {
        public String valor;
    }

    public class View {
        public String valor;
    }

    /**
     * dist and time are plain strings here, while SubStage wraps each value in an object, so code
     * that adds up legs must parse both forms.
     */
    public class Stage {
        public String id;
        public String orig;
        public String dest;
        public String orig_stop_id;
        public String dest_stop_id;
        public String dist;
        public String time;
        public String coste_v1;
        public String coste_v2;
        public String coste_v3;
        public Wkt wkt;
        public List<SubStage> sub_stage;
    }

    public class Stages {
        public List<Stage> stage;
    }

    public class DistMeters {
        public String valor;
    }

    public class Desc {
        public String valor;
    }

    /**
     * The coste fields, dist, time and weight are strings like every number in this shape.
     */
    public class Route {
        public String id;
        public String lang;
        public String orig;
        public String dest;
        public String dist;
        public String time;
        public String weight;
        public String mindist;
        public String coste_v1;
        public String coste_v2;
        public String coste_v3;
        public Stages stages;
        public Stoplist stoplist;
        public Getpoicats getpoicats;
    }

    public class TimeSum {
        public String valor;
    }

    public class Stoplist {
        public List<Stop> stop;
    }

    public class Start {
        public String x;
        public String y;
    }

    public class Coord {
        public String x;
        public String y;
    }

    public class Getpoicats {
    }

    public class Mo {
        public String id;
        public Coord coord;
    }

    public class Server {
        public String valor;
    }

    public class Poilist {
    }

    public class TimeSeconds {
        public String valor;
    }

    public class Dist {
        public String valor;
    }

    public class Cercalia {
        public Server server;
        public String cmd;
        public String version;

        public Instance instance;
        public Route route;
    }

    public class End {
        public String x;
        public String y;
    }
}
