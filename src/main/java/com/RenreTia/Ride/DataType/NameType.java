/*
 * Holds one name in two forms, Zh_tw and En.
 */
package com.RenreTia.Ride.DataType;

public class NameType {
    public String Zh_tw;
    public String En;
}
