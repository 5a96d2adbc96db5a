/*
 * Keeps users, conversations, participants and messages in one SQLite database, chat.db, through a
 * single shared helper per application context. Conversation rows are keyed by conversation id and
 * local user id. Participant rows are keyed by conversation id and user id only, so
 * getConversation joins participants with users to rebuild the member list. Writers either replace
 * whole rows (users, conversations, messages) or insert participants only when absent, which keeps
 * their seqs and role once set.
 */
package app.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

/**
 * The local chat store: users, conversations per local user, participants with their seqs and
 * role, and messages.
 */
public class ChatStore extends SQLiteOpenHelper {
    /**
     * The one shared helper; get() swaps it when handed a different application context.
     */
    private static ChatStore instance;
    private final Context context;

    private ChatStore(Context context) {
        super(context, "chat.db", null, 1);
        this.context = context;
    }

    public static synchronized ChatStore get(Context context) {
        // Normalising to the application context makes the identity check below stable across
        // activities and keeps no activity alive through the singleton.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ChatStore(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (id TEXT PRIMARY KEY, name TEXT, avatar_url TEXT)");
        // The composite key lets the same conversation exist once per local user.
        db.execSQL("CREATE TABLE conversations (id TEXT, local_user_id TEXT, state INTEGER, PRIMARY KEY (id, local_user_id))");
        // participants has no local user column, so every local user sharing a conversation id
        // sees the same members.
        db.execSQL("CREATE TABLE participants (conv_id TEXT, user_id TEXT, last_seq_received INTEGER, last_seq_seen INTEGER, role TEXT, PRIMARY KEY (conv_id, user_id))");
        // msg_id alone is the key, so saving a message with a known id replaces the earlier row.
        db.execSQL("CREATE TABLE messages (msg_id TEXT PRIMARY KEY, conv_id TEXT, local_user_id TEXT, sender_id TEXT, seq INTEGER, created_at INTEGER, type INTEGER, text TEXT, unread INTEGER, state TEXT, latitude REAL, longitude REAL, file_url TEXT, thumbnail_url TEXT, duration INTEGER, image_ratio REAL, contact TEXT, file_name TEXT, file_length INTEGER, sticker_category TEXT, sticker_name TEXT, custom_data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns null when no row exists; a stored row with a null name or avatar gives a User with
     * those fields null.
     */
    public User getUser(String userId) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT name, avatar_url FROM users WHERE id = ?", new String[]{userId})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            User user = new User(userId);
            user.setName(cursor.getString(0));
            user.setAvatarUrl(cursor.getString(1));
            return user;
        }
    }

    public void insertUser(User user) {
        // CONFLICT_REPLACE overwrites an existing user with the same id, setting name or avatar to
        // null when the User has them null.
        getWritableDatabase().insertWithOnConflict("users", null, userValues(user), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateUser(User user) {
        // Touches only an existing row; for an unknown id nothing is written and no row is
        // created.
        getWritableDatabase().update("users", userValues(user), "id = ?", new String[]{user.userId});
    }

    private static ContentValues userValues(User user) {
        ContentValues values = new ContentValues();
        values.put("id", user.userId);
        values.put("name", user.name);
        values.put("avatar_url", user.avatarUrl);
        return values;
    }

    public boolean isParticipant(String convId, String userId) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM participants WHERE conv_id = ? AND user_id = ?", new String[]{convId, userId})) {
            return cursor.moveToFirst();
        }
    }

    public void addParticipant(String convId, String userId, long lastSeqReceived, long lastSeqSeen, String role) {
        ContentValues values = new ContentValues();
        values.put("conv_id", convId);
        values.put("user_id", userId);
        values.put("last_seq_received", lastSeqReceived);
        values.put("last_seq_seen", lastSeqSeen);
        values.put("role", role);
        // CONFLICT_IGNORE leaves an existing row untouched, so the seqs and role given here apply
        // only to a new participant.
        getWritableDatabase().insertWithOnConflict("participants", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void updateParticipant(String convId, String userId, long lastSeqReceived) {
        ContentValues values = new ContentValues();
        values.put("last_seq_received", lastSeqReceived);
        // Changes only last_seq_received; last_seq_seen and role stay as they are, and a missing
        // row is not created.
        getWritableDatabase().update("participants", values, "conv_id = ? AND user_id = ?", new String[]{convId, userId});
    }

    public void removeParticipants(String convId, String[] userIds) {
        // Each id is deleted on its own; an empty array deletes nothing, and ids that are not
        // stored are skipped without notice.
        for (String userId : userIds) {
            getWritableDatabase().delete("participants", "conv_id = ? AND user_id = ?", new String[]{convId, userId});
        }
    }

    /**
     * The conversation stored for this local user, with its participants, or null.
     */
    public Conversation getConversation(String convId, String localUserId) {
        SQLiteDatabase db = getReadableDatabase();
        Conversation conv;
        // The state lookup uses the local user, so a conversation stored only for another local
        // user reads as absent.
        try (Cursor cursor = db.rawQuery("SELECT state FROM conversations WHERE id = ? AND local_user_id = ?", new String[]{convId, localUserId})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            conv = new Conversation(convId, localUserId);
            conv.setState(cursor.getInt(0));
        }
        // The LEFT JOIN keeps participants that have no users row, giving them a User with null
        // name and avatar.
        try (Cursor cursor = db.rawQuery("SELECT p.user_id, u.name, u.avatar_url FROM participants p LEFT JOIN users u ON u.id = p.user_id WHERE p.conv_id = ? ORDER BY p.rowid", new String[]{convId})) {
            while (cursor.moveToNext()) {
                User user = new User(cursor.getString(0));
                user.setName(cursor.getString(1));
                user.setAvatarUrl(cursor.getString(2));
                conv.getParticipants().add(user);
            }
        }
        return conv;
    }

    /**
     * Stores the conversation and adds the participants it lists that have no row yet.
     */
    public void updateConversation(Conversation conv) {
        ContentValues values = new ContentValues();
        values.put("id", conv.id);
        values.put("local_user_id", conv.localUserId);
        values.put("state", conv.state);
        // Replacing the row sets the stored state to conv.state, which stays 0 for a Conversation
        // built without setState.
        getWritableDatabase().insertWithOnConflict("conversations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        for (User user : conv.getParticipants()) {
            // New participants start with both seqs at 0 and role member; existing ones keep their
            // values, and stored participants no longer listed are not removed.
            addParticipant(conv.id, user.getUserId(), 0, 0, "member");
        }
    }

    public void saveMessage(Message msg) {
        ContentValues values = new ContentValues();
        values.put("msg_id", msg.msgId);
        values.put("conv_id", msg.convId);
        values.put("local_user_id", msg.localUserId);
        values.put("sender_id", msg.senderId);
        values.put("seq", msg.seq);
        values.put("created_at", msg.createdAt);
        values.put("type", msg.type);
        values.put("text", msg.text);
        // SQLite stores the boolean as 1 or 0.
        values.put("unread", msg.unread);
        // state must be set, since its enum name, such as DELIVERED, is what the state column
        // holds.
        values.put("state", msg.state.name());
        values.put("latitude", msg.latitude);
        values.put("longitude", msg.longitude);
        values.put("file_url", msg.fileUrl);
        values.put("thumbnail_url", msg.thumbnailUrl);
        values.put("duration", msg.duration);
        values.put("image_ratio", msg.imageRatio);
        values.put("contact", msg.contact);
        values.put("file_name", msg.fileName);
        values.put("file_length", msg.fileLength);
        values.put("sticker_category", msg.stickerCategory);
        values.put("sticker_name", msg.stickerName);
        // customData is kept as its JSON text; a null object stays NULL in the column.
        values.put("custom_data", msg.customData == null ? null : msg.customData.toString());
        getWritableDatabase().insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
