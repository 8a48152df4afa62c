// Part of the stand-in for the app's backend server (which can't be had here): the in-memory state and
// the answer to each API path that the app posts through ICwebserviceApi; call() below lists those paths.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Backend {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);

    record Upload(String name, String type, byte[] bytes) {}

    static final class Msg {
        String from, text, ischat = "1", docid = "0";
        LocalDateTime at;
    }

    static final class Cabinet {
        Folder root;
        final List<Folder> folders = new ArrayList<>();
    }

    static final class Folder {
        String key, name, isprivate, by;
        Cabinet cabinet;
        final List<FileEntry> files = new ArrayList<>();
    }

    static final class FileEntry {
        String key, name, isprivate, by, upload;
        Folder folder;
    }

    static final class Room {
        String type, caller, callee, foruser, status = "1";
        final Map<String, String> participants = new HashMap<>(); // participationkey -> call status
    }

    final String base;
    final byte[] placeholder;
    final Map<String, Upload> uploads = new HashMap<>();
    private final int pageSize, chatPageSize;
    private final List<JsonObject> orgusers = new ArrayList<>(), patients = new ArrayList<>();
    private final JsonArray menus;
    private final JsonObject contents, pages;
    private final Map<String, String> tokens = new HashMap<>(); // accesstoken -> orguserkey
    private final Map<String, List<Msg>> chats = new HashMap<>();
    private final Map<String, Cabinet> cabinets = new HashMap<>(); // patient userkey -> cabinet
    private final Map<String, Folder> folders = new HashMap<>();
    private final Map<String, FileEntry> files = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private int lastId = 1000;

    Backend(Path seedFile, String base) throws IOException {
        this.base = base;
        placeholder = Files.readAllBytes(Paths.get("stubs/backend/placeholder.png"));
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        pageSize = seed.get("pageSize").getAsInt();
        chatPageSize = seed.get("chatPageSize").getAsInt();
        menus = seed.getAsJsonArray("menus");
        contents = seed.getAsJsonObject("contents");
        pages = seed.getAsJsonObject("pages");
        for (JsonElement e : seed.getAsJsonArray("orgusers")) {
            JsonObject u = person(e.getAsJsonObject());
            for (String k : new String[]{"usertype", "schedule", "enablenumberlock", "numberlock"}) def(u, k, "");
            def(u, "isonline", "0");
            def(u, "showonlinestat", "1");
            def(u, "videoofflinemsg", s(u, "firstname") + " is offline at the moment.");
            orgusers.add(u);
        }
        for (JsonElement e : seed.getAsJsonArray("patients")) {
            JsonObject p = person(e.getAsJsonObject());
            String type = s(p, "connectiontype");
            def(p, "doblabel", "DOB: " + s(p, "dob"));
            def(p, "connectionlabel", type.isEmpty() ? "" : Character.toUpperCase(type.charAt(0)) + type.substring(1));
            def(p, "badgecount", "0");
            def(p, "showbadge", s(p, "badgecount").equals("0") ? "0" : "1");
            if (!p.has("buttons")) p.add("buttons", obj("call", "0", "chat", "1", "video", "0"));
            patients.add(p);
        }
        for (JsonElement e : seed.getAsJsonArray("chats")) {
            JsonObject c = e.getAsJsonObject();
            JsonArray between = c.getAsJsonArray("between");
            String key = c.has("groupkey") ? "g|" + s(c, "groupkey")
                    : pair(between.get(0).getAsString(), between.get(1).getAsString());
            List<Msg> list = chats.computeIfAbsent(key, k -> new ArrayList<>());
            for (JsonElement me : c.getAsJsonArray("messages")) {
                JsonObject m = me.getAsJsonObject();
                Msg msg = message(s(m, "from"), s(m, "text"), LocalDateTime.parse(s(m, "at")));
                if (m.has("ischat")) msg.ischat = s(m, "ischat");
                if (m.has("file")) msg.docid = store(s(m, "file"), placeholder);
                list.add(msg);
            }
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("cabinets").entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            Cabinet cabinet = new Cabinet();
            cabinet.root = folder(cabinet, s(c, "rootkey"), "Home", "0", "");
            cabinets.put(e.getKey(), cabinet);
            seedFiles(cabinet.root, c.getAsJsonArray("files"));
            for (JsonElement fe : c.getAsJsonArray("folders")) {
                JsonObject f = fe.getAsJsonObject();
                Folder folder = folder(cabinet, s(f, "folderkey"), s(f, "foldername"), s(f, "isprivate"), s(f, "by"));
                cabinet.folders.add(folder);
                seedFiles(folder, f.getAsJsonArray("files"));
            }
        }
    }

    private static JsonObject person(JsonObject u) {
        def(u, "namelabel", s(u, "firstname") + " " + s(u, "lastname"));
        def(u, "countrycode", "");
        def(u, "phone", "");
        if (!s(u, "phone").isEmpty()) {
            def(u, "mobileno", s(u, "phone"));
            def(u, "mob_countrycode", s(u, "countrycode"));
        }
        return u;
    }

    private void seedFiles(Folder folder, JsonArray list) {
        for (JsonElement e : list) {
            JsonObject f = e.getAsJsonObject();
            byte[] bytes = f.has("text") ? s(f, "text").getBytes(StandardCharsets.UTF_8) : placeholder;
            file(folder, s(f, "filekey"), s(f, "filename"), f.has("isprivate") ? s(f, "isprivate") : "0", s(f, "by"),
                    store(s(f, "filename"), bytes));
        }
    }

    // ------------------------------------------------------------------ dispatch

    JsonObject call(String path, JsonObject apiInfo, JsonObject p, BackendStandIn.Part file) {
        if (p == null) p = new JsonObject();
        if (path.equals("login")) return login(p);
        if (path.equals("forgotpassword")) return forgotPassword(p);
        String token = apiInfo == null ? "" : s(apiInfo, "accesstoken");
        JsonObject me = orguser(tokens.get(token));
        if (me == null) return obj("status", "-1", "errorMessage", "Your session has expired.");
        String myKey = s(me, "orguserkey");
        String[] g;
        switch (path) {
            case "logout":
                tokens.remove(token);
                return ok(new JsonObject());
            case "dashboard":
                return dashboard(me);
            case "orguser/profileinfo":
                return ok(obj("finalArr", copy(me, new JsonObject(), "namelabel", "email", "imageLink")));
            case "updatebiometriclogin":
                me.addProperty("enablenumberlock", s(p, "enablenumberlock"));
                return ok(new JsonObject());
            case "verifynumberlock":
                return !s(p, "numberlock").isEmpty() && s(p, "numberlock").equals(s(me, "numberlock"))
                        ? ok(new JsonObject()) : fail("You have entered an incorrect PIN.");
            case "updatenumberlock":
                if (List.of("", "0", "0000").contains(s(me, "numberlock"))) me.addProperty("enablenumberlock", "1");
                me.addProperty("numberlock", s(p, "numberlock"));
                return ok(new JsonObject(), "PIN updated successfully.");
            case "users":
                return list(true, me, p);
            case "orgusers":
                return list(false, me, p);
            case "contents":
                return ok(contents);
            case "filecabinet/listing":
                return cabinetListing(myKey, s(p, "userkey"));
            case "filecabinet/folder/create": {
                if (patient(s(p, "userkey")) == null) return fail("Unknown patient.");
                Cabinet c = cabinet(s(p, "userkey"));
                String isprivate = s(p, "isprivate").equals("1") ? "1" : "0";
                c.folders.add(folder(c, newKey("fd-"), s(p, "foldername").trim(), isprivate, myKey));
                return ok(new JsonObject(), "Folder created.");
            }
            case "filecabinet/changepermission":
                return changePermission(s(p, "type"), s(p, "key"), s(p, "isprivate").equals("0") ? "0" : "1");
            case "filecabinet/delete":
                return delete(s(p, "type"), s(p, "key"));
        }
        if ((g = match("users/details/(.+)", path)) != null) return patientDetails(g[1]);
        if ((g = match("users/healthjourney/(.+)", path)) != null) {
            JsonObject pt = patient(g[1]);
            if (pt == null) return fail("Unknown patient.");
            return ok(pt.has("healthjourney") ? pt.getAsJsonObject("healthjourney")
                    : obj("headerlabel", "Health journey", "moduledata", new JsonArray()));
        }
        if ((g = match("orgusers/details/(.+)", path)) != null) return orguserDetails(g[1]);
        if ((g = match("users/([^/]+)/chat/listing", path)) != null) return chatListing(g[1]);
        if ((g = match("users/chat/uploaddocument/(.+)", path)) != null) {
            if (party(g[1]) == null) return fail("Unknown user.");
            if (file == null) return fail("No file was received.");
            String text = s(p, "message").isEmpty() ? file.filename() : s(p, "message");
            Msg m = message(myKey, text, LocalDateTime.now());
            m.docid = store(file.filename(), file.bytes());
            chats.computeIfAbsent(conversation(myKey, g[1], p), k -> new ArrayList<>()).add(m);
            return ok(new JsonObject(), "Document sent.");
        }
        if ((g = match("users/chat/(.+)", path)) != null) return chat(myKey, g[1], p);
        if ((g = match("users/addchat/(.+)", path)) != null) {
            if (party(g[1]) == null) return fail("Unknown user.");
            chats.computeIfAbsent(conversation(myKey, g[1], p), k -> new ArrayList<>())
                    .add(message(myKey, s(p, "message"), LocalDateTime.now()));
            return ok(new JsonObject());
        }
        if ((g = match("filecabinet/folder/([^/]+)/details", path)) != null) return folderDetails(g[1]);
        if ((g = match("filecabinet/folder/([^/]+)/edit", path)) != null) {
            Folder f = folders.get(g[1]);
            if (f == null || f == f.cabinet.root) return fail("Folder not found.");
            f.name = s(p, "foldername").trim();
            f.isprivate = s(p, "isprivate").equals("1") ? "1" : "0";
            return ok(new JsonObject(), "Folder updated.");
        }
        if ((g = match("filecabinet/file/([^/]+)/rename", path)) != null) {
            FileEntry f = files.get(g[1]);
            if (f == null) return fail("File not found.");
            f.name = s(p, "filename").trim();
            return ok(new JsonObject(), "File renamed.");
        }
        if ((g = match("filecabinet/file/upload/(.+)", path)) != null) return upload(myKey, g[1], s(p, "folderkey"), file);
        if ((g = match("videocall/([^/]+)/createroom/(.+)", path)) != null) return createRoom(myKey, g[1], g[2], s(p, "foruser"));
        if ((g = match("videocall/([^/]+)/updatecallstatus/(.+)", path)) != null) {
            Room r = rooms.get(g[2]);
            if (r == null) return fail("Unknown call room.");
            String pk = s(p, "participationkey");
            if (!r.participants.containsKey(pk)) return fail("Unknown participant for this call.");
            r.participants.put(pk, s(p, "callstatus"));
            r.status = s(p, "callstatus");
            return ok(obj("roomname", g[2], "callstatus", r.status));
        }
        return fail("Unknown request: " + path);
    }

    // ------------------------------------------------------------------ sign-in, dashboard, lists

    private JsonObject login(JsonObject p) {
        for (JsonObject u : orgusers) {
            if (s(u, "email").equalsIgnoreCase(s(p, "email").trim()) && s(u, "password").equals(s(p, "password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, s(u, "orguserkey"));
                JsonObject info = copy(u, new JsonObject(), "firstname", "lastname", "orguserkey", "orguserid", "organizationname");
                if (!s(u, "enablenumberlock").isEmpty()) {
                    info.addProperty("enablenumberlock", s(u, "enablenumberlock"));
                    info.addProperty("numberlock", s(u, "numberlock").isEmpty() ? "0" : s(u, "numberlock"));
                }
                return ok(obj("accesstoken", token, "userInfo", info,
                        "analytics", obj("orguserkey", s(u, "orguserkey"), "organization", s(u, "organizationname"))));
            }
        }
        return fail("Invalid email or password.");
    }

    private JsonObject forgotPassword(JsonObject p) {
        String email = s(p, "email").trim();
        for (JsonObject u : orgusers) {
            if (s(u, "email").equalsIgnoreCase(email)) {
                return ok(new JsonObject(), "A link to reset your password has been sent to " + email + ".");
            }
        }
        return fail("No account was found for this email address.");
    }

    private JsonObject dashboard(JsonObject me) {
        JsonObject info = obj("name", s(me, "namelabel"), "organizationname", s(me, "organizationname"));
        if (me.has("imageLink")) info.addProperty("imagepath", s(me, "imageLink"));
        JsonArray list = new JsonArray();
        for (JsonElement e : menus) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            if (s(m, "modulefunction").equals("users")) m.addProperty("count", String.valueOf(patients.size()));
            if (s(m, "modulefunction").equals("orgusers")) m.addProperty("count", String.valueOf(orgusers.size() - 1));
            list.add(m);
        }
        return ok(obj("userinfo", info, "menus", list));
    }

    /** users (patients) or orgusers (everyone but the caller): filtered by searchterm, paged by offset. */
    private JsonObject list(boolean ofPatients, JsonObject me, JsonObject p) {
        String term = s(p, "searchterm").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> rows = (ofPatients ? patients : orgusers).stream()
                .filter(u -> u != me && s(u, "namelabel").toLowerCase(Locale.ROOT).contains(term)).toList();
        int offset = num(s(p, "offset"));
        JsonArray page = new JsonArray();
        for (int i = offset * pageSize; i < Math.min(rows.size(), (offset + 1) * pageSize); i++) {
            JsonObject u = rows.get(i);
            page.add(ofPatients
                    ? copy(u, new JsonObject(), "userkey", "namelabel", "doblabel", "connectionlabel", "connectiontype", "showbadge", "badgecount", "imageLink")
                    : copy(u, obj("org_userkey", s(u, "orguserkey")), "namelabel", "usertype", "schedule", "imageLink", "showonlinestat", "isonline"));
        }
        return ok(obj("headerlabel", ofPatients ? "Patients" : "Care team",
                "searchlabel", ofPatients ? "Search patients" : "Search care team",
                "toalusercount", String.valueOf(rows.size()),
                "tablabel", obj("users", "Patients", "orgusers", "Care team"),
                ofPatients ? "userList" : "orguers", page));
    }

    private JsonObject patientDetails(String key) {
        JsonObject pt = patient(key);
        if (pt == null) return fail("Unknown patient.");
        JsonObject details = copy(pt, new JsonObject(), "namelabel", "doblabel", "imageLink", "moods", "showbadge", "badgecount",
                "firstname", "lastname", "countrycode", "phone", "mobileno", "mob_countrycode");
        JsonObject reply = obj("headerlabel", s(pt, "namelabel"), "userDetails", details, "buttons", pt.get("buttons"),
                "modules", pt.has("modules") ? pt.get("modules") : new JsonArray(),
                "hascorecare", members(pt).size() > 0 ? "1" : "0", "corecareteam", pt.get("corecareteam"));
        return ok(reply);
    }

    private JsonObject orguserDetails(String key) {
        JsonObject u = orguser(key);
        if (u == null) return fail("Unknown organisation user.");
        JsonObject details = copy(u, new JsonObject(), "namelabel", "usertype", "schedule", "mobileno", "mob_countrycode", "imageLink",
                "showonlinestat", "isonline", "videoofflinemsg", "firstname", "lastname", "countrycode", "phone");
        JsonObject buttons = obj("call", s(u, "phone").isEmpty() ? "0" : "1", "chat", "1", "video", "1");
        return ok(obj("headerlabel", s(u, "namelabel"), "userDetails", details, "buttons", buttons));
    }

    // ------------------------------------------------------------------ chat

    private JsonObject chatListing(String key) {
        JsonObject pt = patient(key);
        if (pt == null) return fail("Unknown patient.");
        JsonArray own = new JsonArray(), groups = new JsonArray();
        own.add(copy(pt, obj("menulabel", "User"), "userkey", "namelabel", "imageLink"));
        for (JsonElement e : members(pt)) {
            if (e.getAsJsonObject().has("groupkey")) {
                groups.add(copy(e.getAsJsonObject(), obj("menulabel", "Core care team", "foruser", key), "userkey", "groupkey", "namelabel", "imageLink"));
            }
        }
        JsonArray finalChats = new JsonArray();
        finalChats.add(obj("users", own));
        if (groups.size() > 0) finalChats.add(obj("users", groups));
        return ok(obj("heaserlabel", "Chats", "finalChats", finalChats));
    }

    /** Full load (offset absent or "0") = newest page; offset k = the k-th older page; all ascending. */
    private JsonObject chat(String myKey, String key, JsonObject p) {
        JsonObject other = party(key);
        if (other == null) return fail("Unknown user.");
        List<Msg> list = chats.getOrDefault(conversation(myKey, key, p), List.of());
        int to = list.size() - num(s(p, "offset")) * chatPageSize;
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, to - chatPageSize); i < to; i++) page.add(render(list.get(i), myKey));
        JsonObject details = copy(other, new JsonObject(), "namelabel", "imageLink");
        if (other.has("isonline")) details.addProperty("lastseen", s(other, "isonline").equals("1") ? "Online" : "Offline");
        return ok(obj("userdetails", details, "chats", page, "totalChatCount", String.valueOf(list.size())));
    }

    private JsonObject render(Msg m, String myKey) {
        JsonObject o = obj("chatdate", DAY.format(m.at), "chattime", TIME.format(m.at), "parentfromtype", m.from.equals(myKey) ? "o" : "u",
                "docid", m.docid, "message", m.text, "ischat", m.ischat);
        Upload u = uploads.get(m.docid);
        if (u != null) {
            o.addProperty("docext", u.name().contains(".") ? u.name().substring(u.name().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "");
            o.addProperty("docpath", fileUrl(m.docid));
        }
        return o;
    }

    private static String conversation(String myKey, String key, JsonObject p) {
        return s(p, "chattype").equals("g") ? "g|" + s(p, "groupkey") : pair(myKey, key);
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private static Msg message(String from, String text, LocalDateTime at) {
        Msg m = new Msg();
        m.from = from;
        m.text = text;
        m.at = at;
        return m;
    }

    // ------------------------------------------------------------------ file cabinet

    private JsonObject cabinetListing(String myKey, String userkey) {
        JsonObject pt = patient(userkey);
        if (pt == null) return fail("Unknown patient.");
        Cabinet c = cabinet(userkey);
        JsonArray folderRows = new JsonArray(), fileRows = new JsonArray();
        c.folders.forEach(f -> folderRows.add(entry(f)));
        c.root.files.forEach(f -> fileRows.add(entry(f)));
        JsonObject reply = obj("username", s(pt, "namelabel"), "folderkey", c.root.key, "orguserkey", myKey, "userimage", pt.get("imageLink"));
        JsonArray sections = new JsonArray();
        sections.add(obj("title", "Folders", "folders", folderRows));
        sections.add(obj("title", "Files", "folders", fileRows));
        reply.add("folderList", sections);
        return ok(reply);
    }

    private JsonObject folderDetails(String key) {
        Folder f = folders.get(key);
        if (f == null) return fail("Folder not found.");
        JsonArray rows = new JsonArray();
        f.files.forEach(fe -> rows.add(entry(fe)));
        JsonArray folderfiles = new JsonArray();
        if (rows.size() > 0) folderfiles.add(obj("files", rows));
        return ok(obj("foldername", f.name, "isprivate", f.isprivate, "folderfiles", folderfiles,
                "permissionText", f.isprivate.equals("1") ? "Private: only you can see this folder." : "Shared with the care team."));
    }

    private JsonObject changePermission(String type, String key, String isprivate) {
        if (type.equals("folder") && folders.containsKey(key)) folders.get(key).isprivate = isprivate;
        else if (type.equals("file") && files.containsKey(key)) files.get(key).isprivate = isprivate;
        else return fail("Item not found.");
        return ok(new JsonObject(), isprivate.equals("1") ? "Marked as private." : "Marked as public.");
    }

    private JsonObject delete(String type, String key) {
        Folder folder = type.equals("folder") ? folders.get(key) : null;
        FileEntry file = type.equals("file") ? files.get(key) : null;
        if (folder != null && folder != folder.cabinet.root) {
            folder.cabinet.folders.remove(folder);
            folders.remove(key);
            folder.files.forEach(f -> files.remove(f.key));
        } else if (file != null) {
            file.folder.files.remove(file);
            files.remove(key);
        } else {
            return fail("Item not found.");
        }
        return ok(new JsonObject(), "Deleted.");
    }

    private JsonObject upload(String myKey, String userkey, String folderkey, BackendStandIn.Part part) {
        if (patient(userkey) == null) return fail("Unknown patient.");
        Cabinet c = cabinet(userkey);
        Folder folder = folderkey.isEmpty() ? c.root : folders.get(folderkey);
        if (folder == null || folder.cabinet != c) return fail("Folder not found.");
        if (part == null) return fail("No file was received.");
        FileEntry f = file(folder, newKey("fl-"), part.filename(), "0", myKey, store(part.filename(), part.bytes()));
        return ok(obj("filekey", f.key, "file_path", fileUrl(f.upload)), "File uploaded successfully.");
    }

    private JsonObject entry(Folder f) {
        JsonObject o = obj("is_folder", "1", "folderkey", f.key, "foldername", f.name, "cabinet_isprivate", f.isprivate,
                "show_lock", "1", "show_settings_menu", "1",
                "settings_menu_options", options(f.isprivate, "Edit", "edit", "Delete", "delete"),
                "show_file_count", "1", "file_count", String.valueOf(f.files.size()));
        return author(o, f.by);
    }

    private JsonObject entry(FileEntry f) {
        JsonObject o = obj("is_folder", "0", "filekey", f.key, "filename", f.name, "file_path", fileUrl(f.upload),
                "cabinet_isprivate", f.isprivate, "show_preview", "1", "show_lock", "1", "show_settings_menu", "1",
                "settings_menu_options", options(f.isprivate, "Rename", "rename", "Download", "download", "Delete", "delete"));
        return author(o, f.by);
    }

    private static JsonArray options(String isprivate, String... labelKey) {
        JsonArray a = new JsonArray();
        a.add(isprivate.equals("1") ? obj("label", "Mark as public", "key", "markaspublic") : obj("label", "Mark as private", "key", "markasprivate"));
        for (int i = 0; i < labelKey.length; i += 2) a.add(obj("label", labelKey[i], "key", labelKey[i + 1]));
        a.add(obj("label", "Cancel"));
        return a;
    }

    private JsonObject author(JsonObject o, String by) {
        JsonObject u = orguser(by);
        if (u != null) {
            o.addProperty("created_by_name", s(u, "namelabel"));
            if (u.has("imageLink")) o.addProperty("created_by_image", s(u, "imageLink"));
        }
        return o;
    }

    private Cabinet cabinet(String userkey) {
        return cabinets.computeIfAbsent(userkey, k -> {
            Cabinet c = new Cabinet();
            c.root = folder(c, newKey("fd-"), "Home", "0", "");
            return c;
        });
    }

    private Folder folder(Cabinet c, String key, String name, String isprivate, String by) {
        Folder f = new Folder();
        f.cabinet = c;
        f.key = key;
        f.name = name;
        f.isprivate = isprivate;
        f.by = by;
        folders.put(key, f);
        return f;
    }

    private FileEntry file(Folder folder, String key, String name, String isprivate, String by, String upload) {
        FileEntry f = new FileEntry();
        f.folder = folder;
        f.key = key;
        f.name = name;
        f.isprivate = isprivate;
        f.by = by;
        f.upload = upload;
        folder.files.add(f);
        files.put(key, f);
        return f;
    }

    // ------------------------------------------------------------------ video calls

    private JsonObject createRoom(String myKey, String type, String callee, String foruser) {
        boolean toOrguser = type.equals("orguser");
        if ((toOrguser ? orguser(callee) : patientOrMember(callee)) == null) return fail("Unknown user to call.");
        Room r = new Room();
        r.type = toOrguser ? "orguser" : "user";
        r.caller = myKey;
        r.callee = callee;
        r.foruser = foruser;
        String roomname = newKey("room-"), callerKey = "pk-" + UUID.randomUUID();
        r.participants.put(callerKey, "1");
        r.participants.put("pk-" + UUID.randomUUID(), "1"); // the callee's, carried by the push the stand-in does not send
        rooms.put(roomname, r);
        return ok(obj("accesstoken", "vt-" + UUID.randomUUID(), "roomname", roomname, "participationkey", callerKey));
    }

    // ------------------------------------------------------------------ GET content

    String page(String name) {
        JsonObject pg = pages.getAsJsonObject(name);
        if (pg == null) return null;
        String title = s(pg, "title");
        return expand("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + s(pg, "body") + "</p></body></html>");
    }

    String expand(String text) {
        return text.replace("{base}", base);
    }

    private String store(String name, byte[] bytes) {
        String type = URLConnection.guessContentTypeFromName(name);
        String id = String.valueOf(++lastId);
        uploads.put(id, new Upload(name, type == null ? "application/octet-stream" : type, bytes));
        return id;
    }

    private String fileUrl(String id) {
        return "{base}files/" + id + "/" + URLEncoder.encode(uploads.get(id).name(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ------------------------------------------------------------------ lookups and JSON helpers

    private JsonObject orguser(String key) { return find(orgusers, "orguserkey", key); }

    private JsonObject patient(String key) { return find(patients, "userkey", key); }

    private JsonObject patientOrMember(String key) {
        JsonObject p = patient(key);
        if (p != null) return p;
        for (JsonObject pt : patients) {
            for (JsonElement m : members(pt)) if (s(m.getAsJsonObject(), "userkey").equals(key)) return m.getAsJsonObject();
        }
        return null;
    }

    /** Anyone who can be the other side of a chat: an org user, a patient or a core-care member. */
    private JsonObject party(String key) {
        JsonObject u = orguser(key);
        return u != null ? u : patientOrMember(key);
    }

    private static JsonArray members(JsonObject patient) {
        return patient.has("corecareteam") ? patient.getAsJsonObject("corecareteam").getAsJsonArray("members") : new JsonArray();
    }

    private static JsonObject find(List<JsonObject> list, String field, String key) {
        for (JsonObject o : list) if (key != null && s(o, field).equals(key)) return o;
        return null;
    }

    private String newKey(String prefix) { return prefix + (++lastId); }

    private static String[] match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] g = new String[m.groupCount() + 1];
        for (int i = 0; i < g.length; i++) g[i] = m.group(i);
        return g;
    }

    private static int num(String s) { return s.isEmpty() ? 0 : Integer.parseInt(s.trim()); }

    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static void def(JsonObject o, String key, String value) {
        if (!o.has(key)) o.addProperty(key, value);
    }

    /** Copies the named keys that {@code from} has into {@code to}. */
    private static JsonObject copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) if (from.has(k)) to.add(k, from.get(k).deepCopy());
        return to;
    }

    /** Object from key/value pairs (String or JsonElement); null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof JsonElement e) o.add((String) kv[i], e.deepCopy());
            else if (kv[i + 1] != null) o.addProperty((String) kv[i], (String) kv[i + 1]);
        }
        return o;
    }

    static JsonObject ok(JsonObject data) { return obj("status", "1", "data", data); }

    static JsonObject ok(JsonObject data, String message) { return obj("status", "1", "data", data, "message", message); }

    static JsonObject fail(String message) { return obj("status", "0", "errorMessage", message); }
}
