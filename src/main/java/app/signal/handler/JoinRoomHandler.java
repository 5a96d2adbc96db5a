/*
 * Completes a room join when its reply arrives, working on the client's executor. On result 0 the
 * room gets the server's room id and becomes CONNECTED. It is then registered in the client's
 * roomsById map, where later track frames look it up, and its listener's onInitialize runs. Any
 * other result leaves the room out of both maps.
 */
package app.signal.handler;

import app.sdk.signaling.protocol.model.SignalingMessage;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;

public class JoinRoomHandler extends SignalHandler {
    @Override
    public void handle(final MilatroClient client, final SignalingMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    int r = message.getInt("r");
                    int requestId = message.getInt("requestId");
                    // The room waits under the request id of its join; a refused join leaves it
                    // CONNECTING.
                    MilatroRoom room = MilatroClient.rooms.remove(requestId);
                    if (room == null || r != 0) {
                        return;
                    }
                    room.setId(message.getString("roomId"));
                    room.setState(MilatroRoom.State.CONNECTED);
                    // Must follow setId, because roomsById is keyed by the id just set and
                    // TrackAddedHandler looks rooms up there.
                    client.getRoomsById().put(room.getId(), room);
                    if (room.getListener() != null) {
                        room.getListener().onInitialize(room);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
