/*
 * Carries a MessageType and a JSON body in two forms. The one-argument constructor starts an empty
 * object for put(). The two-argument one keeps the raw text and leaves json null until parse(), so
 * any getter or put before parse() fails. MilatroClient builds received messages from the body
 * part of each frame.
 */
package app.sdk.signaling.protocol.model;

import internal.core.signaling.protocol.message.MessageType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One signaling frame: built with put() to be sent, or received as text and read after parse().
 * The getters behave as org.json's, so a missing key throws JSONException.
 */
public class SignalingMessage {
    public MessageType type;
    public String body;
    public JSONObject json;

    public SignalingMessage(MessageType type) {
        this.type = type;
        this.json = new JSONObject();
    }

    public SignalingMessage(MessageType type, String body) {
        this.type = type;
        this.body = body;
    }

    /**
     * A value org.json rejects, such as a non-finite double, is printed and left out instead of
     * thrown.
     */
    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The line sent to the server: {"service": type, "body": {...}}.
     */
    public String toFrame() {
        JSONObject frame = new JSONObject();
        try {
            // The enum constant's name is the service text, which MilatroClient.read turns back
            // into a type with MessageType.valueOf.
            frame.put("service", type.name());
            frame.put("body", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return frame.toString();
    }

    public void parse() {
        try {
            // If the body is not valid JSON, json keeps its previous value, which is null for an
            // incoming message.
            json = new JSONObject(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getString(String key) throws JSONException {
        return json.getString(key);
    }

    public String getString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public int getInt(String key) throws JSONException {
        return json.getInt(key);
    }

    public long getLong(String key) throws JSONException {
        return json.getLong(key);
    }

    public Object getObject(String key) throws JSONException {
        return json.get(key);
    }
}
