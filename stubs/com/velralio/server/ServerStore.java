// Stand-in for the app's server-side storage (its database and file store, which can't be had here): the state of
// the replacement server, kept in memory: accounts with their follows, blocks, settings and verification codes; files
// as bytes; films; the contest with its entries and votes; music. Seeded from server-seed.json. Callers hold the
// store's monitor (synchronized (store)) while they read or change it.
package com.velralio.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * One counter, advanced by newId, hands out the ids of accounts, files, films, music categories,
 * tracks and live films, so none of these share an id within one store. The constructor reads the
 * seed, opens the contest from now until daysOpen days later, numbers the contest categories from
 * 1, and gives each seeded track a generated sine-tone WAV in place of real audio. Lookups by name
 * and e-mail ignore case, while those by phone, guest id and social key do not; each returns the
 * first match in insertion order, or null. deleteFile also drops the file's id from inboxes, live
 * clips and film clip lists, and deleteFilm drops the contest entries for that film.
 */
final class ServerStore {

    static final Logger LOG = Logger.getLogger("com.velralio.server");
    static final String SEED_FILE = "stubs/com/velralio/server/server-seed.json";

    static final int PHONE = 0, SOCIAL = 1, GUEST = 2;

    static final class Account {
        long id, regDate;
        String name, password, phone, email, displayName, gender, location, aboutMe, talents;
        String guestId, socialKey, deviceToken;
        boolean emailVerified;
        int accountType;
        Long avatar, cover, intro;
        int receiveClipFromAll = 1, receiveChatFromAll = 1, showAtSearch = 0;
        final Set<Long> follows = new LinkedHashSet<>(), blocks = new LinkedHashSet<>();
        final Set<Long> inbox = new LinkedHashSet<>(), liveClips = new LinkedHashSet<>(), viewed = new LinkedHashSet<>();
    }

    static final class StoredFile {
        long id, ownerId, uploadDate;
        String type;
        byte[] bytes, thumb;
        int duration, views;
        boolean autoDelete, edited;
    }

    static final class FilmRec {
        long id, ownerId, created;
        String name;
        Long start, end;
        List<Long> clipIds = new ArrayList<>();
        int views;
        final Set<Long> sharedWith = new LinkedHashSet<>();
    }

    static final class Category {
        final int id;
        final String name;
        Category(int id, String name) { this.id = id; this.name = name; }
    }

    static final class Entry {
        long id, filmId, userId, addDate;
        Category category;
        final Set<Long> voters = new LinkedHashSet<>();
    }

    static final class Music {
        long id;
        String name;
        int durationMs;
        byte[] bytes;
    }

    static final class MusicCategory {
        long id;
        String name;
        final List<Music> music = new ArrayList<>();
    }

    final JsonObject seed;
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;

    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<Long, StoredFile> files = new LinkedHashMap<>();
    final Map<Long, FilmRec> films = new LinkedHashMap<>();
    final Map<Long, Long> liveFilmOf = new HashMap<>();      // user id -> id of the user's live film
    final List<Entry> entries = new ArrayList<>();
    final List<Category> categories = new ArrayList<>();
    final List<MusicCategory> musicCategories = new ArrayList<>();
    final Map<Long, Music> music = new HashMap<>();
    final JsonObject step = new JsonObject();
    final Map<String, String> codes = new HashMap<>();       // phone or e-mail -> code still to be used
    final Map<String, String> sent = new HashMap<>();        // phone or e-mail -> code that went out last
    final Map<Long, String> pendingEmails = new HashMap<>();  // account id -> e-mail waiting for its code
    final Map<String, Set<Long>> invites = new HashMap<>();  // invited phone -> inviting account ids
    final List<JsonObject> installs = new ArrayList<>(), feedback = new ArrayList<>(), reports = new ArrayList<>();

    ServerStore() {
        seed = loadSeed();
        long now = System.currentTimeMillis();
        JsonObject contest = seed.getAsJsonObject("contest");
        long end = now + contest.get("daysOpen").getAsLong() * 24L * 3600_000L;
        step.addProperty("id", 1);
        step.addProperty("description", contest.get("description").getAsString());
        step.addProperty("start", now);
        step.addProperty("voteStart", now);
        step.addProperty("voteEnd", end);
        step.addProperty("end", end);
        int categoryId = 1;
        for (JsonElement name : contest.getAsJsonArray("categories"))
            categories.add(new Category(categoryId++, name.getAsString()));
        for (JsonElement c : seed.getAsJsonArray("musicCategories")) {
            MusicCategory category = new MusicCategory();
            category.id = newId();
            category.name = c.getAsJsonObject().get("name").getAsString();
            for (JsonElement m : c.getAsJsonObject().getAsJsonArray("music")) {
                JsonObject o = m.getAsJsonObject();
                Music track = new Music();
                track.id = newId();
                track.name = o.get("name").getAsString();
                track.durationMs = o.get("durationMs").getAsInt();
                track.bytes = wav(track.durationMs, o.get("toneHz").getAsInt());
                category.music.add(track);
                music.put(track.id, track);
            }
            musicCategories.add(category);
        }
    }

    private static JsonObject loadSeed() {
        try (InputStream resource = ServerStore.class.getResourceAsStream("server-seed.json");
             InputStream in = resource != null ? resource : new FileInputStream(new File(SEED_FILE))) {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("seed data not found: " + SEED_FILE, e);
        }
    }

    /** A mono 16-bit 44.1 kHz PCM WAV with a sine tone of the given length. */
    static byte[] wav(int durationMs, int toneHz) {
        int rate = 44100, samples = (int) ((long) rate * durationMs / 1000), size = 2 * samples;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + size);
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII), 0, 4);
        le(out, 36 + size, 4);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, 8);
        le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, rate, 4); le(out, 2 * rate, 4); le(out, 2, 2); le(out, 16, 2);
        out.write("data".getBytes(StandardCharsets.US_ASCII), 0, 4);
        le(out, size, 4);
        for (int i = 0; i < samples; i++)
            le(out, (int) Math.round(8000 * Math.sin(2 * Math.PI * toneHz * i / rate)), 2);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((value >> (8 * i)) & 0xff);
    }

    long newId() {
        return nextId++;
    }

    /** A new code for a phone or e-mail; what would go out by SMS or mail is written to the log. */
    String newCode(String address) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        codes.put(address, code);
        sendCode(address, code);
        return code;
    }

    void sendCode(String address, String code) {
        sent.put(address, code);
        LOG.info("verification code to " + address + ": " + code);
    }

    String newSecret() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    Account byName(String name) {
        for (Account a : accounts.values())
            if (a.name != null && a.name.equalsIgnoreCase(name)) return a;
        return null;
    }

    Account byPhone(String phone) {
        for (Account a : accounts.values())
            if (phone.equals(a.phone)) return a;
        return null;
    }

    Account byGuestId(String guestId) {
        for (Account a : accounts.values())
            if (a.accountType == GUEST && guestId.equals(a.guestId)) return a;
        return null;
    }

    Account bySocialKey(String key) {
        for (Account a : accounts.values())
            if (key.equals(a.socialKey)) return a;
        return null;
    }

    Account byEmail(String email) {
        for (Account a : accounts.values())
            if (a.email != null && a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    Account authenticate(String name, String password) {
        Account a = name == null ? null : byName(name);
        return a != null && a.password != null && a.password.equals(password) ? a : null;
    }

    Account newAccount(int type, String name, String password) {
        Account a = new Account();
        a.id = newId();
        a.regDate = System.currentTimeMillis();
        a.accountType = type;
        a.name = name;
        a.password = password;
        a.displayName = name;
        accounts.put(a.id, a);
        return a;
    }

    StoredFile newFile(long ownerId, String type, byte[] bytes, byte[] thumb, int duration, boolean autoDelete) {
        StoredFile f = new StoredFile();
        f.id = newId();
        f.ownerId = ownerId;
        f.type = type;
        f.bytes = bytes;
        f.thumb = thumb;
        f.duration = duration;
        f.autoDelete = autoDelete;
        f.uploadDate = System.currentTimeMillis();
        files.put(f.id, f);
        return f;
    }

    /** Removes a file and every reference to it. */
    void deleteFile(StoredFile f) {
        files.remove(f.id);
        for (Account a : accounts.values()) {
            a.inbox.remove(f.id);
            a.liveClips.remove(f.id);
        }
        for (FilmRec film : films.values()) film.clipIds.remove(f.id);
    }

    void deleteFilm(FilmRec film) {
        films.remove(film.id);
        entries.removeIf(e -> e.filmId == film.id);
    }

    /** The id under which a user's live clips are listed as one film; made on first use. */
    long liveFilmId(long userId) {
        return liveFilmOf.computeIfAbsent(userId, u -> newId());
    }

    Long liveFilmOwner(long filmId) {
        for (Map.Entry<Long, Long> e : liveFilmOf.entrySet())
            if (e.getValue() == filmId) return e.getKey();
        return null;
    }

    Category category(String name) {
        for (Category c : categories) if (c.name.equalsIgnoreCase(name)) return c;
        return null;
    }

    static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : array) list.add(e.getAsString());
        return list;
    }
}
