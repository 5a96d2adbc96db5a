/*
 * Handles the CONV_GET reply away from the reader thread. The body is parsed on the client's
 * executor, and the waiting callback is taken out of the client's callback map by request id. On
 * result 0 the conversation, with its participant ids, is written to ChatStore before onSuccess
 * runs; otherwise onError gets the code and the server's text.
 */
package app.signal.handler;

import app.sdk.signaling.protocol.model.SignalingMessage;
import app.sdk.storage.ChatStore;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply to getConversationFromServer: the conversation is stored and given to the callback
 * waiting under the request id.
 */
public class ConversationHandler extends SignalHandler {
    @Override
    public void handle(final MilatroClient client, final SignalingMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    int r = message.getInt("r");
                    int requestId = message.getInt("requestId");
                    // The callback is removed before the result is checked, so one reply ends the
                    // wait whether it succeeds or fails; a later reply with the same id finds
                    // null.
                    CallbackListener callback = (CallbackListener) client.getCallbacks().remove(requestId);
                    if (r == 0) {
                        JSONObject json = (JSONObject) message.getObject("conversation");
                        Conversation conv = new Conversation(json.getString("id"), client.getUserId());
                        JSONArray participants = json.getJSONArray("participants");
                        for (int i = 0; i < participants.length(); i++) {
                            // Only user ids are taken; names and avatars come from the users rows
                            // ChatStore already holds when the conversation is read back.
                            conv.getParticipants().add(new User(participants.getJSONObject(i).getString("user")));
                        }
                        ChatStore.get(client.getContext()).updateConversation(conv);
                        if (callback != null) {
                            callback.onSuccess(conv);
                        }
                    } else if (callback != null) {
                        // A reply without a message field gives an empty text rather than an
                        // exception.
                        callback.onError(new MilatroError(r, message.getString("message", "")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
