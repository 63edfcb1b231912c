/*
 * One step of a directions route with distance, duration, positions, a polyline and instructions,
 * plus transit details and extra display fields such as station names, line colors and a click
 * flag. Steps can nest through their own steps array.
 */
package com.RenreTia.Ride.DataType.GoogleAPI.Directions;

import com.RenreTia.Ride.DataType.Position;

public class Step {
    /**
     * Distance and duration start as empty Value objects, so they are non-null on a new Step;
     * every other object field starts null.
     */
    public Value distance = new Value();
    public Value duration = new Value();

    public Position end_location;
    public Polyline polyline;
    public Position start_location;
    public String html_instructions;

    public int stopStatus;
    public String stationName;
    public int remainingStation;
    public String lineColor;
    public Transit_Detail transit_details;

    public String travel_mode;
    /**
     * Sub-steps of the same type, which makes a Step a tree; the field stays null unless something
     * fills it.
     */
    public Step[] steps;
    public String stationName2;
    public String lineColor2;
    public boolean changeDirection;

    public int time;
    /**
     * Set to false explicitly, which matches the boolean default.
     */
    public boolean isClick = false;

    /**
     * These nested classes are static, so they can be created without a Step instance, unlike the
     * inner classes of DirectionsRes.
     */
    public static class Polyline{
        public String points;
    }


    public static  class Transit_Detail{
        public Stop departure_stop;
        public Stop arrival_stop;
        public int num_stops;
        public String headsign;
        public Line line;
    }

    public static class Stop{
        public String name;
        public String nameEn;
        public Position location;
    }

    public static class Line{
        public String name;
        public Agencie[] agencies;
        public String short_name;
        public Vehicle vehicle;
    }

    public static class Agencie{
        public String name;
        public String url;
    }

    public static class Vehicle{
        public String type;
        public String name;
    }

}
