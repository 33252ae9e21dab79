/*
 * Downloads one HTML list page, whose URL is looked up by key in the given map, and scrapes its
 * film entries into the shared items list. It also builds a compact page navigator into the shared
 * pages list. Both lists are cleared and filled on the background thread, then the HomeView
 * receives the page count through onSliderLoaded. The page count starts as the value passed in and
 * changes only when the pagination block yields a number. The String arguments given to execute
 * are not read; the URL comes from the key.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LoadFilmPageTask extends AsyncTask<String, Void, Boolean> {
    private Activity activity;
    private ArrayList<MediaItem> items;
    private HomeView callback;
    private ArrayList<Episode> pages;
    /**
     * Starts as the caller's value and is only this task's copy of it; the caller sees a new value
     * only through onSliderLoaded.
     */
    private int pageCount;
    private String key;
    private HashMap<String, String> urlMap;

    public LoadFilmPageTask(Activity activity, ArrayList<MediaItem> items, HomeView callback, int pageCount, ArrayList<Episode> pages, String path, HashMap<String, String> urlMap) {
        super();
        this.activity = activity;
        this.items = items;
        this.callback = callback;
        this.pageCount = pageCount;
        this.pages = pages;
        this.key = path;
        this.urlMap = urlMap;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.showLoading();
    }

    @Override
    protected Boolean doInBackground(String... path) {
        items.clear();
        pages.clear();
        boolean loaded = false;
        try {
            if (AppUtils.isNetworkAvailable(activity)) {
                // A key with no URL in the map skips all work and still returns true, leaving both
                // lists empty.
                if(urlMap.get(key)!=null){
                    String content = HttpHelper.getInstance().getResponse(urlMap.get(key), null);
                    Document doc = Jsoup.parse(content);
                    if (doc != null) {
                        // Each film_item yields one MediaItem. A field whose element is absent
                        // stays unset, and every item is flagged top anime.
                        Elements elements = doc.select("div.film-list div.film_item");
                        for (Element element : elements) {
                            MediaItem item = new MediaItem();
                            Element link = element.select("a").first();
                            if (link != null) {
                                item.setLink(link.attr("href"));
                                Element img = link.getElementsByTag("img").first();
                                if (img != null) {
                                    item.setImage(img.attr("src"));
                                }
                            }
                            Element time = element.select("div.mode span.time").first();
                            if (time != null) {
                                item.setChapter(time.text());
                            }
                            Element viewed = element.select("div.mode span.viewed").first();
                            if (viewed != null) {
                                item.setView(viewed.text());
                            }
                            Element year = element.select("div.mode span.year").first();
                            if (year != null) {
                                item.setYear(year.text());
                            }
                            Element title = element.select("div.noidung h3.tooltip_title").first();
                            if (title != null) {
                                // The same heading text fills both title and name.
                                item.setTitle(title.text());
                                item.setName(title.text());
                            }
                            Element description = element.select("div.noidung div.tooltip_content").first();
                            if (description != null) {
                                item.setDescription(description.text());
                            }
                            item.setTopAnime(true);
                            items.add(item);
                        }
                        Collections.shuffle(items);
                        // Set only after the items are complete, so the catch block can still
                        // report success if the later page parsing throws.
                        loaded = true;
                        Elements elementPages = doc.select("ul.pagination li");
                        if(elementPages!=null){
                            if(elementPages.size()>0){
                                Element lastItem = elementPages.last();
                                if(lastItem!=null){
                                    // If the last entry's anchor has no rel attribute, its text is
                                    // taken as the last page number; otherwise the entry before it
                                    // is read. For example, with entries 1, 2, 3, 12 and a rel
                                    // link, the 12 comes from the second-to-last entry.
                                    if(lastItem.select("a").first()!=null&&!lastItem.select("a").first().hasAttr("rel")){
                                        // Non-numeric text makes parseInt throw, and the catch
                                        // then returns true with pageCount unchanged and pages
                                        // empty.
                                        pageCount = Integer.parseInt(lastItem.select("a").first().text());
                                    }else{
                                        // With only one entry, index size-2 is -1 and get throws,
                                        // which lands in the catch with loaded already true.
                                        Element prevItem = elementPages.get(elementPages.size()-2);
                                        if(prevItem!=null){
                                            if(prevItem.select("a").first()!=null){
                                                pageCount = Integer.parseInt(prevItem.select("a").first().text());
                                            }
                                        }
                                    }
                                    // List the first pages, then a ">>" marker and the last page
                                    for (int i = 0; i < pageCount; i++) {
                                        Episode episode = new Episode();
                                        episode.setName((i+1)+"");
                                        episode.setLink(urlMap.get(key)+"?page="+(i + 1));
                                        pages.add(episode);
                                        // With pageCount 10 the list becomes 1, 2, 3, 4, >>, 10.
                                        // With 5 or fewer pages every page is listed; for example
                                        // 5 gives 1 to 5.
                                        if(i>=3&&pageCount>5){
                                            Episode moreEpisode = new Episode();
                                            moreEpisode.setName(">>");
                                            // The literal link "more" marks this placeholder entry
                                            // rather than a page URL.
                                            moreEpisode.setLink("more");
                                            pages.add(moreEpisode);
                                            Episode lastEpisode = new Episode();
                                            lastEpisode.setName(pageCount+"");
                                            lastEpisode.setLink(urlMap.get(key)+"?page="+pageCount);
                                            pages.add(lastEpisode);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            // Errors are logged; the task reports success only if the items were read first.
            Log.e("DATOTA", "ERROR: " + e.toString());
            e.printStackTrace();
            return loaded;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
        if (!isSuccess) {
            Toast.makeText(activity, R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
        }
        // Passes the page count rather than the item count, unlike the JSON loader that reports
        // list size.
        callback.onSliderLoaded(pageCount);
    }
}
