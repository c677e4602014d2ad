// Stands in for org.webrtc.RTCStatsReport of the WebRTC native engine (a plain stand-in, see PeerConnection): stats entries by id.
package org.webrtc;

import java.util.Map;

/**
 * Has no getTimestampUs(), unlike WebRTC's RTCStatsReport.
 */
public class RTCStatsReport {
    private final Map<String, RTCStats> statsMap;

    RTCStatsReport(Map<String, RTCStats> statsMap) {
        this.statsMap = statsMap;
    }

    public Map<String, RTCStats> getStatsMap() {
        return statsMap;
    }
}
