package com.telverel.screenmirroring.mvvm;

/**
 * The virtual display that a capture model records: its size and the encoder bit rate.
 */
public class MirroringProperties {
    public int vdWidth;
    public int vdHeight;
    public int vdBitRate;
}
