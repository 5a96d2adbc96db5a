/*
 * Reports success for a pending request: the requestId in the message selects a StatusListener in
 * RequestIdCounter.statusListeners, and its onSuccess runs on the client's executor. No r code is
 * checked, and an id with no listener does nothing.
 */
package app.signal.handler;

import app.sdk.core.RequestIdCounter;
import app.sdk.signaling.protocol.model.SignalingMessage;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class RequestSuccessHandler extends SignalHandler {
    @Override
    public void handle(final MilatroClient client, final SignalingMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    int requestId = message.getInt("requestId");
                    StatusListener listener = RequestIdCounter.statusListeners.get(requestId);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
