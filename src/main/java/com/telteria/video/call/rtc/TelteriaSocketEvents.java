package com.telteria.video.call.rtc;

/**
 * Receives TelteriaSocket's open, close and text-message notifications; binary frames are not
 * forwarded.
 */
public interface TelteriaSocketEvents {
    void onOpen();
    void onClose();
    void onMessage(String message);
}
