/*
 * A WebRTC observer bound to a single track. It passes ICE connection changes and a newly added
 * remote stream on to that track's listener, which may not be set.
 */
package internal.core.video;

import com.milatro.video.MilatroVideoTrack;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Hands a track's received stream and its connection state to the track's listener.
 */
public class PeerConnectionObserver implements PeerConnection.Observer {
    public final MilatroVideoTrack track;

    public PeerConnectionObserver(MilatroVideoTrack track) {
        this.track = track;
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        // The listener is read at each event, so one set later still gets the events that follow;
        // with none set, the change is dropped.
        MilatroVideoTrack.Listener listener = track.getListener();
        if (listener == null) {
            return;
        }
        // Only CONNECTED maps to connected, and only DISCONNECTED, FAILED or CLOSED map to
        // disconnected; states such as NEW or CHECKING send nothing.
        if (state == PeerConnection.IceConnectionState.CONNECTED) {
            listener.onMediaStateChange(MilatroVideoTrack.MediaState.CONNECTED);
        } else if (state == PeerConnection.IceConnectionState.DISCONNECTED
                || state == PeerConnection.IceConnectionState.FAILED
                || state == PeerConnection.IceConnectionState.CLOSED) {
            listener.onMediaStateChange(MilatroVideoTrack.MediaState.DISCONNECTED);
        }
    }

    @Override
    public void onAddStream(MediaStream stream) {
        // The stream is stored on the track before the listener is told, so onMediaAvailable can
        // already read it from the track.
        track.setMediaStream(stream);
        if (track.getListener() != null) {
            track.getListener().onMediaAvailable();
        }
    }
}
