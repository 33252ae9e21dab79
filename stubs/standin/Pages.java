// Part of the stand-in site server (SiteServer): makes each family's pages and JSON from the catalog, in the
// shape that the app's loaders read (their selectors, attributes and JSON keys, per family).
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
    private static final Pattern FIELD = Pattern.compile("\\{(\\w+)}");
    private final SiteServer site;
    private final Req req;
    private final String root;
    private final StringBuilder out = new StringBuilder();

    Pages(SiteServer site, Req req) {
        this.site = site;
        this.req = req;
        this.root = req.base;
    }

    String[] route() {
        if (req.path.equals("/resolve")) {
            return resolve();
        }
        if (req.path.startsWith("/json/")) {
            return feed(req.path.substring(6));
        }
        String[] seg = req.path.split("/", 3);
        String fam = seg.length > 1 ? seg[1] : "";
        String rest = seg.length > 2 ? seg[2] : "";
        Title t = site.findTitle(rest);
        switch (fam) {
            case "ah": return ah(rest, t);
            case "ta": return ta(rest, t);
            case "tc": return tc(rest, t);
            case "bt": return bt(rest, t);
            case "avn": return avn(rest, t);
            case "anv": return anv(rest, t);
            case "sh": return sh(rest, t);
            case "m4": return m4(rest, t);
            case "ax": return ax(rest, t);
            case "s9": return s9(rest, t);
            case "af": return t == null ? null : af(t);
            case "az": return t == null ? null : az(rest, t);
            case "bil": return bil(rest, t);
            case "bat": return bat(rest, t);
            case "op": return op(rest, t);
            case "jp": return jp(rest, t);
            case "hot": return hot(rest);
            case "vg": return vg(rest, t);
            case "tr": return t == null ? null : tr(rest, t);
            case "yt": return yt();
            case "wc": return worldCup();
            default: return null;
        }
    }

    // ---- helpers ----

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Appends a template filled with the title's {slug} {code} {name} {img} {cover} {link} {year} {genre} {desc}
     * {views} {n} (episode count) {chap}, the episode's {k} (number) {ep} (name) {id} {video}, and the site root {P}.
     */
    private void put(String tpl, Title t, Ep ep) {
        Matcher m = FIELD.matcher(tpl);
        int last = 0;
        while (m.find()) {
            out.append(tpl, last, m.start()).append(field(m.group(1), t, ep));
            last = m.end();
        }
        out.append(tpl.substring(last));
    }

    private void put(String tpl, Title t) {
        put(tpl, t, null);
    }

    private void put(String html) {
        out.append(html);
    }

    private String field(String k, Title t, Ep ep) {
        switch (k) {
            case "P": return root;
            case "slug": return t.id;
            case "code": return String.valueOf(t.code);
            case "name": return escape(t.name);
            case "img": return img(t);
            case "cover": return cover(t);
            case "link": return link(t);
            case "year": return escape(t.year);
            case "genre": return escape(t.genre);
            case "desc": return escape(t.description);
            case "views": return escape(t.views);
            case "n": return String.valueOf(t.eps.size());
            case "chap": return chapter(t);
            case "k": return String.valueOf(ep.num);
            case "ep": return escape(ep.name);
            case "video": return vid(ep);
            case "id": return String.valueOf(t.code * 1000 + ep.num);
            default: return "{" + k + "}";
        }
    }

    /** One filled template per episode of the title. */
    private void eps(String tpl, Title t) {
        for (Ep ep : t.eps) {
            put(tpl, t, ep);
        }
    }

    /** One filled template per title of the requested page of the list. */
    private void cards(String tpl, List<Title> list) {
        for (Title t : slice(list)) {
            put(tpl, t);
        }
    }

    /** Page links 1..pages, each made by a format in which %1$d is the page number. */
    private void pager(List<Title> list, String fmt) {
        for (int i = 1; i <= pages(list.size()); i++) {
            out.append(String.format(fmt, i));
        }
    }

    private String[] html() {
        return new String[]{"text/html", "<!DOCTYPE html><html><head><meta charset='utf-8'></head><body>\n" + out + "\n</body></html>"};
    }

    private static String[] text(String type, String body) {
        return new String[]{type, body};
    }

    private static String[] json(JsonElement el) {
        return text("application/json", el.toString());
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

    String img(Title t) {
        return root + "/" + t.family + "/img/" + t.image;
    }

    String cover(Title t) {
        return root + "/" + t.family + "/img/" + t.cover;
    }

    String vid(Ep ep) {
        return root + "/media/" + ep.video;
    }

    static String chapter(Title t) {
        return "Tập " + t.eps.size();
    }

    /** The page that the app opens for a title of each family (the "link" of list items and feeds). */
    String link(Title t) {
        String f = root + "/" + t.family + "/";
        switch (t.family) {
            case "op": case "az": return f + "show/" + t.id;
            case "tc": case "avn": case "bil": case "bat": return f + "phim/" + t.id + "/";
            case "m4": return f + "anime/" + t.id + "/";
            case "jp": return f + "movie/" + t.id;
            case "af": return f + t.id + "/tap-1.html";
            case "s9": return f + "phim/" + t.id;
            case "yt": return t.id;
            case "vg": return f + "ep/" + t.id + "/1";
            case "tr": return f + "trailer/" + t.id;
            case "sh": return f + "phim/" + t.id + "-" + t.code + "/";
            default: return f + "phim/" + t.id + ".html";
        }
    }

    /** Page number from any of the sites' paging forms: ?page=N, &page=N, ?p=N, &trang=N, trang-N.html, /page/N. */
    int page() {
        Matcher m = Pattern.compile("(?:[?&]page=|[?&]p=|[?&]trang=|trang-|/page/)(\\d+)").matcher(req.raw);
        int n = 1;
        while (m.find()) {
            n = Integer.parseInt(m.group(1));
        }
        return Math.max(1, n);
    }

    int pages(int size) {
        return Math.max(1, (size + site.pageSize - 1) / site.pageSize);
    }

    <T> List<T> slice(List<T> all) {
        int from = Math.min(all.size(), (page() - 1) * site.pageSize);
        return all.subList(from, Math.min(all.size(), from + site.pageSize));
    }

    /** Text after a marker in the raw request (unencoded, as the app sent it), up to the last given end. */
    String after(String marker, String end) {
        int i = req.raw.indexOf(marker);
        String r = i < 0 ? "" : req.raw.substring(i + marker.length());
        return end != null && r.contains(end) ? r.substring(0, r.lastIndexOf(end)) : r;
    }

    /** Episode named by the request path (first number after the slug), else episode 1. */
    Ep cur(Title t, String rest) {
        return site.findEp(t, rest);
    }

    /** A JSON array of two qualities of one episode, under the given key names. */
    JsonArray sources(Ep ep, String fileKey, String labelKey) {
        return arr(obj(fileKey, vid(ep), labelKey, "720p"), obj(fileKey, vid(ep), labelKey, "360p"));
    }

    // ---- shared JSON: resolver and type-coded feeds ----

    /** CONFIG_VIDEO + episode URL: {"data":[{"sources":[{"file","label"}]}]}; AX files get a throw-away last segment. */
    String[] resolve() {
        String u = after("u=", null);
        Title t = site.findTitle(u);
        if (t == null) {
            return null;
        }
        String v = vid(site.findEp(t, u)) + (t.family.equals("ax") ? "/x" : "");
        return json(obj("data", arr(obj("sources", arr(obj("file", v, "label", "720p", "default", "true"), obj("file", v, "label", "360p"))))));
    }

    /**
     * /json/{slider|legend|like|recommend|trailer|hot}: the titles whose "feeds" name the feed (every title when
     * no title of the catalog names feeds), with the family's type code; /json/yt: the YouTube-playlist titles.
     */
    String[] feed(String name) {
        JsonArray list = new JsonArray();
        boolean slider = name.equals("slider");
        for (Title t : site.titles) {
            if (name.equals("yt")) {
                if (t.family.equals("yt")) {
                    list.add(obj("content", t.description, "name", t.name, "cover", img(t), "playlist", t.id));
                }
            } else if (!site.feedsNamed || t.feeds.contains(name)) {
                list.add(obj("name", t.name, slider ? "desc" : "thumb", slider ? t.description : img(t), "link", link(t),
                        slider ? "chapter" : "year", slider ? chapter(t) : t.year, "cover", cover(t), "type", SiteServer.TYPES.indexOf(t.family)));
            }
        }
        return json(list);
    }

    /** The TA JSON item list (also AH's JSON search), bare or under a key. */
    JsonElement taFeed(List<Title> list, String key) {
        JsonArray items = new JsonArray();
        for (Title t : list) {
            items.add(obj("tenphim", t.name, "tap", chapter(t), "hinhanh", img(t), "linkthongtinphim", link(t), "nam", t.year, "mota", t.description));
        }
        return key == null ? items : obj(key, items);
    }

    // ---- AH: #ah-container site; its lists also carry the SH titles in an SH and an AX block (the CN/animation pages
    // read a list's first page from the one, its other pages from the other) ----

    String[] ah(String rest, Title t) {
        if (rest.startsWith("phim/")) {
            put("<div id='ah-pif'><div class='ah-pif-fthumbnail'><img src='{img}'></div><div class='ah-pif-fcover'><img src='{cover}'></div>"
                    + "<div class='ah-pif-ftool'><div class='ah-float-left'><span><a href='{P}/ah/xem/{slug}/tap-1.html'>Xem</a></span></div></div>"
                    + "<div class='ah-pif-body'><div class='ah-pif-fdetails'><ul><li>Tập mới: {n}</li><li>Năm: {year}</li><li>Thể loại: {genre}</li>"
                    + "<li>Số tập: {n}</li></ul></div></div><div class='ah-pif-fcontent'><p>{desc}</p></div>"
                    + "<div class='ah-pif-relation'><a href='{slug}.html' class='active'>{name}</a></div></div>", t);
        } else if (rest.startsWith("xem/")) {
            put("<div id='ah-container'><div class='ah-watch-film'><div class='ah-wf-head'><script src='{P}/ah/js/{slug}/{k}.js'></script></div>"
                    + "<div class='ah-wf-body'><ul>", t, cur(t, rest));
            eps("<li><a href='{P}/ah/xem/{slug}/tap-{k}.html'>{ep}</a></li>", t);
            put("</ul></div></div></div>");
        } else if (rest.startsWith("js/")) {
            String v = vid(cur(t, rest));
            return text("application/javascript", "var p={links: {\"z360\":\"" + v + "\",\"z720\":\"" + v + "\"}};");
        } else if (rest.startsWith("ajax/rank")) {
            put("<ul class='rank-film-list'>");
            for (Title ta : site.family("ta")) {
                put("<li class='item'><a href='{link}'><img src='{img}'><h3>{name}</h3></a><div class='time'>Tập: {n}</div>"
                        + "<div class='viewed'>Lượt xem: {views}</div><div class='film_deatail'>Nội dung: {desc}</div></li>", ta);
            }
            put("</ul>");
        } else {
            List<Title> list = site.listed("ah", rest);
            String kw = after("/api/search", null);
            if (rest.startsWith("api/search") && !kw.startsWith("/")) {
                return json(taFeed(site.search("ah", kw), "list"));
            } else if (rest.startsWith("api/search")) {
                list = site.search("ah", kw.substring(1));
            } else if (rest.startsWith("tim-kiem")) {
                list = site.search("ah", after("q=", null));
            }
            put("<meta name='csrf-token' content='standin-token'><div id='ah-container'>");
            cards("<div class='ah-col-film'><a href='{link}'><img src='{img}'></a><span class='number-ep-film'>{chap}</span>"
                    + "<span class='name-film'>{name}</span></div>", list);
            put("<div class='ah-pagenavi'><ul>");
            pager(list, "<li><a href='?page=%1$d'>%1$d</a></li>");
            put("</ul></div></div>");
            shBlock(site.family("sh"));
            axBlock(site.family("sh"));
        }
        return html();
    }

    // ---- TA: film_item site, with its JSON feeds ----

    String[] ta(String rest, Title t) {
        List<Title> list = site.listed("ta", rest);
        Title u = site.findTitle(after("u=", null));
        if (rest.startsWith("api/new")) {
            return json(taFeed(list, null));
        } else if (rest.startsWith("api/list")) {
            return json(taFeed(slice(list), "list_data"));
        } else if (rest.startsWith("api/info")) {
            return json(arr(obj("hinhanh", img(u), "anhnen", cover(u), "linkphim", root + "/ta/xem/" + u.id + ".html", "theloai", u.genre,
                    "noidung", u.description, "list_lienquan", arr(obj("tenphan", u.name, "linkphan", link(u), "current", true)))));
        } else if (rest.startsWith("api/eps")) {
            JsonArray eps = new JsonArray();
            for (Ep ep : u.eps) {
                eps.add(obj("eplink", root + "/ta/xem/" + u.id + "/tap-" + ep.num + ".html", "epname", ep.name));
            }
            return json(arr(obj("svname", "VIP", "list_ep", eps), obj("svname", "Dự phòng", "list_ep", eps)));
        } else if (rest.startsWith("phim/")) {
            put("<div class='film-info-page'><div class='img_info'><img class='big_img' src='{cover}'><img class='thumb' src='{img}'></div>"
                    + "<div class='div-more-info'><div class='name'><h2>{name}</h2></div><ul class='more-info'><li>Thể loại: {genre}</li>"
                    + "<li>Trạng thái: -</li><li>Đạo diễn: -</li><li>Số tập: {n}</li><li>Thời lượng: -</li><li>Lượt xem: {views}</li>"
                    + "<li>Năm: {year}</li></ul></div><div class='btns'><div class='latest_eps'>Tập mới: {n}</div>"
                    + "<a class='play-now' href='{P}/ta/xem/{slug}.html'>Xem</a></div><div class='content'><p>{desc}</p></div>"
                    + "<ul class='related_film'><li class='current'><a href='{link}'>{name}</a></li></ul></div>", t);
        } else if (rest.startsWith("xem/")) {
            put("<div id='_listep'><ul class='listep'><li class='svep'><span class='svname'>VIP</span>");
            eps("<a href='{P}/ta/xem/{slug}/tap-{k}.html'>{ep}</a>", t);
            put("</li></ul></div><div id='players'><div class='loadplayer'><script>sources:" + sources(cur(t, rest), "file", "label")
                    + ";captions</script></div></div>");
        } else {
            String kw = after("/tim-kiem/", ".html");
            list = !rest.startsWith("tim-kiem/") || SiteServer.norm(kw).matches("q[1-4] ?\\d{4}") ? list : site.search("ta", kw);
            put("<div class='film-list'>");
            cards("<div class='film_item'><a href='{link}'><img src='{img}'></a><div class='mode'><span class='time'>{chap}</span>"
                    + "<span class='viewed'>{views}</span><span class='year'>{year}</span></div><div class='noidung'>"
                    + "<h3 class='tooltip_title'>{name}</h3><div class='tooltip_content'>{desc}</div></div></div>", list);
            put("</div><ul class='pagination'>");
            pager(list, "<li><a href='?page=%1$d'>%1$d</a></li>");
            put("</ul>");
        }
        return html();
    }

    // ---- TC: TPostMv site ----

    String[] tc(String rest, Title t) {
        if (rest.startsWith("phim/")) {
            put("<div class='TpRwCont'><main><article><header><h1 class='Title'>{name}</h1><h2 class='SubTitle'>{name}</h2>"
                    + "<div class='Description'>{desc}</div><div class='Image'><a href='{P}/tc/xem/{slug}/'><figure><img src='{img}'></figure></a>"
                    + "</div></header><footer><p class='Info'><span class='Date'><a>{year}</a></span></p></footer></article><div class='MovieInfo'>"
                    + "<div id='MvTb-Info'><div class='mvici-left'><ul><li>Thể loại: {genre}</li><li>Số tập: <span>{n}</span></li></ul></div>"
                    + "<div class='mvici-right'><ul><li>Tập mới: {n}</li></ul></div><div class='letter-movies-lits'><table><tbody>", t);
            for (Title o : site.family("tc")) {
                put("<tr class='mlnew'><td><a><img src='{img}'></a></td><td><h2><a href='{link}'>{name}</a></h2></td><td>{genre}</td>"
                        + "<td>{year}</td></tr>", o);
            }
            put("</tbody></table></div></div></div></main></div>");
        } else if (rest.startsWith("xem/")) {
            put("<div class='list-server'><div class='server'><h3 class='server-name'>VIP</h3><ul class='list-episode'>");
            eps("<li class='episode'><a href='/xem/{slug}/tap-{k}/'>{ep}</a></li>", t);
            put("</ul></div></div><div id='watch-block'><script>var o={sourceLinks: "
                    + arr(obj("server", "VIP", "links", sources(cur(t, rest), "file", "label"))) + ",\n    sourceLinksBk: []};</script></div>");
        } else {
            List<Title> list = rest.startsWith("tim-kiem/") ? site.search("tc", after("/tim-kiem/", "/")) : site.family("tc");
            put("<div id='Tp-Wp'><div class='Body'><div class='Content'><div class='TpRwCont'><main><section><ul class='MovieList'>");
            cards("<li class='TPostMv'><article><a href='{link}'><div class='Image'><figure><img src='{img}'></figure><span>{chap}</span></div>"
                    + "<h2 class='Title'>{name}</h2><span class='Year'>{year}</span></a></article></li>", list);
            put("</ul></section><nav><ul class='pagination'>");
            pager(list, "<li><a href='?page=%1$d'>%1$d</a></li>");
            put("</ul></nav></main></div></div></div></div>");
        }
        return html();
    }

    // ---- BT: article-col blog site (root-relative images) ----

    String[] bt(String rest, Title t) {
        if (rest.startsWith("phim/")) {
            put("<div id='main'><article><header><div class='single-post-thumb'><img src='/img/" + t.image + "'></div><div class='article-btn'>"
                    + "<a href='{P}/bt/xem/{slug}-{code}.1.html'>Xem</a></div><div class='single-post-meta'><span>{n} tập</span> <a>{genre}</a> "
                    + "<a>{year}</a></div></header><section class='article-content'><p>{desc}</p></section></article></div>", t);
        } else if (rest.startsWith("xem/")) {
            put("<div id='main'><div class='list-chapter-film'><a class='btn-server'>VIP</a>");
            eps("<a class='btn-chapter' href='{P}/bt/xem/{slug}-{code}.{k}.html'>{ep}</a>", t);
            put("</div></div>");
        } else if (rest.startsWith("sources")) {
            Object[] te = site.fromFields(req);
            return te == null ? null : text("text/html", "jwplayer().setup({sources: " + sources((Ep) te[1], "file", "label") + ", image:\"\"})");
        } else {
            List<Title> list = rest.startsWith("tim-kiem/") ? site.search("bt", after("/tim-kiem/", ".html")) : site.family("bt");
            put("<div id='main'>");
            for (Title c : slice(list)) {
                put("<div class='article-col'><div class='featured-image'><a href='{link}' title='{name}'><img src='/img/" + c.image
                        + "'></a><span class='icon-chapter'>{chap}</span></div></div>", c);
            }
            put("</div><div id='navigation'>");
            pager(list, "<a class='page-numbers' href='" + root + "/bt/danh-sach/phim-xem-nhieu/trang-%1$d.html'>%1$d</a>");
            put("</div>");
        }
        return html();
    }

    // ---- AVN: list_movie site (root-relative links, player page per episode id) ----

    String[] avn(String rest, Title t) {
        if (rest.startsWith("phim/")) {
            put("<div id='main'><div class='movie-info'><div class='movie-poster'><img src='{img}'></div><div class='button-section'>"
                    + "<a href='/xem/{slug}/'>Xem</a></div><p>Thể loại {genre}</p><p>Năm {year}</p><p>Thời lượng 24 phút</p></div>"
                    + "<div class='movie-storyline'>{desc}</div></div>", t);
        } else if (rest.startsWith("xem/")) {
            put("<div id='main'><div id='tools-wrapper'><div id='_listep'><div class='sv'><span class='svname'>VIP:</span><div class='svep'>");
            eps("<a href='/xem/{slug}/tap-{k}-{id}'>{ep}</a>", t);
            put("</div></div></div></div></div>");
        } else if (rest.startsWith("player")) {
            String id = req.params.getOrDefault("id", "");
            if (site.byCode(id) == null) {
                return null;
            }
            put("<video><source src='{video}' label='720p' type='video/mp4'><source src='{video}' label='360p' type='video/mp4'>"
                    + "</video>", site.byCode(id), SiteServer.ep(site.byCode(id), id));
        } else {
            List<Title> list = rest.startsWith("search/") ? site.search("avn", after("/search/", "/")) : site.family("avn");
            put("<div id='main'><div class='list_movie'><ul>");
            cards("<li><div class='thumb'><img data-original='{img}'></div><div class='title'><a href='/phim/{slug}/'><span>{name}</span></a>"
                    + "</div><div class='information'><span class='episodes'>{n}/{n}</span><span class='year'>{year}</span></div></li>", list);
            put("</ul><div class='paging'>");
            pager(list, "<a href='?p=%1$d'>%1$d</a>");
            put("</div></div></div>");
        }
        return html();
    }

    // ---- ANV: widget-post site (sources by POST of the episode's id) ----

    String[] anv(String rest, Title t) {
        if (rest.startsWith("phim/")) {
            put("<div id='content'><div class='movie-info-block'><div class='img'><img src='{img}'></div><div class='movie-info'>"
                    + "<p><span>Thể loại:</span><span>{genre}</span></p><p><span>Trạng thái:</span><span>-</span></p>"
                    + "<p><span>Năm:</span><span>{year}</span></p><p><span>Số tập:</span><span>{n}</span></p><p>{name}</p>"
                    + "<div class='movie-button'><a href='{P}/anv/xem/{slug}-tap-1.html'>Xem</a></div></div></div>"
                    + "<div id='description-clip'>{desc}</div></div>", t);
        } else if (rest.startsWith("xem/")) {
            put("<div id='page-watch'><div class='serverlist'><div class='movie-part'><span class='server'>Server VIP:</span><div class='episodelist'>");
            Ep cur = cur(t, rest);
            for (Ep ep : t.eps) {
                put("<a" + (ep == cur ? " class='active'" : "") + " href='{P}/anv/xem/{slug}-tap-{k}.html'>{ep}</a>", t, ep);
            }
            put("</div></div></div></div>");
        } else if (rest.startsWith("ajax/player")) {
            Object[] te = site.fromFields(req);
            return te == null ? null : text("text/html", "sources: " + sources((Ep) te[1], "file", "label") + ", image: \"" + img((Title) te[0]) + "\"");
        } else {
            List<Title> list = rest.startsWith("tim-kiem/") ? site.search("anv", after("/tim-kiem/", ".html")) : site.listed("anv", rest);
            put("<div id='content'>");
            cards("<div class='widget-post'><a href='{link}'><img src='{img}'><span class='status'>{chap}</span></a>"
                    + "<div class='tenphim-hinhanh'><a href='{link}'><h2>{name}</h2></a></div></div>", list);
            put("<div class='pagination'>");
            pager(list, "<a class='pagelink' href='" + root + "/anv/danh-sach/trang-%1$d.html'>%1$d</a>");
            put("</div></div>");
        }
        return html();
    }

    // ---- SH: block-body list-film site (sources from the playlist endpoint); its lists carry their titles as an AX block too ----

    String[] sh(String rest, Title t) {
        if (rest.startsWith("phim/")) {
            put("<div class='info-film'><div class='poster'><img src='{img}'></div><div class='buttons'><div class='watch'>"
                    + "<a href='{P}/sh/xem/{slug}-{code}/'>Xem</a></div></div><dl><dt>Tập</dt><dd>{chap}</dd><dt>Năm</dt><dd><a>{year}</a></dd>"
                    + "</dl></div><div class='info-film-text'><div class='block-body'><p>{desc}</p></div></div>", t);
        } else if (rest.startsWith("xem/")) {
            put("<div class='servers'><div class='server'><div class='name'>VIP</div><div class='episodes'><ul>");
            eps("<li><a href='/xem/{slug}-{code}/tap-{k}' id='{k}'>{ep}</a></li>", t);
            put("</ul></div></div></div>");
        } else if (rest.startsWith("playlist/")) {
            String[] ids = rest.split("/");
            if (ids.length < 4 || site.byCode(ids[1]) == null) {
                return null;
            }
            String v = vid(SiteServer.ep(site.byCode(ids[1]), ids[3]));
            return json(arr(obj("file", v, "label", "720p", "src", v, "quality", "720p"), obj("file", v, "label", "360p", "src", v, "quality", "360p")));
        } else {
            List<Title> list = rest.startsWith("tim-kiem/") ? site.search("sh", after("/tim-kiem/", "/")) : site.family("sh");
            shBlock(list);
            axBlock(list);
        }
        return html();
    }

    void shBlock(List<Title> list) {
        put("<div class='block-body'><div class='list-film'>");
        cards("<div class='item'><a class='poster' href='{link}'><img src='{img}'></a><span class='status'>{chap}-VietSub</span>"
                + "<div class='name'>{name}</div></div>", list);
        put("</div><div class='page_nav'>");
        pager(list, "<span class='item'><a href='" + root + "/sh/the-loai/anime/trang-%1$d.html'>%1$d</a></span>");
        put("</div></div>");
    }

    // ---- M4: contenedor/peliculas site (the player script carries the sources) ----

    String[] m4(String rest, Title t) {
        if (rest.startsWith("decode")) {
            // the player text is served unencoded, so decoding gives it back as it came
            put(req.params.getOrDefault("id", ""));
        } else if (rest.startsWith("anime/")) {
            put("<div id='contenedor'><div class='contenido'><div id='single'><div class='s_left'><div class='sbox'><div class='imagen'>"
                    + "<img src='{img}'></div><div class='data'><h1>{name}</h1><p class='meta_dd'>Thể Loại {genre}</p><p class='meta_dd'>Vietsub</p>"
                    + "<p class='meta_dd'>Năm SX {year}</p><p class='meta_dd'>Số Tập {n}</p><a href='{P}/m4/xem/{slug}/tap-1/'>Xem</a></div>"
                    + "<div class='entry-content'>{desc}</div></div><div class='anime-lien-quan'>", t);
            for (Title r : site.family("m4")) {
                put("<div class='list-post-anime'><a href='{link}'>{name}</a></div>", r);
            }
            put("</div></div></div></div></div>");
        } else if (rest.startsWith("xem/")) {
            put("<div id='topplayer'><div class='cover'><script>loadPlayer(\"sources: " + sources(cur(t, rest), "file", "label")
                    + ", image:\")</script></div><div class='serverlist'><div class='movie-part'><span class='server'>Server VIP</span>"
                    + "<div class='episodelist'>");
            eps("<a href='{P}/m4/xem/{slug}/tap-{k}/'>Tập {k}</a>", t);
            put("</div></div></div></div>");
        } else {
            List<Title> list = req.params.containsKey("s") ? site.search("m4", after("s=", null)) : site.listed("m4", rest);
            put("<div id='contenedor'><div class='contenido'><div class='box'><div class='box_item'><div class='peliculas'><div class='items'>");
            cards("<div class='item'><a href='{link}'><img src='{img}'><span class='fixyear'>{name}</span><span class='imdb'>{chap}</span></a></div>",
                    list);
            put("</div></div></div></div></div></div>");
        }
        return html();
    }

    // ---- AX: nhungphimdadong site (its detail page is its watch page; episodes go to the resolver) ----

    String[] ax(String rest, Title t) {
        if (rest.startsWith("phim/")) {
            // the player reads its servers from the first wrap_list_ep, the episodes under a wrap_info inside the first
            // wrap_info (the same for each "?server=N")
            put("<div class='wrap_list_ep'><ul class='lst-tap'><li><a>VIP</a></li><li><a>Dự phòng</a></li></ul></div>");
            put("<div class='description-head'><div class='wrapper_info'><div class='wrap_info'><div class='wrap_info'><div class='row-info'>Thể loại: {genre}</div>"
                    + "<div class='row-info'>Số tập: {n}</div><div class='noidung-gioithieu'>{desc}</div><div class='wrap_list_ep'>"
                    + "<ul class='lst-tap'>", t);
            eps("<li><a href='/xem/{slug}/tap-{k}.html'>Tập {k}</a></li>", t);
            put("</ul></div></div></div></div></div>");
        } else {
            axBlock(rest.endsWith("/search.html") ? site.search("ax", rest.substring(0, rest.length() - 12)) : site.family("ax"));
        }
        return html();
    }

    void axBlock(List<Title> list) {
        put("<div id='nhungphimdadong'><ul class='lst_phim'>");
        cards("<li><a href='/phim/{slug}.html'><img src='{img}'></a><div class='wrap_name'><p class='title-phim-viet'><a>{name}</a></p>"
                + "<p class='title-phim-khac'><a>{chap}</a></p></div></li>", list);
        put("</ul><nav class='pagerhamtruyen'><ul class='pagination'>");
        pager(list, "<li><a>%1$d</a></li>");
        put("<li><a>»</a></li></ul></nav></div>");
    }

    // ---- S9: site with a csrf token and a load_player POST ----

    String[] s9(String rest, Title t) {
        if (rest.startsWith("anime/load_player")) {
            Object[] te = site.fromFields(req);
            return te == null ? null : json(obj("complete", true, "player", "<iframe src=\"" + vid((Ep) te[1]) + "\"allowfullscreen></iframe>"));
        } else if (rest.startsWith("phim/")) {
            put("<div id='content'><article class='anime-info'><div class='anime-left-thumb'><a class='btn' href='{P}/s9/xem/{slug}/tap-1'>Xem</a>"
                    + "</div><div class='anime-info-desc'><div class='anime-desc'><p>{desc}</p></div></div></article><div class='single-tab'>"
                    + "<div class='single-tab-content'><ul><li>Tập: {n}</li><li>Năm: {year}</li><li>Thể loại: {genre}</li></ul></div></div></div>", t);
        } else if (rest.startsWith("xem/")) {
            put("<meta name='csrf-token' content='standin-token'><div id='content'><section class='episode-player' data-id='{slug}' "
                    + "data-episode='{k}'></section><section class='episode-lists'><div class='episode-server'><h3>VIP</h3><ul>", t, cur(t, rest));
            eps("<li><a href='{P}/s9/xem/{slug}/tap-{k}'>{ep}</a></li>", t);
            put("</ul></div></section></div>");
        } else {
            return null;
        }
        return html();
    }

    // ---- AF: film-detail site (detail page = episode page, episodes by data-item) ----

    String[] af(Title t) {
        put("<section class='film-detail-tens'><div class='film-detail-content-left'><div class='cover-info-short'><div class='right-info-film'>"
                + "<ul class='ul-list-info'><li>Năm: <span>{year}</span></li><li>Số tập: <span>{n}</span></li><li><span>-</span></li>"
                + "<li><span>-</span></li><li>Thể loại: <span>{genre}</span></li></ul></div></div><div class='film-detail-text-content'>"
                + "<div class='content-film-texts'><p>{desc}</p></div></div></div></section><div id='slider-part-film'><ul class='page-num'>", t);
        eps("<li><a data-item='-{k}'>{k}</a></li>", t);
        put("</ul></div>");
        return html();
    }

    // ---- AZ: sectioned video site (season 1 inline, later seasons behind "see all" lists) ----

    String[] az(String rest, Title t) {
        put("<div class='container'><div class='wrap-content'><div class='mid-wrap'>");
        if (rest.startsWith("list/")) {
            String[] parts = rest.split("/");
            List<Ep> eps = season(t, Math.max(0, Math.min(t.seasonNames.size() - 1, Integer.parseInt(parts[parts.length - 1]) - 1)));
            put("<div class='section'><div class='subtray'>");
            for (Ep ep : slice(eps)) {
                put("<div class='item'><a href='/video/{slug}/{k}'><img src='{img}'></a><div class='box-description'><h2>{ep}</h2>"
                        + "<div class='info-detail'><span>{year}</span><span>{views}</span></div></div></div>", t, ep);
            }
            put("</div><div class='paging'><ul>");
            for (int i = 1, n = pages(eps.size()); i <= n; i++) {
                put("<li><a href='?page=" + i + "'>" + (i == n ? "Trang cuối" : i) + "</a></li>");
            }
            put("</ul></div></div>");
        } else {
            for (int si = 0; si < t.seasonNames.size(); si++) {
                put("<div class='section'><div class='section-content'><div class='title-bar'><h2>" + escape(t.seasonNames.get(si)) + "</h2></div>");
                if (si == 0) {
                    put("<div class='inner-section'>");
                    for (Ep ep : season(t, 0)) {
                        put("<div class='subtray'><a href='/video/{slug}/{k}'><img src='{img}'></a><div class='description'><div class='title'>"
                                + "<a>{ep}</a></div><div class='info-video'>{views} lượt xem</div></div></div>", t, ep);
                    }
                    put("</div>");
                } else {
                    put("<div class='see-all'><a href='/list/{slug}/" + (si + 1) + "'>Xem tất cả (" + season(t, si).size() + ")</a></div>", t);
                }
                put("</div></div>");
            }
        }
        put("</div></div></div>");
        return html();
    }

    static List<Ep> season(Title t, int si) {
        int end = si + 1 < t.seasonStarts.size() ? t.seasonStarts.get(si + 1) : t.eps.size();
        return t.eps.subList(Math.min(t.seasonStarts.get(si), end), end);
    }

    // ---- BIL and BAT: root-relative link sites (episodes go to the resolver) ----

    String[] bil(String rest, Title t) {
        if (rest.startsWith("tim-kiem")) {
            put("<div id='page-info'><div class='block-film'><div class='list-film'>");
            for (Title c : site.search("bil", after("q=", null))) {
                put("<div class='film-item'><a href='/phim/{slug}/'><img data-original='{img}'></a><span class='current-status'>{chap}</span>"
                        + "<div class='title'><span class='name'>{name}</span></div></div>", c);
            }
            put("</div></div></div>");
            return html();
        } else if (t == null) {
            return null;
        }
        put("<div id='content'><div class='left-content'><div class='film-info'><div class='poster'><a><img src='{img}'></a><div class='buttons'>"
                + "<a href='/xem-phim/{slug}/'>Xem</a></div></div><ul class='meta-data'><li>-</li><li>-</li><li>-</li><li>-</li>"
                + "<li>Thể loại:{genre}</li><li>-</li><li>Thời lượng:24</li><li>-</li><li>Năm xuất bản:{year}</li></ul></div>"
                + "<div class='block-film'><div class='film-content'>{desc}</div></div></div></div><ul id='list_episodes'>", t);
        eps("<li><a href='/xem-phim/{slug}/tap-{k}'>{ep}</a></li>", t);
        put("</ul>");
        return html();
    }

    String[] bat(String rest, Title t) {
        if (rest.startsWith("tim-kiem")) {
            put("<div id='content'><div class='list-films'><ul>");
            for (Title c : site.search("bat", after("q=", null))) {
                put("<li class='item'><a href='/phim/{slug}/'><img data-original='{img}'></a><span class='label'>{chap}</span>"
                        + "<span class='name'>{name}</span></li>", c);
            }
            put("</ul></div></div>");
            return html();
        } else if (t == null) {
            return null;
        }
        put("<div id='content'><div class='left-content'><div class='info'><div class='poster'><a><img src='{img}'></a><div class='buttons'>"
                + "<a href='/xem/{slug}/'>Xem</a></div></div><div class='text'><div class='dinfo'><dl><dd>-</dd><dd>-</dd><dd>{genre}</dd>"
                + "<dd>-</dd><dd>-</dd><dd>-</dd><dd>{genre}</dd><dd>-</dd><dd>{year}</dd></dl></div></div></div></div></div>"
                + "<div id='info-film'>{desc}</div><div id='list_episodes'>", t);
        eps("<a href='/xem/{slug}/tap-{k}'>{ep}</a>", t);
        put("</div>");
        return html();
    }

    // ---- OP: tray clip site with seasons (show, season and episode pages; sources by key) ----

    String[] op(String rest, Title t) {
        if (rest.startsWith("ajax/")) {
            Title title = site.byCode(rest.substring(5));
            JsonArray src = title == null ? null : sources(SiteServer.ep(title, rest.substring(5)), "src", "quality");
            return title == null ? null : json(obj("sources", obj("data", src, "vip", obj("data", src), "backup", src)));
        } else if (t == null) {
            return null;
        } else if (rest.startsWith("show/")) {
            put("<div class='tray-item'><a href='/season/{slug}/" + t.seasonNames.size() + "'><img src='{img}'><div class='tray-item-title'>{name}"
                    + "</div><div class='tray-item-meta-info'><span>Ep {n} - {name}</span><span>{views} views</span></div></a></div>", t);
            return html();
        }
        for (int si = 0; si < t.seasonNames.size(); si++) {
            int start = t.seasonStarts.get(si);
            put("<div class='season-dropdown-item'><span>" + escape(t.seasonNames.get(si)) + "</span><span>" + start + " - "
                    + (start + Math.max(0, season(t, si).size() - 1)) + "</span></div>");
        }
        eps("<div class='episode-list-item'><a href='{slug}-ep-{k}'><img src='{img}'><div class='episode-list-item-title'>Ep {k} - {ep}</div>"
                + "<div class='episode-list-item-views'>{views}</div></a></div>", t);
        if (rest.startsWith("one-piece/")) {
            put("<input id='key' value='{id}'>", t, cur(t, rest));
        }
        return html();
    }

    // ---- JP: JSON list and detail, movie page naming the stream XML, stream XML ----

    String[] jp(String rest, Title t) {
        JsonArray list = new JsonArray();
        JsonObject all = new JsonObject();
        for (Title j : site.family("jp")) {
            list.add(obj("id", j.id, "name", j.name, "thumb", img(j), "link", link(j), "year", j.year, "time", j.eps.size()));
            all.add(j.id, obj("cover", cover(j), "category", j.genre, "content", j.description));
        }
        if (rest.startsWith("api/")) {
            return json(rest.startsWith("api/list") ? list : all);
        } else if (t == null) {
            return null;
        } else if (rest.startsWith("xml/")) {
            String v = "<![CDATA[" + vid(t.eps.get(0)) + "]]>";
            return text("text/xml", "<r><location>" + v + "</location><lowquality>" + v + "</lowquality><highquality>" + v + "</highquality></r>");
        }
        put("<div id='wrWrap'><div id='player'><script>var xmlURL = \"{P}/jp/xml/{slug}.xml\";\nplayer.load(xmlURL);</script></div></div>", t);
        return html();
    }

    /** Hot movies: groups = the catalog's genres (ids g1, g2, ...); items of a group = its titles, typed by family. */
    String[] hot(String rest) {
        Map<String, List<Title>> groups = new LinkedHashMap<>();
        for (Title t : site.titles) {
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
                        "content", t.description, "time", t.eps.size(), "type", SiteServer.TYPES.indexOf(t.family)));
            }
            all.add(id, items);
        }
        return json(rest.startsWith("api/groups") ? list : all);
    }

    // ---- VG: hot videos (JSON list, episode page with ids, episode JSON with sources and neighbours) ----

    String[] vg(String rest, Title t) {
        if (rest.startsWith("api/list")) {
            JsonArray list = new JsonArray();
            for (Title v : site.family("vg")) {
                list.add(obj("content", v.description, "name", v.name, "cover", img(v), "link", link(v)));
            }
            return json(list);
        } else if (t == null) {
            return null;
        } else if (rest.startsWith("ep/")) {
            put("<div id='filmPage' data-id='{slug}' data-episode-id='{k}'></div>", t, cur(t, rest));
            return html();
        }
        Ep ep = cur(t, rest);
        JsonObject meta = new JsonObject();
        for (int n = ep.num - 1; n <= ep.num + 1; n += 2) {
            if (n >= 1 && n <= t.eps.size()) {
                meta.add(n < ep.num ? "previous" : "next", obj("link", "/ep/" + t.id + "/" + n, "full_name", t.name + " - " + t.eps.get(n - 1).name,
                        "thumbnail", img(t), "thumbnail_medium", img(t), "thumbnail_small", img(t),
                        "views", t.views.matches("\\d+") ? Integer.parseInt(t.views) : 0));
            }
        }
        return json(obj("sources", obj("vip", sources(ep, "src", "quality")), "meta", meta));
    }

    // ---- TR: trailer API; YT: playlist items (the YouTube player plays the ids; downloads go to the resolver) ----

    String[] tr(String rest, Title t) {
        if (rest.startsWith("trailer/")) {
            put("<h1>{name}</h1>", t);
            return html();
        }
        return json(obj("sources", sources(t.eps.get(0), "src", "quality")));
    }

    /**
     * Pages are chosen by an "n" size and a numeric offset sent back as the page token, where the
     * YouTube Data API's playlistItems list takes playlistId and maxResults (default 5, at most
     * 50) and returns opaque page tokens.
     */
    String[] yt() {
        Title t = site.findTitle(req.params.getOrDefault("list", ""));
        if (t == null) {
            return null;
        }
        int n = 20, from = 0;
        try {
            n = Integer.parseInt(req.params.getOrDefault("n", "20"));
            from = Integer.parseInt(req.params.getOrDefault("pageToken", "0"));
        } catch (NumberFormatException e) {
            // an empty token means the first page
        }
        JsonArray items = new JsonArray();
        for (Ep ep : t.eps.subList(Math.min(from, t.eps.size()), Math.min(t.eps.size(), from + n))) {
            items.add(obj("snippet", obj("resourceId", obj("videoId", t.id + "-" + ep.num), "title", ep.name,
                    "thumbnails", obj("high", obj("url", img(t))), "channelTitle", t.name)));
        }
        JsonObject o = obj("items", items);
        if (from + n < t.eps.size()) {
            o.addProperty("nextPageToken", String.valueOf(from + n));
        }
        return json(o);
    }

    // ---- World Cup schedule page (from the catalog's "matches") ----

    String[] worldCup() {
        put("<div id='ArticleContent'><div class='fdb-box-schedule'><table>");
        for (Map<String, String> m : site.matches) {
            put("<tr class='fdb-box-schedule-item'><td>" + escape(m.get("date")) + "</td><td>" + escape(m.get("time")) + "</td><td>" + escape(m.get("team1"))
                    + "</td><td><img src='" + root + "/wc/img/team" + m.get("team1").hashCode() + ".png'></td><td>" + escape(m.get("goal"))
                    + "</td><td><img src='" + root + "/wc/img/team" + m.get("team2").hashCode() + ".png'></td><td>" + escape(m.get("team2"))
                    + "</td><td>" + escape(m.get("table")) + "</td><td>" + escape(m.get("channel")) + "</td></tr>");
        }
        put("</table></div></div>");
        return html();
    }
}
