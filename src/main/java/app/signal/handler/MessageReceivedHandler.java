/*
 * Stores an incoming chat message and tells the app about it. First the sender's user record and
 * both participants' rows are brought up to date in ChatStore. The payload is then unpacked by its
 * numeric type into a Message, which is announced through MessageNotifier when someone else sent
 * it, saved, and reported to the change listener as an INSERT. The conversation is also fetched
 * from the server and reported separately. A JSONException anywhere outside the two ratio reads
 * ends the task and skips every later step.
 */
package app.signal.handler;

import app.sdk.core.MessageNotifier;
import app.sdk.core.RequestIdCounter;
import app.sdk.storage.ChatStore;
import app.sdk.signaling.protocol.model.SignalingMessage;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceivedHandler extends SignalHandler {
    @Override
    public void handle(final MilatroClient client, final SignalingMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();
                try {
                    ChatStore store = ChatStore.get(client.getContext());

                    String userId = message.getString("from");
                    String displayName = message.getString("displayName", "");
                    String avatarUrl = message.getString("avatarUrl", "");
                    boolean found = true;
                    User user = store.getUser(userId);
                    if (user == null) {
                        user = new User(userId);
                        found = false;
                    }
                    user.setName(displayName);
                    user.setAvatarUrl(avatarUrl);
                    // An existing user is rewritten only when the message carries a non-blank name
                    // or avatar, so a message without either leaves the stored profile as it was;
                    // a new user is inserted even with empty fields.
                    if (found) {
                        if (displayName.trim().length() > 0 || avatarUrl.trim().length() > 0) {
                            store.updateUser(user);
                        }
                    } else {
                        store.insertUser(user);
                    }

                    String convId = message.getString("convId");
                    String msgId = message.getString("msgId");
                    long createdTime = message.getLong("createdTime");
                    long seq = message.getLong("seq");
                    int type = message.getInt("type");
                    boolean unread = true;
                    JSONObject data = (JSONObject) message.getObject("message");

                    //có phải người dùng gửi ko
                    if (userId.equals(client.getUserId())) {
                        unread = false;
                    }

                    // thêm người gửi vào cuộc hội thoại nếu chưa có
                    if (!store.isParticipant(convId, userId)) {
                        store.addParticipant(convId, userId, seq, seq, "member");
                    }

                    // thêm người dùng hiện tại vào cuộc hội thoại nếu chưa có, nếu có thì cập nhật seq khi tin nhắn đến từ người khác
                    if (!store.isParticipant(convId, client.getUserId())) {
                        // The local user joins with 0 as the second seq value, unlike the sender.
                        // Example: a first message with seq 57 adds the sender with (57, 57) and
                        // the local user with (57, 0).
                        store.addParticipant(convId, client.getUserId(), seq, 0, "member");
                    } else if (unread) {
                        store.updateParticipant(convId, client.getUserId(), seq);
                    }

                    message.getString("convName", "");
                    // Each case below fills only its own fields; the rest keep these zero or empty
                    // values, which are still set on the Message.
                    double lat = 0;
                    double lon = 0;
                    String fileUrl = "";
                    String thumbUrl = "";
                    long fileLength = 0;
                    String fileName = "";
                    int duration = 0;
                    float ratio = 0;
                    String category = "";
                    String name = "";
                    String contact = "";
                    List<User> participants = new ArrayList<>();
                    // text defaults to the payload's content, or empty when absent; types 7, 8, 14
                    // and 100 replace it with the whole payload as JSON text.
                    String text = data.optString("content", "");
                    // A type with no case here, such as 1, keeps all the defaults and carries only
                    // the content text.
                    switch (type) {
                        case 2:
                            JSONObject photoObj = data.getJSONObject("photo");
                            // The ratio is read in its own try so that a missing or bad ratio
                            // leaves it at 0 and the file and thumbnail paths are still read; a
                            // missing filePath or thumbnail still aborts the whole message.
                            try {
                                ratio = (float) photoObj.getDouble("ratio");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            fileUrl = photoObj.getString("filePath");
                            thumbUrl = photoObj.getString("thumbnail");
                            break;

                        case 3:
                            JSONObject videoObj = data.getJSONObject("video");
                            // As for photos, only the ratio is optional here.
                            try {
                                ratio = (float) videoObj.getDouble("ratio");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            fileUrl = videoObj.getString("filePath");
                            duration = videoObj.getInt("duration");
                            thumbUrl = videoObj.getString("thumbnail");
                            break;

                        case 4:
                            JSONObject audioObj = data.getJSONObject("audio");
                            fileUrl = audioObj.getString("filePath");
                            duration = audioObj.getInt("duration");
                            break;

                        case 5:
                            JSONObject fileObj = data.getJSONObject("file");
                            fileUrl = fileObj.getString("filePath");
                            fileName = fileObj.getString("filename");
                            fileLength = fileObj.getLong("length");
                            break;

                        case 7:
                        case 8:
                            // Each element of the participants array is read as a user id string.
                            JSONArray participantsJson = data.getJSONArray("participants");
                            for (int i = 0; i < participantsJson.length(); i++) {
                                String p = participantsJson.getString(i);
                                User participant = new User(p);
                                participants.add(participant);
                            }
                            text = data.toString();
                            break;

                        case 9:
                            JSONObject locationJson = data.getJSONObject("location");
                            lat = locationJson.getDouble("lat");
                            lon = locationJson.getDouble("lon");
                            break;

                        case 10:
                            JSONObject contactJson = data.getJSONObject("contact");
                            contact = contactJson.getString("vcard");
                            break;

                        case 11:
                            JSONObject stickerJson = data.getJSONObject("sticker");
                            category = stickerJson.getString("category");
                            name = stickerJson.getString("name");
                            break;
                        case 14:
                        case 100:
                            text = data.toString();
                            break;
                    }

                    Message msg = new Message();
                    msg.setConvId(convId);
                    msg.setMsgId(msgId);
                    msg.setCreatedAt(createdTime);
                    msg.setSenderId(userId);
                    msg.setSeq(seq);
                    msg.setText(text);
                    msg.setType(type);
                    msg.setUnread(unread);
                    if (unread) {
                        msg.setState(Message.State.DELIVERED);
                    } else {
                        msg.setState(Message.State.SENT);
                    }
                    msg.setLatitude(lat);
                    msg.setLongitude(lon);
                    msg.setFileUrl(fileUrl);
                    msg.setThumbnailUrl(thumbUrl);
                    msg.setDuration(duration);
                    msg.setImageRatio(ratio);
                    msg.setContact(contact);
                    msg.setFileName(fileName);
                    msg.setFileLength(fileLength);
                    msg.setLocalUserId(client.getUserId());
                    msg.setStickerCategory(category);
                    msg.setStickerName(name);
                    // metadata is optional, and custom data is set only when it is a JSON object.
                    JSONObject customDataObj = data.optJSONObject("metadata");
                    if (customDataObj != null) msg.setCustomData(customDataObj);

                    if (unread) {
                        int requestId;
                        // The read, increment and write of the shared counter happen under
                        // RequestIdCounter.lock so they are not interleaved with other holders of
                        // the lock. Example: counter 41 gives requestId 42 and leaves the counter
                        // at 42.
                        synchronized (RequestIdCounter.lock) {
                            requestId = ++RequestIdCounter.counter;
                        }
                        // The notifier is called before the message is saved to the store.
                        MessageNotifier.notifyMessage(client, requestId, msg, 1);
                    }

                    // The save returns before any change event below is sent, so listeners are
                    // called only after it has run.
                    ChatStore.get(client.getContext()).saveMessage(msg);

                    // Held in a final local so that both server callbacks use the listener read at
                    // this point.
                    final ChangeEventListenter listener = client.getChangeEventListener();
                    // The local lookup decides only the change type. In both branches the
                    // conversation is fetched from the server, and the fetched copy, not the local
                    // one, goes to the listener: as UPDATE if it was stored locally and INSERT if
                    // not. A null result or a missing listener reports nothing, and only onSuccess
                    // is overridden.
                    Conversation conv = store.getConversation(convId, client.getUserId());
                    if (conv != null) {
                        client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                            @Override
                            public void onSuccess(Conversation conv) {
                                if (conv != null && listener != null) {
                                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conv);
                                    listener.onChangeEvent(change);
                                }
                            }
                        });
                    } else {
                        client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                            @Override
                            public void onSuccess(Conversation conv) {
                                if (conv != null && listener != null) {
                                    MilatroChange change = new MilatroChange(MilatroChange.Type.INSERT, conv);
                                    listener.onChangeEvent(change);
                                }
                            }
                        });
                    }

                    // The message INSERT is sent right after the fetches are started, without
                    // waiting for them, so its order relative to the conversation change depends
                    // on when getConversationFromServer calls back.
                    if (listener != null) {
                        MilatroChange change = new MilatroChange(MilatroChange.Type.INSERT, msg);
                        listener.onChangeEvent(change);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
