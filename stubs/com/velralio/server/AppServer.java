// Stand-in for the app's own server (REST API at {restApi}, chat WebSocket at {chatApi}, file and music downloads),
// which can't be had here: a small working replacement on okhttp3 MockWebServer that keeps its state in memory and
// listens on 127.0.0.1 only. Tests start it in-process (start(0), then point the preferences restApi and chatApi at
// restBase() and chatBase()); main starts it alone.
package com.velralio.server;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

public final class AppServer {

    private final MockWebServer web = new MockWebServer();
    private final ServerStore store = new ServerStore();
    private final ChatHub chat = new ChatHub(store);
    private int port = -1;

    /** Starts listening on 127.0.0.1 at the given port; 0 takes any free one. */
    public void start(int port) throws IOException {
        web.setDispatcher(new RestDispatcher(this, store, chat));
        web.start(InetAddress.getByName("127.0.0.1"), port);
        this.port = web.getPort();
    }

    public int getPort() {
        return port;
    }

    /** The REST base address, as the preference restApi holds it: http://127.0.0.1:PORT/rest/ */
    public String restBase() {
        return "http://127.0.0.1:" + port + "/rest/";
    }

    /** The chat base address, as the preference chatApi holds it: ws://127.0.0.1:PORT/chat */
    public String chatBase() {
        return "ws://127.0.0.1:" + port + "/chat";
    }

    /** The verification code that went out last to a phone number (as the app sends it) or an e-mail address. */
    public String lastCodeFor(String phoneOrEmail) {
        synchronized (store) {
            return store.sent.get(phoneOrEmail);
        }
    }

    /** The install reports (POST meta/app/track) received so far, each as its JSON text. */
    public java.util.List<String> installs() {
        synchronized (store) {
            java.util.List<String> list = new java.util.ArrayList<>();
            for (Object install : store.installs) list.add(install.toString());
            return list;
        }
    }

    /** The device token a user last registered (PUT user/device), or null. */
    public String deviceTokenOf(long userId) {
        synchronized (store) {
            ServerStore.Account a = store.accounts.get(userId);
            return a == null ? null : a.deviceToken;
        }
    }

    /** The feedback (POST user/feedback) received so far, each as its JSON text with the sender's userId. */
    public java.util.List<String> feedback() {
        synchronized (store) {
            java.util.List<String> list = new java.util.ArrayList<>();
            for (Object message : store.feedback) list.add(message.toString());
            return list;
        }
    }

    /** The ids of the users who invited a phone number (POST user/invite) that has not signed up yet. */
    public java.util.Set<Long> invitersOf(String phone) {
        synchronized (store) {
            return new java.util.HashSet<>(store.invites.getOrDefault(phone, java.util.Collections.emptySet()));
        }
    }

    /** Sets the newest app version that meta/app/force offers (the seed's latestVersion). */
    public void setLatestVersion(String version) {
        synchronized (store) {
            store.seed.getAsJsonObject("app").addProperty("latestVersion", version);
        }
    }

    public void shutdown() throws IOException {
        web.shutdown();
    }

    /** Drops the copy of a request that MockWebServer keeps for takeRequest, so a long run holds no old uploads. */
    void forget() {
        try {
            web.takeRequest(0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the server alone: args[0] is the port (0 or none = any free one). */
    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("restApi " + server.restBase());
        System.out.println("chatApi " + server.chatBase());
    }
}
