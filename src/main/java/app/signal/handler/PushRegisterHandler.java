/*
 * Records the result of a push-token registration. It maps r to success or failure and tells the
 * status listener registered for requestId. It then rewrites the stored entry under
 * "push_register_" plus the package name with state "registered" or "fail", keeping the token that
 * entry already held. Nothing is stored when no entry exists.
 */
package app.signal.handler;

import app.sdk.core.PushTokenStore;
import app.sdk.core.RequestIdCounter;
import app.sdk.signaling.protocol.model.SignalingMessage;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegisterHandler extends SignalHandler {
    @Override
    public void handle(final MilatroClient client, final SignalingMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    int r = message.getInt("r");
                    int requestId = message.getInt("requestId");
                    Context context = client.getContext();
                    String appName = context.getPackageName();
                    String key = "push_register_" + appName;
                    boolean success = true;
                    String state = "registered";
                    String msg = "Push token is registered successfully.";
                    // r values 0 and 2 both count as success; any other code fails, with the fixed
                    // package-name text as the error message. Example: r = 1 gives onError with
                    // code 1, and the stored state becomes "fail".
                    if (r == 0) {
                        success = true;
                    } else if (r == 2) {
                        success = true;
                    } else {
                        success = false;
                        msg = "Fail to register push token. Package name is not configured.";
                        state = "fail";
                    }
                    StatusListener listener = RequestIdCounter.statusListeners.get(requestId);
                    if (listener != null) {
                        if (success) {
                            listener.onSuccess();
                        } else {
                            listener.onError(new MilatroError(r, msg));
                        }
                    }
                    // The stored value is JSON text with a "token" field; the entry is written
                    // back with that same token and the new state, after the listener has already
                    // been told.
                    String oldValue = PushTokenStore.get(context).getToken(key);
                    if (oldValue != null) {
                        JSONObject jsonObject = new JSONObject(oldValue);
                        String newToken = jsonObject.getString("token");
                        PushTokenStore.get(context).saveToken(key, newToken, state);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
