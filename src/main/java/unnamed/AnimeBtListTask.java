/*
 * Builds one listing page from three scraped sources, plus its page links, on a background thread.
 * loadBtPage fetches getConfigDomain3 plus slug and reads its article cards into the loaded
 * buffer. It then calls loadAniHdItems and loadMovieItems to append two more lists, shuffles all
 * three together, and turns the page's number links into Episode entries in the caller's pages
 * list. The loaded buffer is copied into the caller's items list only in onPostExecute, on the UI
 * thread, which then reports pageCount through onSliderLoaded.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AnimeBtListTask extends AsyncTask<String, Void, Boolean> {

    private Activity activity;
    private ArrayList<MediaItem> items;
    /**
     * Background-only buffer: it is cleared at the start of each run and moved into items in
     * onPostExecute, so this class changes items only on the UI thread.
     */
    private final ArrayList<MediaItem> loaded = new ArrayList<>();
    /**
     * Starts as the caller's value and is sent back unchanged through onSliderLoaded when the page
     * has no number links or parsing stops before them.
     */
    private int pageCount;
    private HomeView callback;
    /**
     * Caller-owned list that loadBtPage clears and refills on the background thread.
     */
    private ArrayList<Episode> pages;
    private String slug;
    /**
     * 1 makes the second source read the getPhimLe URL instead of getHomeUrl; 0 makes the third
     * source read the tv-series list instead of the movies list.
     */
    private int type;

    public AnimeBtListTask(Activity activity, ArrayList<MediaItem> items, HomeView callback, int pageCount, ArrayList<Episode> pages,
                           String slug, int type) {
        this.activity = activity;
        this.items = items;
        this.callback = callback;
        this.pageCount = pageCount;
        this.pages = pages;
        this.slug = slug;
        this.type = type;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.showLoading();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        loaded.clear();
        try {
            // Only a missing network returns false. Any exception below is logged and the run
            // still reports true, so the toast in onPostExecute appears only when offline.
            if(!AppUtils.isNetworkAvailable(activity))
                return false;

            loadBtPage();

        }catch (Exception e) {
            Log.e("FILMLOADER", "ERROR: " + e.toString());
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean bool) {
        super.onPostExecute(bool);
        if (!bool) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        // Replaces the caller's list in one step on the UI thread, after the shuffle has already
        // been applied to loaded.
        items.clear();
        items.addAll(loaded);
        callback.onNewVideosUpdated();
        callback.onSliderLoaded(pageCount);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        // Fires once per scraped item, but items is refilled only in onPostExecute, so until then
        // the callback sees the list as it was before this run.
        callback.onNewVideosUpdated();
    }


    private void loadBtPage(){
        // Cleared before fetching, so a failure anywhere below leaves the caller with no page
        // links.
        pages.clear();
        try{
            String domain = RemoteConfigKt.getConfigDomain3();
            String html = HttpHelper.getInstance().getResponse(domain + slug, null);
            Document document = Jsoup.parse(html);
            if(document != null){
                Elements elements = document.select("#main .article-col");
                for(Element element : elements){
                    MediaItem mediaItem = new MediaItem();
                    Element link = element.select(".featured-image a").first();
                    if(link != null){
                        mediaItem.setLink(link.attr("href"));
                        mediaItem.setName(link.attr("title"));
                        Element img = link.getElementsByTag("img").first();
                        if(img != null){
                            // Image src on this page is joined straight to the domain, so it is
                            // taken as a path relative to that domain.
                            mediaItem.setImage(domain + img.attr("src"));
                        }
                    }

                    Element chapter = element.select(".featured-image span.icon-chapter").first();
                    if(chapter != null){
                        mediaItem.setChapter(chapter.text());
                    }
                    mediaItem.setAnimeBT(true);
                    loaded.add(mediaItem);
                    publishProgress();
                }

                // Both extra sources append to the same buffer. They run only after the main page
                // has been fetched and parsed; an exception before this point skips them.
                loadAniHdItems();
                loadMovieItems();

                // Shuffling after all three sources mixes their items. It happens after every
                // publishProgress, so only the final copy in onPostExecute carries the shuffled
                // order.
                Collections.shuffle(loaded);

                //Page
                Elements pageElements = document.select("#navigation a.page-numbers");
                if(pageElements != null && pageElements.size() > 0){
                    // Default: one page per number link.
                    pageCount = pageElements.size();
                    // When the last link's text contains 'sau', the link before it is checked for
                    // 'cuối', and its href holds the real last page number. For an href ending in
                    // -12.html, the text after the last '-' is 12.html, the replace leaves 12, and
                    // pageCount becomes 12. A parse failure keeps the link count.
                    if(pageElements.last()!= null && pageElements.last().text().toLowerCase().contains("sau")) {
                        Element last = pageElements.get(pageElements.size() - 2);
                        if(last != null && last.text().toLowerCase().contains("cuối")){
                            String lastIndex = last.attr("href").substring(last.attr("href").lastIndexOf("-")+1).replaceAll(".html","");
                            try{
                                pageCount = Integer.parseInt(lastIndex);
                            }catch (Exception e){}
                        }
                    }

                    // Up to five pages are listed in full. Past that, the list stops after page 4
                    // with a '>>' entry whose link is the marker 'more', then one entry for the
                    // last page. With pageCount 12 this yields 1, 2, 3, 4, >>, 12; with 5 it
                    // yields 1 to 5.
                    for(int i = 0; i < pageCount; i++){
                        Episode page = new Episode();
                        page.setName((i + 1) + "");
                        // Drops '.html' from the slug and adds /trang-N.html, so slug abc.html
                        // gives domain + abc/trang-2.html for page 2.
                        page.setLink(domain + slug.replace(".html", "") + "/trang-" + (i+1) + ".html");
                        pages.add(page);

                        if(i >= 3 && pageCount > 5){
                            Episode more = new Episode();
                            more.setName(">>");
                            more.setLink("more");
                            pages.add(more);

                            Episode last = new Episode();
                            last.setName(pageCount + "");
                            last.setLink(domain + slug.replace(".html", "") + "/trang-" + (pageCount) + ".html");
                            pages.add(last);
                            break;
                        }
                    }
                }
            }
        }catch (Exception e){

        }
    }

    private void loadAniHdItems(){
        try{
            String configUrl = RemoteConfigKt.getHomeUrl();
            // A null or empty URL from either getter skips this source without a request.
            if(type == 1){
                configUrl = RemoteConfigKt.getPhimLe();
            }
            String url;
            if(configUrl != null && !configUrl.isEmpty()) {
                url = configUrl;
                String html = HttpHelper.getInstance().getResponse(url, null);
                Document document = Jsoup.parse(html);
                if (document != null) {
                    Elements elements = document.select("#ah-container .ah-col-film");
                    if (elements != null && elements.size() > 0) {

                        for (Element element : elements) {
                            MediaItem mediaItem = new MediaItem();
                            // Takes the last anchor in each film column and the last image inside
                            // that anchor, so earlier anchors in the column are ignored.
                            Element link = element.getElementsByTag("a").last();
                            if (link != null) {
                                mediaItem.setLink(link.attr("href"));
                                Element img = link.getElementsByTag("img").last();
                                if (img != null) {
                                    mediaItem.setImage(img.attr("src"));
                                }
                                Element quality = element.select(".number-ep-film").first();
                                if (quality != null) {
                                    mediaItem.setChapter(quality.text());
                                }

                                Element name = element.select(".name-film").first();
                                if (name != null) {
                                    mediaItem.setName(name.text());
                                }

                                // Added only when the column has an anchor, unlike the main page's
                                // cards, which are always added. These items get no source flag.
                                loaded.add(mediaItem);
                                publishProgress();
                            }
                        }
                    }
                }
            }
        }catch (Exception e){

        }
    }

    private void loadMovieItems(){
        try{

            // Both list URLs sit under getTopAnimeDomain. Type 0 reads tv-series; any other value
            // reads movies.
            String configUrl = RemoteConfigKt.getTopAnimeDomain() + "danh-sach/movies.html";
            if(type == 0){
                configUrl = RemoteConfigKt.getTopAnimeDomain() + "danh-sach/tv-series.html";
            }
            String html = HttpHelper.getInstance().getResponse(configUrl, null);
            Document document = Jsoup.parse(html);
            if (document != null) {
                Elements elements = document.select("div.film-list div.film_item");
                for (Element element : elements) {
                    MediaItem mediaItem = new MediaItem();
                    Element ele = element.select("a").first();
                    if (ele != null) {
                        mediaItem.setLink(ele.attr("href"));
                        Element img = ele.getElementsByTag("img").first();
                        if (img != null) {
                            mediaItem.setImage(img.attr("src"));
                        }
                    }

                    Element time = element.select("div.mode span.time").first();
                    if (time != null) {
                        mediaItem.setChapter(time.text());
                    }

                    Element view = element.select("div.mode span.viewed").first();
                    if (view != null) {
                        mediaItem.setView(view.text());
                    }

                    Element year = element.select("div.mode span.year").first();
                    if (year != null) {
                        mediaItem.setYear(year.text());
                    }

                    Element title = element.select("div.noidung h3.tooltip_title").first();
                    if (title != null) {
                        // The tooltip title fills both title and name.
                        mediaItem.setTitle(title.text());
                        mediaItem.setName(title.text());
                    }

                    Element des = element.select("div.noidung div.tooltip_content").first();
                    if (des != null) {
                        mediaItem.setDescription(des.text());
                    }
                    mediaItem.setTopAnime(true);
                    loaded.add(mediaItem);
                    publishProgress();
                }
            }
        }catch (Exception e){

        }
    }
}
