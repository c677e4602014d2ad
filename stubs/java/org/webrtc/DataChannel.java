// Stands in for org.webrtc.DataChannel of the WebRTC native engine: a type only; the stand-in makes no data channels.
package org.webrtc;

public class DataChannel {
}
