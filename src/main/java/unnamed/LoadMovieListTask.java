/*
 * Scrapes one movie list page into MediaItems and a compact page navigator; the page's URL is a
 * domain from the remote config plus the path given to the constructor. Items go first into the
 * private gathered list on the background thread and replace the caller's items only in
 * onPostExecute, on the main thread. The pages list, by contrast, is cleared and filled in the
 * background. onSliderLoaded then receives the page count, which keeps the constructor's value
 * unless paging links are found.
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

public class LoadMovieListTask extends AsyncTask<String, Void, Boolean> {
    private Activity activity;
    private ArrayList<MediaItem> items;
    /** This load's items, gathered off the main thread and copied into items when the load ends. */
    private final ArrayList<MediaItem> gathered = new ArrayList<>();
    private HomeView callback;
    private ArrayList<Episode> pages;
    private int pageCount;
    private String path;
    /**
     * Becomes true once every item on the page is read. The catch in doInBackground returns it, so
     * a later paging failure still counts as success. An AsyncTask instance runs only once, so
     * this field is never reset.
     */
    private boolean loaded;

    public LoadMovieListTask(Activity activity, ArrayList<MediaItem> items, HomeView callback, int pageCount, ArrayList<Episode> pages, String path) {
        super();
        this.activity = activity;
        this.items = items;
        this.callback = callback;
        this.pageCount = pageCount;
        this.pages = pages;
        this.path = path;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.showLoading();
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        gathered.clear();
        try {
            if (AppUtils.isNetworkAvailable(activity)) {
                // parseMovieList wraps any failure in a RuntimeException, which the catch below
                // receives.
                parseMovieList();
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("DATOTA", "ERROR: " + e.toString());
            e.printStackTrace();
            // A fetch or parse that fails before the items are read reports failure.
            return loaded;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
        // The caller's list changes only here, on the main thread. Offline or after an early
        // failure gathered is empty, so the list ends up empty.
        items.clear();
        items.addAll(gathered);
        if (!isSuccess) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        callback.onSliderLoaded(pageCount);
    }

    private void parseMovieList() {
        // Unlike items, the pages list is cleared and filled on the background thread.
        pages.clear();
        try {
            String domain = RemoteConfigKt.getConfigDomain4();
            // The request URL is the configured domain followed by the constructor's path; the
            // execute arguments are not read.
            String content = HttpHelper.getInstance().getResponse(domain+path, null);
            Document doc = Jsoup.parse(content);
            if (doc != null) {
                Elements elements = doc.select("#main .list_movie ul li");
                for (Element element : elements) {
                    MediaItem item = new MediaItem();
                    Element thumb = element.select(".thumb img").first();
                    if(thumb!=null){
                        // The image URL comes from the data-original attribute rather than src.
                        item.setImage(thumb.attr("data-original"));
                    }
                    // The entry's last anchor supplies both the name and the link, and the link is
                    // made absolute with the domain.
                    Element titleLink = element.select("a").last();
                    if (titleLink != null) {
                        item.setLink(domain + titleLink.attr("href"));
                        item.setName(titleLink.text());
                    }
                    Element episodes = element.select(".information .episodes").first();
                    if (episodes != null) {
                        item.setChapter(episodes.text());
                    }
                    Element year = element.select(".information .year").first();
                    if(year!=null){
                        item.setYear(year.text());
                    }
                    item.setAnimeVN(true);
                    gathered.add(item);
                }
                Collections.shuffle(gathered);
                loaded = true;

                Elements elementsPages = doc.select("#main .list_movie .paging a");
                if(elementsPages!=null){
                    if(elementsPages.size()>0){
                        // By default every paging anchor counts as a page; for example, anchors 1,
                        // 2, 3 give 3.
                        pageCount = elementsPages.size();
                        // With a "»" link, the link before it names the last page
                        if(elementsPages.last()!=null){
                            if(elementsPages.last().text().toLowerCase().contains("»")){
                                // With anchors 1, 2, 3, a last-page link reading 20, and then »,
                                // the count becomes 20. A lone » anchor makes size-2 equal -1, so
                                // get throws and parsing ends with loaded true and no pages.
                                Element lastPageLink = elementsPages.get(elementsPages.size()-2);
                                if(lastPageLink!=null){
                                    if(lastPageLink.attr("title").toLowerCase().contains("cuối")){
                                        String lastPageText = lastPageLink.text();
                                        try {
                                            // If the link text is not a number, the anchor count
                                            // is kept.
                                            pageCount = Integer.parseInt(lastPageText);
                                        } catch (Exception e) {}
                                    }
                                }
                            }
                        }
                        // List the first pages, then a ">>" marker and the last page
                        for (int i = 0; i < pageCount; i++) {
                            Episode episode = new Episode();
                            episode.setName((i+1)+"");
                            // Page links use the domain and list path with "?p=".
                            episode.setLink(domain+path+"?p="+(i + 1));
                            pages.add(episode);
                            // With pageCount 8 the pages are 1, 2, 3, 4, >>, 8; five or fewer
                            // pages are all listed.
                            if(i>=3&&pageCount>5){
                                Episode moreEpisode = new Episode();
                                moreEpisode.setName(">>");
                                moreEpisode.setLink("more");
                                pages.add(moreEpisode);
                                Episode lastEpisode = new Episode();
                                lastEpisode.setName(pageCount+"");
                                lastEpisode.setLink(domain+path+"?p="+pageCount);
                                pages.add(lastEpisode);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure leaves this method as a RuntimeException, so the catch in
            // doInBackground decides the result from loaded.
            throw new RuntimeException(e);
        }
    }
}
