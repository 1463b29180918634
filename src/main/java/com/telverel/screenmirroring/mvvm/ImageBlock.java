package com.telverel.screenmirroring.mvvm;

import java.nio.ByteBuffer;

/**
 * One encoded frame handed from a capture model to the view model.
 */
public class ImageBlock {
    public ByteBuffer pFB;
}
