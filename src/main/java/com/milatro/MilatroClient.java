/*
 * Owns one signaling connection for one user. connect() opens the socket and sends CONNECT with
 * the token. It reads the reply on the calling thread to learn the user id and ICE servers, then
 * starts the reader thread. Requests that expect a reply take a process-wide id from
 * RequestIdCounter and park their callback, call, track or room in a map under it, and handlers
 * take the entry out when the reply arrives. isConnected() is true from a successful connect until
 * the read loop ends.
 */
package com.milatro;

import app.sdk.core.RequestIdCounter;
import app.sdk.signaling.protocol.model.SignalingMessage;
import app.signal.handler.AnswerSdpHandler;
import app.signal.handler.CallStartHandler;
import app.signal.handler.ConversationHandler;
import app.signal.handler.IncomingCallHandler;
import app.signal.handler.JoinRoomHandler;
import app.signal.handler.MessageReceivedHandler;
import app.signal.handler.ParticipantsRemovedHandler;
import app.signal.handler.PublishTrackHandler;
import app.signal.handler.PushRegisterHandler;
import app.signal.handler.RequestSuccessHandler;
import app.signal.handler.SignalHandler;
import app.signal.handler.StatusResponseHandler;
import app.signal.handler.TrackAddedHandler;
import internal.core.ice.IceServerInfo;
import internal.core.signaling.protocol.message.MessageType;
import sdk.internal.common.SignalingSender;

import android.content.Context;

import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroException;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user's connection to the signaling server. Frames are read on a reader thread and handed to
 * the handler registered for their type; handlers do their work on the single-thread executor.
 */
public class MilatroClient {
    /**
     * Rooms waiting for their join reply, by request id.
     */
    public static final Map<Integer, MilatroRoom> rooms = new ConcurrentHashMap<>();

    /**
     * Always the application context, taken in the constructor.
     */
    private final Context context;
    /**
     * One worker thread, so handler work runs in arrival order and never in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Filled only in the constructor, then only read by the reader thread.
     */
    private final Map<MessageType, SignalHandler> handlers = new EnumMap<>(MessageType.class);
    private final Map<String, MilatroCall2> callsByCallId = new ConcurrentHashMap<>();
    private final Map<Integer, MilatroCall2> callsByRequestId = new ConcurrentHashMap<>();
    /**
     * Values are typed Object; ConversationHandler casts them to CallbackListener.
     */
    private final Map<Integer, Object> callbacks = new ConcurrentHashMap<>();
    private final Map<Integer, MilatroVideoTrack> publishingTracks = new ConcurrentHashMap<>();
    private final Map<String, MilatroRoom> roomsById = new ConcurrentHashMap<>();
    /**
     * Null until connect succeeds and again after the read loop ends; volatile so other threads
     * see both changes.
     */
    private volatile SignalingSender signalingHandler;
    /**
     * Set by connect from the CONNECT reply; null before that.
     */
    private String userId;
    private ChangeEventListenter changeEventListener;
    private MilatroConnectionListener connectionListener;

    public MilatroClient(Context context) {
        this.context = context.getApplicationContext();
        // The same instance is registered below for three message types.
        StatusResponseHandler statusResponseHandler = new StatusResponseHandler();
        handlers.put(MessageType.VIDEO_ROOM_MAKE_CALL, new CallStartHandler());
        handlers.put(MessageType.VIDEO_ROOM_INCOMING_CALL, new IncomingCallHandler());
        handlers.put(MessageType.CALL_RESPONSE, statusResponseHandler);
        handlers.put(MessageType.CALL_INFO, new RequestSuccessHandler());
        handlers.put(MessageType.VIDEO_ENDPOINT_JOIN_ROOM, new JoinRoomHandler());
        handlers.put(MessageType.VIDEO_ENDPOINT_TRACK_ADDED, new TrackAddedHandler());
        handlers.put(MessageType.VIDEO_ENDPOINT_PUBLISH, new PublishTrackHandler());
        handlers.put(MessageType.VIDEO_ENDPOINT_UNPUBLISH, statusResponseHandler);
        handlers.put(MessageType.VIDEO_ENDPOINT_ANSWER_SDP, new AnswerSdpHandler());
        handlers.put(MessageType.CONV_GET, new ConversationHandler());
        handlers.put(MessageType.MESSAGE_REPORT, statusResponseHandler);
        handlers.put(MessageType.MESSAGE_RECEIVED, new MessageReceivedHandler());
        handlers.put(MessageType.PARTICIPANTS_REMOVED, new ParticipantsRemovedHandler());
        handlers.put(MessageType.PUSH_REGISTER, new PushRegisterHandler());
    }

    /**
     * Opens the connection and waits for the CONNECT reply, which gives the user id and the ICE
     * servers. Throws MilatroException when the server can't be reached or refuses the token.
     */
    public void connect(String host, int port, String token) {
        try {
            // The socket is opened on the calling thread, so connect blocks and must not run where
            // blocking is forbidden, such as Android's main thread.
            Socket socket = new Socket(host, port);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            SignalingSender sender = new SignalingSender(socket.getOutputStream());
            SignalingMessage message = new SignalingMessage(MessageType.CONNECT);
            message.put("token", token);
            sender.send(message);
            // The first line is read here rather than by the reader thread, so the handshake
            // finishes before any handler can run.
            String line = reader.readLine();
            if (line == null) {
                socket.close();
                throw new MilatroException("Connection closed by the server.");
            }
            // The body is turned back into text so the reply goes through the same parse path as
            // frames handed to handlers.
            SignalingMessage reply = new SignalingMessage(MessageType.CONNECT, new JSONObject(line).getJSONObject("body").toString());
            reply.parse();
            int r = reply.getInt("r");
            if (r != 0) {
                socket.close();
                // The server's text is used when given; for example, a refusal with r 3 and no
                // message reads Connection refused: 3.
                throw new MilatroException(reply.getString("message", "Connection refused: " + r));
            }
            userId = reply.getString("userId");
            LinkedList<IceServerInfo> iceServers = new LinkedList<>();
            JSONArray servers = (JSONArray) reply.getObject("iceServers");
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                // username and credential are optional; optString gives an empty string when they
                // are absent.
                iceServers.add(new IceServerInfo(server.getString("urls"), server.optString("username"), server.optString("credential")));
            }
            // The ICE list is a static on MilatroVideo, so a later connect by any client replaces
            // it for all clients.
            MilatroVideo.iceServers = iceServers;
            // Set only after the handshake, so isConnected stays false while connect is still
            // running or after it fails.
            signalingHandler = sender;
            Thread readerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    read(reader);
                }
            }, "signaling-reader");
            // As a daemon, the reader thread does not keep the process alive.
            readerThread.setDaemon(true);
            readerThread.start();
        } catch (IOException | JSONException e) {
            throw new MilatroException("Can't connect to " + host + ":" + port + ": " + e.getMessage());
        }
    }

    private void read(BufferedReader reader) {
        try {
            String line;
            // Each line is one frame; the loop ends when the server closes the stream or reading
            // fails.
            while ((line = reader.readLine()) != null) {
                try {
                    JSONObject frame = new JSONObject(line);
                    // An unknown service name makes valueOf throw IllegalArgumentException, which
                    // the catch below turns into a skipped frame.
                    MessageType type = MessageType.valueOf(frame.getString("service"));
                    SignalHandler handler = handlers.get(type);
                    // Types with no registered handler are dropped without notice.
                    if (handler != null) {
                        // handle runs on this thread; the handlers shown move their work to the
                        // executor, which keeps the loop free for the next line.
                        handler.handle(this, new SignalingMessage(type, frame.getJSONObject("body").toString()));
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Clearing the sender marks the client as disconnected for isConnected and
        // getSignalingHandler callers.
        signalingHandler = null;
    }

    public boolean isConnected() {
        return signalingHandler != null;
    }

    /**
     * Returns null when not connected.
     */
    public SignalingSender getSignalingHandler() {
        return signalingHandler;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public Context getContext() {
        return context;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, MilatroCall2> getCallsByCallId() {
        return callsByCallId;
    }

    public Map<Integer, MilatroCall2> getCallsByRequestId() {
        return callsByRequestId;
    }

    /**
     * Callbacks waiting for a reply, by request id.
     */
    public Map<Integer, Object> getCallbacks() {
        return callbacks;
    }

    /**
     * Tracks waiting for their publish reply, by request id.
     */
    public Map<Integer, MilatroVideoTrack> getPublishingTracks() {
        return publishingTracks;
    }

    /**
     * Joined rooms, by room id.
     */
    public Map<String, MilatroRoom> getRoomsById() {
        return roomsById;
    }

    public ChangeEventListenter getChangeEventListener() {
        return changeEventListener;
    }

    public void setChangeEventListener(ChangeEventListenter changeEventListener) {
        this.changeEventListener = changeEventListener;
    }

    public MilatroConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public void setConnectionListener(MilatroConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * Takes the next id under RequestIdCounter.lock, for example 5 when the counter was 4; past
     * Integer.MAX_VALUE it wraps to negative ids.
     */
    public void getConversationFromServer(String convId, CallbackListener<?> callback) {
        int requestId;
        synchronized (RequestIdCounter.lock) {
            requestId = ++RequestIdCounter.counter;
        }
        // The callback is stored before the frame is sent, so a reply that arrives at once still
        // finds it; ConversationHandler removes it.
        callbacks.put(requestId, callback);
        SignalingMessage message = new SignalingMessage(MessageType.CONV_GET);
        message.put("requestId", requestId);
        message.put("convId", convId);
        SignalingSender.send(this, message);
    }
}
