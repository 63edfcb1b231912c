/*
 * Holds an array of entries, each with an id and a nested app id.
 */
package com.RenreTia.Ride.DataType;

public class FBidRes{

    public Data[] data;
    public class Data {
        public String id;
        public App app;
        public class App {
            public String id;
        }
    }
}
