// Stand-in for the anime web sites and JSON feeds that the app reads (they can't be reached here): one JDK
// HttpServer that makes every list, search, detail, episode and source page, every JSON feed, image and video
// file of each site family from a catalog JSON file that it is given. Pages: Pages.java. Start it alone with
// `java -cp <classes and gson> standin.SiteServer <catalog.json> [port]`.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class SiteServer {
    public static final int DEFAULT_PORT = 18731;
    /** Family of each item type code (the app's flags 0..18), as the JSON feeds give it in "type". */
    static final List<String> TYPES = List.of("op", "ah", "tc", "ta", "jp", "bt", "avn", "anv", "af", "az", "s9",
            "ax", "yt", "m4", "vg", "tr", "bil", "bat", "sh");
    static final int VIDEO_SIZE = 64 * 1024;

    static class Ep {
        String name, video;
        int num;
    }

    static class Title {
        String fam, slug, name, desc, genre, year, views, image, cover;
        int code;
        final List<Ep> eps = new ArrayList<>();
        final List<String> seasonNames = new ArrayList<>();
        final List<Integer> seasonStarts = new ArrayList<>();
        final List<String> feeds = new ArrayList<>();
    }

    final List<Title> titles = new ArrayList<>();
    /** Football matches of the World Cup schedule page: date, time, team1, team2, goal, table, channel. */
    final List<Map<String, String>> matches = new ArrayList<>();
    final int pageSize;
    /** Whether any title names the JSON feeds it is in (else every title is in every feed). */
    boolean feedsNamed;
    private final HttpServer server;

    SiteServer(int port, Reader catalog) throws IOException {
        JsonObject root = JsonParser.parseReader(catalog).getAsJsonObject();
        pageSize = root.has("pageSize") ? root.get("pageSize").getAsInt() : 4;
        for (JsonElement el : root.getAsJsonArray("titles")) {
            JsonObject o = el.getAsJsonObject();
            Title t = new Title();
            t.fam = str(o, "family", "ah");
            if (!TYPES.contains(t.fam) && o.has("type")) {
                t.fam = TYPES.get(o.get("type").getAsInt());
            }
            t.code = 1000 + titles.size();
            t.name = str(o, "name", "Title " + t.code);
            t.slug = str(o, "id", t.fam + "-" + t.code);
            t.desc = str(o, "description", t.name);
            t.genre = str(o, "genre", "Anime");
            t.year = str(o, "year", "2018");
            t.views = str(o, "views", "100");
            t.image = str(o, "image", t.slug + ".png");
            t.cover = str(o, "cover", t.slug + "-cover.png");
            if (o.has("feeds")) {
                for (JsonElement f : o.getAsJsonArray("feeds")) {
                    t.feeds.add(f.getAsString());
                }
                feedsNamed = true;
            }
            JsonArray seasons = o.has("seasons") ? o.getAsJsonArray("seasons") : null;
            if (seasons == null) {
                seasons = new JsonArray();
                JsonObject one = new JsonObject();
                one.add("episodes", o.has("episodes") ? o.getAsJsonArray("episodes") : new JsonArray());
                seasons.add(one);
            }
            for (JsonElement s : seasons) {
                JsonObject so = s.getAsJsonObject();
                t.seasonNames.add(str(so, "name", "Season " + (t.seasonNames.size() + 1)));
                t.seasonStarts.add(t.eps.size());
                for (JsonElement e : so.getAsJsonArray("episodes")) {
                    Ep ep = new Ep();
                    ep.num = t.eps.size() + 1;
                    JsonObject eo = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                    ep.name = str(eo, "name", "Tập " + ep.num);
                    ep.video = str(eo, "video", t.slug + "-" + ep.num + ".mp4");
                    t.eps.add(ep);
                }
            }
            if (t.eps.isEmpty()) {
                Ep ep = new Ep();
                ep.num = 1;
                ep.name = "Full";
                ep.video = t.slug + "-1.mp4";
                t.eps.add(ep);
            }
            titles.add(t);
        }
        if (root.has("matches")) {
            for (JsonElement el : root.getAsJsonArray("matches")) {
                Map<String, String> m = new LinkedHashMap<>();
                for (String k : new String[]{"date", "time", "team1", "team2", "goal", "table", "channel"}) {
                    m.put(k, str(el.getAsJsonObject(), k, ""));
                }
                matches.add(m);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread th = new Thread(r, "standin-site");
            th.setDaemon(true);
            return th;
        }));
        server.createContext("/", this::handle);
    }

    public static SiteServer start(int port, File catalog) throws IOException {
        return start(port, new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8));
    }

    public static SiteServer start(int port, InputStream catalog) throws IOException {
        return start(port, new String(catalog.readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Starts a server on 127.0.0.1:port with the catalog given as JSON text. */
    public static SiteServer start(int port, String catalogJson) throws IOException {
        SiteServer s = new SiteServer(port, new StringReader(catalogJson));
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: standin.SiteServer <catalog.json> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        start(port, new File(args[0]));
        System.out.println("stand-in site server on http://127.0.0.1:" + port + "/");
    }

    static String str(JsonObject o, String key, String dflt) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : dflt;
    }

    // ---- requests ----

    static class Req {
        String method, path, rawQuery, raw, body, base;
        Map<String, String> params = new LinkedHashMap<>();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req q = new Req();
            q.method = ex.getRequestMethod();
            q.raw = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
            int qm = q.raw.indexOf('?');
            q.path = qm < 0 ? q.raw : q.raw.substring(0, qm);
            q.rawQuery = qm < 0 ? "" : q.raw.substring(qm + 1);
            String host = ex.getRequestHeaders().getFirst("Host");
            q.base = "http://" + (host == null ? "127.0.0.1:" + server.getAddress().getPort() : host);
            q.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parseParams(q.params, q.rawQuery);
            parseParams(q.params, q.body);
            if (q.path.startsWith("/media/")) {
                sendVideo(ex);
                return;
            }
            if (q.path.contains("/img/")) {
                send(ex, 200, "image/png", png(q.path));
                return;
            }
            String[] reply = new Pages(this, q).route();
            if (reply == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, reply[0] + "; charset=utf-8", reply[1].getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void parseParams(Map<String, String> params, String s) {
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                params.put(kv.substring(0, eq), dec(kv.substring(eq + 1)));
            }
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s.replace("%20", "+").replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    // ---- catalog look-ups ----

    List<Title> family(String fam) {
        List<Title> out = new ArrayList<>();
        for (Title t : titles) {
            if (t.fam.equals(fam)) {
                out.add(t);
            }
        }
        return out;
    }

    /** Titles of a family whose name or slug holds the keyword (spaces, '+', '-', '%20' all mean a space). */
    List<Title> search(String fam, String keyword) {
        String kw = norm(keyword);
        List<Title> out = new ArrayList<>();
        for (Title t : family(fam)) {
            if (kw.isEmpty() || norm(t.name).contains(kw) || norm(t.slug).contains(kw)) {
                out.add(t);
            }
        }
        return out;
    }

    static String norm(String s) {
        return dec(s.replace("+", " ")).replace('-', ' ').replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
    }

    /** The title whose slug (longest match) or, failing that, code occurs in the text. */
    Title findTitle(String text) {
        Title best = null;
        for (Title t : titles) {
            if (text.contains(t.slug) && (best == null || t.slug.length() > best.slug.length())) {
                best = t;
            }
        }
        Matcher m = Pattern.compile("\\d{4,}").matcher(text);
        while (best == null && m.find()) {
            best = byCode(m.group());
        }
        return best;
    }

    /** A title by its code (1000 + index), or by an episode id (code * 1000 + episode number). */
    Title byCode(String code) {
        try {
            long c = Long.parseLong(code);
            int i = (int) (c >= 1000000 ? c / 1000 : c) - 1000;
            return i >= 0 && i < titles.size() ? titles.get(i) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The episode named in the text: the first number after the title's slug (else episode 1). */
    Ep findEp(Title t, String text) {
        int at = text.indexOf(t.slug);
        Matcher m = Pattern.compile("\\d+").matcher(at < 0 ? "" : text.substring(at + t.slug.length()));
        return ep(t, m.find() ? m.group() : "1");
    }

    /** Episode by number (1-based), or by an episode id (code * 1000 + number); out of range gives the last. */
    static Ep ep(Title t, String num) {
        long n;
        try {
            n = Long.parseLong(num);
        } catch (NumberFormatException e) {
            n = 1;
        }
        if (n >= 1000000) {
            n %= 1000;
        }
        return t.eps.get((int) Math.max(0, Math.min(t.eps.size(), n) - 1));
    }

    /**
     * Title and episode of a source request, whatever its field names: each form field, query value and path
     * segment is read as an episode id (7+ digits), a title code (4-6 digits), an episode number (1-3 digits)
     * or a text holding a slug (then the number after it is the episode).
     */
    Object[] fromFields(Req q) {
        List<String> values = new ArrayList<>(q.params.values());
        for (String s : q.path.split("/")) {
            values.add(dec(s));
        }
        Title t = null;
        String num = null;
        for (String v : values) {
            if (v.matches("\\d{7,}") && byCode(v) != null) {
                t = byCode(v);
                num = v;
            } else if (v.matches("\\d{4,6}") && byCode(v) != null) {
                t = t == null ? byCode(v) : t;
            } else if (v.matches("\\d{1,3}")) {
                num = num == null ? v : num;
            } else {
                Title found = findTitle(v.replaceAll("\\d{4,}", ""));
                if (found != null) {
                    t = found;
                    String after = v.substring(v.indexOf(found.slug) + found.slug.length());
                    num = after.matches("(?s).*\\d.*") ? String.valueOf(findEp(found, v).num) : num;
                }
            }
        }
        return t == null ? null : new Object[]{t, ep(t, num == null ? "1" : num)};
    }

    // ---- media ----

    /** A generated MP4-like file (ftyp box, then filler in an mdat box) with Content-Length; honours Range. */
    private void sendVideo(HttpExchange ex) throws IOException {
        byte[] data = new byte[VIDEO_SIZE];
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(head, 0, data, 0, head.length);
        int mdat = VIDEO_SIZE - head.length;
        byte[] box = {(byte) (mdat >>> 24), (byte) (mdat >>> 16), (byte) (mdat >>> 8), (byte) mdat, 'm', 'd', 'a', 't'};
        System.arraycopy(box, 0, data, head.length, box.length);
        int seed = ex.getRequestURI().getPath().hashCode();
        for (int i = head.length + box.length; i < data.length; i++) {
            data[i] = (byte) (seed + i * 31);
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (m != null && m.find() && !m.group(1).isEmpty()) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
            if (from < data.length && from <= to) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                byte[] part = new byte[to - from + 1];
                System.arraycopy(data, from, part, 0, part.length);
                ex.getResponseHeaders().set("Content-Type", "video/mp4");
                ex.sendResponseHeaders(206, part.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(part);
                }
                ex.close();
                return;
            }
        }
        send(ex, 200, "video/mp4", data);
    }

    /** A small solid PNG whose colour comes from the path, so that each image tells its title apart. */
    static byte[] png(String path) throws IOException {
        int w = 48, h = 64, rgb = path.hashCode();
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0;
            for (int x = 0; x < w; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int n = data.length;
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
