/*
 * Fills one category screen from a main listing page plus extra sources chosen by mode, categoryId
 * and remote config flags. doInBackground first adds ecchi or harem items for matching genre ids.
 * Then, only when urlMap has a URL for categoryId, it scrapes that page, runs the mode's extra
 * loaders, shuffles everything together and builds pages from that page's pagination. Every loader
 * appends to work and publishes progress, and each catches its own exceptions, so one failing
 * source does not stop the rest. categoryId is parsed as an int index into the genre and year
 * arrays, and also serves as the key for urlMap and quarterUrls.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dravato.datota.animetv.activities.AnimeSeasonActivity;
import com.dravato.datota.animetv.activities.SearchMovieActivity;
import com.dravato.datota.animetv.activities.YearCreateActivity;
import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Loads one category page into the shared items and pages lists, mixing in extra lists chosen by
 * mode and remote flags. Items are collected on the background thread and copied into the items
 * list on the UI thread, which is told of each add. The pages list is cleared and filled on the
 * background thread, so the caller must not change it during the run.
 */
public class AnimeCategoryTask extends AsyncTask<String, Void, Boolean> {

    private Activity activity;
    private ArrayList<MediaItem> items;
    /**
     * Synchronized because the background loaders add to it while onProgressUpdate and
     * onPostExecute read it on the UI thread. Multi-step operations such as the shuffle still need
     * an explicit lock on it.
     */
    private final List<MediaItem> work = Collections.synchronizedList(new ArrayList<MediaItem>());
    /**
     * Starts as the caller's value and is returned through onSliderLoaded. It changes only when
     * the main page has pagelink anchors.
     */
    private int pageCount;
    private HomeView callback;
    private ArrayList<Episode> pages;
    private String categoryId;
    /**
     * Maps categoryId to the main listing URL. A missing key skips the main page, the mode extras
     * and the pagination, leaving only any ecchi or harem items.
     */
    private HashMap<String, String> urlMap;
    /**
     * Mode 1 and mode 2 are tested below, and mode 0 for the genre extras; any other value takes
     * the mode 0 path without those extras.
     */
    private int mode; //0 : Anime, 1 : New season, 2: Movie 4u

    public AnimeCategoryTask(Activity activity, ArrayList<MediaItem> items, HomeView callback, int pageCount, ArrayList<Episode> pages,
                             String categoryId, HashMap<String, String> urlMap, int mode) {
        this.activity = activity;
        this.items = items;
        this.callback = callback;
        this.pageCount = pageCount;
        this.pages = pages;
        this.categoryId = categoryId;
        this.urlMap = urlMap;
        this.mode = mode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.showLoading();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Both lists are reset before the network check, so an offline run ends with no collected
        // items and no page links.
        work.clear();
        pages.clear();
        try {
            if(!AppUtils.isNetworkAvailable(activity))
                return false;

            // A non-numeric categoryId makes parseInt throw. This inner catch drops only the ecchi
            // and harem lookup, and the main page still loads.
            try {
                // Only a genre page (mode 0) has a genre id; season and year ids are not looked up.
                // The bounds check keeps the array lookup in range; ids at or past the slug array
                // length skip the extra source.
                if (mode == 0 && Integer.parseInt(categoryId) < SearchMovieActivity.englishGenreSlugs.length) {
                    // Harem is checked only when the slug does not contain 'ecchi', so one genre
                    // adds at most one of the two lists.
                    if (SearchMovieActivity.englishGenreSlugs[Integer.parseInt(categoryId)].contains("ecchi")) {
                        loadEcchiHarem("ecchi");
                    } else if (SearchMovieActivity.englishGenreSlugs[Integer.parseInt(categoryId)].contains("harem")) {
                        loadEcchiHarem("harem");
                    }
                }
            }catch (Exception e){}

            // The URL is looked up again for the fetch and for every page link, so the map must
            // not change during the run.
            if(urlMap.get(categoryId) != null){
                String html = HttpHelper.getInstance().getResponse(urlMap.get(categoryId), null);
                Document document = Jsoup.parse(html);
                if(document != null){
                    Elements elements = document.select("#content .widget-post");
                    // Each widget post becomes an item flagged AniVN. Link, image and status come
                    // from its first anchor, and the name comes from the h2 inside
                    // div.tenphim-hinhanh.
                    for(Element element : elements){
                        MediaItem mediaItem = new MediaItem();
                        Element link = element.select("a").first();
                        if(link != null){
                            mediaItem.setLink(link.attr("href"));
                            Element img = link.getElementsByTag("img").first();
                            if(img != null){
                                mediaItem.setImage(img.attr("src"));
                            }
                            Element quality = link.select("span.status").first();
                            if(quality != null){
                                mediaItem.setChapter(quality.text());
                            }
                        }
                        Element name = element.select("div.tenphim-hinhanh a h2").first();
                        if(name != null){
                            mediaItem.setName(name.text());
                        }
                        // Posts without an anchor or name are still added, with those fields left
                        // unset.
                        mediaItem.setAniVN(true);
                        work.add(mediaItem);
                        publishProgress();
                    }

                    //Load home
                    if(mode != 1){
                        // Outside mode 1, the home list depends only on the S1 flag. Mode 1
                        // instead takes the season list, and only when S3 is on.
                        if (RemoteConfigKt.isS1Enable()) {
                            loadHomeFilms();
                        }
                        // The JSON list is by genre, so a year page (mode 2) skips it.
                        if (RemoteConfigKt.isS3Enable() && mode != 2) {
                            // Its HTML fallback is reached only through this call, so it shares
                            // the S3 gate and the mode 2 exclusion.
                            loadTopAnimeJson();
                        }
                    }else{
                        //Season anime
                        if (RemoteConfigKt.isS3Enable()) {
                            // Season lists are keyed by categoryId in quarterUrls rather than
                            // indexed by it.
                            loadSeasonAnime();
                        }
                    }

                    //Movie 4U
                    if(mode == 2){
                        // Runs after the flag-gated lists and does not depend on any remote flag.
                        loadYearMovies();
                    }

                    // Locked because shuffling a synchronized list reads and sets elements in
                    // several steps, and queued onProgressUpdate calls may copy work on the UI
                    // thread at the same time.
                    synchronized (work) {
                        Collections.shuffle(work);
                    }

                    //Page
                    Element paginate = document.select("#content .pagination").first();
                    Elements pageElements = paginate.select(" a.pagelink");
                    if(pageElements != null && pageElements.size() > 0){
                        Element last = pageElements.last();
                        // Default: one page per pagelink anchor. If the last anchor reads 'cuối',
                        // the text between its last '-' and last '.html' replaces this count, so
                        // an href ending in trang-27.html gives 27. A non-numeric piece keeps the
                        // anchor count.
                        pageCount = pageElements.size();
                        if(last != null && last.text().toLowerCase().contains("cuối")){
                            String lastIndex = last.attr("href");
                            lastIndex = lastIndex.substring(lastIndex.lastIndexOf("-")+1, lastIndex.lastIndexOf(".html")).trim();
                            try{
                                pageCount = Integer.parseInt(lastIndex);
                            }catch (Exception e){}
                        }

                        // Full list when pageCount is 5 or less. Otherwise it lists pages 1 to 4,
                        // then a '>>' entry with the marker link 'more', then the last page.
                        for(int i = 0; i < pageCount; i++){
                            Episode page = new Episode();
                            page.setName((i + 1) + "");
                            // Page URLs swap the "/trang-1.html" or ".html" end of the
                            // category URL for "/trang-N.html".
                            page.setLink(urlMap.get(categoryId).replaceAll("(/trang-1)?\\.html$", "") + "/trang-" + (i + 1) + ".html");
                            // The list is filled on the background thread.
                            pages.add(page);

                            if(i >= 3 && pageCount > 5){
                                Episode more = new Episode();
                                more.setName(">>");
                                more.setLink("more");
                                pages.add(more);

                                Episode lastPage = new Episode();
                                lastPage.setName(pageCount + "");
                                // Built the same way as the numbered links, so both x.html and
                                // x/trang-1.html with pageCount 40 give x/trang-40.html.
                                lastPage.setLink(urlMap.get(categoryId).replaceAll("(/trang-1)?\\.html$", "") + "/trang-" + (pageCount) + ".html");
                                pages.add(lastPage);
                                break;
                            }
                        }
                    }
                }
            }
        }catch (Exception e) {
            // Any failure after the network check is only logged. The task still returns true, so
            // no offline toast appears.
            Log.e("FILMLOADER", "ERROR: " + e.toString());
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        // Progress carries no values, so each call copies whatever work holds at that moment,
        // including items added after the publish that queued it.
        AppUtils.copyItems(items, work);
        callback.onNewVideosUpdated();
    }

    @Override
    protected void onPostExecute(Boolean bool) {
        super.onPostExecute(bool);
        if (!bool) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        // Copies once more after the shuffle, so the screen ends with the shuffled order.
        // pageCount is reported even when the run ended early.
        AppUtils.copyItems(items, work);
        callback.onSliderLoaded(pageCount);
    }

    private void loadHomeFilms(){
        try{
            // categoryId indexes the Vietnamese genre slugs under getAnime. Mode 2 swaps in the
            // entry at the same index of YearCreateActivity.years under the year-of-release base.
            String url = RemoteConfigKt.getAnime()+ "/" + SearchMovieActivity.vietnameseGenreSlugs[Integer.parseInt(categoryId)];
            if(mode == 2){
                url = RemoteConfigKt.getYearOfReleaseMovie() + "/" + YearCreateActivity.years[Integer.parseInt(categoryId)];
            }

            String html = HttpHelper.getInstance().getResponse(url, null);
            Document document = Jsoup.parse(html);
            if(document != null){
                Elements elements = document.select("#ah-container .ah-col-film");
                if(elements != null && elements.size() > 0){

                    // Like the other ah-col-film parser, this one uses the last anchor and last
                    // image of each column.
                    for(Element element : elements){
                        MediaItem mediaItem = new MediaItem();
                        Element link = element.getElementsByTag("a").last();
                        if(link != null){
                            mediaItem.setLink(link.attr("href"));
                            Element img = link.getElementsByTag("img").last();
                            if(img != null){
                                mediaItem.setImage(img.attr("src"));
                            }
                            Element quality = element.select(".number-ep-film").first();
                            if(quality != null){
                                mediaItem.setChapter(quality.text());
                            }

                            Element name = element.select(".name-film").first();
                            if(name != null){
                                mediaItem.setName(name.text());
                            }

                            // Only columns with an anchor are added, and these items get no source
                            // flag.
                            work.add(mediaItem);
                            publishProgress();
                        }
                    }
                }
            }

        }catch (Exception e){

        }
    }

    /**
     * Mode 2 source: a year listing under getConfigDomain13, with items flagged Movie4u.
     */
    private void loadYearMovies(){
        try{
            // The first and last indexes of the years array return early, so this source runs only
            // for ids strictly between them.
            if(Integer.parseInt(categoryId) == 0 || Integer.parseInt(categoryId) == YearCreateActivity.years.length - 1)
                return;
            String url = RemoteConfigKt.getConfigDomain13() + "/xem-anime/nam/"+ YearCreateActivity.years[Integer.parseInt(categoryId)];
            String html = HttpHelper.getInstance().getResponse(url, null);
            Document document = Jsoup.parse(html);
            if(document != null){
                Elements elements = document.select("#contenedor .contenido .box .box_item .peliculas .items .item");

                for(Element element : elements){
                    MediaItem mediaItem = new MediaItem();

                    Element link = element.select("a").first();
                    if(link != null){
                        mediaItem.setLink(link.attr("href"));
                        Element img = link.getElementsByTag("img").first();
                        if(img != null){
                            mediaItem.setImage(img.attr("src"));
                        }
                        Element name = link.select(".fixyear").first();
                        if(name != null){
                            mediaItem.setName(name.text());
                        }
                        // The imdb span fills the chapter field here.
                        Element episode = link.select("span.imdb").first();
                        if(episode != null){
                            mediaItem.setChapter(episode.text());
                        }
                    }
                    mediaItem.setMovie4u(true);
                    work.add(mediaItem);
                    publishProgress();
                }
            }

        }catch (Exception e){

        }
    }

    /**
     * Reads the top list as JSON; an empty array, a missing "list_data" key, a non-JSON body or a
     * null body falls back to the HTML source.
     */
    private void loadTopAnimeJson(){
        try{
            // Base plus genre slug with no separator, unlike the HTML fallback, which adds '/'
            // before the slug and '.html' after it.
            String url = RemoteConfigKt.getConfigTypeAnime2() + SearchMovieActivity.vietnameseGenreSlugs[Integer.parseInt(categoryId)] ;
            if(!url.isEmpty()) {
                String html = HttpHelper.getInstance().getResponse(url, null);
                if (html != null) {
                    JSONObject jsonObject;
                    // Only a JSON parse failure falls back here. An exception from anywhere else
                    // in this method reaches the outer catch, and neither source loads.
                    try {
                        jsonObject = new JSONObject(html);
                    } catch (JSONException je) {
                        loadTopAnimeHtml();
                        return;
                    }
                    if(jsonObject.has("list_data")){
                        JSONArray jArr = jsonObject.getJSONArray("list_data");
                        if(jArr.length() > 0){
                            // Each entry needs all six keys. A missing key throws JSONException to
                            // the outer catch, which stops the loop and keeps the entries already
                            // added, with no HTML fallback.
                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject json_obj = jArr.getJSONObject(i);
                                MediaItem mediaItem = new MediaItem();
                                mediaItem.setName(json_obj.getString("tenphim"));
                                mediaItem.setChapter(json_obj.getString("tap"));
                                mediaItem.setImage(json_obj.getString("hinhanh"));
                                mediaItem.setLink(json_obj.getString("linkthongtinphim"));
                                mediaItem.setYear(json_obj.getString("nam"));
                                mediaItem.setDescription(json_obj.getString("mota"));
                                mediaItem.setTopAnime(true);
                                work.add(mediaItem);
                                publishProgress();
                            }
                        }else{
                            loadTopAnimeHtml();
                        }
                    }else{
                        loadTopAnimeHtml();
                    }
                }else{
                    loadTopAnimeHtml();
                }
            }
        }catch (Exception e){

        }
    }

    //Load top anime by html data
    private void loadTopAnimeHtml(){
        try{
            // Same genre slug as the JSON source, but with '/' before it and '.html' after it.
            String url = RemoteConfigKt.getAnimeS2() + "/" + SearchMovieActivity.vietnameseGenreSlugs[Integer.parseInt(categoryId)] + ".html";
            if(!url.isEmpty()) {
                String html = HttpHelper.getInstance().getResponse(url, null);

                Document document = Jsoup.parse(html);

                if(document != null){
                    // Card layout shared with loadSeasonAnime: the first anchor gives link and
                    // image, the mode spans give chapter from time, plus view and year, and the
                    // tooltip gives title, name and description.
                    Elements elements = document.select("div.film-list div.film_item");
                    for(Element element : elements){
                        MediaItem mediaItem = new MediaItem();
                        Element ele = element.select("a").first();
                        if(ele != null){
                            mediaItem.setLink(ele.attr("href"));
                            Element img = ele.getElementsByTag("img").first();
                            if(img != null){
                                mediaItem.setImage(img.attr("src"));
                            }
                        }

                        Element time = element.select("div.mode span.time").first();
                        if(time != null){
                            mediaItem.setChapter(time.text());
                        }

                        Element view = element.select("div.mode span.viewed").first();
                        if(view != null){
                            mediaItem.setView(view.text());
                        }

                        Element year = element.select("div.mode span.year").first();
                        if(year != null){
                            mediaItem.setYear(year.text());
                        }

                        Element title = element.select("div.noidung h3.tooltip_title").first();
                        if(title != null) {
                            mediaItem.setTitle(title.text());
                            mediaItem.setName(title.text());
                        }

                        Element des = element.select("div.noidung div.tooltip_content").first();
                        if(des != null) {
                            mediaItem.setDescription(des.text());
                        }
                        mediaItem.setTopAnime(true);
                        work.add(mediaItem);
                        publishProgress();
                    }
                }
            }
        }catch (Exception e){

        }
    }


    private void loadSeasonAnime(){
        try {
            // categoryId is used as the map key, not as an array index.
            String html = HttpHelper.getInstance().getResponse(AnimeSeasonActivity.quarterUrls.get(categoryId), null);

            Document document = Jsoup.parse(html);

            if(document != null){
                Elements elements = document.select("div.film-list div.film_item");
                for(Element element : elements){
                    MediaItem mediaItem = new MediaItem();
                    Element ele = element.select("a").first();
                    if(ele != null){
                        mediaItem.setLink(ele.attr("href"));
                        Element img = ele.getElementsByTag("img").first();
                        if(img != null){
                            mediaItem.setImage(img.attr("src"));
                        }
                    }

                    Element time = element.select("div.mode span.time").first();
                    if(time != null){
                        mediaItem.setChapter(time.text());
                    }

                    Element view = element.select("div.mode span.viewed").first();
                    if(view != null){
                        mediaItem.setView(view.text());
                    }

                    Element year = element.select("div.mode span.year").first();
                    if(year != null){
                        mediaItem.setYear(year.text());
                    }

                    Element title = element.select("div.noidung h3.tooltip_title").first();
                    if(title != null) {
                        mediaItem.setTitle(title.text());
                        mediaItem.setName(title.text());
                    }

                    Element des = element.select("div.noidung div.tooltip_content").first();
                    if(des != null) {
                        mediaItem.setDescription(des.text());
                    }
                    mediaItem.setTopAnime(true);
                    work.add(mediaItem);
                    publishProgress();
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Any type other than exactly 'harem' reads the ecchi list.
     */
    private void loadEcchiHarem(String type){
        try {
            String domain = RemoteConfigKt.getConfigAnime18();
            // Both list paths are appended straight to the domain, so it needs a trailing
            // separator.
            if(domain != null && !domain.isEmpty()) {
                String url = domain + "the-loai/anime-ecchi/";
                if (type.equals("harem")) {
                    url = domain + "the-loai/anime-harem/";
                }

                String html = HttpHelper.getInstance().getResponse(url, null);

                Document document = Jsoup.parse(html);
                if(document != null) {
                    Elements elements = document.select(".block-body .list-film .item");
                    if (elements != null && elements.size() > 0) {
                        for (Element element : elements) {
                            MediaItem mediaItem = new MediaItem();
                            Element link = element.select(".poster").first();
                            if (link != null) {
                                mediaItem.setLink(link.attr("href"));
                                Element img = link.getElementsByTag("img").first();
                                if (img != null) {
                                    String src = img.attr("src");
                                    // Relative image paths are joined to the domain minus its last
                                    // character, so domain d/ and src /p.jpg give d/p.jpg instead
                                    // of d//p.jpg.
                                    if(!src.startsWith("http")){
                                        src = domain.substring(0, domain.length() -1) + src;
                                    }
                                    mediaItem.setImage(src);
                                }
                            }

                            Element chapter = element.select(".status").first();
                            if (chapter != null) {
                                // Strips the '-VietSub' suffix, so status 12-VietSub becomes 12.
                                mediaItem.setChapter(chapter.text().replace("-VietSub", ""));
                            }

                            Element title = element.select(".name").first();
                            if(title != null){
                                mediaItem.setName(title.text());
                            }


                            // Cards without a poster, status or name are still added with those
                            // fields unset.
                            mediaItem.setAniSubHd(true);
                            work.add(mediaItem);
                            publishProgress();
                        }
                    }

                }
            }

        }catch (Exception e){

        }
    }

}
