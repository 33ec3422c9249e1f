// Stand-in for the app's REST server (base address {restApi}, which can't be had here): the endpoints the app's
// Retrofit services, MediaUrls and MusicDownloader call, grouped by area (meta, accounts, profiles and settings,
// contacts, files, films, contests, music), each working on the state in ServerStore. Requests under /chat/ are
// handed to ChatHub as WebSocket upgrades. Errors are JSON {"error":"<Code>"}; calls that need a user check the
// Basic authorization and answer 401 when it fails.
package com.velralio.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static com.velralio.server.ServerStore.Account;
import static com.velralio.server.ServerStore.Category;
import static com.velralio.server.ServerStore.Entry;
import static com.velralio.server.ServerStore.FilmRec;
import static com.velralio.server.ServerStore.MusicCategory;
import static com.velralio.server.ServerStore.StoredFile;

final class RestDispatcher extends Dispatcher {

    private final AppServer server;
    private final ServerStore store;
    private final ChatHub chat;

    RestDispatcher(AppServer server, ServerStore store, ChatHub chat) {
        this.server = server;
        this.store = store;
        this.chat = chat;
    }

    /** One request: its method, its path segments after /rest/, and the user its authorization names. */
    private static final class Call {
        final RecordedRequest raw;
        final String method;
        final List<String> seg;
        final HttpUrl url;
        Account me;

        Call(RecordedRequest raw, List<String> seg) {
            this.raw = raw;
            this.method = raw.getMethod();
            this.seg = seg;
            this.url = raw.getRequestUrl();
        }

        boolean is(String method, String pattern) {
            if (!this.method.equals(method)) return false;
            String[] p = pattern.split("/");
            if (p.length != seg.size()) return false;
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("#")) {
                    if (!seg.get(i).matches("-?\\d+")) return false;
                } else if (!p[i].equals("*") && !p[i].equals(seg.get(i))) return false;
            }
            return true;
        }

        long id(int i) {
            return Long.parseLong(seg.get(i));
        }

        JsonElement body() {
            String text = raw.getBody().clone().readUtf8();
            return text.isEmpty() ? JsonNull.INSTANCE : new JsonParser().parse(text);
        }

        JsonObject bodyObject() {
            JsonElement e = body();
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        String query(String name) {
            return url.queryParameter(name);
        }

        List<Long> queryIds(String name) {
            List<Long> ids = new ArrayList<>();
            for (String v : url.queryParameterValues(name)) if (v != null) ids.add(Long.parseLong(v));
            return ids;
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        server.forget();
        List<String> all = request.getRequestUrl().pathSegments();
        if (!all.isEmpty() && all.get(all.size() - 1).isEmpty()) all = all.subList(0, all.size() - 1);
        try {
            synchronized (store) {
                if (!all.isEmpty() && all.get(0).equals("chat")) return chat.upgrade(all);
                if (all.isEmpty() || !all.get(0).equals("rest")) return error(404, "NotFound");
                Call c = new Call(request, all.subList(1, all.size()));
                MockResponse open = publicRoute(c);
                if (open != null) return open;
                c.me = authorize(request.getHeader("Authorization"));
                if (c.me == null) return error(401, "Unauthorized");
                MockResponse r = userRoute(c);
                return r != null ? r : error(404, "NotFound");
            }
        } catch (RuntimeException e) {
            ServerStore.LOG.warning(request.getRequestLine() + " failed: " + e);
            return error(400, "BadRequest");
        }
    }

    private Account authorize(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        return colon < 0 ? null : store.authenticate(pair.substring(0, colon), pair.substring(colon + 1));
    }

    // ---------------------------------------------------------------- routes without authorization

    private MockResponse publicRoute(Call c) {
        if (c.is("GET", "meta/endpoints")) {
            JsonObject o = new JsonObject();
            o.addProperty("restApi", server.restBase());
            o.addProperty("chatApi", server.chatBase());
            o.addProperty("host", "127.0.0.1");
            return json(200, o);
        }
        if (c.is("POST", "meta/app/track")) {
            JsonObject install = c.bodyObject();
            install.addProperty("time", System.currentTimeMillis());
            store.installs.add(install);
            return ok();
        }
        if (c.is("POST", "meta/app/force")) return forceUpdate(c.bodyObject());
        if (c.seg.size() > 0 && c.seg.get(0).equals("guest")) return accounts(c);
        if (c.is("GET", "file/#")) {
            StoredFile f = store.files.get(c.id(1));
            return f == null ? error(404, "FileNotFound") : bytes(c, f.bytes);
        }
        if (c.is("GET", "file/thumb/#")) {
            StoredFile f = store.files.get(c.id(2));
            byte[] thumb = f == null ? null : f.thumb != null ? f.thumb : "IMAGE".equals(f.type) ? f.bytes : null;
            return thumb == null ? error(404, "FileNotFound") : bytes(c, thumb);
        }
        if (c.is("GET", "file/musics/*") && c.seg.get(2).matches("\\d+\\.wav")) {
            ServerStore.Music m = store.music.get(Long.parseLong(c.seg.get(2).replace(".wav", "")));
            return m == null ? error(404, "FileNotFound") : bytes(c, m.bytes);
        }
        return null;
    }

    private MockResponse forceUpdate(JsonObject body) {
        JsonObject app = store.seed.getAsJsonObject("app");
        String version = body.has("appVersion") ? body.get("appVersion").getAsString() : "0";
        boolean mandatory = compareVersions(version, app.get("minVersion").getAsString()) < 0;
        if (!mandatory && compareVersions(version, app.get("latestVersion").getAsString()) >= 0)
            return new MockResponse().setResponseCode(204);
        JsonObject o = new JsonObject();
        o.addProperty("mandatory", mandatory);
        o.addProperty("title", app.get("title").getAsString());
        o.addProperty("message", app.get(mandatory ? "mandatoryMessage" : "message").getAsString());
        o.addProperty("okBtnText", app.get("okBtnText").getAsString());
        o.addProperty("cancelBtnText", app.get("cancelBtnText").getAsString());
        o.addProperty("url", app.get("storeUrl").getAsString());
        return json(200, o);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    // ---------------------------------------------------------------- accounts (guest/...)

    private MockResponse accounts(Call c) {
        if (c.is("POST", "guest/verify/*/*")) {
            String phone = c.seg.get(2);
            if (!validPhone(phone)) return error(400, "InvalidPhone");
            if (c.seg.get(3).trim().isEmpty()) return error(400, "WrongDeviceId");
            if (store.byPhone(phone) != null) return error(400, "PhoneIsUsed");
            store.newCode(phone);
            return ok();
        }
        if (c.is("POST", "guest/verify")) {
            JsonObject body = c.bodyObject();
            String email = str(body, "email"), phone = str(body, "phone");
            if (!validEmail(email)) return error(400, "InvalidEmail");
            if (phone == null || !validPhone(phone)) return error(400, "InvalidPhone");
            String code = store.codes.containsKey(phone) ? store.codes.get(phone) : store.newCode(phone);
            store.sendCode(email, code);
            return ok();
        }
        if (c.is("GET", "guest/check/*/*"))
            return codeMatches(c.seg.get(2), c.seg.get(3)) ? ok() : error(400, "WrongCode");
        if (c.is("POST", "guest/login")) {
            String guestId = str(c.bodyObject(), "guestId");
            if (guestId == null || guestId.isEmpty()) return error(400, "WrongDeviceId");
            Account a = store.byGuestId(guestId);
            if (a == null) {
                a = store.newAccount(ServerStore.GUEST, null, store.newSecret());
                a.name = "guest" + a.id;
                a.displayName = "Guest";
                a.guestId = guestId;
            }
            JsonObject o = user(a, a);
            o.addProperty("password", a.password);
            return json(200, o);
        }
        if (c.is("GET", "guest/login/*/*")) {
            Account a = store.authenticate(c.seg.get(2), c.seg.get(3));
            return a == null ? error(400, "NoUser") : json(200, user(a, a));
        }
        if (c.is("POST", "guest/forgot/*/*")) {
            String phone = c.seg.get(2);
            if (!validPhone(phone)) return error(400, "InvalidPhone");
            if (store.byPhone(phone) == null) return error(400, "NoUser");
            store.newCode(phone);
            return ok();
        }
        if (c.is("POST", "guest/reset/*/*/*")) {
            String phone = c.seg.get(2);
            Account a = store.byPhone(phone);
            if (a == null) return error(400, "NoUser");
            if (!codeMatches(phone, c.seg.get(3))) return error(400, "WrongCode");
            store.codes.remove(phone);
            a.password = c.seg.get(4);
            return json(200, user(a, a));
        }
        if (c.is("POST", "guest/signup/*/*/*/*")) {
            String phone = c.seg.get(2), name = c.seg.get(4);
            if (!validPhone(phone)) return error(400, "InvalidPhone");
            if (!codeMatches(phone, c.seg.get(3))) return error(400, "WrongCode");
            if (store.byPhone(phone) != null) return error(400, "PhoneIsUsed");
            if (store.byName(name) != null) return error(400, "UsernameIsTaken");
            store.codes.remove(phone);
            Account a = signUp(c.query("guestId"), ServerStore.PHONE, name, c.seg.get(5));
            a.phone = phone;
            announce(a);
            return json(200, user(a, a));
        }
        if (c.is("POST", "guest/social/login")) {
            JsonObject body = c.bodyObject();
            Account a = store.bySocialKey(str(body, "accountType") + ":" + str(body, "id"));
            if (a == null) return new MockResponse().setResponseCode(204);
            a.password = md5(str(body, "id") + str(body, "token"));
            return json(200, user(a, a));
        }
        if (c.is("POST", "guest/social/signup")) {
            JsonObject body = c.bodyObject();
            String key = str(body, "accountType") + ":" + str(body, "id"), name = str(body, "username");
            Account a = store.bySocialKey(key);
            if (a == null) {
                if (name == null || name.trim().isEmpty() || store.byName(name) != null)
                    return error(400, "UsernameIsTaken");
                a = signUp(str(body, "guestId"), ServerStore.SOCIAL, name, null);
                a.socialKey = key;
                announce(a);
            }
            a.password = md5(str(body, "id") + str(body, "token"));
            return json(200, user(a, a));
        }
        return error(404, "NotFound");
    }

    /** A new account, or the device's guest account turned into a full one when guestId names it. */
    private Account signUp(String guestId, int type, String name, String password) {
        Account a = guestId == null ? null : store.byGuestId(guestId);
        if (a == null) return store.newAccount(type, name, password);
        a.accountType = type;
        a.name = name;
        a.displayName = name;
        a.password = password;
        a.guestId = null;
        return a;
    }

    /** Tells the users who invited this phone that its owner has signed up. */
    private void announce(Account a) {
        if (a.phone == null || !store.invites.containsKey(a.phone)) return;
        for (long inviter : store.invites.remove(a.phone)) {
            JsonObject msg = new JsonObject();
            msg.addProperty("type", "SIGN_UP");
            msg.addProperty("name", a.displayName);
            msg.addProperty("tracking", UUID.randomUUID().toString());
            chat.push(inviter, msg);
        }
    }

    private boolean codeMatches(String address, String code) {
        return code != null && code.equals(store.codes.get(address));
    }

    private static boolean validPhone(String phone) {
        return phone.matches("\\+?\\d{6,15}");
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    // ---------------------------------------------------------------- routes of a signed-in user

    private MockResponse userRoute(Call c) {
        switch (c.seg.isEmpty() ? "" : c.seg.get(0)) {
            case "user": return profiles(c);
            case "contact": return contacts(c);
            case "file": return files(c);
            case "film": return films(c);
            case "competition": case "reports": return contests(c);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- profiles and settings (user/...)

    private MockResponse profiles(Call c) {
        Account me = c.me;
        if (c.is("PUT", "user/device")) {
            me.deviceToken = str(c.bodyObject(), "deviceToken");
            return ok();
        }
        if (c.is("GET", "user/talent_options")) return json(200, store.seed.getAsJsonArray("talentOptions"));
        if (c.is("GET", "user/settings")) {
            JsonObject o = new JsonObject();
            o.addProperty("receiveClipFromAll", me.receiveClipFromAll);
            o.addProperty("receiveChatFromAll", me.receiveChatFromAll);
            o.addProperty("showAtSearch", me.showAtSearch);
            return json(200, o);
        }
        if (c.is("PUT", "user/settings")) {
            JsonObject body = c.bodyObject();
            if (body.has("receiveClipFromAll")) me.receiveClipFromAll = body.get("receiveClipFromAll").getAsInt();
            if (body.has("receiveChatFromAll")) me.receiveChatFromAll = body.get("receiveChatFromAll").getAsInt();
            if (body.has("showAtSearch")) me.showAtSearch = body.get("showAtSearch").getAsInt();
            return ok();
        }
        if (c.is("POST", "user/invite")) {
            JsonObject body = c.bodyObject();
            if (body.has("phones"))
                for (JsonElement phone : body.getAsJsonArray("phones")) {
                    String p = phone.getAsString().replaceAll("[^+\\d]", "");
                    if (store.byPhone(p) == null) store.invites.computeIfAbsent(p, k -> new LinkedHashSet<>()).add(me.id);
                }
            return ok();
        }
        if (c.is("POST", "user/feedback")) {
            JsonObject body = c.bodyObject();
            body.addProperty("userId", me.id);
            body.addProperty("time", System.currentTimeMillis());
            store.feedback.add(body);
            ServerStore.LOG.info("feedback from " + me.name + ": " + body);
            return ok();
        }
        if (c.is("POST", "user/email/verify")) {
            String email = str(c.bodyObject(), "email");
            if (!validEmail(email)) return error(400, "InvalidEmail");
            Account owner = store.byEmail(email);
            if (owner != null && owner != me) return error(400, "EmailIsUsed");
            store.pendingEmails.put(me.id, email);
            store.newCode(email);
            return ok();
        }
        if (c.is("POST", "user/email/check")) {
            JsonObject body = c.bodyObject();
            String email = str(body, "email");
            if (email == null || !email.equalsIgnoreCase(store.pendingEmails.get(me.id))) return error(400, "InvalidEmail");
            if (!codeMatches(email, str(body, "code"))) return error(400, "WrongCode");
            Account owner = store.byEmail(email);
            if (owner != null && owner != me) return error(400, "EmailIsUsed");
            store.codes.remove(email);
            store.pendingEmails.remove(me.id);
            me.email = email;
            me.emailVerified = true;
            return ok();
        }
        if (c.is("POST", "user/avatar") || c.is("POST", "user/cover") || c.is("POST", "user/intro")) {
            String kind = c.seg.get(1);
            List<byte[]> parts = parts(c.raw, kind.equals("avatar") ? "photo" : kind);
            if (parts.isEmpty()) return error(400, "NoFile");
            StoredFile f = store.newFile(me.id, kind.equals("intro") ? "VIDEO" : "IMAGE", parts.get(0),
                    parts.size() > 1 ? parts.get(1) : null, 0, false);
            Long old = kind.equals("avatar") ? me.avatar : kind.equals("cover") ? me.cover : me.intro;
            if (old != null && store.files.containsKey(old)) store.deleteFile(store.files.get(old));
            if (kind.equals("avatar")) me.avatar = f.id;
            else if (kind.equals("cover")) me.cover = f.id;
            else me.intro = f.id;
            JsonObject o = new JsonObject();
            o.addProperty("id", f.id);
            o.addProperty("uploadedDate", f.uploadDate);
            return json(200, o);
        }
        if (c.is("DELETE", "user/avatar") || c.is("DELETE", "user/cover") || c.is("DELETE", "user/intro")) {
            String kind = c.seg.get(1);
            Long old = kind.equals("avatar") ? me.avatar : kind.equals("cover") ? me.cover : me.intro;
            if (old != null && store.files.containsKey(old)) store.deleteFile(store.files.get(old));
            if (kind.equals("avatar")) me.avatar = null;
            else if (kind.equals("cover")) me.cover = null;
            else me.intro = null;
            return ok();
        }
        if (c.is("GET", "user/v2/search/*/#/#")) {
            String q = c.seg.get(3).toLowerCase(Locale.ROOT);
            List<JsonObject> found = new ArrayList<>();
            for (Account a : store.accounts.values()) {
                if (a == me || a.accountType == ServerStore.GUEST || a.showAtSearch != 0 || a.blocks.contains(me.id)) continue;
                if (a.name.toLowerCase(Locale.ROOT).contains(q)
                        || (a.displayName != null && a.displayName.toLowerCase(Locale.ROOT).contains(q)))
                    found.add(user(a, me));
            }
            found.sort(Comparator.comparing(o -> o.get("name").getAsString()));
            return json(200, page(found, (int) c.id(4), (int) c.id(5)));
        }
        if (c.is("POST", "user/follows/#")) {
            Account a = store.accounts.get(c.id(2));
            if (a == null) return error(404, "UserNotFound");
            if (a != me) me.follows.add(a.id);
            return json(200, user(a, me));
        }
        if (c.is("DELETE", "user/follows/#")) {
            if (!me.follows.remove(c.id(2))) return error(404, "UserNotFound");
            return ok();
        }
        if (c.is("PUT", "user")) {
            JsonObject body = c.bodyObject();
            if (body.has("displayName")) me.displayName = str(body, "displayName");
            if (body.has("gender")) me.gender = str(body, "gender");
            if (body.has("location")) me.location = str(body, "location");
            if (body.has("aboutMe")) me.aboutMe = str(body, "aboutMe");
            if (body.has("talents")) me.talents = str(body, "talents");
            return ok();
        }
        if (c.is("GET", "user/#")) {
            Account a = store.accounts.get(c.id(1));
            return a == null ? error(404, "UserNotFound") : json(200, user(a, me));
        }
        return null;
    }

    // ---------------------------------------------------------------- contacts (contact/...)

    private MockResponse contacts(Call c) {
        Account me = c.me;
        if (c.is("GET", "contact")) return json(200, users(me.follows, me));
        if (c.is("GET", "contact/blocks")) return json(200, users(me.blocks, me));
        if (c.is("POST", "contact/blocks/#")) {
            Account a = store.accounts.get(c.id(2));
            if (a == null) return error(404, "UserNotFound");
            me.blocks.add(a.id);
            return ok();
        }
        if (c.is("DELETE", "contact/blocks/#")) {
            if (!me.blocks.remove(c.id(2))) return error(404, "UserNotFound");
            return ok();
        }
        return null;
    }

    private JsonArray users(Iterable<Long> ids, Account viewer) {
        JsonArray list = new JsonArray();
        for (long id : ids) {
            Account a = store.accounts.get(id);
            if (a != null) list.add(user(a, viewer));
        }
        return list;
    }

    // ---------------------------------------------------------------- files (file/...)

    private MockResponse files(Call c) {
        Account me = c.me;
        if (c.is("GET", "file/clip")) {
            List<StoredFile> inbox = new ArrayList<>();
            for (long id : me.inbox) if (store.files.containsKey(id)) inbox.add(store.files.get(id));
            inbox.sort(Comparator.comparingLong((StoredFile f) -> f.uploadDate).reversed());
            JsonArray list = new JsonArray();
            for (StoredFile f : inbox) list.add(clip(f, me));
            return json(200, list);
        }
        if (c.is("POST", "file/clip/*/#/*")) {
            StoredFile f = upload(c, c.seg.get(2), (int) c.id(3), Boolean.parseBoolean(c.seg.get(4)));
            if (f == null) return error(400, "NoFile");
            f.edited = Boolean.parseBoolean(c.query("edited"));
            for (long to : c.queryIds("to")) deliverClip(me, to, f);
            return json(200, clip(f, me));
        }
        if (c.is("POST", "file/myclip/*/#")) {
            StoredFile f = upload(c, c.seg.get(2), (int) c.id(3), false);
            if (f == null) return error(400, "NoFile");
            me.liveClips.add(f.id);
            return json(200, clip(f, me));
        }
        if (c.is("POST", "file/chat/*/#/*")) {
            StoredFile f = upload(c, c.seg.get(2), (int) c.id(3), Boolean.parseBoolean(c.seg.get(4)));
            if (f == null) return error(400, "NoFile");
            for (long to : c.queryIds("to")) chatFile(me, to, f, f.autoDelete);
            JsonObject o = new JsonObject();
            o.addProperty("id", f.id);
            o.addProperty("uploadedDate", f.uploadDate);
            return json(200, o);
        }
        if (c.is("POST", "file/share/#") || c.is("POST", "file/chat/share/#")) {
            boolean toChat = c.seg.size() == 4;
            StoredFile f = store.files.get(c.id(toChat ? 3 : 2));
            if (f == null) return error(404, "FileNotFound");
            boolean autoDelete = c.query("autoDelete") != null ? Boolean.parseBoolean(c.query("autoDelete")) : f.autoDelete;
            for (long to : c.queryIds("to")) {
                if (toChat) chatFile(me, to, f, autoDelete);
                else deliverClip(me, to, f);
            }
            return ok();
        }
        if (c.is("DELETE", "file")) {
            StoredFile f = c.query("id") == null ? null : store.files.get(Long.parseLong(c.query("id")));
            if (f == null) return error(404, "FileNotFound");
            if (f.ownerId == me.id) store.deleteFile(f);
            else if (!me.inbox.remove(f.id)) return error(404, "FileNotFound");
            return ok();
        }
        if (c.is("POST", "file")) {
            JsonArray urls = new JsonArray();
            for (JsonElement e : c.body().getAsJsonArray()) {
                StoredFile f = store.files.get(e.getAsLong());
                if (f == null) {
                    urls.add(JsonNull.INSTANCE);
                    continue;
                }
                urls.add(server.restBase() + "file/" + f.id);
                if (f.ownerId != me.id && me.viewed.add(f.id)) f.views++;
                if (f.autoDelete) me.inbox.remove(f.id);   // an auto-delete clip is handed out once
            }
            return json(200, urls);
        }
        if (c.is("GET", "file/musics/categories")) {
            JsonArray list = new JsonArray();
            for (MusicCategory m : store.musicCategories) {
                JsonObject o = new JsonObject();
                o.addProperty("categoryId", m.id);
                o.addProperty("categoryName", m.name);
                list.add(o);
            }
            return json(200, list);
        }
        if (c.is("GET", "file/musics/categories/#")) {
            for (MusicCategory m : store.musicCategories) {
                if (m.id != c.id(3)) continue;
                JsonArray list = new JsonArray();
                for (ServerStore.Music track : m.music) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", track.id);
                    o.addProperty("name", track.name);
                    o.addProperty("url", server.restBase() + "file/musics/" + track.id + ".wav");
                    o.addProperty("duration", track.durationMs);
                    o.addProperty("size", track.bytes.length);
                    list.add(o);
                }
                return json(200, list);
            }
            return error(404, "CategoryNotFound");
        }
        return null;
    }

    private StoredFile upload(Call c, String type, int duration, boolean autoDelete) {
        List<byte[]> parts = parts(c.raw, "file");
        if (parts.isEmpty()) return null;
        return store.newFile(c.me.id, type.toUpperCase(Locale.ROOT), parts.get(0), parts.size() > 1 ? parts.get(1) : null,
                duration, autoDelete);
    }

    /** Puts a clip into a user's received clips, unless they block the sender or take clips from followed users only. */
    private void deliverClip(Account from, long to, StoredFile f) {
        Account a = store.accounts.get(to);
        if (a == null || a.blocks.contains(from.id) || (a.receiveClipFromAll == 0 && !a.follows.contains(from.id))) return;
        a.inbox.add(f.id);
    }

    private void chatFile(Account from, long to, StoredFile f, boolean autoDelete) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "FILE");
        msg.addProperty("tracking", "f_" + f.id);
        msg.addProperty("fileType", f.type);
        msg.addProperty("duration", f.duration);
        msg.addProperty("file", f.id);
        msg.addProperty("autoDelete", autoDelete);
        chat.send(from.id, to, msg);
    }

    // ---------------------------------------------------------------- films (film/...)

    private MockResponse films(Call c) {
        Account me = c.me;
        if (c.is("GET", "film/our")) {
            JsonArray list = new JsonArray();
            for (FilmRec f : store.films.values()) {
                String access = accessType(f, me);
                if (access != null) list.add(film(f, me, access));
            }
            return json(200, list);
        }
        if (c.is("GET", "film/v2/live")) {
            JsonArray list = new JsonArray();
            for (long id : me.follows) {
                Account a = store.accounts.get(id);
                if (a != null && !a.blocks.contains(me.id) && !a.liveClips.isEmpty()) list.add(liveFilm(a, me));
            }
            return json(200, list);
        }
        if (c.is("POST", "film/v2")) {
            JsonObject body = c.bodyObject();
            FilmRec f = body.has("id") ? store.films.get(body.get("id").getAsLong()) : null;
            if (body.has("id") && (f == null || f.ownerId != me.id)) return error(404, "FilmNotFound");
            List<Long> clipIds = new ArrayList<>();
            if (body.has("files"))
                for (JsonElement e : body.getAsJsonArray("files")) {
                    if (!store.files.containsKey(e.getAsLong())) return error(404, "FileNotFound");
                    clipIds.add(e.getAsLong());
                }
            if (f == null) {
                f = new FilmRec();
                f.id = store.newId();
                f.ownerId = me.id;
                f.created = System.currentTimeMillis();
                store.films.put(f.id, f);
            }
            f.name = str(body, "name");
            f.start = body.has("start") && !body.get("start").isJsonNull() ? body.get("start").getAsLong() : null;
            f.end = body.has("end") && !body.get("end").isJsonNull() ? body.get("end").getAsLong() : null;
            f.clipIds = clipIds;
            return json(200, film(f, me, "AUTHOR"));
        }
        if (c.is("POST", "film/share/#")) {
            FilmRec f = store.films.get(c.id(2));
            if (f == null || accessType(f, me) == null) return error(404, "FilmNotFound");
            for (long to : c.queryIds("to")) {
                Account a = store.accounts.get(to);
                if (a != null && a.id != f.ownerId && !a.blocks.contains(me.id)) f.sharedWith.add(a.id);
            }
            return ok();
        }
        if (c.is("POST", "film/view/#")) {
            FilmRec f = store.films.get(c.id(2));
            if (f == null) return error(404, "FilmNotFound");
            f.views++;
            return ok();
        }
        if (c.is("POST", "film/live/#")) {
            StoredFile clip = store.files.get(c.id(2));
            if (clip == null) return error(404, "FileNotFound");
            if (clip.ownerId != me.id && me.viewed.add(clip.id)) clip.views++;
            return ok();
        }
        if (c.is("DELETE", "film/my/#")) {
            StoredFile clip = store.files.get(c.id(2));
            if (clip == null || !me.liveClips.contains(clip.id)) return error(404, "FileNotFound");
            store.deleteFile(clip);
            return ok();
        }
        if (c.is("GET", "film/#")) {
            long id = c.id(1);
            Long liveOwner = store.liveFilmOwner(id);
            Iterable<Long> clipIds;
            if (liveOwner != null) clipIds = store.accounts.get(liveOwner).liveClips;
            else if (store.films.containsKey(id)) clipIds = store.films.get(id).clipIds;
            else return error(404, "FilmNotFound");
            return json(200, clips(clipIds, me));
        }
        if (c.is("DELETE", "film/#")) {
            FilmRec f = store.films.get(c.id(1));
            if (f == null) return error(404, "FilmNotFound");
            if (f.ownerId == me.id) store.deleteFilm(f);
            else if (!f.sharedWith.remove(me.id)) return error(404, "FilmNotFound");
            return ok();
        }
        return null;
    }

    /** AUTHOR for the owner, COAUTHOR for a user whose clips are in it, SHARED for one it was shared with. */
    private String accessType(FilmRec f, Account viewer) {
        if (f.ownerId == viewer.id) return "AUTHOR";
        for (long id : f.clipIds) {
            StoredFile clip = store.files.get(id);
            if (clip != null && clip.ownerId == viewer.id) return "COAUTHOR";
        }
        return f.sharedWith.contains(viewer.id) ? "SHARED" : null;
    }

    private JsonObject film(FilmRec f, Account viewer, String accessType) {
        Account owner = store.accounts.get(f.ownerId);
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("userId", f.ownerId);
        o.addProperty("username", owner == null ? null : owner.name);
        o.addProperty("name", f.name);
        o.addProperty("duration", duration(f.clipIds));
        o.addProperty("views", f.views);
        if (!f.clipIds.isEmpty()) {
            o.addProperty("thumbnail", f.clipIds.get(0));
            o.addProperty("thumbPath", server.restBase() + "file/thumb/" + f.clipIds.get(0));
        }
        if (owner != null && owner.avatar != null) o.addProperty("avatar", owner.avatar);
        o.addProperty("accessType", accessType);
        o.add("clipsList", clips(f.clipIds, viewer));
        return o;
    }

    /** A user's live clips, shown to a follower as one film. */
    private JsonObject liveFilm(Account owner, Account viewer) {
        List<Long> clipIds = new ArrayList<>(owner.liveClips);
        JsonObject o = new JsonObject();
        o.addProperty("id", store.liveFilmId(owner.id));
        o.addProperty("userId", owner.id);
        o.addProperty("username", owner.name);
        o.addProperty("name", owner.displayName != null ? owner.displayName : owner.name);
        o.addProperty("duration", duration(clipIds));
        int views = 0;
        for (long id : clipIds) if (store.files.containsKey(id)) views += store.files.get(id).views;
        o.addProperty("views", views);
        long last = clipIds.get(clipIds.size() - 1);
        o.addProperty("thumbnail", last);
        o.addProperty("thumbPath", server.restBase() + "file/thumb/" + last);
        if (owner.avatar != null) o.addProperty("avatar", owner.avatar);
        o.addProperty("accessType", "SHARED");
        o.add("clipsList", clips(clipIds, viewer));
        return o;
    }

    private int duration(Iterable<Long> clipIds) {
        int total = 0;
        for (long id : clipIds) if (store.files.containsKey(id)) total += store.files.get(id).duration;
        return total;
    }

    private JsonArray clips(Iterable<Long> ids, Account viewer) {
        JsonArray list = new JsonArray();
        for (long id : ids) if (store.files.containsKey(id)) list.add(clip(store.files.get(id), viewer));
        return list;
    }

    private JsonObject clip(StoredFile f, Account viewer) {
        Account owner = store.accounts.get(f.ownerId);
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("userId", f.ownerId);
        o.addProperty("username", owner == null ? null : owner.name);
        o.addProperty("type", f.type);
        o.addProperty("duration", f.duration);
        o.addProperty("size", f.bytes.length);
        o.addProperty("views", f.views);
        o.addProperty("autoDelete", f.autoDelete);
        o.addProperty("uploadDate", f.uploadDate);
        o.addProperty("viewed", f.ownerId == viewer.id || viewer.viewed.contains(f.id));
        return o;
    }

    // ---------------------------------------------------------------- contests (competition/..., reports/...)

    private MockResponse contests(Call c) {
        Account me = c.me;
        JsonObject contest = store.seed.getAsJsonObject("contest");
        if (c.is("GET", "competition")) return json(200, store.step);
        if (c.is("GET", "competition/rules")) return html(contest.get("rules").getAsString());
        if (c.is("GET", "competition/prizes")) return html(contest.get("prizes").getAsString());
        if (c.is("GET", "reports/categories")) return json(200, store.seed.getAsJsonArray("reportCategories"));
        if (c.is("GET", "competition/v2/categories/#")) {
            JsonArray list = new JsonArray();
            if (c.id(3) == store.step.get("id").getAsLong())
                for (Category cat : store.categories) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", cat.id);
                    o.addProperty("name", cat.name);
                    list.add(o);
                }
            return json(200, list);
        }
        if (c.is("GET", "competition/v2/films") || c.is("GET", "competition/v2/films/#")) {
            long categoryId = c.seg.size() == 4 ? c.id(3) : 0;
            List<Entry> found = new ArrayList<>();
            for (Entry e : store.entries) if (categoryId == 0 || e.category.id == categoryId) found.add(e);
            found.sort(Comparator.comparingLong((Entry e) -> e.addDate).reversed());
            int start = c.query("start") == null ? 0 : Integer.parseInt(c.query("start"));
            int count = c.query("count") == null ? 25 : Integer.parseInt(c.query("count"));
            return json(200, entries(page(found, start, count), me));
        }
        if (c.is("GET", "competition/winners/#/#")) {
            long categoryId = c.id(2);
            List<Entry> found = new ArrayList<>();
            for (Entry e : store.entries) if (categoryId == 0 || e.category.id == categoryId) found.add(e);
            found.sort(Comparator.comparingInt((Entry e) -> e.voters.size()).reversed()
                    .thenComparingLong(e -> e.addDate));
            return json(200, entries(page(found, 0, (int) c.id(3)), me));
        }
        if (c.is("POST", "competition/send/*/#")) {
            Category cat = store.category(c.seg.get(2));
            FilmRec f = store.films.get(c.id(3));
            if (cat == null) return error(404, "CategoryNotFound");
            if (f == null || f.ownerId != me.id) return error(404, "FilmNotFound");
            for (Entry e : store.entries) if (e.filmId == f.id) return error(400, "AlreadyCompeting");
            Entry e = new Entry();
            e.id = store.newId();
            e.filmId = f.id;
            e.userId = me.id;
            e.category = cat;
            e.addDate = System.currentTimeMillis();
            store.entries.add(e);
            return ok();
        }
        if (c.is("POST", "competition/vote/*/#")) {
            for (Entry e : store.entries) {
                if (e.filmId != c.id(3) || !e.category.name.equalsIgnoreCase(c.seg.get(2))) continue;
                return e.voters.add(me.id) ? ok() : error(400, "AlreadyVoted");
            }
            return error(404, "FilmNotFound");
        }
        if (c.is("POST", "reports/#/#/*")) {
            JsonObject report = new JsonObject();
            report.addProperty("filmId", c.id(1));
            report.addProperty("ownerId", c.id(2));
            report.addProperty("reason", c.seg.get(3));
            report.addProperty("reporterId", me.id);
            report.addProperty("time", System.currentTimeMillis());
            store.reports.add(report);
            ServerStore.LOG.info("report: " + report);
            return ok();
        }
        return null;
    }

    private JsonArray entries(List<Entry> list, Account viewer) {
        JsonArray out = new JsonArray();
        for (Entry e : list) {
            FilmRec f = store.films.get(e.filmId);
            if (f == null) continue;
            JsonObject o = film(f, viewer, f.ownerId == viewer.id ? "AUTHOR" : null);
            o.addProperty("filmId", f.id);
            o.addProperty("category", e.category.name);
            o.addProperty("competitionDate", store.step.get("start").getAsLong());
            o.addProperty("addDate", e.addDate);
            o.addProperty("votes", e.voters.size());
            o.addProperty("voted", e.voters.contains(viewer.id));
            o.addProperty("followingUser", viewer.follows.contains(f.ownerId));
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- shared pieces

    private JsonObject user(Account a, Account viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("name", a.name);
        o.addProperty("displayName", a.displayName);
        o.addProperty("phone", a.phone);
        o.addProperty("formattedPhone", a.phone);
        o.addProperty("regDate", a.regDate);
        o.addProperty("avatar", a.avatar);
        o.addProperty("cover", a.cover);
        o.addProperty("intro", a.intro);
        o.addProperty("location", a.location);
        o.addProperty("talents", a.talents);
        o.addProperty("gender", a.gender);
        o.addProperty("aboutMe", a.aboutMe);
        if (a == viewer) o.addProperty("email", a.email);
        o.addProperty("emailVerified", a.emailVerified);
        o.addProperty("accountType", a.accountType);
        o.addProperty("following", viewer.follows.contains(a.id));
        o.addProperty("contactBlocked", viewer.blocks.contains(a.id));
        return o;
    }

    private static <T> List<T> page(List<T> list, int start, int count) {
        int from = Math.max(0, Math.min(start, list.size()));
        return new ArrayList<>(list.subList(from, Math.max(from, Math.min(list.size(), from + Math.max(0, count)))));
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static MockResponse json(int code, Object body) {
        String text = body instanceof JsonElement ? body.toString() : new Gson().toJson(body);
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(text);
    }

    static MockResponse error(int code, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        return json(code, o);
    }

    private static MockResponse ok() {
        return new MockResponse().setResponseCode(200);
    }

    private static MockResponse html(String text) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "text/html; charset=utf-8").setBody(text);
    }

    /** The bodies of the multipart parts with the given name, in order. */
    static List<byte[]> parts(RecordedRequest r, String name) {
        List<byte[]> out = new ArrayList<>();
        String type = r.getHeader("Content-Type");
        Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (m == null || !m.find()) return out;
        byte[] body = r.getBody().clone().readByteArray();
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern named = Pattern.compile("(?is).*content-disposition:[^\r\n]*\\bname=\"" + Pattern.quote(name) + "\".*");
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;   // after the delimiter's CRLF
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, blankLine, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            if (named.matcher(new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1)).matches())
                out.add(Arrays.copyOfRange(body, headersEnd + 4, next - 2));   // without the CRLF before the delimiter
            at = next;
        }
        return out;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A content type read from the first bytes of a file. */
    static String sniff(byte[] d) {
        String head = new String(d, 0, Math.min(12, d.length), StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u00ff\u00d8")) return "image/jpeg";
        if (head.startsWith("\u0089PNG")) return "image/png";
        if (head.startsWith("GIF8")) return "image/gif";
        if (head.startsWith("RIFF") && head.endsWith("WAVE")) return "audio/wav";
        if (head.length() >= 8 && head.substring(4, 8).equals("ftyp")) return "video/mp4";
        return "application/octet-stream";
    }

    /** The bytes of a file with a type read from their first bytes; answers a Range request with 206. */
    private static MockResponse bytes(Call c, byte[] data) {
        MockResponse r = new MockResponse().setHeader("Content-Type", sniff(data)).setHeader("Accept-Ranges", "bytes");
        String range = c.raw.getHeader("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m != null && m.matches() && Long.parseLong(m.group(1)) < data.length) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? data.length - 1 : (int) Math.min(data.length - 1, Long.parseLong(m.group(2)));
            return r.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + data.length)
                    .setBody(new Buffer().write(data, from, to - from + 1));
        }
        return r.setResponseCode(200).setBody(new Buffer().write(data));
    }
}
