// Stand-in for WebRTC's org.webrtc.RTCStatsCollectorCallback interface.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
