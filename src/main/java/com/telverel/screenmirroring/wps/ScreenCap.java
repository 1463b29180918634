/*
 * Runs an H.264 MediaCodec encoder in asynchronous mode, fed through an input surface. openVdCap
 * builds the format, starts a HandlerThread for the codec callbacks, then configures the encoder,
 * creates the input surface and starts it. The caller draws into getCapSurface, for example by
 * pointing a virtual display at it. closeVdCap stops and releases the codec, the surface and the
 * thread.
 */
package com.telverel.screenmirroring.wps;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * The H.264 encoder of a screen mirroring session. What is drawn on its input surface is encoded,
 * and every encoded buffer (parameter sets and frames) goes to the callback on this class's own
 * thread.
 */
public class ScreenCap {
    public interface EncoderCallback {
        void onOutputBufferAvailable(ByteBuffer pFB, int length);
    }

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    /**
     * At FRAME_RATE 30, this asks for a key frame about once every 30 frames.
     */
    private static final int I_FRAME_INTERVAL = 1;

    private MediaCodec mEncoder = null;
    private Surface mCapSurface = null;
    private HandlerThread mThread = null;

    public void openVdCap(int width, int height, int bitRate, final EncoderCallback callback) throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // COLOR_FormatSurface lets the encoder read frames from createInputSurface instead of
        // input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        mThread = new HandlerThread("ScreenCap");
        mThread.start();

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        // setCallback before configure puts the codec in asynchronous mode; every callback runs on
        // mThread's handler.
        mEncoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                // input comes through the surface
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                // getOutputBuffer may return null; the index is released below anyway, so the
                // codec gets its buffer back.
                ByteBuffer pFB = codec.getOutputBuffer(index);
                if (pFB != null) {
                    // Position and limit frame the valid bytes; for example, offset 0 with size
                    // 1200 gives position 0 and limit 1200. The callback must use the data before
                    // it returns, because the buffer goes back to the codec right after.
                    pFB.position(info.offset);
                    pFB.limit(info.offset + info.size);
                    callback.onOutputBufferAvailable(pFB, info.size);
                }
                // false: the buffer is not rendered, only returned to the codec.
                codec.releaseOutputBuffer(index, false);
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                Log.e("AWSENDER", "ScreenCap::onError", e);
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                Log.i("AWSENDER", "ScreenCap::onOutputFormatChanged " + format);
            }
        }, new Handler(mThread.getLooper()));
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface is allowed only between configure and start.
        mCapSurface = mEncoder.createInputSurface();
        mEncoder.start();
    }

    public Surface getCapSurface() {
        return mCapSurface;
    }

    public void closeVdCap() {
        if (mEncoder != null) {
            // The codec is stopped before it is released; the input surface is released separately
            // below.
            mEncoder.stop();
            mEncoder.release();
        }
        mEncoder = null;

        if (mCapSurface != null)
            mCapSurface.release();
        mCapSurface = null;

        if (mThread != null)
            mThread.quitSafely();
        mThread = null;
    }
}
