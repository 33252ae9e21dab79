// Part of the stand-in site server (SiteServer): makes each family's pages and JSON from the catalog, in the
// shape that the app's loaders read (selectors, attributes and JSON keys of ref/SOURCES.md, per family).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.SiteServer.Ep;
import standin.SiteServer.Req;
import standin.SiteServer.Title;

class Pages {
    private final SiteServer s;
    private final Req q;
    private final String P;
    private final StringBuilder b = new StringBuilder();

    Pages(SiteServer s, Req q) {
        this.s = s;
        this.q = q;
        this.P = q.base;
    }

    String[] route() {
        String p = q.path;
        if (p.equals("/resolve")) {
            return resolve();
        }
        if (p.startsWith("/json/")) {
            return feed(p.substring(6));
        }
        String[] seg = p.split("/", 3);
        String fam = seg.length > 1 ? seg[1] : "";
        String rest = seg.length > 2 ? seg[2] : "";
        switch (fam) {
            case "ah": return ah(rest);
            case "ta": return ta(rest);
            case "tc": return tc(rest);
            case "bt": return bt(rest);
            case "avn": return avn(rest);
            case "anv": return anv(rest);
            case "sh": return sh(rest);
            case "m4": return m4(rest);
            case "ax": return ax(rest);
            case "s9": return s9(rest);
            case "af": return af(rest);
            case "az": return az(rest);
            case "bil": return bil(rest);
            case "bat": return bat(rest);
            case "op": return op(rest);
            case "jp": return jp(rest);
            case "hot": return hot(rest);
            case "vg": return vg(rest);
            case "tr": return tr(rest);
            case "yt": return yt();
            case "wc": return worldCup();
            default: return null;
        }
    }

    // ---- helpers ----

    static String e(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private Pages a(Object... parts) {
        for (Object o : parts) {
            b.append(o);
        }
        return this;
    }

    private String[] html() {
        return new String[]{"text/html", "<!DOCTYPE html><html><head><meta charset='utf-8'></head><body>\n" + b + "\n</body></html>"};
    }

    private static String[] text(String type, String body) {
        return new String[]{type, body};
    }

    private static String[] json(JsonElement el) {
        return text("application/json", el.toString());
    }

    String img(Title t) {
        return P + "/" + t.fam + "/img/" + t.image;
    }

    String cover(Title t) {
        return P + "/" + t.fam + "/img/" + t.cover;
    }

    String vid(Ep ep) {
        return P + "/media/" + ep.video;
    }

    static int epId(Title t, Ep ep) {
        return t.code * 1000 + ep.num;
    }

    /** The page that the app opens for a title of each family (the "link" of list items and feeds). */
    String link(Title t) {
        String f = P + "/" + t.fam + "/";
        switch (t.fam) {
            case "op": case "az": return f + "show/" + t.slug;
            case "tc": case "avn": case "m4": case "bil": case "bat": return f + (t.fam.equals("m4") ? "anime/" : "phim/") + t.slug + "/";
            case "jp": return f + "movie/" + t.slug;
            case "af": return f + t.slug + "/tap-1.html";
            case "s9": return f + "phim/" + t.slug;
            case "yt": return t.slug;
            case "vg": return f + "ep/" + t.slug + "/1";
            case "tr": return f + "trailer/" + t.slug;
            case "sh": return f + "phim/" + t.slug + "-" + t.code + "/";
            default: return f + "phim/" + t.slug + ".html";
        }
    }

    /** Page number from any of the sites' paging forms: ?page=N, &page=N, ?p=N, &trang=N, trang-N.html, /page/N. */
    int page() {
        Matcher m = Pattern.compile("(?:[?&]page=|[?&]p=|[?&]trang=|trang-|/page/)(\\d+)").matcher(q.raw);
        int n = 1;
        while (m.find()) {
            n = Integer.parseInt(m.group(1));
        }
        return Math.max(1, n);
    }

    /** Page links 1..n, each made by a format in which %1$d is the page number. */
    void pager(int n, String fmt) {
        for (int i = 1; i <= n; i++) {
            b.append(String.format(fmt, i));
        }
    }

    /** A JSON object of key, value pairs (String, Number, Boolean or JsonElement values). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[i], (Boolean) v);
            } else {
                o.addProperty((String) kv[i], String.valueOf(v));
            }
        }
        return o;
    }

    static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement el : items) {
            a.add(el);
        }
        return a;
    }

    int pages(List<Title> all) {
        return Math.max(1, (all.size() + s.pageSize - 1) / s.pageSize);
    }

    List<Title> slice(List<Title> all) {
        int from = Math.min(all.size(), (page() - 1) * s.pageSize);
        return all.subList(from, Math.min(all.size(), from + s.pageSize));
    }

    Title title(String rest) {
        return s.findTitle(rest);
    }

    /** Text after a marker in the raw request (unencoded, as the app sent it), up to an optional end. */
    String after(String marker, String end) {
        int i = q.raw.indexOf(marker);
        if (i < 0) {
            return "";
        }
        String r = q.raw.substring(i + marker.length());
        return end != null && r.contains(end) ? r.substring(0, r.lastIndexOf(end)) : r;
    }

    static String chapter(Title t) {
        return "Tập " + t.eps.size();
    }

    /** A JSON array of two qualities of one episode, under the given key names. */
    JsonArray sources(Ep ep, String fileKey, String labelKey) {
        return arr(obj(fileKey, vid(ep), labelKey, "720p"), obj(fileKey, vid(ep), labelKey, "360p"));
    }

    // ---- shared JSON: resolver and type-coded feeds ----

    /** CONFIG_VIDEO + episode URL: {"data":[{"sources":[{"file","label"}]}]}; AX URLs get a throw-away segment. */
    String[] resolve() {
        String u = after("u=", null);
        Title t = s.findTitle(u);
        if (t == null) {
            return null;
        }
        String v = vid(s.findEp(t, u)) + (t.fam.equals("ax") ? "/x" : "");
        JsonArray src = arr(obj("file", v, "label", "720p", "default", "true"), obj("file", v, "label", "360p"));
        return json(obj("data", arr(obj("sources", src))));
    }

    /**
     * /json/{slider|legend|like|recommend|trailer|hot}: the titles whose "feeds" name the feed (every title when
     * no title of the catalog names feeds), with the family's type code; /json/yt: the YouTube-playlist titles.
     */
    String[] feed(String name) {
        JsonArray list = new JsonArray();
        for (Title t : s.titles) {
            boolean slider = name.equals("slider");
            if (name.equals("yt")) {
                if (t.fam.equals("yt")) {
                    list.add(obj("content", t.desc, "name", t.name, "cover", img(t), "playlist", t.slug));
                }
            } else if (!s.feedsNamed || t.feeds.contains(name)) {
                list.add(obj("name", t.name, slider ? "desc" : "thumb", slider ? t.desc : img(t), "link", link(t),
                        slider ? "chapter" : "year", slider ? chapter(t) : t.year, "cover", cover(t), "type", SiteServer.TYPES.indexOf(t.fam)));
            }
        }
        return json(list);
    }

    // ---- AH: #ah-container site ----

    String[] ah(String rest) {
        if (rest.startsWith("phim/")) {
            Title t = title(rest);
            String watch = P + "/ah/xem/" + t.slug + "/tap-1.html";
            a("<div id='ah-pif'><div class='ah-pif-fthumbnail'><img src='", img(t), "'></div>",
                    "<div class='ah-pif-fcover'><img src='", cover(t), "'></div>",
                    "<div class='ah-pif-ftool'><div class='ah-float-left'><span><a href='", watch, "'>Xem</a></span></div></div>",
                    "<div class='ah-pif-body'><div class='ah-pif-fdetails'><ul><li>Tập mới: ", t.eps.size(), "</li><li>Năm: ",
                    e(t.year), "</li><li>Thể loại: ", e(t.genre), "</li><li>Số tập: ", t.eps.size(), "</li></ul></div></div>",
                    "<div class='ah-pif-fcontent'><p>", e(t.desc), "</p></div>",
                    "<div class='ah-pif-relation'><a href='", t.slug, ".html' class='active'>", e(t.name), "</a></div></div>");
            return html();
        }
        if (rest.startsWith("xem/")) {
            Title t = title(rest);
            Ep cur = s.findEp(t, rest);
            a("<div id='ah-container'><div class='ah-watch-film'><div class='ah-wf-head'><script src='", P, "/ah/js/",
                    t.slug, "/", cur.num, ".js'></script></div><div class='ah-wf-body'><ul>");
            for (Ep ep : t.eps) {
                a("<li><a href='", P, "/ah/xem/", t.slug, "/tap-", ep.num, ".html'>", e(ep.name), "</a></li>");
            }
            a("</ul></div></div></div>");
            return html();
        }
        if (rest.startsWith("js/")) {
            Ep ep = s.findEp(title(rest), rest);
            return text("application/javascript", "var p={links: {\"z360\":\"" + vid(ep) + "\",\"z720\":\"" + vid(ep) + "\"}};");
        }
        if (rest.startsWith("ajax/rank")) {
            a("<ul class='rank-film-list'>");
            for (Title t : s.family("ta")) {
                a("<li class='item'><a href='", link(t), "'><img src='", img(t), "'><h3>", e(t.name), "</h3></a>",
                        "<div class='time'>Tập: ", t.eps.size(), "</div><div class='viewed'>Lượt xem: ", e(t.views),
                        "</div><div class='film_deatail'>Nội dung: ", e(t.desc), "</div></li>");
            }
            a("</ul>");
            return html();
        }
        List<Title> list = s.family("ah");
        if (rest.startsWith("api/search")) {
            String kw = after("/api/search", null);
            if (!kw.startsWith("/")) {
                return json(taFeed(s.search("ah", kw), "list"));
            }
            list = s.search("ah", kw.substring(1));
        } else if (rest.startsWith("tim-kiem")) {
            list = s.search("ah", after("q=", null));
        }
        a("<meta name='csrf-token' content='standin-token'>");
        ahBlock(list);
        shBlock(s.family("sh"));
        axBlock(s.family("ax"));
        return html();
    }

    void ahBlock(List<Title> list) {
        a("<div id='ah-container'>");
        for (Title t : slice(list)) {
            a("<div class='ah-col-film'><a href='", link(t), "'><img src='", img(t), "'></a><span class='number-ep-film'>",
                    chapter(t), "</span><span class='name-film'>", e(t.name), "</span></div>");
        }
        a("<div class='ah-pagenavi'><ul>");
        pager(pages(list), "<li><a href='?page=%1$d'>%1$d</a></li>");
        a("</ul></div></div>");
    }

    // ---- TA: film_item site ----

    JsonElement taFeed(List<Title> list, String key) {
        JsonArray items = new JsonArray();
        for (Title t : list) {
            items.add(obj("tenphim", t.name, "tap", chapter(t), "hinhanh", img(t), "linkthongtinphim", link(t), "nam", t.year, "mota", t.desc));
        }
        return key == null ? items : obj(key, items);
    }

    String[] ta(String rest) {
        List<Title> list = s.family("ta");
        if (rest.startsWith("api/new")) {
            return json(taFeed(list, null));
        }
        if (rest.startsWith("api/list")) {
            return json(taFeed(slice(list), "list_data"));
        }
        if (rest.startsWith("api/info")) {
            Title t = title(after("u=", null));
            JsonArray parts = arr(obj("tenphan", t.name, "linkphan", link(t), "current", true));
            return json(arr(obj("hinhanh", img(t), "anhnen", cover(t), "linkphim", P + "/ta/xem/" + t.slug + ".html", "theloai", t.genre,
                    "noidung", t.desc, "list_lienquan", parts)));
        }
        if (rest.startsWith("api/eps")) {
            Title t = title(after("u=", null));
            JsonArray eps = new JsonArray();
            for (Ep ep : t.eps) {
                eps.add(obj("eplink", P + "/ta/xem/" + t.slug + "/tap-" + ep.num + ".html", "epname", ep.name));
            }
            return json(arr(obj("svname", "VIP", "list_ep", eps)));
        }
        if (rest.startsWith("phim/")) {
            Title t = title(rest);
            a("<div class='film-info-page'><div class='img_info'><img class='big_img' src='", cover(t), "'><img class='thumb' src='",
                    img(t), "'></div><div class='div-more-info'><div class='name'><h2>", e(t.name), "</h2></div><ul class='more-info'>",
                    "<li>Thể loại: ", e(t.genre), "</li><li>Trạng thái: -</li><li>Đạo diễn: -</li><li>Số tập: ", t.eps.size(),
                    "</li><li>Thời lượng: -</li><li>Lượt xem: ", e(t.views), "</li><li>Năm: ", e(t.year), "</li></ul></div>",
                    "<div class='btns'><div class='latest_eps'>Tập mới: ", t.eps.size(), "</div><a class='play-now' href='", P,
                    "/ta/xem/", t.slug, ".html'>Xem</a></div><div class='content'><p>", e(t.desc), "</p></div>",
                    "<ul class='related_film'><li class='current'><a href='", link(t), "'>", e(t.name), "</a></li></ul></div>");
            return html();
        }
        if (rest.startsWith("xem/")) {
            Title t = title(rest);
            a("<div id='_listep'><ul class='listep'><li class='svep'><span class='svname'>VIP</span>");
            for (Ep ep : t.eps) {
                a("<a href='", P, "/ta/xem/", t.slug, "/tap-", ep.num, ".html'>", e(ep.name), "</a>");
            }
            a("</li></ul></div><div id='players'><div class='loadplayer'><script>sources:", sources(s.findEp(t, rest), "file", "label"),
                    ";captions</script></div></div>");
            return html();
        }
        if (rest.startsWith("tim-kiem/")) {
            String kw = after("/tim-kiem/", ".html");
            list = SiteServer.norm(kw).matches("q[1-4] ?\\d{4}") ? list : s.search("ta", kw);
        }
        a("<div class='film-list'>");
        for (Title t : slice(list)) {
            a("<div class='film_item'><a href='", link(t), "'><img src='", img(t), "'></a><div class='mode'><span class='time'>",
                    chapter(t), "</span><span class='viewed'>", e(t.views), "</span><span class='year'>", e(t.year), "</span></div>",
                    "<div class='noidung'><h3 class='tooltip_title'>", e(t.name), "</h3><div class='tooltip_content'>", e(t.desc),
                    "</div></div></div>");
        }
        a("</div><ul class='pagination'>");
        pager(pages(list), "<li><a href='?page=%1$d'>%1$d</a></li>");
        a("</ul>");
        return html();
    }

    // ---- TC: TPostMv site ----

    String[] tc(String rest) {
        if (rest.startsWith("phim/")) {
            Title t = title(rest);
            a("<div class='TpRwCont'><main><article><header><h1 class='Title'>", e(t.name), "</h1><h2 class='SubTitle'>", e(t.name),
                    "</h2><div class='Description'>", e(t.desc), "</div><div class='Image'><a href='", P, "/tc/xem/", t.slug,
                    "/'><figure><img src='", img(t), "'></figure></a></div></header><footer><p class='Info'><span class='Date'><a>",
                    e(t.year), "</a></span></p></footer></article><div class='MovieInfo'><div id='MvTb-Info'><div class='mvici-left'><ul>",
                    "<li>Thể loại: ", e(t.genre), "</li><li>Số tập: <span>", t.eps.size(), "</span></li></ul></div>",
                    "<div class='mvici-right'><ul><li>Tập mới: ", t.eps.size(), "</li></ul></div>",
                    "<div class='letter-movies-lits'><table><tbody>");
            for (Title o : s.family("tc")) {
                a("<tr class='mlnew'><td><a><img src='", img(o), "'></a></td><td><h2><a href='", link(o), "'>", e(o.name),
                        "</a></h2></td><td>", e(o.genre), "</td><td>", e(o.year), "</td></tr>");
            }
            a("</tbody></table></div></div></div></main></div>");
            return html();
        }
        if (rest.startsWith("xem/")) {
            Title t = title(rest);
            a("<div class='list-server'><div class='server'><h3 class='server-name'>VIP</h3><ul class='list-episode'>");
            for (Ep ep : t.eps) {
                a("<li class='episode'><a href='/xem/", t.slug, "/tap-", ep.num, "/'>", e(ep.name), "</a></li>");
            }
            JsonArray links = arr(obj("server", "VIP", "links", sources(s.findEp(t, rest), "file", "label")));
            a("</ul></div></div><div id='watch-block'><script>var o={sourceLinks: ", links, ",\n    sourceLinksBk: []};</script></div>");
            return html();
        }
        List<Title> list = rest.startsWith("tim-kiem/") ? s.search("tc", after("/tim-kiem/", "/")) : s.family("tc");
        a("<div id='Tp-Wp'><div class='Body'><div class='Content'><div class='TpRwCont'><main><section><ul class='MovieList'>");
        for (Title t : slice(list)) {
            a("<li class='TPostMv'><article><a href='", link(t), "'><div class='Image'><figure><img src='", img(t),
                    "'></figure><span>", chapter(t), "</span></div><h2 class='Title'>", e(t.name), "</h2><span class='Year'>",
                    e(t.year), "</span></a></article></li>");
        }
        a("</ul></section><nav><ul class='pagination'>");
        pager(pages(list), "<li><a href='?page=%1$d'>%1$d</a></li>");
        a("</ul></nav></main></div></div></div></div>");
        return html();
    }

    // ---- BT: article-col blog site ----

    String[] bt(String rest) {
        if (rest.startsWith("phim/")) {
            Title t = title(rest);
            a("<div id='main'><article><header><div class='single-post-thumb'><img src='/img/", t.image, "'></div>",
                    "<div class='article-btn'><a href='", P, "/bt/xem/", t.slug, "-", t.code, ".1.html'>Xem</a></div>",
                    "<div class='single-post-meta'><span>", t.eps.size(), " tập</span> <a>", e(t.genre), "</a> <a>", e(t.year),
                    "</a></div></header><section class='article-content'><p>", e(t.desc), "</p></section></article></div>");
            return html();
        }
        if (rest.startsWith("xem/")) {
            Title t = title(rest);
            a("<div id='main'><div class='list-chapter-film'><a class='btn-server'>VIP</a>");
            for (Ep ep : t.eps) {
                a("<a class='btn-chapter' href='", P, "/bt/xem/", t.slug, "-", t.code, ".", ep.num, ".html'>", e(ep.name), "</a>");
            }
            a("</div></div>");
            return html();
        }
        if (rest.startsWith("sources")) {
            Object[] te = s.fromFields(q);
            return te == null ? null : text("text/html", "jwplayer().setup({sources: " + sources((Ep) te[1], "file", "label") + ", image:\"\"})");
        }
        List<Title> list = rest.startsWith("tim-kiem/") ? s.search("bt", after("/tim-kiem/", ".html")) : s.family("bt");
        a("<div id='main'>");
        for (Title t : slice(list)) {
            a("<div class='article-col'><div class='featured-image'><a href='", link(t), "' title='", e(t.name), "'><img src='/img/",
                    t.image, "'></a><span class='icon-chapter'>", chapter(t), "</span></div></div>");
        }
        a("</div><div id='navigation'>");
        pager(pages(list), "<a class='page-numbers' href='" + P + "/bt/danh-sach/phim-xem-nhieu/trang-%1$d.html'>%1$d</a>");
        a("</div>");
        return html();
    }

    // ---- AVN: list_movie site ----

    String[] avn(String rest) {
        if (rest.startsWith("phim/")) {
            Title t = title(rest);
            a("<div id='main'><div class='movie-info'><div class='movie-poster'><img src='", img(t), "'></div>",
                    "<div class='button-section'><a href='/xem/", t.slug, "/'>Xem</a></div><p>Thể loại ", e(t.genre), "</p><p>Năm ",
                    e(t.year), "</p><p>Thời lượng 24 phút</p></div><div class='movie-storyline'>", e(t.desc), "</div></div>");
            return html();
        }
        if (rest.startsWith("xem/")) {
            Title t = title(rest);
            a("<div id='main'><div id='tools-wrapper'><div id='_listep'><div class='sv'><span class='svname'>VIP:</span><div class='svep'>");
            for (Ep ep : t.eps) {
                a("<a href='/xem/", t.slug, "/tap-", ep.num, "-", epId(t, ep), "'>", e(ep.name), "</a>");
            }
            a("</div></div></div></div></div>");
            return html();
        }
        if (rest.startsWith("player")) {
            String id = q.params.getOrDefault("id", "");
            Title t = s.byCode(id);
            if (t == null) {
                return null;
            }
            Ep ep = SiteServer.ep(t, id);
            a("<video><source src='", vid(ep), "' label='720p' type='video/mp4'><source src='", vid(ep),
                    "' label='360p' type='video/mp4'></video>");
            return html();
        }
        List<Title> list = rest.startsWith("search/") ? s.search("avn", after("/search/", "/")) : s.family("avn");
        a("<div id='main'><div class='list_movie'><ul>");
        for (Title t : slice(list)) {
            a("<li><div class='thumb'><img data-original='", img(t), "'></div><div class='title'><a href='/phim/", t.slug,
                    "/'><span>", e(t.name), "</span></a></div><div class='information'><span class='episodes'>", t.eps.size(), "/",
                    t.eps.size(), "</span><span class='year'>", e(t.year), "</span></div></li>");
        }
        a("</ul><div class='paging'>");
        pager(pages(list), "<a href='?p=%1$d'>%1$d</a>");
        a("</div></div></div>");
        return html();
    }

    // ---- ANV: widget-post site ----

    String[] anv(String rest) {
        if (rest.startsWith("phim/")) {
            Title t = title(rest);
            a("<div id='content'><div class='movie-info-block'><div class='img'><img src='", img(t), "'></div><div class='movie-info'>",
                    "<p><span>Thể loại:</span><span>", e(t.genre), "</span></p><p><span>Trạng thái:</span><span>-</span></p>",
                    "<p><span>Năm:</span><span>", e(t.year), "</span></p><p><span>Số tập:</span><span>", t.eps.size(), "</span></p><p>",
                    e(t.name), "</p><div class='movie-button'><a href='", P, "/anv/xem/", t.slug, "-tap-1.html'>Xem</a></div></div></div>",
                    "<div id='description-clip'>", e(t.desc), "</div></div>");
            return html();
        }
        if (rest.startsWith("xem/")) {
            Title t = title(rest);
            Ep cur = s.findEp(t, rest);
            a("<div id='page-watch'><div class='serverlist'><div class='movie-part'><span class='server'>Server VIP:</span><div class='episodelist'>");
            for (Ep ep : t.eps) {
                a("<a", ep == cur ? " class='active'" : "", " href='", P, "/anv/xem/", t.slug, "-tap-", ep.num, ".html'>", e(ep.name), "</a>");
            }
            a("</div></div></div></div>");
            return html();
        }
        if (rest.startsWith("ajax/player")) {
            Object[] te = s.fromFields(q);
            return te == null ? null : text("text/html", "sources: " + sources((Ep) te[1], "file", "label") + ", image: \"" + img((Title) te[0]) + "\"");
        }
        List<Title> list = rest.startsWith("tim-kiem/") ? s.search("anv", after("/tim-kiem/", ".html")) : s.family("anv");
        a("<div id='content'>");
        for (Title t : slice(list)) {
            a("<div class='widget-post'><a href='", link(t), "'><img src='", img(t), "'><span class='status'>", chapter(t),
                    "</span></a><div class='tenphim-hinhanh'><a href='", link(t), "'><h2>", e(t.name), "</h2></a></div></div>");
        }
        a("<div class='pagination'>");
        pager(pages(list), "<a class='pagelink' href='" + P + "/anv/danh-sach/trang-%1$d.html'>%1$d</a>");
        a("</div></div>");
        return html();
    }

    // ---- SH: block-body list-film site ----

    String[] sh(String rest) {
        if (rest.startsWith("phim/")) {
            Title t = title(rest);
            a("<div class='info-film'><div class='poster'><img src='", img(t), "'></div><div class='buttons'><div class='watch'><a href='",
                    P, "/sh/xem/", t.slug, "-", t.code, "/'>Xem</a></div></div><dl><dt>Tập</dt><dd>", chapter(t), "</dd><dt>Năm</dt><dd><a>",
                    e(t.year), "</a></dd></dl></div><div class='info-film-text'><div class='block-body'><p>", e(t.desc), "</p></div></div>");
            return html();
        }
        if (rest.startsWith("xem/")) {
            Title t = title(rest);
            a("<div class='servers'><div class='server'><div class='name'>VIP</div><div class='episodes'><ul>");
            for (Ep ep : t.eps) {
                a("<li><a href='/xem/", t.slug, "-", t.code, "/tap-", ep.num, "' id='", ep.num, "'>", e(ep.name), "</a></li>");
            }
            a("</ul></div></div></div>");
            return html();
        }
        if (rest.startsWith("playlist/")) {
            String[] ids = rest.split("/");
            Title t = s.byCode(ids[1]);
            if (t == null || ids.length < 4) {
                return null;
            }
            String v = vid(SiteServer.ep(t, ids[3]));
            return json(arr(obj("file", v, "label", "720p", "src", v, "quality", "720p"), obj("file", v, "label", "360p", "src", v, "quality", "360p")));
        }
        List<Title> list = rest.startsWith("tim-kiem/") ? s.search("sh", after("/tim-kiem/", "/")) : s.family("sh");
        shBlock(list);
        axBlock(s.family("ax"));
        return html();
    }

    void shBlock(List<Title> list) {
        a("<div class='block-body'><div class='list-film'>");
        for (Title t : slice(list)) {
            a("<div class='item'><a class='poster' href='", link(t), "'><img src='", img(t), "'></a><span class='status'>",
                    chapter(t), "-VietSub</span><div class='name'>", e(t.name), "</div></div>");
        }
        a("</div><div class='page_nav'>");
        pager(pages(list), "<span class='item'><a href='" + P + "/sh/the-loai/anime/trang-%1$d.html'>%1$d</a></span>");
        a("</div></div>");
    }

    // ---- M4: contenedor/peliculas site ----

    String[] m4(String rest) {
        if (rest.startsWith("anime/")) {
            Title t = title(rest);
            a("<div id='contenedor'><div class='contenido'><div id='single'><div class='s_left'><div class='sbox'><div class='imagen'><img src='",
                    img(t), "'></div><div class='data'><h1>", e(t.name), "</h1><p class='meta_dd'>Thể Loại ", e(t.genre),
                    "</p><p class='meta_dd'>Vietsub</p><p class='meta_dd'>Năm SX ", e(t.year), "</p><p class='meta_dd'>Số Tập ", t.eps.size(),
                    "</p><a href='", P, "/m4/xem/", t.slug, "/tap-1/'>Xem</a></div><div class='entry-content'>", e(t.desc), "</div></div>",
                    "<div class='anime-lien-quan'><div class='list-post-anime'><a href='", link(t), "'>", e(t.name),
                    "</a></div></div></div></div></div></div>");
            return html();
        }
        if (rest.startsWith("xem/")) {
            Title t = title(rest);
            a("<div id='topplayer'><div class='cover'><script>loadPlayer(\"sources: ", sources(s.findEp(t, rest), "file", "label"),
                    ", image:\")</script></div><div class='serverlist'><div class='movie-part'><span class='server'>Server VIP</span><div class='episodelist'>");
            for (Ep ep : t.eps) {
                a("<a href='", P, "/m4/xem/", t.slug, "/tap-", ep.num, "/'>Tập ", ep.num, "</a>");
            }
            a("</div></div></div></div>");
            return html();
        }
        List<Title> list = q.params.containsKey("s") ? s.search("m4", after("s=", null)) : s.family("m4");
        a("<div id='contenedor'><div class='contenido'><div class='box'><div class='box_item'><div class='peliculas'><div class='items'>");
        for (Title t : slice(list)) {
            a("<div class='item'><a href='", link(t), "'><img src='", img(t), "'><span class='fixyear'>", e(t.name),
                    "</span><span class='imdb'>", chapter(t), "</span></a></div>");
        }
        a("</div></div></div></div></div></div>");
        return html();
    }

    // ---- AX: nhungphimdadong site (its detail page is its watch page) ----

    String[] ax(String rest) {
        if (rest.startsWith("phim/")) {
            Title t = title(rest);
            a("<div class='description-head'><div class='wrapper_info'><div class='wrap_info'><div class='row-info'>Thể loại: ", e(t.genre),
                    "</div><div class='row-info'>Số tập: ", t.eps.size(), "</div><div class='noidung-gioithieu'>", e(t.desc),
                    "</div><div class='wrap_list_ep'><ul class='lst-tap'>");
            for (Ep ep : t.eps) {
                a("<li><a href='/xem/", t.slug, "/tap-", ep.num, ".html'>Tập ", ep.num, "</a></li>");
            }
            a("</ul></div></div></div></div>");
            return html();
        }
        axBlock(rest.endsWith("/search.html") ? s.search("ax", rest.substring(0, rest.length() - 12)) : s.family("ax"));
        return html();
    }

    void axBlock(List<Title> list) {
        a("<div id='nhungphimdadong'><ul class='lst_phim'>");
        for (Title t : slice(list)) {
            a("<li><a href='/phim/", t.slug, ".html'><img src='", img(t), "'></a><div class='wrap_name'><p class='title-phim-viet'><a>",
                    e(t.name), "</a></p><p class='title-phim-khac'><a>", chapter(t), "</a></p></div></li>");
        }
        a("</ul><nav class='pagerhamtruyen'><ul class='pagination'>");
        pager(pages(list), "<li><a>%1$d</a></li>");
        a("<li><a>»</a></li></ul></nav></div>");
    }

    // ---- S9: load_player site ----

    String[] s9(String rest) {
        if (rest.startsWith("anime/load_player")) {
            Object[] te = s.fromFields(q);
            return te == null ? null : json(obj("complete", true, "player", "<iframe src=\"" + vid((Ep) te[1]) + "\"allowfullscreen></iframe>"));
        }
        Title t = title(rest);
        if (rest.startsWith("phim/")) {
            a("<div id='content'><article class='anime-info'><div class='anime-left-thumb'><a class='btn' href='", P, "/s9/xem/", t.slug,
                    "/tap-1'>Xem</a></div><div class='anime-info-desc'><div class='anime-desc'><p>", e(t.desc), "</p></div></div></article>",
                    "<div class='single-tab'><div class='single-tab-content'><ul><li>Tập: ", t.eps.size(), "</li><li>Năm: ", e(t.year),
                    "</li><li>Thể loại: ", e(t.genre), "</li></ul></div></div></div>");
            return html();
        }
        if (rest.startsWith("xem/")) {
            a("<meta name='csrf-token' content='standin-token'><div id='content'><section class='episode-player' data-id='", t.slug,
                    "' data-episode='", s.findEp(t, rest).num, "'></section><section class='episode-lists'><div class='episode-server'><h3>VIP</h3><ul>");
            for (Ep ep : t.eps) {
                a("<li><a href='", P, "/s9/xem/", t.slug, "/tap-", ep.num, "'>", e(ep.name), "</a></li>");
            }
            a("</ul></div></section></div>");
            return html();
        }
        return null;
    }

    // ---- AF: film-detail site (detail page = episode page) ----

    String[] af(String rest) {
        Title t = title(rest);
        if (t == null) {
            return null;
        }
        a("<section class='film-detail-tens'><div class='film-detail-content-left'><div class='cover-info-short'><div class='right-info-film'>",
                "<ul class='ul-list-info'><li>Năm: <span>", e(t.year), "</span></li><li>Số tập: <span>", t.eps.size(),
                "</span></li><li><span>-</span></li><li><span>-</span></li><li>Thể loại: <span>", e(t.genre), "</span></li></ul></div></div>",
                "<div class='film-detail-text-content'><div class='content-film-texts'><p>", e(t.desc), "</p></div></div></div></section>",
                "<div id='slider-part-film'><ul class='page-num'>");
        for (Ep ep : t.eps) {
            a("<li><a data-item='-", ep.num, "'>", ep.num, "</a></li>");
        }
        a("</ul></div>");
        return html();
    }

    // ---- AZ: sectioned video site ----

    String[] az(String rest) {
        Title t = title(rest);
        if (t == null) {
            return null;
        }
        a("<div class='container'><div class='wrap-content'><div class='mid-wrap'>");
        if (rest.startsWith("list/")) {
            String[] parts = rest.split("/");
            int si = Math.max(0, Math.min(t.seasonNames.size() - 1, Integer.parseInt(parts[parts.length - 1]) - 1));
            List<Ep> eps = season(t, si);
            int n = Math.max(1, (eps.size() + s.pageSize - 1) / s.pageSize);
            int from = Math.min(eps.size(), (page() - 1) * s.pageSize);
            a("<div class='section'><div class='subtray'>");
            for (Ep ep : eps.subList(from, Math.min(eps.size(), from + s.pageSize))) {
                a("<div class='item'><a href='/video/", t.slug, "/", ep.num, "'><img src='", img(t), "'></a><div class='box-description'><h2>",
                        e(ep.name), "</h2><div class='info-detail'><span>", e(t.year), "</span><span>", e(t.views), "</span></div></div></div>");
            }
            a("</div><div class='paging'><ul>");
            for (int i = 1; i <= n; i++) {
                a("<li><a href='?page=", i, "'>", i == n ? "Trang cuối" : i, "</a></li>");
            }
            a("</ul></div></div>");
        } else {
            for (int si = 0; si < t.seasonNames.size(); si++) {
                a("<div class='section'><div class='section-content'><div class='title-bar'><h2>", e(t.seasonNames.get(si)), "</h2></div>");
                if (si == 0) {
                    a("<div class='inner-section'>");
                    for (Ep ep : season(t, si)) {
                        a("<div class='subtray'><a href='/video/", t.slug, "/", ep.num, "'><img src='", img(t),
                                "'></a><div class='description'><div class='title'><a>", e(ep.name), "</a></div><div class='info-video'>",
                                e(t.views), " lượt xem</div></div></div>");
                    }
                    a("</div>");
                } else {
                    a("<div class='see-all'><a href='/list/", t.slug, "/", si + 1, "'>Xem tất cả (", season(t, si).size(), ")</a></div>");
                }
                a("</div></div>");
            }
        }
        a("</div></div></div>");
        return html();
    }

    static List<Ep> season(Title t, int si) {
        int end = si + 1 < t.seasonStarts.size() ? t.seasonStarts.get(si + 1) : t.eps.size();
        return t.eps.subList(Math.min(t.seasonStarts.get(si), end), end);
    }

    // ---- BIL and BAT: root-relative link sites (episodes go to the resolver) ----

    String[] bil(String rest) {
        if (rest.startsWith("tim-kiem")) {
            a("<div id='page-info'><div class='block-film'><div class='list-film'>");
            for (Title t : s.search("bil", after("q=", null))) {
                a("<div class='film-item'><a href='/phim/", t.slug, "/'><img data-original='", img(t), "'></a><span class='current-status'>",
                        chapter(t), "</span><div class='title'><span class='name'>", e(t.name), "</span></div></div>");
            }
            a("</div></div></div>");
            return html();
        }
        Title t = title(rest);
        if (t == null) {
            return null;
        }
        a("<div id='content'><div class='left-content'><div class='film-info'><div class='poster'><a><img src='", img(t), "'></a>",
                "<div class='buttons'><a href='/xem-phim/", t.slug, "/'>Xem</a></div></div><ul class='meta-data'><li>-</li><li>-</li><li>-</li><li>-</li>",
                "<li>Thể loại:", e(t.genre), "</li><li>-</li><li>Thời lượng:24</li><li>-</li><li>Năm xuất bản:", e(t.year), "</li></ul></div>",
                "<div class='block-film'><div class='film-content'>", e(t.desc), "</div></div></div></div><ul id='list_episodes'>");
        for (Ep ep : t.eps) {
            a("<li><a href='/xem-phim/", t.slug, "/tap-", ep.num, "'>", e(ep.name), "</a></li>");
        }
        a("</ul>");
        return html();
    }

    String[] bat(String rest) {
        if (rest.startsWith("tim-kiem")) {
            a("<div id='content'><div class='list-films'><ul>");
            for (Title t : s.search("bat", after("q=", null))) {
                a("<li class='item'><a href='/phim/", t.slug, "/'><img data-original='", img(t), "'></a><span class='label'>", chapter(t),
                        "</span><span class='name'>", e(t.name), "</span></li>");
            }
            a("</ul></div></div>");
            return html();
        }
        Title t = title(rest);
        if (t == null) {
            return null;
        }
        a("<div id='content'><div class='left-content'><div class='info'><div class='poster'><a><img src='", img(t), "'></a>",
                "<div class='buttons'><a href='/xem/", t.slug, "/'>Xem</a></div></div><div class='text'><div class='dinfo'><dl>",
                "<dd>-</dd><dd>-</dd><dd>", e(t.genre), "</dd><dd>-</dd><dd>-</dd><dd>-</dd><dd>", e(t.genre), "</dd><dd>-</dd><dd>", e(t.year),
                "</dd></dl></div></div></div></div></div><div id='info-film'>", e(t.desc), "</div><div id='list_episodes'>");
        for (Ep ep : t.eps) {
            a("<a href='/xem/", t.slug, "/tap-", ep.num, "'>", e(ep.name), "</a>");
        }
        a("</div>");
        return html();
    }

    // ---- OP: tray clip site with seasons ----

    String[] op(String rest) {
        if (rest.startsWith("ajax/")) {
            Title t = s.byCode(rest.substring(5));
            if (t == null) {
                return null;
            }
            JsonArray src = sources(SiteServer.ep(t, rest.substring(5)), "src", "quality");
            return json(obj("sources", obj("data", src, "vip", obj("data", src), "backup", src)));
        }
        Title t = title(rest);
        if (t == null) {
            return null;
        }
        if (rest.startsWith("show/")) {
            a("<div class='tray-item'><a href='/season/", t.slug, "/", t.seasonNames.size(), "'><img src='", img(t),
                    "'><div class='tray-item-title'>", e(t.name), "</div><div class='tray-item-meta-info'><span>Ep ", t.eps.size(), " - ",
                    e(t.name), "</span><span>", e(t.views), " views</span></div></a></div>");
            return html();
        }
        for (int si = 0; si < t.seasonNames.size(); si++) {
            List<Ep> eps = season(t, si);
            int start = t.seasonStarts.get(si);
            a("<div class='season-dropdown-item'><span>", e(t.seasonNames.get(si)), "</span><span>", start, " - ",
                    start + Math.max(0, eps.size() - 1), "</span></div>");
        }
        for (Ep ep : t.eps) {
            a("<div class='episode-list-item'><a href='", t.slug, "-ep-", ep.num, "'><img src='", img(t),
                    "'><div class='episode-list-item-title'>Ep ", ep.num, " - ", e(ep.name), "</div><div class='episode-list-item-views'>",
                    e(t.views), "</div></a></div>");
        }
        if (rest.startsWith("one-piece/")) {
            a("<input id='key' value='", epId(t, s.findEp(t, rest)), "'>");
        }
        return html();
    }

    // ---- JP + hot movies: JSON lists, movie page with the stream XML's URL, stream XML ----

    String[] jp(String rest) {
        if (rest.startsWith("api/list")) {
            JsonArray list = new JsonArray();
            for (Title t : s.family("jp")) {
                list.add(obj("id", t.slug, "name", t.name, "thumb", img(t), "link", link(t), "year", t.year, "time", t.eps.size()));
            }
            return json(list);
        }
        if (rest.startsWith("api/detail")) {
            JsonObject all = new JsonObject();
            for (Title t : s.family("jp")) {
                all.add(t.slug, obj("cover", cover(t), "category", t.genre, "content", t.desc));
            }
            return json(all);
        }
        Title t = title(rest);
        if (t == null) {
            return null;
        }
        if (rest.startsWith("xml/")) {
            String v = "<![CDATA[" + vid(t.eps.get(0)) + "]]>";
            return text("text/xml", "<r><location>" + v + "</location><lowquality>" + v + "</lowquality><highquality>" + v + "</highquality></r>");
        }
        a("<div id='wrWrap'><div id='player'><script>var xmlURL = \"", P, "/jp/xml/", t.slug, ".xml\";\nplayer.load(xmlURL);</script></div></div>");
        return html();
    }

    /** Groups = the catalog's genres (ids g1, g2, ...); items of a group = its titles, typed by family. */
    String[] hot(String rest) {
        Map<String, List<Title>> groups = new LinkedHashMap<>();
        for (Title t : s.titles) {
            groups.computeIfAbsent(t.genre, k -> new ArrayList<>()).add(t);
        }
        JsonArray list = new JsonArray();
        JsonObject all = new JsonObject();
        for (List<Title> g : groups.values()) {
            String id = "g" + (list.size() + 1);
            list.add(obj("name", g.get(0).genre, "cover", cover(g.get(0)), "id", id));
            JsonArray items = new JsonArray();
            for (Title t : g) {
                items.add(obj("name", t.name, "thumb", img(t), "link", link(t), "year", t.year, "cover", cover(t), "category", t.genre,
                        "content", t.desc, "time", t.eps.size(), "type", SiteServer.TYPES.indexOf(t.fam)));
            }
            all.add(id, items);
        }
        return json(rest.startsWith("api/groups") ? list : all);
    }

    // ---- VG: hot videos (episode page with ids, episode JSON API) ----

    String[] vg(String rest) {
        if (rest.startsWith("api/list")) {
            JsonArray list = new JsonArray();
            for (Title t : s.family("vg")) {
                list.add(obj("content", t.desc, "name", t.name, "cover", img(t), "link", link(t)));
            }
            return json(list);
        }
        Title t = title(rest);
        if (t == null) {
            return null;
        }
        Ep ep = s.findEp(t, rest);
        if (rest.startsWith("ep/")) {
            a("<div id='filmPage' data-id='", t.slug, "' data-episode-id='", ep.num, "'></div>");
            return html();
        }
        JsonObject meta = new JsonObject();
        for (int d = -1; d <= 1; d += 2) {
            int n = ep.num + d;
            if (n >= 1 && n <= t.eps.size()) {
                meta.add(d < 0 ? "previous" : "next", obj("link", "/ep/" + t.slug + "/" + n, "full_name", t.name + " - " + t.eps.get(n - 1).name,
                        "thumbnail", img(t), "thumbnail_medium", img(t), "thumbnail_small", img(t),
                        "views", t.views.matches("\\d+") ? Integer.parseInt(t.views) : 0));
            }
        }
        return json(obj("sources", obj("vip", sources(ep, "src", "quality")), "meta", meta));
    }

    // ---- TR: trailer API; YT: playlist items ----

    String[] tr(String rest) {
        Title t = title(rest);
        if (t == null) {
            return null;
        }
        if (rest.startsWith("trailer/")) {
            a("<h1>", e(t.name), "</h1>");
            return html();
        }
        return json(obj("sources", sources(t.eps.get(0), "src", "quality")));
    }

    String[] yt() {
        Title t = title(q.params.getOrDefault("list", ""));
        if (t == null) {
            return null;
        }
        int n = 20, from = 0;
        try {
            n = Integer.parseInt(q.params.getOrDefault("n", "20"));
            from = Integer.parseInt(q.params.getOrDefault("pageToken", "0"));
        } catch (NumberFormatException e) {
            // an empty or template token means the first page
        }
        JsonArray items = new JsonArray();
        for (Ep ep : t.eps.subList(Math.min(from, t.eps.size()), Math.min(t.eps.size(), from + n))) {
            items.add(obj("snippet", obj("resourceId", obj("videoId", t.slug + "-" + ep.num), "title", ep.name,
                    "thumbnails", obj("high", obj("url", img(t))), "channelTitle", t.name)));
        }
        JsonObject o = new JsonObject();
        if (from + n < t.eps.size()) {
            o.addProperty("nextPageToken", String.valueOf(from + n));
        }
        o.add("items", items);
        return json(o);
    }

    // ---- World Cup schedule page (from the catalog's "matches") ----

    String[] worldCup() {
        a("<div id='ArticleContent'><div class='fdb-box-schedule'><table>");
        for (Map<String, String> m : s.matches) {
            a("<tr class='fdb-box-schedule-item'><td>", e(m.get("date")), "</td><td>", e(m.get("time")), "</td><td>", e(m.get("team1")),
                    "</td><td><img src='", P, "/wc/img/team", m.get("team1").hashCode(), ".png'></td><td>", e(m.get("goal")), "</td><td><img src='",
                    P, "/wc/img/team", m.get("team2").hashCode(), ".png'></td><td>", e(m.get("team2")), "</td><td>", e(m.get("table")), "</td><td>",
                    e(m.get("channel")), "</td></tr>");
        }
        a("</table></div></div>");
        return html();
    }
}
