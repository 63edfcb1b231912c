/*
 * Response listing driver entries, each with a name, photo, rank, people-served counts and a grade
 * of service, on-time and car scores with a count.
 */
package com.RenreTia.Ride.DataType.DriverHeroList;

import com.RenreTia.Ride.DataType.BaseRespond;

public class DriverHeroListRes extends BaseRespond {
    public Results[] results;

    public class Results{
        public String driverID;
        public String name;
        public String facePhoto;
        public Grade grade;
        public int rank;
        public int servicedPeople;
        public int servicedPeopleTotal;
    }

    public class Grade{
        public int service;
        public int onTime;
        public int car;
        public long count;
    }
}
