/*
 * Models one call carried over a video room: it holds the call's identity, signaling state and
 * local and remote video tracks, and turns user actions into signaling messages. Most actions are
 * queued as tasks on the client's executor, and the fields they read and write are shared with the
 * plain setters, which change them on the caller's thread. makeCall registers the call by a fresh
 * request id and sends the make-call message. ringing, answer, reject and hangup reply to the call
 * by callId with a numeric status; answer then starts video, while hangup and release deregister
 * the call and free its room. View, render, mute, camera and stats methods delegate to the tracks
 * and to the remote track's PeerConnection.
 */
package com.milatro.call;

import app.sdk.core.RequestIdCounter;
import sdk.internal.common.SignalingSender;
import internal.core.signaling.protocol.message.MessageType;
import app.sdk.signaling.protocol.model.SignalingMessage;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.TextureViewRenderer;

import java.math.BigInteger;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.SurfaceViewRenderer;

/**
 * This is one call handled through a video room. Actions that change call state run as tasks on
 * the client's executor and throw MilatroException at once when client is null.
 */
public class MilatroCall2 {
    /**
     * callId stays null for a call built by the two outgoing constructors until setCallId is
     * called, which is why hangup and release check it before removing the call from the client's
     * map.
     */
    public String callId, from, to, fromAlias, toAlias, serverCallId;
    public boolean videoCall;
    public String custom;
    public boolean outgoing;
    /**
     * Holds the last status number this object sent: ringing stores 180, answer 200 and hangup
     * 487; reject and release leave it unchanged.
     */
    public int callStatus;
    /**
     * Starts as null; within this class only answer, hangup and setState write it, and answer and
     * hangup both check it for ENDED before doing anything.
     */
    public SignalingState state;
    public MilatroClient client;
    public MilatroCallListener callListener;
    public String customDataFromYourServer;
    public Context context;
    public MilatroRoom room;
    public MilatroVideoTrack localTrack, remoteTrack;
    public boolean mute;
    /**
     * Set only through its setter; when true, answer reports onHandledOnAnotherDevice instead of
     * answering, and hangup returns without sending anything.
     */
    public boolean handledOnAnotherDevice;

    /**
     * Registers the call in the client's callsByCallId map immediately, so only hangup or release
     * removes it again; client.getContext() dereferences client first, so a null client raises
     * NullPointerException here rather than MilatroException.
     */
    public MilatroCall2(MilatroClient client, String callId, String from, String to) {
        this.context = client.getContext();
        this.callId = callId;
        this.client = client;
        this.from = from;
        this.to = to;
        client.getCallsByCallId().put(callId, this);
    }

    /**
     * Marks the call outgoing, which later makes hangup always send a hangup instead of the
     * decline response; callId is left null and nothing is registered.
     */
    public MilatroCall2(MilatroClient client, String from, String to) {
        this.context = client.getContext();
        this.client = client;
        this.from = from;
        this.to = to;
        outgoing = true;
    }

    /**
     * Like the constructor above, this marks the call as outgoing and leaves it to makeCall to
     * register.
     */
    public MilatroCall2(MilatroClient client, String from, String to, boolean videoCall) {
        this.context = client.getContext();
        this.client = client;
        this.from = from;
        this.to = to;
        this.videoCall = videoCall;
        outgoing = true;
    }

    /**
     * Each constant carries a fixed short code in value; within this class the enum is used only
     * as the argument type of onMediaStateChange.
     */
    public enum MediaState {
        CONNECTED((short) 0),
        DISCONNECTED((short) 1);

        public final short value;

        MediaState(short value) {
            this.value = value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * The codes run 0 to 4 in declaration order, so getValue matches ordinal() as long as no
     * constant is inserted or reordered.
     */
    public enum SignalingState {
        CALLING((short) 0),
        RINGING((short) 1),
        ANSWERED((short) 2),
        BUSY((short) 3),
        ENDED((short) 4);

        public final short value;

        SignalingState(short value) {
            this.value = value;
        }

        public short getValue() {
            return value;
        }
    }

    public void setDebugInfo(String debugInfo) {

    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public void setFromAlias(String fromAlias) {
        this.fromAlias = fromAlias;
    }

    public String getToAlias() {
        return toAlias;
    }

    public void setToAlias(String toAlias) {
        this.toAlias = toAlias;
    }

    public String getServerCallId() {
        return serverCallId;
    }

    public void setServerCallId(String serverCallId) {
        this.serverCallId = serverCallId;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public SignalingState getState() {
        return state;
    }

    public void setState(SignalingState state) {
        this.state = state;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }

    public MilatroCallListener getCallListener() {
        return callListener;
    }

    /**
     * The assignment is queued on the executor rather than made at once, so getCallListener called
     * right after this can still return the previous listener.
     */
    public void setCallListener(MilatroCallListener callListener) {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    MilatroCall2.this.callListener = callListener;
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public String getCustomDataFromYourServer() {
        return customDataFromYourServer;
    }

    public void setCustomDataFromYourServer(String customDataFromYourServer) {
        this.customDataFromYourServer = customDataFromYourServer;
    }

    public MilatroRoom getRoom() {
        return room;
    }

    public void setRoom(MilatroRoom room) {
        this.room = room;
    }

    public void setLocalTrack(MilatroVideoTrack localTrack) {
        this.localTrack = localTrack;
    }

    public void setRemoteTrack(MilatroVideoTrack remoteTrack) {
        this.remoteTrack = remoteTrack;
    }

    public boolean isMute() {
        return mute;
    }

    public void setHandledOnAnotherDevice(boolean handledOnAnotherDevice) {
        this.handledOnAnotherDevice = handledOnAnotherDevice;
    }

    /**
     * Does nothing when disconnected except report error code -1; otherwise it takes a new request
     * id, registers the call under it and sends the make-call message with the numbers, the video
     * flag and any custom data.
     */
    public void makeCall() {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (!client.isConnected()) {
                        if (callListener != null) {
                            callListener.onError(MilatroCall2.this, -1, "MilatroClient has not been connected yet.");
                        }
                        return;
                    }
                    int requestId;
                    // RequestIdCounter is shared by every call and method here; holding its lock
                    // makes the read-increment-write atomic, so two concurrent requests never get
                    // the same id.
                    synchronized (RequestIdCounter.lock) {
                        requestId = ++RequestIdCounter.counter;
                    }
                    // The call is registered by request id before the message is built and sent.
                    client.getCallsByRequestId().put(requestId, MilatroCall2.this);
                    SignalingMessage message = new SignalingMessage(MessageType.VIDEO_ROOM_MAKE_CALL);
                    message.put("requestId", requestId);
                    message.put("toNumber", getTo());
                    message.put("fromNumber", getFrom());
                    message.put("video", isVideoCall());
                    // The custom key is added only when custom is non-null, so a null value is
                    // never put into the message.
                    if (getCustom() != null) {
                        message.put("custom", getCustom());
                    }
                    // Without a signaling handler the message is dropped silently, but the call
                    // stays registered under requestId.
                    if (client.getSignalingHandler() != null) {
                        client.getSignalingHandler().send(message);
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Unlike answer and makeCall, this does not check the connection state; the listener is stored
     * under the new request id in the shared statusListeners map before the response goes out.
     */
    public void ringing(final StatusListener listener) {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    int requestId;
                    synchronized (RequestIdCounter.lock) {
                        requestId = ++RequestIdCounter.counter;
                    }
                    RequestIdCounter.statusListeners.put(requestId, listener);
                    callStatus = 180;
                    SignalingSender.sendResponse(client, requestId, callId, 180);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * The checks run in a fixed order: not connected, handled on another device, already ENDED;
     * each exits early, reports through callListener when one is set, and sends nothing.
     */
    public void answer() {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (!client.isConnected()) {
                        if (callListener != null) {
                            callListener.onError(MilatroCall2.this, -1, "MilatroClient has not been connected yet.");
                        }
                        return;
                    }
                    if (handledOnAnotherDevice) {
                        if (callListener != null) {
                            callListener.onHandledOnAnotherDevice(MilatroCall2.this, state, "This call is handled on another device.");
                        }
                        return;
                    }
                    if (state == SignalingState.ENDED) {
                        if (callListener != null) {
                            callListener.onSignalingStateChange(MilatroCall2.this, state, "Ended", -1, "");
                        }
                        return;
                    }
                    // callStatus and state are updated before the response is sent and the
                    // listener called, so a listener that reads getState already sees ANSWERED;
                    // video starts only after both.
                    callStatus = 200;
                    state = SignalingState.ANSWERED;
                    int requestId;
                    synchronized (RequestIdCounter.lock) {
                        requestId = ++RequestIdCounter.counter;
                    }
                    SignalingSender.sendResponse(client, requestId, callId, 200);
                    if (callListener != null) {
                        callListener.onSignalingStateChange(MilatroCall2.this, SignalingState.ANSWERED, "Starting", -1, "");
                    }
                    MilatroVideo.startVideoCall(client, MilatroCall2.this);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * A no-op if the call was handled elsewhere or is already ENDED or BUSY, so calling hangup
     * twice sends only one message.
     */
    public void hangup() {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (handledOnAnotherDevice) {
                        return;
                    }
                    if (state == SignalingState.ENDED || state == SignalingState.BUSY) {
                        return;
                    }
                    // An unanswered incoming call is declined with 486; otherwise it is hung up.
                    if (outgoing || state == SignalingState.ANSWERED) {
                        SignalingSender.sendHangup(client, callId);
                    } else {
                        int requestId;
                        synchronized (RequestIdCounter.lock) {
                            requestId = ++RequestIdCounter.counter;
                        }
                        SignalingSender.sendResponse(client, requestId, callId, 486);
                    }
                    // The 487 status and ENDED state are recorded on both branches, whichever
                    // message was sent.
                    callStatus = 487;
                    state = SignalingState.ENDED;
                    if (callId != null) {
                        client.getCallsByCallId().remove(callId);
                    }
                    // room is cleared after release so a later hangup or release does not release
                    // the same room again.
                    if (room != null) {
                        MilatroVideo.release(room);
                        room = null;
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Does the same cleanup as the end of hangup but sends no message and leaves state and
     * callStatus untouched; its null-client message differs from the other methods.
     */
    public void release() {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (callId != null) {
                        client.getCallsByCallId().remove(callId);
                    }
                    if (room != null) {
                        MilatroVideo.release(room);
                        room = null;
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * Sends the 486 response unconditionally: unlike hangup it ignores state and
     * handledOnAnotherDevice, and it leaves state, callStatus, the call map and the room
     * unchanged.
     */
    public void reject() {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    int requestId;
                    synchronized (RequestIdCounter.lock) {
                        requestId = ++RequestIdCounter.counter;
                    }
                    SignalingSender.sendResponse(client, requestId, callId, 486);
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * The view getters run on the caller's thread, not the executor, and return null until a local
     * or remote track has been set through its setter or, for the local track, by resumeVideo.
     */
    public SurfaceViewRenderer getLocalView() {
        if (localTrack == null)
            return null;
        return localTrack.getView(context);
    }

    public TextureViewRenderer getLocalView2() {
        if (localTrack == null)
            return null;
        return localTrack.getView2(context);
    }

    public SurfaceViewRenderer getRemoteView() {
        if (remoteTrack == null)
            return null;
        return remoteTrack.getView(context);
    }

    public TextureViewRenderer getRemoteView2() {
        if (remoteTrack == null)
            return null;
        return remoteTrack.getView2(context);
    }

    /**
     * Each render method is skipped silently when its track is null, so calling it before the
     * track exists has no effect and no later retry happens.
     */
    public void renderLocalView(boolean flip) {
        if (localTrack != null) {
            localTrack.renderView(flip);
        }
    }

    public void renderLocalView2() {
        if (localTrack != null) {
            localTrack.renderView2();
        }
    }

    public void renderLocalView(boolean flip, MilatroVideo.ScalingType scalingType) {
        if (localTrack != null) {
            localTrack.renderView(flip, scalingType);
        }
    }

    public void renderLocalView2(MilatroVideo.ScalingType scalingType) {
        if (localTrack != null) {
            localTrack.renderView2(scalingType);
        }
    }

    public void renderRemoteView(boolean flip) {
        if (remoteTrack != null) {
            remoteTrack.renderView(flip);
        }
    }

    public void renderRemoteView2() {
        if (remoteTrack != null) {
            remoteTrack.renderView2();
        }
    }

    public void renderRemoteView(boolean flip, MilatroVideo.ScalingType scalingType) {
        if (remoteTrack != null) {
            remoteTrack.renderView(flip, scalingType);
        }
    }

    public void renderRemoteView2(MilatroVideo.ScalingType scalingType) {
        if (remoteTrack != null) {
            remoteTrack.renderView2(scalingType);
        }
    }

    /**
     * The flag is stored even when there is no local track, so resumeVideo can apply it to the
     * track it creates.
     */
    public void mute(final boolean mute) {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    MilatroCall2.this.mute = mute;
                    if (localTrack != null) {
                        localTrack.mute(mute);
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Unlike mute, the enabled state is not stored, so a track recreated by resumeVideo does not
     * inherit it.
     */
    public void enableVideo(final boolean enable) {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (localTrack != null) {
                        localTrack.enableVideo(enable);
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * When there is no local track, the listener is never called, for either switchCamera
     * overload.
     */
    public void switchCamera(final StatusListener listener) {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (localTrack != null) {
                        localTrack.switchCamera(listener);
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    public void switchCamera(final StatusListener listener, final int facingMode) {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (localTrack != null) {
                        localTrack.switchCamera(listener, facingMode);
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Stats come from the remote track's PeerConnection; if remoteTrack, its connection or the
     * report's stats map is null, the listener is never called.
     */
    public void getStats(final CallStatsListener listener) {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (remoteTrack != null) {
                        PeerConnection pc = remoteTrack.getPeerConnection();
                        if (pc != null) {
                            pc.getStats(new RTCStatsCollectorCallback() {
                                @Override
                                public void onStatsDelivered(RTCStatsReport report) {
                                    if (report.getStatsMap() == null) {
                                        return;
                                    }

                                    MilatroCallStats stats = new MilatroCallStats();
                                    // The timestamp is the local wall clock when the report
                                    // arrives, not the time inside the report.
                                    stats.timeStamp = System.currentTimeMillis();
                                    // Entries are matched by key prefix; if several inbound audio
                                    // or video entries match, the one iterated last overwrites the
                                    // others, and counters with no match stay 0.
                                    for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
                                        if (entry.getKey().startsWith("RTCInboundRTPAudioStream")) {
                                            // The casts expect the member types BigInteger, Long
                                            // and Integer; intValue narrows the first two to int,
                                            // so bytesReceived of 5000 becomes 5000 unchanged.
                                            stats.callBytesReceived = ((BigInteger) entry.getValue().getMembers().get("bytesReceived")).intValue();
                                            stats.callPacketsReceived = ((Long) entry.getValue().getMembers().get("packetsReceived")).intValue();
                                            stats.callPacketsLost = ((Integer) entry.getValue().getMembers().get("packetsLost"));
                                        }
                                        if (entry.getKey().startsWith("RTCInboundRTPVideoStream")) {
                                            stats.videoBytesReceived = ((BigInteger) entry.getValue().getMembers().get("bytesReceived")).intValue();
                                            stats.videoPacketsReceived = ((Long) entry.getValue().getMembers().get("packetsReceived")).intValue();
                                            stats.videoPacketsLost = ((Integer) entry.getValue().getMembers().get("packetsLost"));
                                        }
                                    }
                                    listener.onCallStats(stats);
                                }
                            });
                        }
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Replaces the local track inside the current room: it unpublishes the old track, builds a new
     * one with audio and video but no screen capture, reapplies the stored mute flag, notifies the
     * listener and publishes. Nothing happens without a room.
     */
    public void resumeVideo() {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (room != null) {
                        if (localTrack != null) {
                            // The old track is only unpublished; the field is overwritten at once,
                            // and both the unpublish and publish callbacks ignore their outcome.
                            room.unpublish(localTrack, new StatusListener() {
                                @Override
                                public void onSuccess() {

                                }
                            });
                        }
                        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                        options.audio(true);
                        options.video(true);
                        options.screen(false);
                        localTrack = MilatroVideo.createLocalVideoTrack(client.getContext(), options);
                        localTrack.mute(mute);

                        // onLocalStream fires before publish, so the listener can already get the
                        // new track's view through getLocalView.
                        if (callListener != null) {
                            callListener.onLocalStream(MilatroCall2.this);
                        }

                        room.publish(localTrack, new StatusListener() {
                            @Override
                            public void onSuccess() {

                            }
                        });
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is null");
        }
    }

    /**
     * Runs on the caller's thread without the executor or the null-client check the other actions
     * have; the listener is stored under the new request id before the info is sent.
     */
    public void sendCallInfo(JSONObject callInfo, StatusListener listener) {
        int requestId;
        synchronized (RequestIdCounter.lock) {
            requestId = ++RequestIdCounter.counter;
        }
        RequestIdCounter.statusListeners.put(requestId, listener);
        SignalingSender.sendCallInfo(requestId, client, callInfo, callId);
    }

    /**
     * Of these callbacks, this class itself calls only onError, onHandledOnAnotherDevice,
     * onSignalingStateChange and onLocalStream.
     */
    public interface MilatroCallListener {
        void onError(MilatroCall2 milatroCall, int code, String desc);

        void onHandledOnAnotherDevice(MilatroCall2 milatroCall, SignalingState signalingState, String desc);

        void onSignalingStateChange(MilatroCall2 milatroCall, SignalingState signalingState, String reason, int sipCode, String sipReason);

        void onMediaStateChange(MilatroCall2 milatroCall, MediaState mediaState);

        void onLocalStream(MilatroCall2 milatroCall);

        void onRemoteStream(MilatroCall2 milatroCall);

        void onCallInfo(MilatroCall2 milatroCall, JSONObject callInfo);
    }

    public interface CallStatsListener {
        void onCallStats(MilatroCallStats stats);
    }

    /**
     * Holds one snapshot taken by getStats: counters for the last matching inbound audio and video
     * entries, each 0 when no entry matched.
     */
    public static class MilatroCallStats {
        public long timeStamp;
        public int callBytesReceived;
        public int callPacketsReceived;
        public int callPacketsLost;
        public int videoBytesReceived;
        public int videoPacketsReceived;
        public int videoPacketsLost;
    }
}
