/*
 * Writes signaling frames as UTF-8 text lines to a connection's output stream, and builds the call
 * response, hangup and call-info messages sent through it. The static send hands a message to the
 * client's signaling handler. It drops the message silently when there is no handler, so a caller
 * gets no error for a client that is not connected.
 */
package sdk.internal.common;

import app.sdk.signaling.protocol.model.SignalingMessage;
import internal.core.signaling.protocol.message.MessageType;

import com.milatro.MilatroClient;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The writing side of a client's signaling connection, and the call replies sent through it.
 */
public class SignalingSender {
    public final PrintWriter writer;

    public SignalingSender(OutputStream out) {
        // Auto-flush is on, so each println is flushed at once; PrintWriter does not throw on
        // write errors, it only records them.
        writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true);
    }

    /**
     * Synchronized so frames from different threads are written whole, one line each, and never
     * interleaved.
     */
    public synchronized void send(SignalingMessage message) {
        writer.println(message.toFrame());
    }

    public static void sendResponse(MilatroClient client, int requestId, String callId, int code) {
        SignalingMessage message = new SignalingMessage(MessageType.CALL_RESPONSE);
        message.put("requestId", requestId);
        message.put("callId", callId);
        message.put("code", code);
        send(client, message);
    }

    public static void sendHangup(MilatroClient client, String callId) {
        SignalingMessage message = new SignalingMessage(MessageType.CALL_HANGUP);
        message.put("callId", callId);
        send(client, message);
    }

    public static void sendCallInfo(int requestId, MilatroClient client, JSONObject info, String callId) {
        SignalingMessage message = new SignalingMessage(MessageType.CALL_INFO);
        message.put("requestId", requestId);
        message.put("callId", callId);
        message.put("info", info);
        send(client, message);
    }

    public static void send(MilatroClient client, SignalingMessage message) {
        if (client.getSignalingHandler() != null) {
            client.getSignalingHandler().send(message);
        }
    }
}
