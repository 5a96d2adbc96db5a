/*
 * Entry points for video sessions: connect registers a new room and sends a join-room signaling
 * message, createLocalVideoTrack builds a local track from options, and release tears a room's
 * tracks down. startVideoCall chains these for a call: it creates the local track, joins with the
 * call's server id as room token, publishes once the room initializes and passes remote video
 * tracks back to the call.
 */
package com.milatro.video;

import internal.core.ice.IceServerInfo;
import app.sdk.core.RequestIdCounter;
import internal.core.signaling.protocol.message.MessageType;
import app.sdk.signaling.protocol.model.SignalingMessage;
import internal.core.video.VideoFactory;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MilatroVideo {
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }

    /**
     * Shared by every track: MilatroVideoTrack.publishOrSubscribe converts this list into the peer
     * connection's ICE servers.
     */
    public static LinkedList<IceServerInfo> iceServers;

    public static MilatroRoom connect(MilatroClient client, String token, MilatroRoomListener listener) {
        MilatroRoom room = new MilatroRoom(client);
        room.setListener(listener);
        room.setState(MilatroRoom.State.CONNECTING);
        int reqId;
        // The counter is incremented under RequestIdCounter.lock, so concurrent callers each get a
        // distinct id; the room is registered under that id, which is also sent as requestId.
        synchronized (RequestIdCounter.lock) {
            reqId = ++RequestIdCounter.counter;
        }
        MilatroClient.rooms.put(reqId, room);
        SignalingMessage message = new SignalingMessage(MessageType.VIDEO_ENDPOINT_JOIN_ROOM);
        message.put("requestId", reqId);
        message.put("roomToken", token);
        // Without a signaling handler no join message goes out, yet the room is still registered
        // and returned in CONNECTING state.
        if (client.getSignalingHandler() != null) {
            client.getSignalingHandler().send(message);
        }
        return room;
    }

    public static MilatroVideoTrack createLocalVideoTrack(Context context, MilatroVideoTrack.Options options) {
        MilatroVideoTrack videoTrack = new MilatroVideoTrack();
        videoTrack.setLocal(true);
        // With null options the track keeps its own defaults (audio and video on, screen off); the
        // null is still passed on to create.
        if (options != null) {
            videoTrack.setAudio(options.audioEnabled());
            videoTrack.setVideo(options.videoEnabled());
            videoTrack.setScreen(options.screenEnabled());
        }
        videoTrack.create(context, options);
        return videoTrack;
    }

    public static void release(MilatroRoom room) {
        if (room != null) {
            // Releases a copy of the track values, so the loop does not iterate the map that is
            // cleared afterwards.
            List<MilatroVideoTrack> tracks = new ArrayList<>(room.getTracks().values());
            for (int i = 0; i < tracks.size(); i++) {
                tracks.get(i).release();
            }
            room.getTracks().clear();
            VideoFactory.getInstance(room.getClient().getContext()).dispose();
        }
    }

    public static void startVideoCall(MilatroClient client, MilatroCall2 call) {
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        // Audio is always requested and screen never; video follows the call type, so a voice call
        // yields an audio-only local track.
        options.video(call.isVideoCall());
        options.screen(false);
        MilatroVideoTrack videoTrack = createLocalVideoTrack(client.getContext(), options);
        call.setLocalTrack(videoTrack);
        MilatroCall2.MilatroCallListener listener = call.getCallListener();
        if (listener != null) {
            if (call.isVideoCall()) {
                listener.onLocalStream(call);
            }
        }
        MilatroRoom room = connect(client, call.getServerCallId(), new MilatroRoomListener() {
            @Override
            public void onInitialize(MilatroRoom room) {
                room.publish(videoTrack, null);
            }

            @Override
            public void onAddTrack(MilatroVideoTrack videoTrack) {
                // Remote tracks with video disabled are not handed to the call, and nothing is
                // delivered when the call has no listener.
                if (listener != null && videoTrack.videoEnabled()) {
                    call.setRemoteTrack(videoTrack);
                    listener.onRemoteStream(call);
                }
            }

            @Override
            public void onRemoveTrack(MilatroVideoTrack videoTrack) {

            }

            @Override
            public void onDestroy(MilatroRoom room) {

            }
        });
        call.setRoom(room);
    }
}
