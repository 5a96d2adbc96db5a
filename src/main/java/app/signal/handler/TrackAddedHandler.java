/*
 * Handles a frame announcing a remote track in a joined room. On the client's executor it finds
 * the room by the frame's roomId and builds a MilatroVideoTrack from the frame's ids and media
 * flags. It gives the track a fresh local id, stores it in the room's track map under that id, and
 * then subscribes.
 */
package app.signal.handler;

import app.sdk.signaling.protocol.model.SignalingMessage;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.UUID;

import org.json.JSONException;

public class TrackAddedHandler extends SignalHandler {
    @Override
    public void handle(final MilatroClient client, final SignalingMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    MilatroRoom room = client.getRoomsById().get(message.getString("roomId"));
                    if (room == null) {
                        // Frames for rooms this client has not joined, or whose join reply has not
                        // yet been handled, are dropped.
                        return;
                    }
                    MilatroVideoTrack track = new MilatroVideoTrack();
                    track.setId(message.getString("trackId"));
                    track.setUserId(message.getString("userId"));
                    track.setRoomId(room.getId());
                    // optBoolean gives false for a missing flag, so media kinds the frame leaves
                    // out read as off.
                    track.setAudio(message.json.optBoolean("audio"));
                    track.setVideo(message.json.optBoolean("video"));
                    track.setScreen(message.json.optBoolean("screen"));
                    // A random UUID is unique per added track, so the same server track id
                    // announced twice gets two entries.
                    track.setLocalId(UUID.randomUUID().toString());
                    track.setClient(client);
                    // The room's listener gets the track once its stream has arrived.
                    track.setListener(new MilatroVideoTrack.Listener() {
                        @Override
                        public void onMediaAvailable() {
                            if (room.getListener() != null) {
                                room.getListener().onAddTrack(track);
                            }
                        }

                        @Override
                        public void onMediaStateChange(MilatroVideoTrack.MediaState state) {

                        }
                    });
                    // Stored before subscribing, so anything triggered by subscribe finds the
                    // track in the room.
                    room.getTracks().put(track.getLocalId(), track);
                    track.subscribe(client.getContext());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
