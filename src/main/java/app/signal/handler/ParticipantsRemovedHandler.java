/*
 * Handles the server's reply to a participant-removal request. The pending callback is looked up
 * by requestId in client.getCallbacks(). On r == 0 the removed users are deleted from the stored
 * participant rows and from the locally stored conversation. That conversation gets state 1 when
 * the local user is among those removed, and then the callback and the change listener are told.
 * Any other r sends the callback a MilatroError with code r.
 */
package app.signal.handler;

import app.sdk.storage.ChatStore;
import app.sdk.signaling.protocol.model.SignalingMessage;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantsRemovedHandler extends SignalHandler {
    @Override
    public void handle(final MilatroClient client, final SignalingMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    int r = message.getInt("r");
                    int reqId = message.getInt("requestId");
                    CallbackListener callback = (CallbackListener) client.getCallbacks().get(reqId);
                    if (r == 0) {
                        String convId = message.getString("convId");
                        ChatStore store = ChatStore.get(client.getContext());
                        JSONArray removedArray = (JSONArray) message.getObject("removed");
                        // removedIds has one slot per array entry and is filled by index, so every
                        // slot is written before removeParticipants runs.
                        String[] removedIds = new String[removedArray.length()];
                        List<User> removedUsers = new ArrayList<>();
                        boolean contains = false;
                        Conversation conv = store.getConversation(convId, client.getUserId());
                        List<User> participants = null;
                        if (conv != null) {
                            participants = conv.getParticipants();
                        }
                        // Each entry must be an object with a "user" field; displayName and
                        // avatarUrl are optional and become empty strings through optString.
                        // Example: entries for users u1 and u2, with u2 as the local user, set
                        // contains and later give the conversation state 1.
                        for (int i = 0; i < removedArray.length(); i++) {
                            JSONObject removed = removedArray.getJSONObject(i);
                            String removedId = removed.getString("user");
                            if (removedId.equals(client.getUserId())) {
                                contains = true;
                            }
                            removedIds[i] = removedId;
                            String displayName = removed.optString("displayName");
                            String avatarUrl = removed.optString("avatarUrl");

                            User user = new User(removedId);
                            user.setName(displayName);
                            user.setAvatarUrl(avatarUrl);
                            removedUsers.add(user);
                            if (participants != null) {
                                // Only the first participant with a matching id is removed, and
                                // the break stops the loop right after remove(j), so indices
                                // shifted by the removal are never visited.
                                for (int j = 0; j < participants.size(); j++) {
                                    if (removedId.equals(participants.get(j).getUserId())) {
                                        participants.remove(j);
                                        break;
                                    }
                                }
                            }
                        }
                        // Cập nhât người tham gia
                        store.removeParticipants(convId, removedIds);
                        // The conversation is changed only when it exists locally; without it the
                        // store still drops the participant rows.
                        if (contains && conv != null) {
                            conv.setState(1);
                        }
                        if (conv != null) {
                            conv.setParticipants(participants);
                            store.updateConversation(conv);
                        }
                        if (callback != null) {
                            callback.onSuccess(removedUsers);
                        }
                        ChangeEventListenter listener = client.getChangeEventListener();
                        if (listener != null) {
                            // The UPDATE change carries the locally edited conversation object,
                            // not a copy fetched from the server.
                            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conv);
                            listener.onChangeEvent(change);
                        }
                    } else {
                        // On error "message" is optional; without it the error has an empty text.
                        String errMessage = message.getString("message", "");
                        if (callback != null) {
                            callback.onError(new MilatroError(r, errMessage));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
