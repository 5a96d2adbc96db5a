/*
 * Completes a video-track publish once the server answers. The pending track is found by requestId
 * in client.getPublishingTracks(), and the status listener by the same id in
 * RequestIdCounter.statusListeners. On r == 0 the track takes the local user, room, server track
 * id and peer connection id, is published, and the listener hears onSuccess. Other codes go to
 * onError with the server's message or a default text.
 */
package app.signal.handler;

import app.sdk.core.RequestIdCounter;
import app.sdk.signaling.protocol.model.SignalingMessage;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

public class PublishTrackHandler extends SignalHandler {
    @Override
    public void handle(final MilatroClient client, final SignalingMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();

                try {
                    int r = message.getInt("r");
                    int requestId = message.getInt("requestId");

                    StatusListener listener = RequestIdCounter.statusListeners.get(requestId);
                    if (r == 0) {
                        // The track's entry is removed before the reply fields are read, so a
                        // missing field still leaves the track out of the map.
                        MilatroVideoTrack track = client.getPublishingTracks().get(requestId);
                        client.getPublishingTracks().remove(requestId);

                        String serverTrackId = message.getString("serverTrackId");
                        String roomId = message.getString("roomId");
                        String serverPcId = message.getString("serverPcId");

                        if (track != null) {
                            track.setUserId(client.getUserId());
                            track.setRoomId(roomId);
                            track.setId(serverTrackId);
                            track.setPcId(serverPcId);
                            // The ids are set before publish is called, so they are already on the
                            // track when publishing starts.
                            track.publish(client.getContext());
                        }
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            String errMessage = message.getString("message", "Failed to publish the video track");
                            listener.onError(new MilatroError(r, errMessage));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
