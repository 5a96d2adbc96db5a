// Stand-in for WebRTC's org.webrtc.RTCStatsReport: a plain value class.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    /**
     * Drops the timestamp, which WebRTC keeps.
     */
    public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
