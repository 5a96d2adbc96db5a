/*
 * Turns an incoming-call signal into a new MilatroCall2 and hands it to the connection listener. A
 * callId that is already in client.getCallsByCallId() is ignored, so a repeated signal for a known
 * call raises no second onIncomingCall2. Otherwise the new call gets the caller and callee
 * numbers, optional aliases, custom data, the video flag and the room fields.
 */
package app.signal.handler;

import app.sdk.signaling.protocol.model.SignalingMessage;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallHandler extends SignalHandler {
    @Override
    public void handle(final MilatroClient client, final SignalingMessage message) {
        // Parsing and listener dispatch run through client.getExecutor() instead of the caller's thread. A
        // JSONException ends the task after it is logged.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    String callId = message.getString("callId");
                    MilatroCall2 milatroCall2 = client.getCallsByCallId().get(callId);
                    // Kiểm tra cuộc gọi đã tồn tại hay chưa
                    if (milatroCall2 != null) {
                        return;
                    } else {
                        String fromNumber = message.getString("fromNumber");
                        String toNumber = message.getString("toNumber");
                        boolean videoCall = false;
                        // The video flag comes from the raw JSON through optBoolean, so a missing
                        // "video" value gives false (an audio call) instead of an error; a null
                        // json also leaves it false.
                        JSONObject json = message.json;
                        if (json != null) {
                            videoCall = json.optBoolean("video");
                        }
                        // Aliases and custom data fall back to empty strings, while fromNumber,
                        // toNumber, roomId and roomToken are read without a default.
                        String fromAlias = message.getString("fromAlias", "");
                        String toAlias = message.getString("toAlias", "");
                        String customDataFromYourServer = message.getString("customDataFromYourServer", "");

                        // roomId is kept as debug info and roomToken as the server call id, the
                        // same mapping the call-start reply uses for outgoing calls.
                        String debugInfo = message.getString("roomId");
                        String serverCallId = message.getString("roomToken");

                        MilatroCall2 call = new MilatroCall2(client, callId, fromNumber, toNumber);
                        call.setVideoCall(videoCall);
                        call.setFromAlias(fromAlias);
                        call.setToAlias(toAlias);
                        call.setDebugInfo(debugInfo);
                        call.setServerCallId(serverCallId);
                        call.setCustomDataFromYourServer(customDataFromYourServer);
                        MilatroConnectionListener listener = client.getConnectionListener();
                        if (listener != null) {
                            listener.onIncomingCall2(call);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
