// Stand-in for WebRTC's org.webrtc.PeerConnection: a plain in-process engine, no native code.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class PeerConnection {
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                urls = Collections.singletonList(uri);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public TcpCandidatePolicy tcpCandidatePolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);
        void onAddStream(MediaStream stream);
    }

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private MediaStream remoteStream;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private long connectedAtMs;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return !localStreams.contains(stream) && localStreams.add(stream);
    }

    /**
     * Builds the offer and calls back before returning, while WebRTC answers later on its
     * signaling thread; the text is only a v=0 line plus one direction line per kind, not real
     * SDP.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        boolean sendAudio = false;
        boolean sendVideo = false;
        for (MediaStream stream : localStreams) {
            sendAudio |= !stream.audioTracks.isEmpty();
            sendVideo |= !stream.videoTracks.isEmpty();
        }
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        appendMedia(sdp, "audio", sendAudio, asks(constraints, "OfferToReceiveAudio"));
        appendMedia(sdp, "video", sendVideo, asks(constraints, "OfferToReceiveVideo"));
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    private static boolean asks(MediaConstraints constraints, String key) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (key.equals(pair.getKey()) && "true".equals(pair.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static void appendMedia(StringBuilder sdp, String kind, boolean send, boolean receive) {
        if (send || receive) {
            String direction = !send ? "recvonly" : receive ? "sendrecv" : "sendonly";
            sdp.append("m=").append(kind).append(' ').append(direction).append("\r\n");
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
    }

    /**
     * Always succeeds and reports CONNECTED at once with no ICE checks, and makes up a remote
     * stream whose video track already holds a 640x480 frame; WebRTC parses the SDP and can call
     * onSetFailure.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        boolean audio = remoteSends(sdp, "audio");
        boolean video = remoteSends(sdp, "video");
        if (audio || video) {
            MediaStream stream = new MediaStream();
            if (audio) {
                stream.addTrack(new AudioTrack());
            }
            if (video) {
                VideoTrack track = new VideoTrack();
                track.deliver(new VideoFrame(640, 480));
                stream.addTrack(track);
            }
            remoteStream = stream;
            observer.onAddStream(stream);
        }
        if (connectedAtMs == 0) {
            connectedAtMs = System.currentTimeMillis();
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private static boolean remoteSends(SessionDescription sdp, String kind) {
        return Pattern.compile("^m=" + kind + " send(only|recv)\\s*$", Pattern.MULTILINE)
                .matcher(sdp.description).find();
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Appends the candidate as an a=candidate line to the stored remote text instead of handing it
     * to ICE.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        String text = remoteDescription.description;
        if (!text.isEmpty() && !text.endsWith("\n")) {
            text += "\r\n";
        }
        text += "a=candidate:" + candidate.sdp + "\r\n";
        remoteDescription = new SessionDescription(remoteDescription.type, text);
        return true;
    }

    /**
     * Reports made-up inbound counters: 50 audio packets of 160 bytes and 30 video packets of 1200
     * bytes per second since the first remote description, so after 2000 ms audio shows 100
     * packets and 16000 bytes.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        long now = System.currentTimeMillis();
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        if (remoteStream != null) {
            long elapsedMs = now - connectedAtMs;
            if (!remoteStream.audioTracks.isEmpty()) {
                addInbound(stats, "RTCInboundRTPAudioStream_" + (stats.size() + 1), now, elapsedMs * 50 / 1000, 160);
            }
            if (!remoteStream.videoTracks.isEmpty()) {
                addInbound(stats, "RTCInboundRTPVideoStream_" + (stats.size() + 1), now, elapsedMs * 30 / 1000, 1200);
            }
        }
        callback.onStatsDelivered(new RTCStatsReport(now * 1000, stats));
    }

    private static void addInbound(Map<String, RTCStats> stats, String id, long nowMs, long packets, int packetSize) {
        Map<String, Object> members = new HashMap<>();
        members.put("bytesReceived", BigInteger.valueOf(packets * packetSize));
        members.put("packetsReceived", packets);
        members.put("packetsLost", 0);
        stats.put(id, new RTCStats(nowMs * 1000, "inbound-rtp", id, members));
    }

    public void dispose() {
        if (closed) {
            return;
        }
        closed = true;
        localStreams.clear();
        remoteStream = null;
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }
}
