/*
 * Base type for the per-type frame handlers that MilatroClient registers in its constructor and
 * calls from its read loop.
 */
package app.signal.handler;

import app.sdk.signaling.protocol.model.SignalingMessage;

import com.milatro.MilatroClient;

/**
 * Handles the frames of one message type, called on the client's reader thread.
 */
public abstract class SignalHandler {
    public abstract void handle(MilatroClient client, SignalingMessage message);
}
