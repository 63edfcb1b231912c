/*
 * One place review with aspect ratings, text, an integer rating and a profile photo URL string.
 */
package com.RenreTia.Ride.DataType.GoogleAPI.Places;

public class ReView {
    /**
     * The C-style bracket placement declares the same Aspect[] type as Aspect[] aspects.
     */
    public Aspect aspects[];
    public String text;
    public int rating;
    public String profile_photo_url;

    public class Aspect {
        public int rating;
        public String type;
    }
}
