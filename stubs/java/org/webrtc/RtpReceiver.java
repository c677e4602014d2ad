// Stands in for org.webrtc.RtpReceiver of the WebRTC native engine: a type only; the stand-in reports streams through onAddStream.
package org.webrtc;

/**
 * Empty, unlike WebRTC's RtpReceiver, which exposes track() and id().
 */
public class RtpReceiver {
}
