/*
 * Tracks a room's video tracks and sends publish and unpublish requests for them over the client's
 * signaling connection. Each request takes a fresh id from the shared RequestIdCounter, and the
 * caller's StatusListener is filed under that id so the reply can reach it. publish registers the
 * track, both in this room and in the client's pending map, before it sends anything. unpublish
 * sends first, then drops and releases the track locally without waiting for the reply.
 */
package com.milatro.video;

import app.sdk.core.RequestIdCounter;
import app.sdk.signaling.protocol.model.SignalingMessage;
import internal.core.signaling.protocol.message.MessageType;
import sdk.internal.common.SignalingSender;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A video room joined through MilatroVideo.connect, holding its local and remote tracks by local
 * id.
 */
public class MilatroRoom {
    public enum State {
        CONNECTING,
        CONNECTED
    }

    public String id;
    public State state;
    public MilatroRoomListener listener;
    public MilatroClient client;
    public Map<String, MilatroVideoTrack> tracks = new ConcurrentHashMap<>();

    public MilatroRoom(MilatroClient client) {
        this.client = client;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public MilatroRoomListener getListener() {
        return listener;
    }

    public void setListener(MilatroRoomListener listener) {
        this.listener = listener;
    }

    public MilatroClient getClient() {
        return client;
    }

    public Map<String, MilatroVideoTrack> getTracks() {
        return tracks;
    }

    /**
     * The track waits in the client's publishing tracks for the reply, which gives it its server
     * ids and starts its offer. The listener gets that reply.
     */
    public void publish(MilatroVideoTrack track, StatusListener listener) {
        int requestId = nextRequestId(listener);
        // A new random id on every publish; it keys this room's track map and is what unpublish
        // later removes by.
        track.setLocalId(UUID.randomUUID().toString());
        track.setClient(client);
        tracks.put(track.getLocalId(), track);
        // Registered before the send, so a reply that comes back on another thread already finds
        // the track under this request id.
        client.getPublishingTracks().put(requestId, track);
        SignalingMessage message = new SignalingMessage(MessageType.VIDEO_ENDPOINT_PUBLISH);
        message.put("requestId", requestId);
        message.put("roomId", id);
        message.put("audio", track.audioEnabled());
        message.put("video", track.videoEnabled());
        message.put("screen", track.screenEnabled());
        SignalingSender.send(client, message);
    }

    public void unpublish(MilatroVideoTrack track, StatusListener listener) {
        // The message carries the server track id, which the publish reply set. The local entry is
        // removed and the track released right after sending, whatever the reply turns out to be.
        int requestId = nextRequestId(listener);
        SignalingMessage message = new SignalingMessage(MessageType.VIDEO_ENDPOINT_UNPUBLISH);
        message.put("requestId", requestId);
        message.put("roomId", id);
        message.put("trackId", track.getId());
        SignalingSender.send(client, message);
        tracks.remove(track.getLocalId());
        track.release();
    }

    /**
     * Increments the shared counter under its lock so two threads never get the same id. The
     * listener is then filed under that id, so a counter at 4 hands out 5.
     */
    private static int nextRequestId(StatusListener listener) {
        int requestId;
        synchronized (RequestIdCounter.lock) {
            requestId = ++RequestIdCounter.counter;
        }
        RequestIdCounter.statusListeners.put(requestId, listener);
        return requestId;
    }
}
