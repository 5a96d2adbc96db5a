package app.signal.handler;

import app.sdk.core.RequestIdCounter;
import app.sdk.signaling.protocol.model.SignalingMessage;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class StatusResponseHandler extends SignalHandler {
    @Override
    public void handle(final MilatroClient client, final SignalingMessage message) {
        // Unlike the other handlers, this one parses and notifies on the calling thread without
        // going through client.getExecutor().
        message.parse();
        try {
            int r = message.getInt("r");
            int reqId = message.getInt("requestId");
            StatusListener listener = RequestIdCounter.statusListeners.get(reqId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // "message" is read only on error; without it the error has an empty text.
                    String msg = message.getString("message", "");
                    listener.onError(new MilatroError(r, msg));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
