/*
 * Drives one client, bob, against a local SignalingServer. Each test pushes a frame with
 * server.send and then checks three things: the MilatroChange events in changes, the status
 * replies in results, and the rows ChatStore keeps in SQLite. Every wait has a five-second limit,
 * so a missing event fails the test instead of hanging it. The tests rely on the order in which
 * the client raises events. A message on a new conversation gives the message INSERT and then the
 * conversation INSERT. A message on a known one gives the message INSERT and then a conversation
 * UPDATE.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import app.sdk.core.PushTokenStore;
import app.sdk.core.RequestIdCounter;
import app.sdk.storage.ChatStore;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signaling.server.SignalingServer;

/**
 * Chat frames pushed by the stand-in server to a connected client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The client and ChatStore.get both take this context, and the row checks only pass if the
     * client writes to the store that get returns.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<MilatroChange> changes = new LinkedBlockingQueue<>();
    /**
     * Holds "ok" or "code message" strings from the listeners that awaitStatusOfNextRequest
     * registers.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private SignalingServer server;
    private MilatroClient bob;
    private ChatStore store;

    @Before
    public void setUp() throws Exception {
        server = new SignalingServer();
        bob = new MilatroClient(context);
        bob.connect(InetAddress.getLoopbackAddress().getHostAddress(), server.getPort(), "bob");
        // Set after connect, so only events raised after this call reach the queue; every test
        // sends its frames later.
        bob.setChangeEventListener(changes::add);
        store = ChatStore.get(context);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds a MESSAGE_RECEIVED body on conv-1 with sender name Alice and avatar a.png, and nests
     * the parsed payload under message. Callers override a field with put, which replaces the key,
     * e.g. put("displayName", " ") sends a blank name.
     */
    private JSONObject message(String from, String msgId, int seq, int type, String payload) throws Exception {
        return new JSONObject("{convId: 'conv-1', createdTime: 1700000000000, displayName: 'Alice', avatarUrl: 'a.png'}")
                .put("from", from).put("msgId", msgId).put("seq", seq).put("type", type).put("message", new JSONObject(payload));
    }

    private MilatroChange change() throws InterruptedException {
        // Gives null after five seconds, so a caller that reads a field of the result fails with a
        // NullPointerException.
        return changes.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Skips conversation events until a Message arrives. If none comes in time, change() gives
     * null and next.object throws, so the test fails instead of looping.
     */
    private Message nextMessage() throws InterruptedException {
        MilatroChange next;
        do {
            next = change();
        } while (!(next.object instanceof Message));
        return (Message) next.object;
    }

    /**
     * Queues "ok" or the error for the next request id, where a reply of that id is awaited.
     */
    private void awaitStatusOfNextRequest() {
        // Keyed by counter + 1 because the client is expected to use that id for its next request;
        // if another request takes it first, this listener answers that one instead. Nothing here
        // removes it from the map.
        RequestIdCounter.statusListeners.put(RequestIdCounter.counter + 1, new StatusListener() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onError(MilatroError error) {
                results.add(error.code + " " + error.message);
            }
        });
    }

    /**
     * Joins the first row's columns with "|", e.g. last_seq_received 42 and last_seq_seen 42 give
     * "42|42"; no row gives null. Numbers come back as text through getString, and the first
     * column must not be null, because new StringBuilder(null) throws.
     */
    private String row(String sql, String... args) {
        try (Cursor cursor = store.getReadableDatabase().rawQuery(sql, args)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            StringBuilder row = new StringBuilder(cursor.getString(0));
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                row.append("|").append(cursor.getString(i));
            }
            return row.toString();
        }
    }

    @Test
    public void messageFromAnotherUserIsStoredReportedAndAnnounced() throws Exception {
        // Registered before the send, so the reply to the delivery report the client makes for m1
        // lands in results as "ok".
        awaitStatusOfNextRequest();
        server.send("bob", "MESSAGE_RECEIVED", message("alice", "m1", 42, 2,
                "{photo: {filePath: 'p.jpg', thumbnail: 't.jpg', ratio: 1.5}, metadata: {k: 'v'}}"));
        // Fixed order here: the message INSERT, then the status reply, then the conversation
        // INSERT.
        MilatroChange inserted = change();
        assertEquals(MilatroChange.Type.INSERT, inserted.type);
        Message msg = (Message) inserted.object;
        assertEquals(Message.State.DELIVERED, msg.state);
        assertEquals("ok", results.poll(5, TimeUnit.SECONDS));
        MilatroChange conversation = change();
        assertEquals(MilatroChange.Type.INSERT, conversation.type);
        assertEquals(2, ((Conversation) conversation.object).getParticipants().size());

        // A message from someone else is unread (1) and DELIVERED. Its metadata is stored as JSON
        // text, and local_user_id records the owning local user.
        assertEquals("conv-1|alice|42|2|1|DELIVERED|p.jpg|t.jpg|1.5|{\"k\":\"v\"}|bob",
                row("SELECT conv_id, sender_id, seq, type, unread, state, file_url, thumbnail_url, image_ratio, custom_data, local_user_id FROM messages WHERE msg_id = ?", "m1"));
        assertEquals("Alice|a.png", row("SELECT name, avatar_url FROM users WHERE id = ?", "alice"));
        // The sender counts as having seen its own message, so both of alice's numbers move to 42.
        // Bob has received 42 but seen 0.
        assertEquals("42|42", row("SELECT last_seq_received, last_seq_seen FROM participants WHERE user_id = ?", "alice"));
        assertEquals("42|0", row("SELECT last_seq_received, last_seq_seen FROM participants WHERE user_id = ?", "bob"));
        assertTrue(store.getConversation("conv-1", "bob") != null);

        // On the now known conversation, a second message gives an INSERT and then an UPDATE, and
        // bob's received number moves to 43.
        server.send("bob", "MESSAGE_RECEIVED", message("alice", "m2", 43, 1, "{content: 'again'}"));
        assertEquals(MilatroChange.Type.INSERT, change().type);
        assertEquals(MilatroChange.Type.UPDATE, change().type);
        assertEquals("43|0", row("SELECT last_seq_received, last_seq_seen FROM participants WHERE user_id = ?", "bob"));
    }

    @Test
    public void messageRulesOwnBlankAndMissingFields() throws Exception {
        server.send("bob", "MESSAGE_RECEIVED", message("alice", "m1", 1, 1, "{content: 'hi'}"));
        // Takes the message INSERT; the conversation INSERT still queued is skipped by the next
        // nextMessage call.
        nextMessage();
        // Own message: SENT, read, and no delivery report (the next request id is the conversation fetch).
        awaitStatusOfNextRequest();
        server.send("bob", "MESSAGE_RECEIVED", message("bob", "m2", 2, 1, "{content: 'mine'}").put("displayName", " ").put("avatarUrl", ""));
        Message own = nextMessage();
        assertEquals(Message.State.SENT, own.state);
        assertFalse(own.unread);
        // An own message leaves bob's received number at 1 from m1 instead of moving it to 2.
        assertEquals("1|0", row("SELECT last_seq_received, last_seq_seen FROM participants WHERE user_id = ?", "bob"));
        // Blank name and avatar leave a stored user as it is.
        server.send("bob", "MESSAGE_RECEIVED", message("alice", "m3", 3, 1, "{content: 'x'}").put("displayName", "").put("avatarUrl", " "));
        nextMessage();
        assertEquals("Alice|a.png", row("SELECT name, avatar_url FROM users WHERE id = ?", "alice"));
        // A photo without its thumbnail is neither saved nor announced.
        server.send("bob", "MESSAGE_RECEIVED", message("alice", "m4", 4, 2, "{photo: {filePath: 'p.jpg'}}"));
        // m5 marks the end: if frames are handled in order, seeing m5 means m4 was already
        // processed and dropped.
        server.send("bob", "MESSAGE_RECEIVED", message("alice", "m5", 5, 1, "{content: 'last'}"));
        assertEquals("m5", nextMessage().msgId);
        assertNull(row("SELECT 1 FROM messages WHERE msg_id = ?", "m4"));
        // Empty results show that no status reply reached the listener registered before m2.
        assertTrue(results.isEmpty());
    }

    @Test
    public void everyMessageTypeIsParsed() throws Exception {
        // Each case holds a type number, its payload, a query on the columns that type fills, and
        // the expected joined row. Types 7 and 14 keep the whole payload as JSON text.
        String[][] cases = {
                {"3", "{video: {filePath: 'v.mp4', thumbnail: 'vt.jpg', duration: 9}}", "SELECT file_url, thumbnail_url, duration FROM messages WHERE msg_id = ?", "v.mp4|vt.jpg|9"},
                {"4", "{audio: {filePath: 'a.m4a', duration: 5}}", "SELECT file_url, duration FROM messages WHERE msg_id = ?", "a.m4a|5"},
                {"5", "{file: {filePath: 'f.pdf', filename: 'f', length: 100}}", "SELECT file_url, file_name, file_length FROM messages WHERE msg_id = ?", "f.pdf|f|100"},
                {"7", "{participants: ['carol']}", "SELECT text FROM messages WHERE msg_id = ?", "{\"participants\":[\"carol\"]}"},
                {"9", "{location: {lat: 1.5, lon: 2.5}}", "SELECT latitude, longitude FROM messages WHERE msg_id = ?", "1.5|2.5"},
                {"10", "{contact: {vcard: 'BEGIN:VCARD'}}", "SELECT contact FROM messages WHERE msg_id = ?", "BEGIN:VCARD"},
                {"11", "{sticker: {category: 'c', name: 'n'}}", "SELECT sticker_category, sticker_name FROM messages WHERE msg_id = ?", "c|n"},
                {"14", "{content: 'x', extra: 1}", "SELECT text FROM messages WHERE msg_id = ?", "{\"content\":\"x\",\"extra\":1}"},
        };
        for (String[] c : cases) {
            // The msgId is "m" plus the type so rows don't collide, and the type is the assertion
            // message that names a failing case.
            server.send("bob", "MESSAGE_RECEIVED", message("alice", "m" + c[0], 1, Integer.parseInt(c[0]), c[1]));
            nextMessage();
            assertEquals(c[0], c[3], row(c[2], "m" + c[0]));
        }
    }

    @Test
    public void participantsRemovedTrimTheConversation() throws Exception {
        server.send("bob", "MESSAGE_RECEIVED", message("alice", "m1", 1, 1, "{content: 'hi'}"));
        // Drains the message INSERT and the conversation INSERT so that the removal's UPDATE is
        // the next event.
        change();
        change();
        BlockingQueue<Object> removed = new LinkedBlockingQueue<>();
        // Keyed by 500, the requestId both PARTICIPANTS_REMOVED frames carry, so both replies
        // reach this listener.
        bob.getCallbacks().put(500, new CallbackListener<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {
                removed.add(users);
            }

            @Override
            public void onError(MilatroError error) {
                removed.add(error.code + " " + error.message);
            }
        });
        // r 0 counts as success: the listener gets the removed users, and bob drops out of
        // conv-1's stored participants.
        server.send("bob", "PARTICIPANTS_REMOVED", new JSONObject("{r: 0, requestId: 500, convId: 'conv-1', removed: [{user: 'bob', displayName: 'Bob'}]}"));
        List<User> users = (List<User>) removed.poll(5, TimeUnit.SECONDS);
        assertEquals("Bob", users.get(0).name);
        MilatroChange update = change();
        assertEquals(MilatroChange.Type.UPDATE, update.type);
        Conversation stored = store.getConversation("conv-1", "bob");
        assertEquals(1, stored.state);
        assertEquals(1, stored.getParticipants().size());
        assertEquals("alice", stored.getParticipants().get(0).getUserId());

        // A non-zero r goes to onError, with r as the code, giving "3 Not allowed".
        server.send("bob", "PARTICIPANTS_REMOVED", new JSONObject("{r: 3, requestId: 500, convId: 'conv-1', message: 'Not allowed'}"));
        assertEquals("3 Not allowed", removed.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void pushRegisterRepliesUpdateAStoredToken() throws Exception {
        PushTokenStore tokens = PushTokenStore.get(context);
        // Token state is stored under push_register_ plus the package name.
        String key = "push_register_" + context.getPackageName();
        awaitStatusOfNextRequest();
        // r 2 is reported as success. No token was saved beforehand, so none is stored.
        server.send("bob", "PUSH_REGISTER", new JSONObject().put("r", 2).put("requestId", RequestIdCounter.counter + 1));
        assertEquals("ok", results.poll(5, TimeUnit.SECONDS));
        // Waits on an empty task on the client's executor before the token store is read.
        bob.getExecutor().submit(() -> { }).get();
        assertNull(tokens.getToken(key));

        // Saved in state new, so the failure below has a stored token to update.
        tokens.saveToken(key, "t1", "new");
        awaitStatusOfNextRequest();
        server.send("bob", "PUSH_REGISTER", new JSONObject().put("r", 1).put("requestId", RequestIdCounter.counter + 1));
        assertEquals("1 Fail to register push token. Package name is not configured.", results.poll(5, TimeUnit.SECONDS));
        bob.getExecutor().submit(() -> { }).get();
        // The failure rewrites the stored JSON's state to fail and keeps the token t1.
        assertEquals("fail", new JSONObject(tokens.getToken(key)).getString("state"));
        assertEquals("t1", new JSONObject(tokens.getToken(key)).getString("token"));
    }
}
