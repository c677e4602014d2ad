// Stands in for org.webrtc.SessionDescription of the WebRTC native engine (a plain stand-in, see PeerConnection): an SDP text and its type.
package org.webrtc;

public class SessionDescription {
    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    /**
     * Lacks canonicalForm(), which WebRTC's SessionDescription.Type has.
     */
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase());
        }
    }
}
