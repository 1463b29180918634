/*
 * STAND-IN for the sender SDK's BaseStationProperty (the SDK cannot be had here): what the
 * receiver stand-in in SenderUtil reports it can do.
 */
package com.telverel.mirrorop2sdk.util;

public class BaseStationProperty {
    public boolean bH264Decode = true;
}
