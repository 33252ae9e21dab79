// Stand-in for the anime web sites and JSON feeds that the app reads (they can't be reached here): one JDK
// HttpServer that makes every list, search, detail, episode and source page, every JSON feed, image and video
// file of each site family from a catalog JSON file that it is given. The pages themselves: Pages.java.
// Alone: java -cp <classes>:<gson jar> standin.SiteServer <catalog.json> [port]
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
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

    /** The catalog file: {"pageSize":4, "titles":[...], "matches":[{date,time,team1,team2,goal,table,channel}]}. */
    static class Catalog {
        int pageSize = 4;
        List<Title> titles = new ArrayList<>();
        List<Map<String, String>> matches = new ArrayList<>();
    }

    static class Ep {
        String name, video;
        transient int num;
    }

    static class Season {
        String name;
        List<Ep> episodes = new ArrayList<>();
    }

    /**
     * A title: "id" (its slug in every URL; unique, no digits needed), "family" (or "type", the app's type code),
     * name, description, genre, year, views, image and cover (generated image names), "episodes" or "seasons"
     * ([{name, episodes}]), and "feeds" (the JSON feeds that list it: slider, legend, like, recommend, trailer, hot).
     */
    static class Title {
        String id, family, name, description, genre = "Anime", year = "2018", views = "100", image, cover;
        Integer type;
        List<Ep> episodes;
        List<Season> seasons;
        List<String> feeds = new ArrayList<>();
        transient int code;
        transient List<Ep> eps = new ArrayList<>();
        transient List<String> seasonNames = new ArrayList<>();
        transient List<Integer> seasonStarts = new ArrayList<>();
    }

    final List<Title> titles;
    final List<Map<String, String>> matches;
    final int pageSize;
    /** Whether any title names the JSON feeds it is in (else every title is in every feed). */
    boolean feedsNamed;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread th = new Thread(r, "standin-site");
        th.setDaemon(true);
        return th;
    });

    SiteServer(int port, String catalogJson) throws IOException {
        Catalog catalog = new Gson().fromJson(catalogJson, Catalog.class);
        titles = catalog.titles;
        matches = catalog.matches;
        pageSize = Math.max(1, catalog.pageSize);
        for (Title t : titles) {
            t.code = 1000 + titles.indexOf(t);
            t.family = t.family != null ? t.family : TYPES.get(t.type == null ? 1 : t.type);
            t.id = t.id != null ? t.id : t.family + "-" + t.code;
            t.name = t.name != null ? t.name : "Title " + t.code;
            t.description = t.description != null ? t.description : t.name;
            t.image = t.image != null ? t.image : t.id + ".png";
            t.cover = t.cover != null ? t.cover : t.id + "-cover.png";
            feedsNamed |= !t.feeds.isEmpty();
            if (t.seasons == null) {
                t.seasons = new ArrayList<>();
                t.seasons.add(new Season());
                t.seasons.get(0).episodes = t.episodes != null ? t.episodes : new ArrayList<>();
            }
            for (Season s : t.seasons) {
                t.seasonNames.add(s.name != null ? s.name : "Season " + (t.seasonNames.size() + 1));
                t.seasonStarts.add(t.eps.size());
                t.eps.addAll(s.episodes);
            }
            if (t.eps.isEmpty()) {
                t.eps.add(new Ep());
            }
            for (Ep ep : t.eps) {
                ep.num = t.eps.indexOf(ep) + 1;
                ep.name = ep.name != null ? ep.name : "Tập " + ep.num;
                ep.video = ep.video != null ? ep.video : t.id + "-" + ep.num + ".mp4";
            }
        }
        for (Map<String, String> m : matches) {
            for (String k : new String[]{"date", "time", "team1", "team2", "goal", "table", "channel"}) {
                m.putIfAbsent(k, "");
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    public static SiteServer start(int port, File catalog) throws IOException {
        return start(port, new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8));
    }

    /** Starts a server on 127.0.0.1:port with the catalog given as JSON text. */
    public static SiteServer start(int port, String catalogJson) throws IOException {
        SiteServer site = new SiteServer(port, catalogJson);
        site.server.start();
        return site;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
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

    // ---- requests ----

    /** A request: raw path and query as sent (keywords and URLs in it are not decoded), form/query fields decoded. */
    static class Req {
        String path, raw, base;
        Map<String, String> params = new LinkedHashMap<>();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req req = new Req();
            // The JDK reads the request line's bytes as ISO-8859-1 (so raw UTF-8 keywords come back here) and ends
            // the target at a raw space: an unencoded keyword counts up to its first space.
            String rawQuery = ex.getRequestURI().getRawQuery();
            req.raw = new String((ex.getRequestURI().getRawPath() + (rawQuery == null ? "" : "?" + rawQuery)).getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8);
            req.path = req.raw.contains("?") ? req.raw.substring(0, req.raw.indexOf('?')) : req.raw;
            String query = req.raw.contains("?") ? req.raw.substring(req.raw.indexOf('?') + 1) : null;
            String host = ex.getRequestHeaders().getFirst("Host");
            req.base = "http://" + (host == null ? "127.0.0.1:" + server.getAddress().getPort() : host);
            parseParams(req.params, query == null ? "" : query);
            parseParams(req.params, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (req.path.startsWith("/media/")) {
                send(ex, HttpURLConnection.HTTP_OK, "video/mp4", video(req.path));
            } else if (req.path.contains("/img/")) {
                send(ex, HttpURLConnection.HTTP_OK, "image/png", png(req.path));
            } else {
                String[] reply = new Pages(this, req).route();
                send(ex, reply == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK,
                        reply == null ? "text/plain" : reply[0] + "; charset=utf-8",
                        (reply == null ? "not found" : reply[1]).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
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

    /** Percent-decoding that leaves a stray '%' as it is; '+' means a space, as in the sites' keywords. */
    static String dec(String s) {
        try {
            return URLDecoder.decode(s.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(head ? new byte[0] : body);
        }
    }

    // ---- catalog look-ups ----

    List<Title> family(String fam) {
        List<Title> out = new ArrayList<>();
        for (Title t : titles) {
            if (t.family.equals(fam)) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * Titles of a family; on a genre path (the-loai/{genre}[-N]) only those of that genre, on a year path
     * (year/, nam/ or a tag/ season, holding the year) only those of that year.
     */
    List<Title> listed(String fam, String path) {
        Matcher genre = Pattern.compile("the-loai/([^/?.]+)").matcher(path);
        Matcher year = Pattern.compile("(?:year|nam|tag)/[^/]*?(\\d{4})").matcher(path);
        List<Title> out = family(fam);
        if (genre.find()) {
            out.removeIf(t -> !norm(t.genre).equals(norm(genre.group(1).replaceAll("-\\d+$", ""))));
        } else if (year.find()) {
            out.removeIf(t -> !t.year.equals(year.group(1)));
        }
        return out;
    }

    /** Titles of a family whose name or id holds the keyword (spaces, '+', '-', '%20' all mean a space). */
    List<Title> search(String fam, String keyword) {
        String kw = norm(keyword);
        List<Title> out = new ArrayList<>();
        for (Title t : family(fam)) {
            if (norm(t.name).contains(kw) || norm(t.id).contains(kw)) {
                out.add(t);
            }
        }
        return out;
    }

    static String norm(String s) {
        return dec(s).replace('-', ' ').replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
    }

    /** The title whose id (longest match) or, failing that, code occurs in the text. */
    Title findTitle(String text) {
        Title best = null;
        for (Title t : titles) {
            if (text.contains(t.id) && (best == null || t.id.length() > best.id.length())) {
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

    /** The episode named in the text: the first number after the title's id (else episode 1). */
    Ep findEp(Title t, String text) {
        int at = text.indexOf(t.id);
        Matcher m = Pattern.compile("\\d+").matcher(at < 0 ? "" : text.substring(at + t.id.length()));
        return ep(t, m.find() ? m.group() : "1");
    }

    /** Episode by number (1-based) or by episode id (code * 1000 + number); out of range gives the first or last. */
    static Ep ep(Title t, String num) {
        long n;
        try {
            n = Long.parseLong(num);
        } catch (NumberFormatException e) {
            n = 1;
        }
        n = n >= 1000000 ? n % 1000 : n;
        return t.eps.get((int) Math.max(0, Math.min(t.eps.size(), n) - 1));
    }

    /**
     * Title and episode of a source request, whatever its field names: each form field, query value and path
     * segment is read as an episode id (7+ digits), a title code (4-6 digits), an episode number (1-3 digits)
     * or a text holding a title id (then a number after the id is the episode).
     */
    Object[] fromFields(Req req) {
        List<String> values = new ArrayList<>(req.params.values());
        for (String s : req.path.split("/")) {
            values.add(dec(s));
        }
        Title t = null;
        String num = null;
        for (String v : values) {
            Title byCode = v.matches("\\d{4,}") ? byCode(v) : null;
            if (byCode != null) {
                t = v.length() >= 7 || t == null ? byCode : t;
                num = v.length() >= 7 ? v : num;
            } else if (v.matches("\\d{1,3}")) {
                num = num == null ? v : num;
            } else if (findTitle(v.replaceAll("\\d{4,}", "")) != null) {
                t = findTitle(v.replaceAll("\\d{4,}", ""));
                String after = v.substring(v.indexOf(t.id) + t.id.length());
                num = after.matches("(?s).*\\d.*") ? String.valueOf(findEp(t, v).num) : num;
            }
        }
        return t == null ? null : new Object[]{t, ep(t, num == null ? "1" : num)};
    }

    // ---- media ----

    /** A generated MP4-like file: an ftyp box, then 64 KB of filler in an mdat box (downloads read its length). */
    static byte[] video(String path) {
        byte[] data = new byte[64 * 1024];
        byte[] head = "\0\0\0\u0018ftypisom\0\0\u0002\0isommp41\0\0\u00ff\u00e8mdat".getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < data.length; i++) {
            data[i] = i < head.length ? head[i] : (byte) (path.hashCode() + i * 31);
        }
        return data;
    }

    /** A small solid PNG whose colour comes from the path, so that each image tells its title apart. */
    static byte[] png(String path) throws IOException {
        int w = 48, h = 64, rgb = path.hashCode();
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int i = 0; i < raw.length; i++) {
            int x = i % (1 + w * 3);
            raw[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[raw.length + 64];
        int n = d.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0}, 13);
        chunk(out, "IDAT", buf, n);
        chunk(out, "IEND", new byte[0], 0);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data, int n) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data, 0, n);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n}, 0, 4);
        out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(data, 0, n);
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c}, 0, 4);
    }
}
