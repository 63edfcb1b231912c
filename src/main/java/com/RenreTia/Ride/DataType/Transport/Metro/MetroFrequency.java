/*
 * Metro service frequency for each line, where each Frequency lists headway windows for one
 * service tag.
 */
package com.RenreTia.Ride.DataType.Transport.Metro;

public class MetroFrequency {
    public class Headway
    {
        /**
         * Headway bounds and times are kept as strings, so they must be parsed before they can be
         * compared as numbers.
         */
        public String MaxHeadwayMins;
        public String MinHeadwayMins;
        public String EndTime; 
        public String PeakFlag;
        public String StartTime;
    }
    public class ServiceDay
    {
        public String ServiceTag;
    }
    public class Frequency
    {
        public ServiceDay ServiceDay;
        public Headway[] Headways;
        public String LineID; //	路線ID
        public String LineNo;
    }
    public Frequency [] Frequencys;
}
