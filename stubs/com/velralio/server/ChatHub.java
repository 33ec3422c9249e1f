// Stand-in for the app's chat server (a WebSocket service at {chatApi}/{name}/{password}?v=2, which can't be had
// here): routes STATUS, TEXT, CONTACT, FILEFROMCLIP (delivered as FILE), SEEN, DELETE, GOT and
// CHECKDELIVEREDSTATUS/DELIVERED between connected users, and holds messages for users who are offline until they
// acknowledge them with GOT.
package com.velralio.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

final class ChatHub {

    private final ServerStore store;
    private final Map<Long, List<WebSocket>> online = new HashMap<>();
    private final Map<Long, List<JsonObject>> held = new HashMap<>();   // sent or not, until the receiver says GOT
    private final Map<String, Set<String>> accepted = new HashMap<>();  // "sender:tracking" -> message types taken

    ChatHub(ServerStore store) {
        this.store = store;
    }

    /** Answers the upgrade request for {chat}/{name}/{password}; the caller holds the store's monitor. */
    MockResponse upgrade(List<String> segments) {
        ServerStore.Account a = segments.size() == 3 ? store.authenticate(segments.get(1), segments.get(2)) : null;
        if (a == null) return RestDispatcher.error(401, "Unauthorized");
        return new MockResponse().withWebSocketUpgrade(new Connection(a.id));
    }

    boolean isOnline(long userId) {
        List<WebSocket> sockets = online.get(userId);
        return sockets != null && !sockets.isEmpty();
    }

    /** Sends msg from one user to another, adding from and time; dropped when the receiver blocks the sender. */
    void send(long from, long to, JsonObject msg) {
        ServerStore.Account receiver = store.accounts.get(to);
        if (receiver == null || receiver.blocks.contains(from)) return;
        msg.addProperty("from", from);
        msg.addProperty("time", System.currentTimeMillis());
        push(to, msg);
    }

    /** Holds msg for the user and sends it on every open socket of theirs. */
    void push(long to, JsonObject msg) {
        held.computeIfAbsent(to, k -> new ArrayList<>()).add(msg);
        List<WebSocket> sockets = online.get(to);
        if (sockets != null) for (WebSocket ws : sockets) ws.send(msg.toString());
    }

    private void handle(long me, WebSocket ws, JsonObject in) {
        String type = in.has("type") ? in.get("type").getAsString() : "";
        String tracking = in.has("tracking") && !in.get("tracking").isJsonNull() ? in.get("tracking").getAsString() : null;
        switch (type) {
            case "STATUS": {
                ServerStore.Account contact = store.accounts.get(in.get("user").getAsLong());
                JsonObject out = new JsonObject();
                out.addProperty("type", "STATUS");
                out.addProperty("online", contact != null && isOnline(contact.id));
                out.addProperty("receiveChatFromAll", contact != null ? contact.receiveChatFromAll : 0);
                ws.send(out.toString());
                return;
            }
            case "GOT": {
                List<JsonObject> mine = held.get(me);
                if (mine != null && tracking != null)
                    mine.removeIf(m -> tracking.equals(m.get("tracking").getAsString()));
                return;
            }
            case "CHECKDELIVEREDSTATUS": {
                JsonObject out = new JsonObject();
                out.addProperty("type", "DELIVERED");
                out.addProperty("tracking", tracking);
                out.addProperty("status", accepted.containsKey(me + ":" + tracking) ? 1 : 0);
                ws.send(out.toString());
                return;
            }
            case "TEXT": case "CONTACT": case "FILEFROMCLIP": case "SEEN": case "DELETE":
                break;
            default:
                return;
        }
        if (tracking == null || !in.has("to")) return;
        Set<String> taken = accepted.computeIfAbsent(me + ":" + tracking, k -> new HashSet<>());
        if (taken.contains(type)) return;   // a resend of a message already taken
        JsonObject out = new JsonObject();
        out.addProperty("type", type);
        out.addProperty("tracking", tracking);
        if (type.equals("TEXT")) {
            out.addProperty("text", in.get("text").getAsString());
        } else if (type.equals("CONTACT")) {
            out.addProperty("contact", in.get("contact").getAsLong());
            out.addProperty("name", in.get("name").getAsString());
        } else if (type.equals("FILEFROMCLIP")) {
            ServerStore.StoredFile clip = store.files.get(in.get("clipId").getAsLong());
            if (clip == null) {   // not taken: the sender asks again and resends
                if (taken.isEmpty()) accepted.remove(me + ":" + tracking);
                return;
            }
            out.addProperty("type", "FILE");
            out.addProperty("fileType", clip.type);
            out.addProperty("duration", clip.duration);
            out.addProperty("file", clip.id);
            out.addProperty("autoDelete", in.has("autoDelete") ? in.get("autoDelete").getAsBoolean() : clip.autoDelete);
        }
        taken.add(type);
        send(me, in.get("to").getAsLong(), out);
    }

    final class Connection extends WebSocketListener {
        private final long userId;

        Connection(long userId) {
            this.userId = userId;
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            synchronized (store) {
                online.computeIfAbsent(userId, k -> new ArrayList<>()).add(ws);
                List<JsonObject> mine = held.get(userId);
                if (mine != null) for (JsonObject m : mine) ws.send(m.toString());
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            synchronized (store) {
                try {
                    handle(userId, ws, new JsonParser().parse(text).getAsJsonObject());
                } catch (RuntimeException e) {
                    ServerStore.LOG.warning("chat message from " + userId + " not understood: " + text + " (" + e + ")");
                }
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            gone(ws);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            gone(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            gone(ws);
        }

        private void gone(WebSocket ws) {
            synchronized (store) {
                List<WebSocket> sockets = online.get(userId);
                if (sockets != null) sockets.remove(ws);
            }
        }
    }
}
