// Stand-in (replacement) for the app's backend, the Ameba and Naver blog services and the
// crash-report receiver, keeping everything in memory, for the tests and the start. JDK 17 only:
//   java stubs/server/AppServer.java [--keystore target/tls/server.p12] [--http-port 80] [--https-port 443]
//     [--token-seconds 3600] [--current-version 2.0] [--ameba-id ameba_user] [--ameba-password ameba_pass]
//     [--naver-id naver_user] [--naver-password naver_pass]
// It listens on 127.0.0.1 (https only when the PKCS12 keystore, password changeit, exists). All the
// app's host names point here (stubs/hosts), so requests are told apart by path only.
// Test hooks (the app never calls them):
//   POST /_test/capture  form hash=<key> [data=<Base64 JPEG>]: one capture report of that upload, with
//                        a picture when data is given -> {"status":"1","captured_cnt":n,"has_picture_cnt":m}
//   POST /_test/upload   form token, extension, data (Base64), [thumbnail (Base64 JPEG)], view_sec,
//                        view_limit, expired_sec, [is_original], [comment, comment_position_num]: a saved
//                        upload -> {"status":"1","hash":..,"file_id":"..","url":..,"expired_date":..}
//   POST /_test/expire_tokens  every current token expires -> {"status":"1","expired":n}
//   GET  /_test/dump     the state as JSON: users, devices, uploads, reports, ameba_entries, naver_posts
// A share link is http://share-host.example/v/KEY, a page linking to the app's VIEW link
// vellenor://view/KEY; /s/KEY is that upload's mosaic JPEG.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.*;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.*;

/**
 * Both servers send every path to handle, which reads the body and then, holding a lock on the
 * class, lets route gather query, urlencoded and multipart fields into name-to-values lists (p
 * takes the first value) and dispatch by path. All state sits in static collections: users, tokens
 * with their expiry times, devices, uploads, reports and blog posts, so a restart loses it. Paths
 * under /api/android/ other than add_user and refresh_token need an unexpired token. A refusal
 * from fail is JSON with status 0 and its code field, sent with HTTP 200.
 */
public class AppServer {
    static final String NO_EXPIRY = "2100-01-01T00:00:00Z"; // past 2038: the app shows no expiry
    static final int PAGE = 20;
    static final SecureRandom RND = new SecureRandom();
    static final Map<String, String> OPT = new HashMap<>();
    static long tokenSeconds;
    static String currentVersion, amebaId, amebaPass, naverId, naverPass;

    static class Upload {
        int fileId, viewSec, viewLimit, expiredSec, isOriginal, commentPos, viewed;
        String key, owner, ext, comment = "";
        byte[] data, thumb;
        boolean saved, removed;
        long created;
        Long expiresAt;                                   // null: no expiry
        List<byte[]> captures = new ArrayList<>();        // a null element is a capture without picture
    }

    static final Set<String> users = new LinkedHashSet<>();
    static final Map<String, String> tokenUser = new HashMap<>();
    static final Map<String, Long> tokenExpiry = new HashMap<>();
    static final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    static final List<Upload> uploads = new ArrayList<>();
    static final List<Object> reports = new ArrayList<>(), ameba = new ArrayList<>(), naver = new ArrayList<>();
    static int nextFileId = 1;

    record Reply(int code, String type, byte[] body) {}

    public static void main(String[] a) throws Exception {
        for (int i = 0; i + 1 < a.length; i += 2) OPT.put(a[i].replaceFirst("^--", ""), a[i + 1]);
        tokenSeconds = Long.parseLong(opt("token-seconds", "3600"));
        currentVersion = opt("current-version", "2.0");
        amebaId = opt("ameba-id", "ameba_user");
        amebaPass = opt("ameba-password", "ameba_pass");
        naverId = opt("naver-id", "naver_user");
        naverPass = opt("naver-password", "naver_pass");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(opt("http-port", "80"))), 50);
        start(http);
        File ks = new File(opt("keystore", "target/tls/server.p12"));
        if (ks.exists()) {
            char[] pw = "changeit".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) { store.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(opt("https-port", "443"))), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            start(https);
        } else {
            System.err.println("AppServer: no keystore at " + ks + ", https is off");
        }
        System.out.println("AppServer ready");
    }

    static String opt(String k, String d) { return OPT.getOrDefault(k, d); }

    static void start(HttpServer s) {
        s.createContext("/", AppServer::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (AppServer.class) { r = route(ex, path, body); }
        } catch (Exception e) {
            e.printStackTrace();
            r = text(500, "error: " + e);
        }
        System.err.println("AppServer: " + ex.getRequestMethod() + " " + path + " " + r.code);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(r.body); }
    }

    static Reply route(HttpExchange ex, String path, byte[] body) throws Exception {
        String ctype = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        Map<String, List<String>> f = new HashMap<>();
        Map<String, Object[]> parts = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), f);
        if (ctype.startsWith("application/x-www-form-urlencoded")) form(new String(body, UTF_8), f);
        if (ctype.startsWith("multipart/form-data")) {
            parts = multipart(body, ctype);
            for (var e : parts.entrySet()) if (e.getValue()[0] == null) put(f, e.getKey(), new String((byte[]) e.getValue()[1], UTF_8));
        }
        if (path.startsWith("/files/")) return download(path.substring(7));
        if (path.startsWith("/v/")) return sharePage(path.substring(3));
        if (path.startsWith("/s/")) return mosaic(path.substring(3));
        String me = tokenUser.get(p(f, "token"));
        if (me != null && tokenExpiry.get(p(f, "token")) < System.currentTimeMillis()) me = null;
        if (path.startsWith("/api/android/") && !path.endsWith("/add_user/") && !path.endsWith("/refresh_token/") && me == null)
            return fail("401", "トークンの有効期限が切れています");
        switch (path) {
            case "/api/android/add_user/": {
                String ucode = rnd(40);
                users.add(ucode);
                String token = newToken(ucode);
                return ok("ucode", ucode, "token", token, "expired", rfc(tokenExpiry.get(token)));
            }
            case "/api/android/refresh_token/": {
                String ucode = p(f, "ucode");
                if (!users.contains(ucode)) return fail("404", "ユーザーが見つかりません");
                String token = newToken(ucode);
                return ok("token", token, "expired", rfc(tokenExpiry.get(token)));
            }
            case "/api/android/save_device_info/": {
                Map<String, String> d = new LinkedHashMap<>();
                d.put("ucode", me);
                for (String k : new TreeSet<>(f.keySet())) d.put(k, p(f, k));
                devices.put(me, d);
                return ok();
            }
            case "/api/android/upload/": {
                Object[] data = parts.get("data"), thumb = parts.get("thumbnail");
                if (data == null || thumb == null) return fail("400", "ファイルがありません");
                if (!hex(digest("SHA-1", (byte[]) data[1])).equalsIgnoreCase(p(f, "hash"))) return fail("400", "ハッシュが一致しません");
                String name = Objects.toString(data[0], "");
                String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "jpg";
                Upload u = newUpload(me, ext, (byte[]) data[1], (byte[]) thumb[1]);
                return ok("file_id", String.valueOf(u.fileId));
            }
            case "/api/android/save_file_info/": {
                Upload u = byId(p(f, "file_id"));
                if (u == null || u.removed || !u.owner.equals(me)) return fail("404", "ファイルが見つかりません");
                settings(u, f);
                return ok("url", shareUrl(u), "expired_date", expiredDate(u));
            }
            case "/api/android/get_file/": return getFile(me, p(f, "hash"), p(f, "view"));
            case "/api/android/put_view_event/": {
                Upload u = byId(p(f, "file_id"));
                if (u == null || u.removed || !u.saved) return fail("404", "ファイルが見つかりません");
                u.viewed++;
                return ok();
            }
            case "/api/android/get_histories/": {
                List<Upload> mine = new ArrayList<>();
                for (Upload u : uploads) if (u.owner.equals(me) && u.saved && !u.removed) mine.add(0, u);
                int offset = Math.max(0, n(p(f, "offset")));
                List<Object> items = new ArrayList<>();
                for (Upload u : mine.subList(Math.min(offset, mine.size()), Math.min(offset + PAGE, mine.size()))) {
                    long left = u.expiresAt == null ? Integer.MAX_VALUE : Math.max(0, (u.expiresAt - System.currentTimeMillis()) / 1000);
                    items.add(map("hash", u.key, "share_url", shareUrl(u), "thumb_data", b64(u.thumb), "extension", u.ext,
                            "expired_date", expiredDate(u), "created", rfc(u.created), "comment", u.comment,
                            "file_id", u.fileId, "view_sec", u.viewSec, "view_limit", u.viewLimit, "is_original", u.isOriginal,
                            "expired_length", (int) Math.min(left, Integer.MAX_VALUE), "viewed_cnt", u.viewed,
                            "comment_position_num", u.commentPos, "captured_cnt", u.captures.size(), "has_picture_cnt", pictures(u)));
                }
                return ok("total", mine.size(), "offset", offset, "items", items);
            }
            case "/api/android/remove_files/": {
                List<Upload> gone = new ArrayList<>();
                List<String> ids = new ArrayList<>(f.getOrDefault("file_ids[]", List.of()));
                for (String id : ids) {
                    Upload u = byId(id);
                    if (u == null || u.removed || !u.owner.equals(me)) return fail("404", "ファイルが見つかりません");
                    gone.add(u);
                }
                if (gone.isEmpty()) return fail("400", "ファイルが指定されていません");
                for (Upload u : gone) u.removed = true;
                return ok();
            }
            case "/captured/": return captured(me, p(f, "hash"));
            case "/app_exeption_receiver/logupdate.php": {
                Map<String, String> r = new LinkedHashMap<>();
                for (String k : new TreeSet<>(f.keySet())) r.put(k, p(f, k));
                String answer = older(p(f, "ver"), currentVersion) ? "fixed" : "new";
                r.put("answer", answer);
                reports.add(r);
                return text(200, answer);
            }
            case "/servlet/_atom/blog/": {
                if (!wsse(ex)) return text(401, "unauthorized");
                byte[] feed = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<service xmlns=\"http://purl.org/atom/ns#\"><link rel=\"service.post\" type=\"application/x.atom+xml\""
                        + " href=\"http://atomblog.ameba.jp/servlet/_atom/blog/post\" title=\"" + amebaId + "\"/></service>").getBytes(UTF_8);
                if (Objects.toString(ex.getRequestHeaders().getFirst("Accept-Encoding"), "").contains("gzip")) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    try (OutputStream z = new java.util.zip.GZIPOutputStream(zipped)) { z.write(feed); }
                    ex.getResponseHeaders().set("Content-Encoding", "gzip");
                    feed = zipped.toByteArray();
                }
                return new Reply(200, "application/x.atom+xml; charset=utf-8", feed);
            }
            case "/servlet/_atom/blog/post": {
                if (!wsse(ex)) return text(401, "unauthorized");
                String x = new String(body, UTF_8);
                ameba.add(map("title", unescape(find(x, "<title[^>]*>(.*?)</title>")),
                        "content", unescape(find(x, "<content[^>]*>(.*?)</content>"))));
                return new Reply(201, "application/x.atom+xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<entry xmlns=\"http://purl.org/atom/ns#\"><id>" + ameba.size() + "</id></entry>").getBytes(UTF_8));
            }
            case "/xmlrpc": return xmlrpc(new String(body, UTF_8));
            case "/_test/capture": {
                Upload u = byKey(p(f, "hash"));
                if (u == null) return fail("404", "ファイルが見つかりません");
                u.captures.add(p(f, "data").isEmpty() ? null : Base64.getMimeDecoder().decode(p(f, "data")));
                return ok("captured_cnt", u.captures.size(), "has_picture_cnt", pictures(u));
            }
            case "/_test/upload": {
                if (me == null) return fail("401", "トークンの有効期限が切れています");
                byte[] thumb = p(f, "thumbnail").isEmpty() ? grayJpeg() : Base64.getMimeDecoder().decode(p(f, "thumbnail"));
                String ext = p(f, "extension").isEmpty() ? "mp4" : p(f, "extension");
                Upload u = newUpload(me, ext, Base64.getMimeDecoder().decode(p(f, "data")), thumb);
                settings(u, f);
                return ok("hash", u.key, "file_id", String.valueOf(u.fileId), "url", shareUrl(u), "expired_date", expiredDate(u));
            }
            case "/_test/expire_tokens": {
                long now = System.currentTimeMillis();
                int count = 0;
                for (var e : tokenExpiry.entrySet()) if (e.getValue() >= now) { e.setValue(now - 1000); count++; }
                return ok("expired", count);
            }
            case "/_test/dump": return dump();
            default: return text(404, "not found");
        }
    }

    // ---- the app's calls ----

    static String newToken(String ucode) {
        String token = rnd(40);
        tokenUser.put(token, ucode);
        tokenExpiry.put(token, System.currentTimeMillis() + tokenSeconds * 1000);
        return token;
    }

    static Upload newUpload(String owner, String ext, byte[] data, byte[] thumb) {
        Upload u = new Upload();
        u.fileId = nextFileId++;
        u.key = rnd(20);
        u.owner = owner;
        u.ext = ext;
        u.data = data;
        u.thumb = thumb;
        u.created = System.currentTimeMillis();
        uploads.add(u);
        return u;
    }

    /** save_file_info's settings: view_sec, view_limit (0 = unlimited), expired_sec (0 or less = none). */
    static void settings(Upload u, Map<String, List<String>> f) {
        u.viewSec = n(p(f, "view_sec"));
        u.viewLimit = n(p(f, "view_limit"));
        u.expiredSec = n(p(f, "expired_sec"));
        u.isOriginal = f.containsKey("is_original") ? n(p(f, "is_original")) : 1;
        u.comment = p(f, "comment");
        u.commentPos = n(p(f, "comment_position_num"));
        u.expiresAt = u.expiredSec > 0 ? System.currentTimeMillis() + u.expiredSec * 1000L : null;
        u.saved = true;
    }

    static Reply getFile(String me, String key, String view) {
        Upload u = byKey(key);
        if (u == null || u.removed || !u.saved) return fail("404", "ファイルが見つかりません");
        if (view.equals("share")) {
            if (!u.owner.equals(me)) return fail("403", "このファイルは表示できません");
            return ok("url", fileUrl(u), "thumb_data", b64(u.thumb));
        }
        if (!view.equals("viewer")) return fail("400", "不正なリクエストです");
        if (u.expiresAt != null && u.expiresAt < System.currentTimeMillis()) return fail("410", "有効期限が切れています");
        if (u.viewLimit > 0 && u.viewed >= u.viewLimit) return fail("403", "閲覧回数の上限に達しました");
        return ok("hash", u.key, "thumb_data", b64(u.thumb), "extension", u.ext, "file_id", "" + u.fileId,
                "view_sec", "" + u.viewSec, "view_limit", "" + u.viewLimit, "is_original", "" + u.isOriginal,
                "expired_date", expiredDate(u), "url", fileUrl(u), "created", rfc(u.created),
                "html", finishPage("閲覧時間が終了しました"), "comment", u.comment, "comment_position_num", "" + u.commentPos);
    }

    static Reply download(String name) {
        Upload u = byKey(name.replaceFirst("\\..*$", ""));
        if (u == null || u.removed) return text(404, "not found");
        return new Reply(200, u.ext.equals("mp4") ? "video/mp4" : "image/jpeg", u.data);
    }

    /** The share link's page: it leads a browser to the app's VIEW link. */
    static Reply sharePage(String key) {
        Upload u = byKey(key);
        if (u == null || u.removed || !u.saved) return text(404, "not found");
        String link = "vellenor://view/" + u.key;
        return new Reply(200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"></head><body>"
                + "<p><a href=\"" + link + "\">" + link + "</a></p></body></html>").getBytes(UTF_8));
    }

    /** The upload's mosaic (the thumbnail the app sent), never the picture itself. */
    static Reply mosaic(String key) {
        Upload u = byKey(key);
        if (u == null || u.removed) return text(404, "not found");
        return new Reply(200, "image/jpeg", u.thumb);
    }

    /** The captured-pictures page: an open-image link per captured picture, the JPEG Base64 in data. */
    static Reply captured(String me, String key) {
        Upload u = byKey(key);
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        if (me == null) h.append("<p>トークンの有効期限が切れています</p>");
        else if (u == null || u.removed || !u.owner.equals(me)) h.append("<p>ファイルが見つかりません</p>");
        else {
            h.append("<p>キャプチャされた画像: ").append(pictures(u)).append("</p>");
            int i = 0;
            for (byte[] pic : u.captures)
                if (pic != null) h.append("<p><a href=\"phantom://open-image/?data=")
                        .append(URLEncoder.encode(b64(pic), UTF_8)).append("\">画像を開く ").append(++i).append("</a></p>");
        }
        return new Reply(200, "text/html; charset=utf-8", h.append("</body></html>").toString().getBytes(UTF_8));
    }

    /**
     * Ameba's X-WSSE: PasswordDigest = Base64(SHA-1(Base64-decoded Nonce + Created + MD5 hex of the password)),
     * with Created (UTC) within five minutes of now.
     */
    static boolean wsse(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("X-WSSE");
        if (h == null) return false;
        Map<String, String> m = new HashMap<>();
        Matcher mt = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(h);
        while (mt.find()) m.put(mt.group(1), mt.group(2));
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.writeBytes(Base64.getDecoder().decode(m.get("Nonce")));
            b.writeBytes((m.get("Created") + hex(digest("MD5", amebaPass.getBytes(UTF_8)))).getBytes(UTF_8));
            return amebaId.equals(m.get("Username"))
                    && Math.abs(Instant.parse(m.get("Created")).toEpochMilli() - System.currentTimeMillis()) < 300000
                    && Base64.getEncoder().encodeToString(digest("SHA-1", b.toByteArray())).equals(m.get("PasswordDigest"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** metaWeblog.newPost(blogid, username, password, {title, description}, publish). */
    static Reply xmlrpc(String x) {
        List<String> s = new ArrayList<>();
        Matcher m = Pattern.compile("<value>\\s*<string>(.*?)</string>\\s*</value>", Pattern.DOTALL).matcher(x);
        while (m.find()) s.add(unescape(m.group(1)));
        String answer;
        if (!find(x, "<methodName>\\s*(.*?)\\s*</methodName>").equals("metaWeblog.newPost")) answer = fault(400, "unknown method");
        else if (s.size() < 3 || !s.get(0).equals(naverId) || !s.get(1).equals(naverId) || !s.get(2).equals(naverPass))
            answer = fault(401, "invalid blog id or API password");
        else {
            naver.add(map("blogid", s.get(0), "title", unescape(member(x, "title")), "description", unescape(member(x, "description"))));
            answer = "<params><param><value><string>" + naver.size() + "</string></value></param></params>";
        }
        return new Reply(200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\"?><methodResponse>" + answer + "</methodResponse>").getBytes(UTF_8));
    }

    static String member(String x, String name) {
        return find(x, "<name>" + name + "</name>\\s*<value>\\s*(?:<string>)?(.*?)(?:</string>)?\\s*</value>");
    }

    static String fault(int code, String msg) {
        return "<fault><value><struct><member><name>faultCode</name><value><int>" + code + "</int></value></member>"
                + "<member><name>faultString</name><value><string>" + msg + "</string></value></member></struct></value></fault>";
    }

    static Reply dump() {
        List<Object> us = new ArrayList<>(), ups = new ArrayList<>();
        for (String ucode : users) us.add(map("ucode", ucode));
        for (Upload u : uploads)
            ups.add(map("file_id", u.fileId, "hash", u.key, "owner", u.owner, "extension", u.ext, "size", u.data.length,
                    "sha1", hex(digest("SHA-1", u.data)), "thumbnail_size", u.thumb.length, "saved", u.saved,
                    "view_sec", u.viewSec, "view_limit", u.viewLimit, "expired_sec", u.expiredSec, "is_original", u.isOriginal,
                    "comment", u.comment, "comment_position_num", u.commentPos, "viewed_cnt", u.viewed, "removed", u.removed,
                    "captured_cnt", u.captures.size(), "has_picture_cnt", pictures(u)));
        return json(map("users", us, "devices", new ArrayList<>(devices.values()), "uploads", ups,
                "reports", reports, "ameba_entries", ameba, "naver_posts", naver));
    }

    // ---- helpers ----

    static Upload byId(String id) {
        for (Upload u : uploads) if (String.valueOf(u.fileId).equals(id)) return u;
        return null;
    }

    static Upload byKey(String key) {
        for (Upload u : uploads) if (u.key.equals(key)) return u;
        return null;
    }

    static int pictures(Upload u) {
        int c = 0;
        for (byte[] p : u.captures) if (p != null) c++;
        return c;
    }

    static String shareUrl(Upload u) { return "http://share-host.example/v/" + u.key; }

    static String fileUrl(Upload u) { return "http://server.example/files/" + u.key + "." + u.ext; }

    static String expiredDate(Upload u) { return u.expiresAt == null ? NO_EXPIRY : rfc(u.expiresAt); }

    /** RFC 3339 in UTC, whole seconds, e.g. 2024-05-01T10:20:30Z (what android.text.format.Time.parse3339 reads). */
    static String rfc(long ms) { return Instant.ofEpochSecond(ms / 1000).toString(); }

    static String finishPage(String msg) {
        return "<html><head><meta charset=\"utf-8\"></head><body style=\"text-align:center;color:#ffffff\"><p>" + msg + "</p></body></html>";
    }

    static boolean older(String ver, String current) {
        try { return Float.parseFloat(ver) < Float.parseFloat(current); } catch (RuntimeException e) { return false; }
    }

    static String rnd(int len) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(abc.charAt(RND.nextInt(abc.length())));
        return sb.toString();
    }

    static byte[] digest(String alg, byte[] b) {
        try { return MessageDigest.getInstance(alg).digest(b); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    static byte[] grayJpeg() throws IOException {
        var img = new java.awt.image.BufferedImage(25, 25, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 25; y++) for (int x = 0; x < 25; x++) img.setRGB(x, y, 0x808080);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", o);
        return o.toByteArray();
    }

    static int n(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    static String p(Map<String, List<String>> f, String k) {
        List<String> v = f.get(k);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    static void put(Map<String, List<String>> f, String k, String v) { f.computeIfAbsent(k, x -> new ArrayList<>()).add(v); }

    static void form(String s, Map<String, List<String>> f) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) put(f, URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    /** name -> {filename (null for a plain field), bytes}. */
    static Map<String, Object[]> multipart(byte[] b, String ctype) {
        String bd = find(ctype, "boundary=\"?([^\";]+)");
        byte[] delim = ("\r\n--" + bd).getBytes(ISO_8859_1);
        Map<String, Object[]> parts = new LinkedHashMap<>();
        int pos = indexOf(b, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 1 >= b.length || b[start] == '-') break;
            start += 2;
            int end = indexOf(b, delim, start), hdr = indexOf(b, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (end < 0 || hdr < 0) break;
            String headers = new String(b, start, hdr - start, UTF_8);
            String file = find(headers, "filename=\"([^\"]*)\"");
            parts.put(find(headers, "[; ]name=\"([^\"]*)\""), new Object[]{headers.contains("filename=") ? file : null,
                    Arrays.copyOfRange(b, hdr + 4, end)});
            pos = end + 2;
        }
        return parts;
    }

    static int indexOf(byte[] b, byte[] w, int from) {
        outer:
        for (int i = from; i <= b.length - w.length; i++) {
            for (int j = 0; j < w.length; j++) if (b[i + j] != w[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String find(String s, String re) {
        Matcher m = Pattern.compile(re, Pattern.DOTALL).matcher(s);
        return m.find() ? m.group(1) : "";
    }

    /** XML/HTML character references: the five XML ones, &nbsp; (Html.escapeHtml writes it) and numeric ones. */
    static String unescape(String s) {
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|amp|quot|apos|nbsp);").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r = switch (e) {
                case "lt" -> "<"; case "gt" -> ">"; case "amp" -> "&"; case "quot" -> "\""; case "apos" -> "'"; case "nbsp" -> "\u00a0";
                default -> new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            };
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        return m.appendTail(sb).toString();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Reply ok(Object... kv) {
        Map<String, Object> m = map("status", "1");
        m.putAll(map(kv));
        return json(m);
    }

    /** Every refusal carries code, reason and html (ViewerActivity reads html on any refusal, 401 included). */
    static Reply fail(String code, String reason) {
        return json(map("status", "0", "code", code, "reason", reason, "html", finishPage(reason)));
    }

    static Reply json(Object o) { return new Reply(200, "application/json; charset=utf-8", js(o).getBytes(UTF_8)); }

    static Reply text(int code, String s) { return new Reply(code, "text/plain; charset=utf-8", s.getBytes(UTF_8)); }

    static String js(Object o) {
        if (o == null) return "null";
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(js(k.toString()) + ":" + js(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object v : c) j.add(js(v));
            return j.toString();
        }
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
