/*
 * STAND-IN for the sender SDK's SenderUtil and for the receiver device behind it, neither of
 * which can be had here. Everything stays in this process: login only resolves the address and
 * takes its host name as the receiver's name, and what the app sends is kept in RECEIVER so that
 * a run can show what reached the receiver. The receiver's own requests (start play, stop play,
 * close) are made through RECEIVER's methods.
 */
package com.telverel.mirrorop2sdk.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class SenderUtil {
    public static final int ERROR_NOT_LOGGED_IN = -1;
    public static final int ERROR_UNKNOWN_HOST = -2;

    /** The receiver's requests to the sender. */
    public interface ReceiverListener {
        void onRequestStartPlay(byte mode);
        void onRequestStopPlay();
        void onClose();
    }

    /** What reached the receiver, and the receiver's own settings and requests. */
    public static class Receiver {
        public volatile String name = null;
        public volatile String userName = null;
        public volatile boolean webSlide = false;
        public volatile boolean videoOn = false;
        public volatile int videoWidth, videoHeight, pixelFormat, codecFormat;
        public volatile int frames = 0;
        public volatile long frameBytes = 0;
        public volatile byte[] lastThumbnail = null;
        public volatile int thumbnails = 0;
        public volatile int thumbnailInterval = 1000;
        public volatile int thumbnailWidth = 0, thumbnailHeight = 0;
        public volatile boolean conferenceControl = false;
        public final BaseStationProperty property = new BaseStationProperty();

        public void requestStartPlay(byte mode) {
            ReceiverListener listener = getInstance().mListener;
            if (listener != null)
                listener.onRequestStartPlay(mode);
        }

        public void requestStopPlay() {
            ReceiverListener listener = getInstance().mListener;
            if (listener != null)
                listener.onRequestStopPlay();
        }

        /** The receiver drops the connection. */
        public void close() {
            SenderUtil sender = getInstance();
            sender.logout();
            if (sender.mListener != null)
                sender.mListener.onClose();
        }
    }

    public static Receiver RECEIVER = new Receiver();

    private static SenderUtil sSenderUtil = null;
    private volatile ReceiverListener mListener = null;

    public static synchronized SenderUtil getInstance() {
        if (sSenderUtil == null)
            sSenderUtil = new SenderUtil();
        return sSenderUtil;
    }

    public void setReceiverListener(ReceiverListener listener) {
        mListener = listener;
    }

    /**
     * 0 when the address resolves, else ERROR_UNKNOWN_HOST.
     */
    public int login(String address, String userName) {
        try {
            RECEIVER.name = InetAddress.getByName(address).getHostName();
        } catch (UnknownHostException e) {
            return ERROR_UNKNOWN_HOST;
        }
        RECEIVER.userName = userName;
        return 0;
    }

    public void logout() {
        stopVideo();
        RECEIVER.webSlide = false;
        RECEIVER.userName = null;
        RECEIVER.name = null;
    }

    private boolean isLoggedIn() {
        return RECEIVER.userName != null;
    }

    public String getReceiverName() {
        return RECEIVER.name;
    }

    public BaseStationProperty getBaseStationProperty() {
        return RECEIVER.property;
    }

    public boolean isInConferenceControl() {
        return RECEIVER.conferenceControl;
    }

    public int getThumbnailInterval() {
        return RECEIVER.thumbnailInterval;
    }

    public boolean isThumbnailOn() {
        return RECEIVER.videoOn;
    }

    public int getThumbnailWidth() {
        return RECEIVER.thumbnailWidth;
    }

    public int getThumbnailHeight() {
        return RECEIVER.thumbnailHeight;
    }

    public int sendImageThumbnail(byte[] jpeg) {
        if (!isLoggedIn())
            return ERROR_NOT_LOGGED_IN;
        RECEIVER.lastThumbnail = jpeg;
        RECEIVER.thumbnails++;
        return 0;
    }

    public int enableWebSlide(boolean enable) {
        if (!isLoggedIn())
            return ERROR_NOT_LOGGED_IN;
        RECEIVER.webSlide = enable;
        return 0;
    }

    public int startVideo(int width, int height, int pixelFormat, int codecFormat) {
        if (!isLoggedIn())
            return ERROR_NOT_LOGGED_IN;
        RECEIVER.videoWidth = width;
        RECEIVER.videoHeight = height;
        RECEIVER.pixelFormat = pixelFormat;
        RECEIVER.codecFormat = codecFormat;
        RECEIVER.videoOn = true;
        return 0;
    }

    public int sendVideoFrame(ByteBuffer frame) {
        if (!RECEIVER.videoOn)
            return ERROR_NOT_LOGGED_IN;
        RECEIVER.frames++;
        RECEIVER.frameBytes += frame.remaining();
        return 0;
    }

    public void stopVideo() {
        RECEIVER.videoOn = false;
    }
}
