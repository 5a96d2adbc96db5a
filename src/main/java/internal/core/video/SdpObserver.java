/*
 * Bridges WebRTC's SDP callbacks to one track and to the signaling channel. The local flag decides
 * which side an instance serves. A local observer carries the offer from creation, to being set on
 * the track through this same instance, to a VIDEO_ENDPOINT_SDP message. A remote observer only
 * flags the track. Failures are printed and go no further.
 */
package internal.core.video;

import app.sdk.signaling.protocol.model.SignalingMessage;
import internal.core.signaling.protocol.message.MessageType;
import sdk.internal.common.SignalingSender;

import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * Follows one track's offer: a created offer becomes its local description, and once that is set
 * the offer goes to the server. A set remote description marks the track's remote side.
 */
public class SdpObserver implements org.webrtc.SdpObserver {
    public final MilatroVideoTrack track;
    public final boolean local;
    /**
     * Set by onCreateSuccess and read by onSetSuccess on a local observer, so the create step must
     * happen first on the same instance.
     */
    public SessionDescription offer;

    public SdpObserver(MilatroVideoTrack track, boolean local) {
        this.track = track;
        this.local = local;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        offer = sessionDescription;
        // Passes this observer on, so the set step's success comes back here, where the stored
        // offer is.
        track.setLocalDescription(sessionDescription, this);
    }

    @Override
    public void onSetSuccess() {
        // A remote observer only marks the remote description as set and sends nothing.
        if (!local) {
            track.setRemoteSDPSet(true);
            return;
        }
        track.setLocalSDPSet(true);
        SignalingMessage message = new SignalingMessage(MessageType.VIDEO_ENDPOINT_SDP);
        message.put("roomId", track.getRoomId());
        message.put("localTrackId", track.getLocalId());
        message.put("serverTrackId", track.getId());
        message.put("serverPcId", track.getPcId());
        JSONObject data = new JSONObject();
        // A JSON error is printed and the possibly incomplete data is still sent.
        try {
            data.put("type", offer.type.canonicalForm());
            data.put("sdp", offer.description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        message.put("data", data);
        SignalingSender.send(track.getClient(), message);
    }

    @Override
    public void onCreateFailure(String error) {
        // Failures are only printed: no listener or server is told, and the track's description
        // flags stay as they were.
        System.err.println("Offer not created: " + error);
    }

    @Override
    public void onSetFailure(String error) {
        System.err.println("Description not set: " + error);
    }
}
