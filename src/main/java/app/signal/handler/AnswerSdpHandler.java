/*
 * Applies a server's SDP answer to a locally published video track. On the client's executor it
 * parses the message and builds an ANSWER session description from data.sdp. It then finds the
 * room by roomId and the track by localTrackId, and sets the answer as that track's remote
 * description. A missing room or track drops the answer without any callback, and a JSONException
 * is printed and ends the task.
 */
package app.signal.handler;

import internal.core.video.SdpObserver;
import app.sdk.signaling.protocol.model.SignalingMessage;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class AnswerSdpHandler extends SignalHandler {
    @Override
    public void handle(final MilatroClient client, final SignalingMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();

                try {
                    String localTrackId = message.getString("localTrackId");
                    String roomId = message.getString("roomId");
                    message.getString("serverPeerConnectionId");
                    JSONObject data = (JSONObject) message.getObject("data");
                    data.getString("type");
                    String sdp = data.getString("sdp");
                    SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);

                    // The answer is built before the room lookup, so a malformed payload fails
                    // even when the room no longer exists.
                    MilatroRoom room = client.getRoomsById().get(roomId);
                    if (room == null) {
                        return;
                    }

                    MilatroVideoTrack videoTrack = room.getTracks().get(localTrackId);
                    if (videoTrack != null) {
                        videoTrack.setRemoteDescription(answer, new SdpObserver(videoTrack, false));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
