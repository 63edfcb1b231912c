/*
 * Order-count response made of a total, per-category counts (airport, company, park, hsr, school,
 * attraction, unknown) and per-region counts with tags. Results and Region are inner classes, so
 * each one is created through an OrderCountRes instance.
 */
package com.RenreTia.Ride.DataType.OrderCount;

import com.RenreTia.Ride.DataType.BaseRespond;

public class OrderCountRes extends BaseRespond{
    public Results results;

    public class Results{
        public int total;
        public int airport;
        public int company;
        public int park;
        public int hsr;
        public int school;
        public int attraction;
        public int unknown;
        /**
         * Starts as a one-element array whose only slot is null, so reading region[0] before it is
         * filled gives null rather than an index error.
         */
        public Region[] region=new Region[1];
    }

    public class Region{
        public String[] tags=new String[1];
        public int index;
        public int count;
    }

}
