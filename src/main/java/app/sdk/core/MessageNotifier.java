/*
 * Sends the server a MESSAGE_REPORT frame giving one message's state, keyed by conversation id,
 * message id and seq, under a request id chosen by the caller.
 */
package app.sdk.core;

import app.sdk.signaling.protocol.model.SignalingMessage;
import internal.core.signaling.protocol.message.MessageType;
import sdk.internal.common.SignalingSender;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;

public class MessageNotifier {
    /**
     * Reports a message's state (1: delivered) to the server.
     */
    public static void notifyMessage(MilatroClient client, int requestId, Message msg, int state) {
        SignalingMessage message = new SignalingMessage(MessageType.MESSAGE_REPORT);
        // The request id is used as given; no counter is touched here.
        message.put("requestId", requestId);
        message.put("convId", msg.convId);
        message.put("msgId", msg.msgId);
        message.put("seq", msg.seq);
        message.put("state", state);
        SignalingSender.send(client, message);
    }
}
