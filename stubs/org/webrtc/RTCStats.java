// Stand-in for WebRTC's org.webrtc.RTCStats: a plain value class.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final Map<String, Object> members;

    /**
     * Drops timestamp, type and id, unlike WebRTC.
     */
    public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.members = members;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
