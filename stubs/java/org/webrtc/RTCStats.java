// Stands in for org.webrtc.RTCStats of the WebRTC native engine (a plain stand-in, see PeerConnection): one stats entry.
package org.webrtc;

import java.util.Map;

/**
 * Carries no timestamp, unlike WebRTC's RTCStats, which also has getTimestampUs().
 */
public class RTCStats {
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    RTCStats(String type, String id, Map<String, Object> members) {
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
