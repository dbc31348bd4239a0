// Replacement backend's endpoints and state: starts from stubs/server/data.json, keeps what the app sends.
package talvavo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import talvavo.server.Server.Req;

/** Answers per caller: who is read from fat, gat, e|m with p, or DID, the way the app sends them. */
public class Api {
    static final String DEFAULT_AVATAR = "http://www.vendor-one.example/images/head_shot.png";
    static final String UPLOADS = "http://www.app-host.example/images/upload/";
    static final String STICKERS = "http://www.app-share.example/images/sticker/";

    private final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
    private final SecureRandom random = new SecureRandom();
    private final File outbox;

    private final Map<String, JsonObject> apps = new LinkedHashMap<>();
    private final Map<String, JsonObject> items = new LinkedHashMap<>();
    private final Map<String, String> itemApp = new HashMap<>();
    private final Map<String, JsonObject> news = new HashMap<>();
    private final JsonArray categories;
    /** Sign-in id -> user (nickname, avatar, credential, verified, code); other callers' profiles by caller. */
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, JsonObject> profiles = new HashMap<>();
    private final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    /** "wall:<app>" and "room:<cid>" -> messages, oldest first. */
    private final Map<String, List<JsonObject>> channels = new HashMap<>();
    private final Map<String, List<JsonObject>> comments = new HashMap<>();
    /** caller|channel -> messages counted as seen. */
    private final Map<String, Integer> seen = new HashMap<>();
    /** "fav:app:<who>:<id>", "fav:item:<who>:<id>", "read:<who>:<msg>", "dl:<app>:<who>". */
    private final Set<String> marks = new HashSet<>();
    private final Map<String, List<JsonObject>> checkins = new HashMap<>();
    private final List<JsonObject> bookings = new ArrayList<>();
    private final List<JsonObject> notices = new ArrayList<>();
    private final Map<String, List<String>> carts = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    /** Push registrations, is-alive replies and feedback, as received. */
    private final List<JsonObject> received = new ArrayList<>();
    private int seq = 9000;

    Api(File data, File dir) throws IOException {
        outbox = new File(dir, "outbox.log");
        JsonObject root = new JsonParser().parse(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        categories = array(root, "categories");
        for (JsonElement e : array(root, "users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(str(u, "id"), user(str(u, "id"), str(u, "password"), str(u, "nickname"), u.get("verified").getAsBoolean()));
        }
        for (JsonElement e : root.getAsJsonArray("apps")) {
            JsonObject entry = e.getAsJsonObject();
            String aid = str(entry.getAsJsonObject("app"), "id");
            apps.put(aid, entry);
            for (JsonElement i : entry.getAsJsonArray("items")) {
                JsonObject item = i.getAsJsonObject();
                items.put(str(item, "item_id"), item);
                itemApp.put(str(item, "item_id"), aid);
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement c : array(item, "comments")) {
                    list.add(c.getAsJsonObject());
                }
                comments.put(str(item, "item_id"), list);
            }
            for (JsonElement n : entry.getAsJsonArray("news")) {
                news.put(str(n.getAsJsonObject(), "news_id"), n.getAsJsonObject());
            }
            for (JsonElement r : array(entry, "rooms")) {
                JsonObject room = copy(r.getAsJsonObject());
                room.addProperty("aid", aid);
                rooms.put(str(room, "cid"), room);
            }
            for (JsonElement n : array(entry, "notices")) {
                JsonObject notice = copy(n.getAsJsonObject());
                notice.addProperty("aid", aid);
                notice.addProperty("who", "");
                notices.add(notice);
            }
        }
    }

    synchronized Object handle(Req r) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (r.path.startsWith("/images/")) {
            byte[] upload = r.path.startsWith("/images/upload/") ? uploads.get(name) : null;
            return upload != null ? upload : Pictures.png(r.path, number(r.get("w"), 0), number(r.get("h"), 0));
        }
        switch (name) {
            case "encrypt.php":
                return encrypt(r);
            case "user_auth.php":
                return userAuth(r);
            case "forgetpwd.php":
                return forgetPassword(r);
            case "qrcode.php":
                return Pictures.qr("http://app-share.example/app_v4.php?id=" + r.get("id"));
            case "":
            case "app_v4.php":
                return sharePage(r);
        }
        String who = caller(r);
        boolean post = "POST".equals(r.method);
        switch (name) {
            case "app.php":
                JsonObject entry = apps.get(r.get("id"));
                return entry == null ? error("No such app") : ok(app(entry, who, true));
            case "app_list.php":
            case "search_app.php":
                return ok(appList(r.get("type"), r.get("keyword"), who));
            case "category.php":
                return ok(categories);
            case "search.php":
                return ok(found(r.get("keyword").toLowerCase(), who));
            case "track.php":
                return ok(found(null, who));
            case "app_news_list.php":
                return apps.containsKey(r.get("app_id")) ? ok(apps.get(r.get("app_id")).get("news")) : error("No such app");
            case "app_news.php":
                return news.containsKey(r.get("news_id")) ? ok(news.get(r.get("news_id"))) : error("No such news");
            case "app_news_cal.php":
                return newsCalendar(r.get("app_id"));
            case "app_item_list.php":
                return itemList(r.get("app_id"), who);
            case "app_item.php":
                return items.containsKey(r.get("item_id")) ? ok(item(r.get("item_id"), who)) : error("No such item");
            case "app_item_comment.php":
                JsonObject list = new JsonObject();
                list.add("comments", comments(r.get("item_id"), 0));
                return ok(list);
            case "app_about.php":
                return apps.containsKey(r.get("app_id")) ? ok(apps.get(r.get("app_id")).get("about")) : error("No such app");
            case "app_booth.php":
                return photobooth(r.get("aid"));
            case "wallpost.php":
                return post ? postMessage(r, who, "wall:" + r.get("aid")) : ok(messages(who, "wall:" + r.get("aid")));
            case "chatroom.php":
            case "clinic_chatroom.php":
                String denied = roomDenied(r.get("cid"), who);
                if (denied != null) {
                    return error(denied);
                }
                return post ? postMessage(r, who, "room:" + r.get("cid")) : ok(messages(who, "room:" + r.get("cid")));
            case "chatroom_list.php":
                return ok(roomList(r.get("aid"), who));
            case "user_center.php":
                return userCenter(who);
            case "isms_isdoctor.php":
                return isDoctor(r.get("aid"), who);
            case "time_available.php":
                return timeAvailable(r.get("item_id"), who);
            case "reserve_record.php":
                return ok(reserveRecord(r.get("aid"), who));
            case "notification_list.php":
                return notificationList(r.get("appdm_id"), who);
            case "cart_number.php":
                return cartNumber(r, who);
            case "cart.php":
                return cartPage(r, who);
            case "checkin_list.php":
                return ok(checkinList(who, r.get("app_id")));
            case "sendfeedback.php":
                return feedback(r);
        }
        if (post) {
            if (who == null) {
                return error("Sign in first");
            }
            switch (name) {
                case "comment.php":
                    return comment(r, who);
                case "checkin.php":
                    return checkIn(r, who);
                case "app_favourite.php":
                    return favourite("app", r.get("app_id"), apps.containsKey(r.get("app_id")), r, who);
                case "item_favourite.php":
                    return favourite("item", r.get("item_id"), items.containsKey(r.get("item_id")), r, who);
                case "nickname.php":
                    return nickname(r.get("nickname").trim(), who);
                case "reset_avatar.php":
                    profile(who).addProperty("avatar", DEFAULT_AVATAR);
                    return ok(new JsonPrimitive(DEFAULT_AVATAR));
                case "avatar.php":
                    String url = upload(r);
                    if (url == null) {
                        return error("No picture");
                    }
                    profile(who).addProperty("avatar", url);
                    return ok(new JsonPrimitive(url));
                case "private_code.php":
                    return privateCode(r.get("app_id"), r.get("code"));
                case "read_notice.php":
                    marks.add("read:" + who + ":" + r.get("msg_id"));
                    return ok(new JsonPrimitive(r.get("msg_id")));
                case "apointment.php":
                    return apointment(r, who);
                case "gcm_register.php":
                case "isalive.php":
                    JsonObject got = copy(r);
                    got.addProperty("who", who);
                    got.addProperty("path", name);
                    received.add(got);
                    return ok(new JsonPrimitive("1"));
            }
        }
        return null;
    }

    // --- accounts

    private JsonObject encrypt(Req r) throws Exception {
        String id = loginId(r);
        JsonObject u = users.get(id);
        if (u == null || !str(u, "credential").equals(credential(id, b64(r.get("p"))))) {
            return auth("error", "102", "Wrong id or password");
        }
        return auth("ok", str(u, "credential"), "");
    }

    private JsonObject userAuth(Req r) throws Exception {
        String mode = r.get("mode");
        if ("1".equals(mode) && (r.p.containsKey("fat") || r.p.containsKey("gat"))) {
            String who = caller(r);
            return mergeCart(r, who, auth("ok", "1", username(who)));
        }
        String id = loginId(r);
        JsonObject u = users.get(id);
        if ("3".equals(mode)) {
            if (id == null || id.isEmpty() || r.get("p").isEmpty()) {
                return auth("error", "105", "Enter an id and a password");
            }
            if (u != null) {
                return auth("error", "103", "This id is already registered");
            }
            String nick = r.get("u").isEmpty() ? id : r.get("u");
            users.put(id, user(id, r.get("p"), nick, false));
            sendCode(id);
            return auth("ok", "1", "A verification code was sent to " + id);
        }
        String password = "1".equals(mode) ? r.get("p") : credential(id, b64(r.get("p")));
        if (u == null || !str(u, "credential").equals(password)) {
            return auth("error", "102", "Wrong id or password");
        }
        switch (mode) {
            case "1":
                if (!u.get("verified").getAsBoolean()) {
                    return auth("ok", "2", username("u:" + id));
                }
                return mergeCart(r, "u:" + id, auth("ok", "1", username("u:" + id)));
            case "2":
                if (!str(u, "code").equals(r.get("code"))) {
                    return auth("error", "104", "Wrong verification code");
                }
                u.addProperty("verified", true);
                return auth("ok", "1", username("u:" + id));
            case "4":
                sendCode(id);
                JsonObject resent = auth("ok", "", "A new verification code was sent to " + id);
                resent.add("result", new JsonArray());
                return resent;
        }
        return auth("error", "100", "Unknown mode");
    }

    /** vendor.example's lost-password page: a new password goes to the id's outbox. */
    private String forgetPassword(Req r) throws Exception {
        String id = r.get("id").trim();
        String text = "<p>Enter your e-mail or phone; a new password will be sent to it.</p>";
        if (users.containsKey(id)) {
            String password = Integer.toString(100000 + random.nextInt(900000));
            users.get(id).addProperty("credential", credential(id, password));
            send(id, "Your new password is " + password);
            text = "<p>A new password was sent to " + html(id) + ".</p>";
        } else if (!id.isEmpty()) {
            text = "<p>" + html(id) + " is not registered.</p>" + text;
        }
        return page("Lost password", text + "<form method=\"get\"><input name=\"id\"/><input type=\"submit\" value=\"Send\"/></form>");
    }

    private void sendCode(String id) throws IOException {
        String code = Integer.toString(1000 + random.nextInt(9000));
        users.get(id).addProperty("code", code);
        send(id, "Your verification code is " + code);
    }

    /** Stands in for mail and SMS: one line per message in target/server/outbox.log. */
    private void send(String to, String text) throws IOException {
        try (Writer w = new FileWriter(outbox, true)) {
            w.write(to + "\t" + text + "\n");
        }
        System.out.println("outbox: " + to + ": " + text);
    }

    private JsonObject user(String id, String password, String nick, boolean verified) {
        JsonObject u = new JsonObject();
        u.addProperty("nickname", nick);
        u.addProperty("avatar", DEFAULT_AVATAR);
        u.addProperty("credential", credential(id, password));
        u.addProperty("verified", verified);
        return u;
    }

    private static String credential(String id, String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((id + ":" + password).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) {
        try {
            return new String(Base64.getUrlDecoder().decode(s.trim().replace('+', '-').replace('/', '_')), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Server.Status(400, "Bad base64: " + s);
        }
    }

    private static String loginId(Req r) {
        String e = r.p.containsKey("e") ? r.get("e") : r.p.get("m");
        return e == null ? null : b64(e);
    }

    /** The caller: a signed-in user (a wrong credential is a 401), a Facebook or Google token, a device, or null. */
    String caller(Req r) {
        String who = null;
        if (r.p.containsKey("fat")) {
            who = "fb:" + r.get("fat");
        } else if (r.p.containsKey("gat")) {
            who = "g:" + r.get("gat");
        } else if (loginId(r) != null) {
            JsonObject u = users.get(loginId(r));
            if (u == null || !str(u, "credential").equals(r.get("p"))) {
                throw new Server.Status(401, "Sign in again");
            }
            who = "u:" + loginId(r);
        } else if (r.p.containsKey("DID")) {
            who = "d:" + r.get("DID");
            if (!r.get("nickname").isEmpty()) {
                profile(who).addProperty("nickname", r.get("nickname"));
            }
        }
        return who;
    }

    private JsonObject profile(String who) {
        if (who.startsWith("u:")) {
            return users.get(who.substring(2));
        }
        JsonObject p = profiles.get(who);
        if (p == null) {
            p = new JsonObject();
            p.addProperty("nickname", who.startsWith("fb:") ? "Facebook user" : who.startsWith("g:") ? "Google user" : "Guest");
            p.addProperty("avatar", DEFAULT_AVATAR);
            profiles.put(who, p);
        }
        return p;
    }

    private String nick(String who) {
        return str(profile(who), "nickname");
    }

    private String username(String who) {
        JsonObject name = new JsonObject();
        name.addProperty("username", nick(who));
        return name.toString();
    }

    private JsonObject userCenter(String who) {
        if (who == null) {
            return error("Sign in first");
        }
        boolean doctor = false;
        for (String aid : apps.keySet()) {
            doctor |= isDoctorOf(who, aid);
        }
        JsonObject info = new JsonObject();
        info.addProperty("username", nick(who));
        info.addProperty("avatar", str(profile(who), "avatar"));
        info.addProperty("isDoctor", doctor);
        info.addProperty("cid", "");
        return ok(info);
    }

    private JsonObject nickname(String nick, String who) {
        if (nick.isEmpty()) {
            return error("Enter a nickname");
        }
        profile(who).addProperty("nickname", nick);
        return ok(new JsonPrimitive(nick));
    }

    // --- apps, news, items

    private JsonObject app(JsonObject entry, String who, boolean synced) {
        JsonObject a = copy(entry.getAsJsonObject("app"));
        String aid = str(a, "id");
        if (synced && who != null) {
            marks.add("dl:" + aid + ":" + who);
        }
        int downloads = number(str(a, "download"), 0);
        for (String mark : marks) {
            downloads += mark.startsWith("dl:" + aid + ":") ? 1 : 0;
        }
        a.addProperty("download", Integer.toString(downloads));
        a.addProperty("isfav", marks.contains("fav:app:" + who + ":" + aid) ? "1" : "0");
        a.addProperty("session_id", "S" + credential(String.valueOf(who), aid).substring(0, 16));
        a.addProperty("item_number", entry.getAsJsonArray("items").size());
        JsonObject layout = copy(a.getAsJsonObject("app_layout"));
        JsonArray tabs = new JsonArray();
        for (JsonElement t : layout.getAsJsonArray("layout")) {
            JsonObject tab = copy(t.getAsJsonObject());
            String channel = "WALLPOST".equals(str(tab, "tab_id")) ? "wall:" + aid
                    : "QNA".equals(str(tab, "tab_id")) ? "room:" + str(tab, "cid") : null;
            tab.addProperty("unread", channel == null || !synced ? "0" : Integer.toString(unread(who, channel, true)));
            tabs.add(tab);
        }
        layout.add("layout", tabs);
        a.add("app_layout", layout);
        return a;
    }

    private JsonArray appList(String type, String keyword, String who) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject entry : apps.values()) {
            JsonObject a = app(entry, who, false);
            if (("favourite".equals(type) && !"1".equals(str(a, "isfav")))
                    || !(str(a, "appname") + " " + str(a, "app_desc")).toLowerCase().contains(keyword.toLowerCase())) {
                continue;
            }
            list.add(a);
        }
        final String key = "hotest".equals(type) ? "download" : "postdate";
        Collections.sort(list, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return "download".equals(key) ? number(str(b, key), 0) - number(str(a, key), 0) : str(b, key).compareTo(str(a, key));
            }
        });
        JsonArray out = new JsonArray();
        for (JsonObject a : list) {
            out.add(a);
        }
        return out;
    }

    /** Items matching the keyword, or the caller's favourite apps and items (keyword null), in the store's shapes. */
    private JsonObject found(String keyword, String who) {
        JsonObject res = new JsonObject();
        if (keyword == null) {
            res.add("app_list", appList("favourite", "", who));
        }
        JsonArray list = new JsonArray();
        for (JsonObject item : items.values()) {
            String id = str(item, "item_id");
            boolean fav = marks.contains("fav:item:" + who + ":" + id);
            if (keyword == null ? !fav : !(str(item, "name") + " " + str(item, "short_description")).toLowerCase().contains(keyword)) {
                continue;
            }
            JsonObject a = pick(item, "item_id", "name", "short_description", "price", "end_time", "category", "youtube");
            a.addProperty("auction_type", str(item, "type"));
            a.addProperty("favorite", fav ? "1" : "0");
            a.addProperty("small_image", array(item, "small_image").size() > 0
                    ? str(array(item, "small_image").get(0).getAsJsonObject(), "image") : str(item, "big_image"));
            a.addProperty("app_id", itemApp.get(id));
            a.addProperty("appname", str(apps.get(itemApp.get(id)).getAsJsonObject("app"), "appname"));
            JsonArray tabs = apps.get(itemApp.get(id)).getAsJsonObject("app").getAsJsonObject("app_layout").getAsJsonArray("layout");
            for (int lid = tabs.size() - 1; lid >= 0; lid--) {
                if (str(tabs.get(lid).getAsJsonObject(), "tab_id").matches("INFO|ITEMS.*|GRID")) {
                    a.addProperty("layout_id", Integer.toString(lid));
                }
            }
            list.add(a);
        }
        res.add("item_list", list);
        return res;
    }

    private JsonObject itemList(String aid, String who) {
        JsonObject entry = apps.get(aid);
        if (entry == null) {
            return error("No such app");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : entry.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject i = pick(item, "item_id", "type", "name", "short_description", "category", "price", "end_time",
                    "postdate", "big_image", "youtube");
            i.addProperty("favorite", marks.contains("fav:item:" + who + ":" + str(item, "item_id")) ? "1" : "0");
            list.add(i);
        }
        JsonObject res = new JsonObject();
        res.add("category_list", entry.get("category_list"));
        res.add("item_list", list);
        return ok(res);
    }

    private JsonObject item(String id, String who) {
        JsonObject item = copy(items.get(id));
        item.addProperty("favorite", marks.contains("fav:item:" + who + ":" + id) ? "1" : "0");
        item.addProperty("isDoctor", "8".equals(str(item, "type")) ? "1" : "0");
        if (!item.has("youtube")) {
            item.add("youtube", pick(new JsonObject(), "url", "thumb"));
        }
        int total = comments.get(id).size();
        item.add("comments", comments(id, 3));
        item.addProperty("more_comment", Integer.toString(Math.max(0, total - 3)));
        item.remove("timeslot");
        item.remove("days");
        return item;
    }

    /** The item's comments, oldest first; the last {@code last} of them when it is above 0. */
    private JsonArray comments(String itemId, int last) {
        JsonArray out = new JsonArray();
        List<JsonObject> list = comments.containsKey(itemId) ? comments.get(itemId) : new ArrayList<JsonObject>();
        for (JsonObject c : list.subList(last > 0 ? Math.max(0, list.size() - last) : 0, list.size())) {
            JsonObject view = pick(c, "comment", "post_time", "name", "avatar");
            if (c.has("who")) {
                view.addProperty("name", nick(str(c, "who")));
                view.addProperty("avatar", str(profile(str(c, "who")), "avatar"));
            }
            out.add(view);
        }
        return out;
    }

    private JsonObject comment(Req r, String who) {
        if (!comments.containsKey(r.get("item_id"))) {
            return error("No such item");
        }
        if (r.get("comment").trim().isEmpty()) {
            return error("Empty comment");
        }
        JsonObject c = new JsonObject();
        c.addProperty("who", who);
        c.addProperty("comment", r.get("comment"));
        c.addProperty("post_time", time.format(new Date()));
        comments.get(r.get("item_id")).add(c);
        return ok(new JsonPrimitive(str(c, "post_time")));
    }

    private JsonObject favourite(String kind, String id, boolean exists, Req r, String who) {
        if (!exists) {
            return error("No such " + kind);
        }
        String mark = "fav:" + kind + ":" + who + ":" + id;
        if ("1".equals(r.get("favourite"))) {
            marks.add(mark);
        } else {
            marks.remove(mark);
        }
        return ok(new JsonPrimitive(r.get("favourite")));
    }

    private JsonObject privateCode(String aid, String code) {
        JsonObject entry = apps.get(aid);
        if (entry == null || !str(entry, "password").equals(code)) {
            return error("Wrong password");
        }
        return ok(new JsonPrimitive(code));
    }

    private JsonObject photobooth(String aid) {
        if (!apps.containsKey(aid)) {
            return error("No such app");
        }
        JsonArray frames = new JsonArray();
        for (JsonElement url : array(apps.get(aid), "photobooth")) {
            JsonObject frame = new JsonObject();
            frame.add("Android", url);
            frames.add(frame);
        }
        return ok(frames);
    }

    // --- wall and chat rooms

    private JsonArray messages(String who, String channel) {
        JsonArray out = new JsonArray();
        for (JsonObject m : channel(channel)) {
            JsonObject view = pick(m, "id", "msg_type", "msg", "timestamp", "media");
            view.addProperty("name", nick(str(m, "who")));
            view.addProperty("avatar", str(profile(str(m, "who")), "avatar"));
            view.addProperty("isMe", str(m, "who").equals(who) ? "1" : "0");
            out.add(view);
        }
        seen.put(who + "|" + channel, channel(channel).size());
        return out;
    }

    private JsonObject postMessage(Req r, String who, String channel) {
        if (who == null) {
            return error("Sign in first");
        }
        if (channel.startsWith("wall:")) {
            JsonObject entry = apps.get(r.get("aid"));
            if (entry == null) {
                return error("No such app");
            }
            if (who.startsWith("d:") && !"1".equals(str(entry.getAsJsonObject("app"), "anonymous_comment"))) {
                return error("Sign in to post here");
            }
        }
        JsonObject m = new JsonObject();
        m.addProperty("id", Integer.toString(++seq));
        m.addProperty("who", who);
        m.addProperty("timestamp", time.format(new Date()));
        String type = r.get("msg_type").isEmpty() ? "1" : r.get("msg_type");
        String url = upload(r);
        JsonObject media = new JsonObject();
        if (url != null) {
            type = "2";
            media.addProperty("image", url);
            media.addProperty("thumb", url);
        } else if ("3".equals(type)) {
            media.addProperty("image", STICKERS + r.get("msg") + ".png");
            media.addProperty("thumb", STICKERS + r.get("msg") + ".png");
        } else if (r.get("msg").trim().isEmpty()) {
            return error("Empty message");
        }
        m.addProperty("msg_type", type);
        // Emoticons typed as "(emotionN)" come back as the app's inline images.
        m.addProperty("msg", "2".equals(type) ? "" : r.get("msg").replaceAll("\\(emotion([0-9]+)\\)", "<img src=\"emotion$1\"/>"));
        m.add("media", media);
        channel(channel).add(m);
        return ok(new JsonPrimitive(str(m, "id")));
    }

    private List<JsonObject> channel(String name) {
        List<JsonObject> list = channels.get(name);
        if (list == null) {
            list = new ArrayList<>();
            channels.put(name, list);
        }
        return list;
    }

    /** Others' messages the caller has not yet been counted for; counting moves the mark when asked. */
    private int unread(String who, String channel, boolean count) {
        List<JsonObject> list = channel(channel);
        int from = seen.containsKey(who + "|" + channel) ? seen.get(who + "|" + channel) : 0;
        int n = 0;
        for (JsonObject m : list.subList(Math.min(from, list.size()), list.size())) {
            n += str(m, "who").equals(who) ? 0 : 1;
        }
        if (count) {
            seen.put(who + "|" + channel, list.size());
        }
        return n;
    }

    /** A patient's room is open to that patient and the clinic's doctors. */
    private String roomDenied(String cid, String who) {
        JsonObject room = rooms.get(cid);
        if (room == null) {
            return "No such chat room";
        }
        if (room.has("patient") && !str(room, "patient").equals(who) && !isDoctorOf(who, str(room, "aid"))) {
            return "This chat room is private";
        }
        return null;
    }

    private JsonArray roomList(String aid, String who) {
        boolean doctor = isDoctorOf(who, aid);
        JsonArray out = new JsonArray();
        for (JsonObject room : rooms.values()) {
            if (!str(room, "aid").equals(aid) || room.has("patient") != doctor) {
                continue;
            }
            JsonObject view = pick(room, "cid", "title", "thumb");
            if (doctor) {
                view.addProperty("title", nick(str(room, "patient")));
                view.addProperty("thumb", str(profile(str(room, "patient")), "avatar"));
            }
            List<JsonObject> messages = channel("room:" + str(room, "cid"));
            JsonObject last = messages.isEmpty() ? new JsonObject() : messages.get(messages.size() - 1);
            String type = str(last, "msg_type");
            view.addProperty("last_msg", "2".equals(type) ? "[picture]" : "3".equals(type) ? "[sticker]" : str(last, "msg"));
            view.addProperty("last_timestamp", str(last, "timestamp"));
            view.addProperty("unreadmsg", Integer.toString(unread(who, "room:" + str(room, "cid"), false)));
            out.add(view);
        }
        return out;
    }

    // --- clinic

    private boolean isDoctorOf(String who, String aid) {
        JsonObject entry = apps.get(aid);
        if (entry == null || who == null || !who.startsWith("u:")) {
            return false;
        }
        for (JsonElement d : array(entry, "doctors")) {
            if (d.getAsString().equals(who.substring(2))) {
                return true;
            }
        }
        return false;
    }

    /** Doctors get "1"; a patient gets "0" and the id of a room of their own with the clinic, made on first call. */
    private JsonObject isDoctor(String aid, String who) {
        JsonObject entry = apps.get(aid);
        if (entry == null || !"CLINIC".equals(str(entry.getAsJsonObject("app"), "type"))) {
            return error("Not a clinic");
        }
        if (who == null) {
            return error("Sign in first");
        }
        JsonObject res = ok(new JsonPrimitive(isDoctorOf(who, aid) ? "1" : "0"));
        res.addProperty("comment", "");
        if (!isDoctorOf(who, aid)) {
            for (JsonObject room : rooms.values()) {
                if (aid.equals(str(room, "aid")) && who.equals(str(room, "patient"))) {
                    res.addProperty("comment", str(room, "cid"));
                }
            }
            if (str(res, "comment").isEmpty()) {
                JsonObject room = new JsonObject();
                room.addProperty("cid", Integer.toString(++seq));
                room.addProperty("aid", aid);
                room.addProperty("patient", who);
                rooms.put(str(room, "cid"), room);
                res.addProperty("comment", str(room, "cid"));
            }
        }
        return res;
    }

    /** From tomorrow on, the item's days of its timeslots: available when nobody booked, isMe when the caller did. */
    private JsonObject timeAvailable(String itemId, String who) {
        JsonObject item = items.get(itemId);
        if (item == null || array(item, "timeslot").size() == 0) {
            return error("This item takes no appointments");
        }
        JsonArray days = new JsonArray();
        Calendar c = Calendar.getInstance();
        for (int d = 0; d < number(str(item, "days"), 7); d++) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            JsonObject date = new JsonObject();
            date.addProperty("date", day.format(c.getTime()));
            JsonArray slots = new JsonArray();
            for (JsonElement t : array(item, "timeslot")) {
                JsonObject booking = booking(itemId, str(date, "date"), t.getAsString());
                JsonObject slot = new JsonObject();
                slot.add("time", t);
                slot.addProperty("available", booking == null ? "1" : "0");
                slot.addProperty("isMe", booking != null && str(booking, "who").equals(who) ? "1" : "0");
                slots.add(slot);
            }
            date.add("timeslot", slots);
            days.add(date);
        }
        return ok(days);
    }

    private JsonObject booking(String itemId, String date, String at) {
        for (JsonObject b : bookings) {
            if (str(b, "item_id").equals(itemId) && str(b, "date").equals(date) && str(b, "time").equals(at)) {
                return b;
            }
        }
        return null;
    }

    private JsonObject apointment(Req r, String who) throws Exception {
        String itemId = r.get("item_id");
        JsonObject booking = booking(itemId, r.get("date"), r.get("time"));
        String doctor = items.containsKey(itemId) ? str(items.get(itemId), "name") : "";
        String when = r.get("date") + " " + r.get("time");
        if ("1".equals(r.get("cancel"))) {
            if (booking == null || !str(booking, "who").equals(who)) {
                return error("You have no appointment at " + when);
            }
            bookings.remove(booking);
            notice(itemApp.get(itemId), who, "Your appointment with " + doctor + " at " + when + " is cancelled.");
            return ok(new JsonPrimitive(when));
        }
        if (booking != null) {
            return error("This time is taken");
        }
        JsonObject slots = timeAvailable(itemId, who);
        if (!"OK".equals(str(slots, "status"))) {
            return slots;
        }
        boolean offered = false;
        for (JsonElement d : slots.getAsJsonArray("result")) {
            for (JsonElement t : d.getAsJsonObject().getAsJsonArray("timeslot")) {
                offered |= str(d.getAsJsonObject(), "date").equals(r.get("date")) && str(t.getAsJsonObject(), "time").equals(r.get("time"));
            }
        }
        if (!offered) {
            return error("No appointments at " + when);
        }
        JsonObject b = pick(copy(r), "item_id", "date", "time", "reason");
        b.addProperty("who", who);
        bookings.add(b);
        notice(itemApp.get(itemId), who, "Your appointment with " + doctor + " at " + when + " is booked.");
        return ok(new JsonPrimitive(when));
    }

    private void notice(String aid, String who, String message) {
        JsonObject n = new JsonObject();
        n.addProperty("msg_id", Integer.toString(++seq));
        n.addProperty("message", message);
        n.addProperty("post_date", time.format(new Date()));
        n.addProperty("aid", aid);
        n.addProperty("who", who);
        notices.add(n);
    }

    private JsonArray reserveRecord(String aid, String who) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject b : bookings) {
            if (str(b, "who").equals(who) && aid.equals(itemApp.get(str(b, "item_id")))) {
                mine.add(b);
            }
        }
        Collections.sort(mine, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return (str(a, "date") + str(a, "time")).compareTo(str(b, "date") + str(b, "time"));
            }
        });
        JsonArray out = new JsonArray();
        for (JsonObject b : mine) {
            JsonObject record = pick(b, "date", "time", "reason");
            record.addProperty("doctorID", str(b, "item_id"));
            record.addProperty("doctorName", str(items.get(str(b, "item_id")), "name"));
            out.add(record);
        }
        return out;
    }

    private JsonObject notificationList(String aid, String who) {
        JsonArray list = new JsonArray();
        for (int i = notices.size() - 1; i >= 0; i--) {
            JsonObject n = notices.get(i);
            if (str(n, "aid").equals(aid) && (str(n, "who").isEmpty() || str(n, "who").equals(who))) {
                JsonObject view = pick(n, "msg_id", "message", "post_date");
                view.addProperty("read", marks.contains("read:" + who + ":" + str(n, "msg_id")) ? "1" : "0");
                list.add(view);
            }
        }
        JsonObject res = new JsonObject();
        res.add("list", list);
        return ok(res);
    }

    // --- cart, check-ins, feedback

    /** Signed-in callers own their cart; everyone else's cart is the session's (sid). */
    private String cartOwner(Req r, String who) {
        return who != null && !who.startsWith("d:") ? who : "sid:" + r.get("sid");
    }

    /** A sign-in takes over the session's guest cart; the answer then redirects to that cart, signed in. */
    private JsonObject mergeCart(Req r, String who, JsonObject answer) {
        List<String> guest = carts.remove("sid:" + r.get("sid"));
        if (guest != null && !guest.isEmpty()) {
            cart(who).addAll(guest);
            StringBuilder link = new StringBuilder(str(apps.get(itemApp.get(guest.get(0))).getAsJsonObject("app"), "cart_link"));
            for (String key : new String[] {"fat", "gat", "e", "m", "p"}) {
                if (r.p.containsKey(key)) {
                    link.append('&').append(key).append('=').append(r.get(key));
                }
            }
            answer.addProperty("redirect", link + "&sid=" + r.get("sid"));
        }
        return answer;
    }

    private List<String> cart(String owner) {
        if (!carts.containsKey(owner)) {
            carts.put(owner, new ArrayList<String>());
        }
        return carts.get(owner);
    }

    private JsonObject cartNumber(Req r, String who) {
        int n = 0;
        for (String id : cart(cartOwner(r, who))) {
            n += r.get("appdm_id").equals(itemApp.get(id)) ? 1 : 0;
        }
        return ok(new JsonPrimitive(Integer.toString(n)));
    }

    /** The cart web page (app.cart_link): add=<item> puts an item in, remove=<item> takes one out. */
    private String cartPage(Req r, String who) {
        List<String> cart = cart(cartOwner(r, who));
        if (items.containsKey(r.get("add"))) {
            cart.add(r.get("add"));
        }
        cart.remove(r.get("remove"));
        StringBuilder rows = new StringBuilder();
        int total = 0;
        for (String id : cart) {
            if (r.get("appdm_id").equals(itemApp.get(id))) {
                JsonObject item = items.get(id);
                total += number(str(item, "price"), 0);
                rows.append("<li>").append(html(str(item, "name"))).append(" ").append(html(str(item, "price")))
                        .append("</li>");
            }
        }
        String signIn = who != null && !who.startsWith("d:") ? ""
                : "<p><a href=\"https://auth.example/m3/user_auth.php\">Sign in to check out</a></p>";
        return page("Shopping cart", (rows.length() == 0 ? "<p>Your cart is empty.</p>"
                : "<ul>" + rows + "</ul><p>Total: " + total + "</p>") + signIn);
    }

    private JsonObject checkIn(Req r, String who) {
        if (!apps.containsKey(r.get("app_id"))) {
            return error("No such app");
        }
        JsonObject c = pick(copy(r), "lat", "lng");
        c.addProperty("postdate", time.format(new Date()));
        checkins(who, r.get("app_id")).add(c);
        return ok(new JsonPrimitive("Checked in at " + str(c, "postdate")));
    }

    private JsonArray checkinList(String who, String aid) {
        JsonArray out = new JsonArray();
        for (JsonObject c : checkins(who, aid)) {
            out.add(c);
        }
        return out;
    }

    private List<JsonObject> checkins(String who, String aid) {
        if (!checkins.containsKey(who + "|" + aid)) {
            checkins.put(who + "|" + aid, new ArrayList<JsonObject>());
        }
        return checkins.get(who + "|" + aid);
    }

    private JsonObject feedback(Req r) {
        if (!r.files.containsKey("upload")) {
            throw new Server.Status(400, "No screenshot");
        }
        JsonObject got = copy(r);
        got.addProperty("path", "sendfeedback.php");
        got.addProperty("screenshot", String.valueOf(upload(r)));
        received.add(got);
        return ok(new JsonPrimitive("Thank you"));
    }

    /** Keeps the file part "upload" and returns its address, or null when there is none. */
    private String upload(Req r) {
        byte[] bytes = r.files.get("upload");
        if (bytes == null) {
            return null;
        }
        String name = ++seq + (bytes.length > 0 && bytes[0] == (byte) 0xFF ? ".jpg" : ".png");
        uploads.put(name, bytes);
        return UPLOADS + name;
    }

    // --- web pages

    private String sharePage(Req r) {
        JsonObject entry = apps.get(r.p.containsKey("a") ? r.get("a") : r.get("id"));
        if (entry == null) {
            return null;
        }
        JsonObject app = entry.getAsJsonObject("app");
        String text = "<p>" + html(str(app, "app_desc")) + "</p>";
        if (news.containsKey(r.get("nid"))) {
            text += "<h2>" + html(str(news.get(r.get("nid")), "title")) + "</h2><p>" + html(str(news.get(r.get("nid")), "description")) + "</p>";
        }
        return page(str(app, "appname"), text);
    }

    private Object newsCalendar(String aid) {
        if (!apps.containsKey(aid)) {
            return null;
        }
        StringBuilder rows = new StringBuilder();
        for (JsonElement e : apps.get(aid).getAsJsonArray("news")) {
            JsonObject n = e.getAsJsonObject();
            if (!str(n, "start_date").isEmpty()) {
                rows.append("<li><a href=\"javascript:app.onNewsSelected('").append(str(n, "news_id")).append("')\">")
                        .append(html(str(n, "start_date") + " - " + str(n, "end_date") + ": " + str(n, "title"))).append("</a></li>");
            }
        }
        return page("Calendar", "<ul>" + rows + "</ul>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
                + html(title) + "</h1>" + body + "</body></html>";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // --- JSON helpers

    static JsonObject ok(JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        o.add("result", result);
        return o;
    }

    static JsonObject error(String message) {
        return auth("ERROR", message, message);
    }

    private static JsonObject auth(String status, String result, String comment) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("result", result);
        o.addProperty("comment", comment);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static JsonObject copy(JsonObject o) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            c.add(e.getKey(), e.getValue());
        }
        return c;
    }

    private static JsonObject copy(Req r) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, String> e : r.p.entrySet()) {
            c.addProperty(e.getKey(), e.getValue());
        }
        return c;
    }

    /** The given keys of o, with "" for those it lacks (objects such as youtube and media are kept as they are). */
    private static JsonObject pick(JsonObject o, String... keys) {
        JsonObject c = new JsonObject();
        for (String k : keys) {
            if (o.has(k) && !o.get(k).isJsonPrimitive()) {
                c.add(k, o.get(k));
            } else if (!"youtube".equals(k) && !"media".equals(k)) {
                c.addProperty(k, str(o, k));
            }
        }
        return c;
    }
}
