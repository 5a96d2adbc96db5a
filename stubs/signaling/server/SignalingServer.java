// Stand-in for the SDK's signaling server: a small in-process server on a loopback
// port that routes newline-delimited JSON frames between connected users.
package signaling.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalingServer {
    private static final Pattern SDP_DIR = Pattern.compile("(?m)^(m=.* )(sendrecv|sendonly|recvonly)$");
    private final Object lock = new Object();
    private final ServerSocket server;
    private final Map<String, Conn> conns = new HashMap<>();
    private final List<Conn> all = new ArrayList<>();
    private final Map<String, String[]> calls = new HashMap<>();
    private final Map<String, Room> roomsByToken = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<String, Set<String>> convs = new HashMap<>();
    private int counter;

    private static class Room {
        String id, token;
        final Set<String> members = new LinkedHashSet<>();
        final Map<String, Track> tracks = new LinkedHashMap<>();
    }

    private static class Track {
        String id, pcId, owner;
        boolean audio, video, screen;
    }

    private class Conn {
        final Socket socket;
        final OutputStream out;
        String userId;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(String service, JSONObject body) {
            try {
                JSONObject frame = new JSONObject().put("service", service).put("body", body);
                byte[] bytes = (frame + "\n").getBytes(StandardCharsets.UTF_8);
                synchronized (this) {
                    out.write(bytes);
                    out.flush();
                }
            } catch (JSONException | IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void read() {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    try {
                        JSONObject frame = new JSONObject(line);
                        JSONObject body = frame.optJSONObject("body");
                        handle(this, frame.optString("service"), body != null ? body : new JSONObject());
                    } catch (JSONException ignored) {
                    }
                }
            } catch (IOException ignored) {
            } finally {
                close();
                synchronized (lock) {
                    all.remove(this);
                    conns.remove(userId, this);
                }
            }
        }
    }

    public SignalingServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "signaling-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void send(String userId, String service, JSONObject body) {
        Conn c;
        synchronized (lock) {
            if ("MESSAGE_RECEIVED".equals(service)) {
                try {
                    Set<String> parts = convs.computeIfAbsent(body.getString("convId"), k -> new LinkedHashSet<>());
                    parts.add(body.getString("from"));
                    parts.add(userId);
                } catch (JSONException ignored) {
                }
            }
            c = conns.get(userId);
        }
        if (c != null) {
            c.send(service, body);
        }
    }

    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        List<Conn> copy;
        synchronized (lock) {
            copy = new ArrayList<>(all);
            all.clear();
            conns.clear();
        }
        for (Conn c : copy) {
            c.close();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Conn c = new Conn(server.accept());
                synchronized (lock) {
                    all.add(c);
                }
                Thread t = new Thread(c::read, "signaling-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private String newId(String prefix) {
        return prefix + "-" + (++counter);
    }

    private static JSONObject reply(JSONObject req, int r, String message) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("r", r);
        if (req.has("requestId")) {
            o.put("requestId", req.get("requestId"));
        }
        if (message != null) {
            o.put("message", message);
        }
        return o;
    }

    private static JSONObject trackAdded(String roomId, Track t) throws JSONException {
        return new JSONObject().put("roomId", roomId).put("trackId", t.id).put("userId", t.owner)
                .put("audio", t.audio).put("video", t.video).put("screen", t.screen);
    }

    private void handle(Conn c, String service, JSONObject b) throws JSONException {
        synchronized (lock) {
            switch (service) {
                case "CONNECT": {
                    String user = b.optString("token");
                    c.userId = user;
                    conns.put(user, c);
                    JSONObject ice = new JSONObject().put("urls", "stun:"
                            + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
                    c.send(service, reply(b, 0, null).put("userId", user)
                            .put("iceServers", new JSONArray().put(ice)));
                    break;
                }
                case "VIDEO_ROOM_MAKE_CALL": {
                    String to = b.optString("toNumber");
                    Conn callee = conns.get(to);
                    if (callee == null) {
                        c.send(service, reply(b, 404, "User " + to + " is not connected"));
                        break;
                    }
                    String callId = newId("call");
                    calls.put(callId, new String[] {b.optString("fromNumber"), to});
                    Room room = new Room();
                    room.id = newId("room");
                    room.token = newId("token");
                    rooms.put(room.id, room);
                    roomsByToken.put(room.token, room);
                    c.send(service, reply(b, 0, null).put("callId", callId)
                            .put("roomId", room.id).put("roomToken", room.token));
                    JSONObject inc = new JSONObject().put("callId", callId)
                            .put("fromNumber", b.optString("fromNumber")).put("toNumber", to)
                            .put("video", b.optBoolean("video")).put("roomId", room.id)
                            .put("roomToken", room.token);
                    if (b.has("custom")) {
                        inc.put("customDataFromYourServer", b.get("custom"));
                    }
                    callee.send("VIDEO_ROOM_INCOMING_CALL", inc);
                    break;
                }
                case "CALL_RESPONSE":
                case "CALL_INFO":
                    if (!calls.containsKey(b.optString("callId"))) {
                        c.send(service, reply(b, 404, "Unknown call"));
                    } else {
                        c.send(service, reply(b, 0, null));
                    }
                    break;
                case "CALL_HANGUP":
                    calls.remove(b.optString("callId"));
                    break;
                case "VIDEO_ENDPOINT_JOIN_ROOM": {
                    Room room = roomsByToken.get(b.optString("roomToken"));
                    if (room == null) {
                        c.send(service, reply(b, 404, "Unknown room"));
                        break;
                    }
                    room.members.add(c.userId);
                    c.send(service, reply(b, 0, null).put("roomId", room.id));
                    for (Track t : room.tracks.values()) {
                        if (!t.owner.equals(c.userId)) {
                            c.send("VIDEO_ENDPOINT_TRACK_ADDED", trackAdded(room.id, t));
                        }
                    }
                    break;
                }
                case "VIDEO_ENDPOINT_PUBLISH": {
                    Room room = rooms.get(b.optString("roomId"));
                    if (room == null || !room.members.contains(c.userId)) {
                        c.send(service, reply(b, 404, "Not in room"));
                        break;
                    }
                    Track t = new Track();
                    t.id = newId("track");
                    t.pcId = newId("pc");
                    t.owner = c.userId;
                    t.audio = b.optBoolean("audio");
                    t.video = b.optBoolean("video");
                    t.screen = b.optBoolean("screen");
                    room.tracks.put(t.id, t);
                    c.send(service, reply(b, 0, null).put("serverTrackId", t.id)
                            .put("roomId", room.id).put("serverPcId", t.pcId));
                    for (String m : room.members) {
                        Conn other = conns.get(m);
                        if (!m.equals(c.userId) && other != null) {
                            other.send("VIDEO_ENDPOINT_TRACK_ADDED", trackAdded(room.id, t));
                        }
                    }
                    break;
                }
                case "VIDEO_ENDPOINT_UNPUBLISH": {
                    Room room = rooms.get(b.optString("roomId"));
                    if (room != null) {
                        room.tracks.remove(b.optString("trackId"));
                    }
                    c.send(service, reply(b, 0, null));
                    break;
                }
                case "VIDEO_ENDPOINT_SDP": {
                    JSONObject data = b.optJSONObject("data");
                    String offer = data != null ? data.optString("sdp") : "";
                    String pcId = b.has("serverPcId") && !b.isNull("serverPcId")
                            ? b.getString("serverPcId") : newId("pc");
                    c.send("VIDEO_ENDPOINT_ANSWER_SDP", new JSONObject()
                            .put("localTrackId", b.opt("localTrackId")).put("roomId", b.opt("roomId"))
                            .put("serverPeerConnectionId", pcId)
                            .put("data", new JSONObject().put("type", "answer").put("sdp", answer(offer))));
                    break;
                }
                case "CONV_GET": {
                    String id = b.optString("convId");
                    Set<String> parts = convs.get(id);
                    if (parts == null) {
                        c.send(service, reply(b, 404, "Unknown conversation"));
                        break;
                    }
                    JSONArray arr = new JSONArray();
                    for (String p : parts) {
                        arr.put(new JSONObject().put("user", p));
                    }
                    c.send(service, reply(b, 0, null).put("conversation",
                            new JSONObject().put("id", id).put("participants", arr)));
                    break;
                }
                case "MESSAGE_REPORT":
                    c.send(service, reply(b, 0, null));
                    break;
                default:
                    break;
            }
        }
    }

    private static String answer(String offer) {
        return SDP_DIR.matcher(offer).replaceAll(m -> Matcher.quoteReplacement(
                m.group(1) + (m.group(2).equals("recvonly") ? "sendonly" : "recvonly")));
    }
}
